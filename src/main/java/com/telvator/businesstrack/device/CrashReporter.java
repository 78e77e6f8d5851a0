/*
 * Lets application code report an exception it has caught, in the same form the crash handler
 * uses. It reduces the throwable to its type name and top stack frame and gathers the same device,
 * session and app identifiers. It builds the same query string and hands it to TrackDatabase as a
 * GET tracking error. The exception is not rethrown or passed on, so the caller carries on
 * normally after report returns.
 */
package com.telvator.businesstrack.device;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.telvator.businesstrack.ZampAppAnalytics;
import com.telvator.businesstrack.core.upload.Session;
import com.telvator.businesstrack.storage.TrackDatabase;
import com.telvator.businesstrack.storage.TrackPrefs;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 可在程序中主动上报捕获到的异常信息
 */
public final class CrashReporter{
	
	/**
     * 上报异常信息
     * 
     * @param context 应用程序上下文对象
     * @param ex 异常信息
     */
	public static void report(Context context,Throwable ex){
		//get exception type
		String et = ex.toString();
		// The same trimming as the crash handler: "java.io.IOException: closed" gives
		// "java.io.IOException".
		if(et.contains(":"))
		{
			et = et.substring(0, et.indexOf(":"));
		}
		StackTraceElement [] ses = ex.getStackTrace();
		String e = null;
		if(ses!=null&&ses.length>0)
		{
			e = ses[0].toString();
		}
		// get appkey
		String appkey = TrackPrefs.getAppKey(context);
		// When no channel ID is stored, cid stays null and is appended as "null" without encoding.
		String cid=TrackPrefs.getAppChannelId(context);//渠道ID
		Session session=ZampAppAnalytics.getSession(context);
		String imei=DeviceInfo.getDeviceId(context);
		String mac=DeviceInfo.getMacAddress(context);
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd:HH-mm-ss");
		String logTime=format.format(calendar.getTime());
		String dt = DeviceInfo.getManufacturer()+" "+DeviceInfo.getModel();
		String os = "Android "+DeviceInfo.getOsVersion();
		String appv = DeviceInfo.getAppVersion(context);
		if (ZampAppAnalytics.getLogStatus()) {
			// The log text is the same as for real crashes, so manual reports and crashes look
			// alike in logcat.
			Log.w("AcmeSDK", "saveUncaughtException");
		}
		StringBuilder sbBuilder = new StringBuilder();
		try {
			sbBuilder.append("imei").append("=").append(imei).append("&")
					.append("mac").append("=").append(mac).append("&")
					.append("aid").append("=").append(androidId).append("&")
					.append("appkey").append("=").append(appkey).append("&")
					.append("sid").append("=").append(session.getSessionId(context)).append("&")
					.append("cid").append("=").append(cid!=null?URLEncoder.encode(cid,"UTF-8"):cid).append("&")
					.append("logtime").append("=").append(logTime).append("&")
					.append("dt").append("=").append(URLEncoder.encode(dt, "UTF-8")).append("&")
					.append("os").append("=").append(URLEncoder.encode(os, "UTF-8")).append("&")
					.append("appv").append("=").append(appv).append("&")
					.append("et").append("=").append(URLEncoder.encode(et, "UTF-8")).append("&")
					.append("e").append("=").append(e!=null?URLEncoder.encode(e,"UTF-8"):e);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// The record is only stored here; this method makes no network request itself.
		TrackDatabase.insertTrackingError(context, "http://tracking.example/app/c?"+sbBuilder.toString(), null,"GET");
	}
	
}
