/*
 * Keeps failed tracking requests in a local SQLite table so they can be retried, through static
 * methods on a lazily created singleton helper. Every operation opens the database, works, and
 * closes it again while holding one shared monitor, so no two operations overlap. addGetRecord
 * caps stored GET rows at 1000 by counting them and deleting the lowest id before inserting.
 * loadTrackingErrors returns the oldest rows of one method as string maps. A second table of app
 * and package names is created alongside and is dropped and recreated on upgrade.
 */
package com.telvator.businesstrack.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.telvator.businesstrack.ZampAppAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public final class TrackDatabase extends SQLiteOpenHelper {

	/**
	 * Created on the first getInstance call and reused by every later call.
	 */
	private static TrackDatabase instance = null;

	// Monitor shared by all database operations
	private static String lock = "";

	/**
	 * Creates the databases directory under the app data dir if it is missing, then constructs and
	 * caches the helper.
	 */
	private static TrackDatabase getInstance(Context context) {
		if (instance == null) {
			File f = new File(context.getApplicationInfo().dataDir + "/databases");
			if (!f.exists()) {
				f.mkdirs();
			}
			instance = new TrackDatabase(context);
		}
		return instance;
	}

	private TrackDatabase(Context context) {
		// Version 1; raising this number makes existing databases run onUpgrade.
		super(context, "com_telvator_businesstrack.db", null, 1);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		synchronized (TrackDatabase.lock) {
			db.execSQL("CREATE TABLE IF NOT EXISTS zamplusapplist (" + 
					"id integer primary key autoincrement, " + 
					"app_name text, " + 
					"package_name text" + 
					");");

			db.execSQL("CREATE TABLE IF NOT EXISTS telvatorRealTimeTrackingError (" + 
					"id integer primary key autoincrement, " + 
					"http_url text, " + 
					"http_header text, " + 
					"http_entity text, " + 
					"http_method text" + 
					");");
		}
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
		synchronized (TrackDatabase.lock) {
			// Only the app list table is dropped. onCreate's IF NOT EXISTS then leaves the stored
			// tracking errors untouched across upgrades.
			db.execSQL("DROP TABLE IF EXISTS zamplusapplist");
		}
		onCreate(db);
	}

	// Stores a failed GET request; once 1000 are stored, the oldest GET record is dropped first
	public static final void addGetRecord(Context context, String url) {
		// Example: with 1000 GET rows stored, the lowest-id GET row is deleted, leaving 999. The
		// insert below then brings the count back to 1000.
		int count = countTrackingErrors(context, "GET");
		if (count >= 1000) {
			int firstId = getOldestErrorId(context, "GET");
			// getOldestErrorId returns -1 when its query fails. In that case nothing is deleted
			// and the insert still runs.
			if (firstId > 0) {
				boolean deleteSuccess = deleteTrackingError(context, firstId);
				if (!deleteSuccess) {
					// If the delete fails, the new record is dropped rather than added on top of
					// the cap.
					return;
				} else {
					if (ZampAppAnalytics.getLogStatus()) {
						Log.i("ZampSDK", "Deleted first record in DB. Id=" + firstId);
					}
				}
			}
		}
		insertTrackingError(context, url, null, "GET");
	}

	public static boolean insertTrackingError(Context context, String url, String headers, String methodName) {
		boolean success = false;
		TrackDatabase instance = getInstance(context);
		ContentValues c = new ContentValues();
		c.put("http_url", url);
		// A null headers value is stored as SQL NULL. http_entity is never set here, so it stays
		// NULL.
		c.put("http_header", headers);
		c.put("http_method", methodName);
		SQLiteDatabase db = null;
		synchronized (TrackDatabase.lock) {
			try {
				db = instance.getWritableDatabase();
				// insert returns -1 on failure rather than throwing. The "id" nullColumnHack only
				// matters when the values are empty.
				long result = db.insert("telvatorRealTimeTrackingError", "id", c);
				if (result > -1) {
					success = true;
				}
			} catch (SQLiteException e) {
				e.printStackTrace();
			} finally {
				try {
					if (db != null) {
						db.close();
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
				}
			}
		}
		return success;
	}

	/**
	 * Returns null, not an empty list, when no rows match or the query fails.
	 */
	public static ArrayList loadTrackingErrors(Context context, String method, int count) {
		ArrayList<HashMap> list = null;
		String tableName = "telvatorRealTimeTrackingError";
		String[] columns = {"id", "http_url", "http_header", "http_entity"};
		String selection = "http_method = ?";
		String[] selectionArgs = {method};
		String orderBy = "id";
		// At most 5 rows come back, sorted by ascending id so the oldest come first.
		String limit = String.valueOf(5);
		TrackDatabase instance = getInstance(context);
		SQLiteDatabase db = null;
		Cursor trackingErrors = null;
		synchronized (TrackDatabase.lock) {
			try {
				db = instance.getReadableDatabase();
				trackingErrors = db.query(tableName, columns, selection, selectionArgs, null, null, orderBy, limit);
				if (trackingErrors != null && trackingErrors.getCount() > 0) {
					list = new ArrayList<HashMap>();
					while (trackingErrors.moveToNext()) {
						HashMap m = new HashMap();
						// Every map value is a String. The header is added only when it is
						// non-empty, and the entity only for POST rows.
						m.put("id", String.valueOf(trackingErrors.getInt(trackingErrors.getColumnIndex("id"))));
						m.put("url", trackingErrors.getString(trackingErrors.getColumnIndex("http_url")));
						String header = trackingErrors.getString(trackingErrors.getColumnIndex("http_header"));
						if (header != null && !header.equals("")) {
							m.put("header", header);
						}
						if (method.equals("POST")) {
							m.put("entity", trackingErrors.getString(trackingErrors.getColumnIndex("http_entity")));
						}
						list.add(m);
					}
				}
			} catch (SQLiteException e) {
				e.printStackTrace();
			} finally {
				if (trackingErrors != null) {
					trackingErrors.close();
				}
				try {
					if (db != null) {
						db.close();
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}

	public static boolean deleteTrackingError(Context context, int id) {
		boolean success = false;
		TrackDatabase instance = getInstance(context);
		String tableName = "telvatorRealTimeTrackingError";
		String whereClause = "id=?";
		// An id with no matching row deletes nothing and yields false.
		String[] whereArgs = {id + ""};
		SQLiteDatabase db = null;
		synchronized (TrackDatabase.lock) {
			try {
				db = instance.getWritableDatabase();
				int deletedRows = db.delete(tableName, whereClause, whereArgs);
				if (deletedRows > 0) {
					success = true;
				}
			} catch (SQLiteException e) {
				e.printStackTrace();
			} finally {
				try {
					if (db != null) {
						db.close();
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
				}
			}
		}
		return success;
	}
	
	public static int countTrackingErrors(Context context, String method) {
		TrackDatabase instance = getInstance(context);
		String tableName = "telvatorRealTimeTrackingError";
		String[] columns = {"id"};
		String selection = "http_method = ?";
		String[] selectionArgs = {method};
		int count = 0;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		synchronized (TrackDatabase.lock) {
			try {
				db = instance.getReadableDatabase();
				cursor = db.query(tableName, columns, selection, selectionArgs, null, null, null);
				// The result is the cursor's row count, that is, the number of rows for the
				// method.
				cursor.moveToFirst();
				count = cursor.getCount();
				// Returning inside try still runs finally, so the cursor and database are closed
				// before the count reaches the caller.
				return count;
			} catch (SQLiteException e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					try {
						db.close();
					} catch (SQLiteException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return count;
	}

	/**
	 * Smallest id among the rows of the method. Returns -1 if the query fails.
	 */
	private static int getOldestErrorId(Context context, String method) {
		TrackDatabase instance = getInstance(context);
		SQLiteDatabase db = null;
		// This stays -1 if the query throws a SQLiteException.
		int oldestRecordId = -1;
		StringBuilder rawQuery = new StringBuilder();
		// Ascending id order puts the smallest id in the first row, and only that row is read.
		rawQuery.append("SELECT ")
		.append("id")
		.append(" FROM ")
		.append("telvatorRealTimeTrackingError")
		.append(" WHERE http_method = ?")
		.append(" ORDER BY ")
		.append("id");
		Cursor result = null;
		synchronized (TrackDatabase.lock) {
			try {
				db = instance.getReadableDatabase();
				result = db.rawQuery(rawQuery.toString(), new String[]{method});
				result.moveToFirst();
				oldestRecordId = result.getInt(result.getColumnIndex("id"));
			} catch (SQLiteException e) {
				e.printStackTrace();
			} finally {
				if (result != null) {
					result.close();
				}
				if (db != null) {
					try {
						db.close();
					} catch (SQLiteException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return oldestRecordId;
	}
}
