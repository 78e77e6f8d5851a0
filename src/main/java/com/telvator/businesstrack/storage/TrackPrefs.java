/*
 * Reads and writes app-launch bookkeeping and cached device details in a single private
 * SharedPreferences file. Each key is reached through its own static method, and every method
 * reopens the file by name.
 */
package com.telvator.businesstrack.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static accessors over the "BusinessTrack" preferences file, opened in private mode. String
 * getters return null and int getters return 0 when a key has never been written.
 */
public final class TrackPrefs {

	public static boolean isMobileInfoSubmitted(Context context) {
		// Stays false until setMobileInfoSubmitted runs; no method here ever resets the flag to
		// false.
		return context.getSharedPreferences("BusinessTrack", Context.MODE_PRIVATE).getBoolean("mobile_info_submitted", false);
	}
	
	public static void setMobileInfoSubmitted(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("BusinessTrack", Context.MODE_PRIVATE).edit();
		editor.putBoolean("mobile_info_submitted", true);
		// commit writes synchronously and blocks the calling thread until the change is persisted.
		editor.commit();
	}
	
	public static String getFirstBootTime(Context context) {
		// The value is returned exactly as stored; no parsing into a time happens here.
		return context.getSharedPreferences("BusinessTrack", Context.MODE_PRIVATE).getString("app_first_boot_time", null);
	}
	
	public static int getBootCount(Context context) {
		return context.getSharedPreferences("BusinessTrack", Context.MODE_PRIVATE).getInt("app_boot_count", 0);
	}
	
	public static void incrementBootCount(Context context) {
		SharedPreferences sp = context.getSharedPreferences("BusinessTrack", Context.MODE_PRIVATE);
		// A missing key reads as 0, so the first call stores 1. Example: a stored 4 becomes 5,
		// because the pre-increment stores the new value.
		int count = sp.getInt("app_boot_count", 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("app_boot_count", ++count);
		// commit blocks until the new count is written.
		editor.commit();
	}
	
	public static String getAppKey(Context context) {
		// The app key and channel id come back as raw strings with no checks applied.
		return context.getSharedPreferences("BusinessTrack", Context.MODE_PRIVATE).getString("app_key", null);
	}

	public static String getAppChannelId(Context context) {
		return context.getSharedPreferences("BusinessTrack", Context.MODE_PRIVATE).getString("app_channel_id", null);
	}
	
	public static int getScreenWidth(Context context) {
		return context.getSharedPreferences("BusinessTrack", Context.MODE_PRIVATE).getInt("screen_width", 0);
	}

	public static int getScreenHeight(Context context) {
		return context.getSharedPreferences("BusinessTrack", Context.MODE_PRIVATE).getInt("screen_height", 0);
	}

	public static String getScreenDensity(Context context) {
		// Unlike the int width and height, the density is kept as a string, so any numeric use
		// needs parsing by the caller.
		return context.getSharedPreferences("BusinessTrack", Context.MODE_PRIVATE).getString("screen_density", null);
	}
}
