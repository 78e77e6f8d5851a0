/*
 * Installs a process-wide handler for uncaught exceptions. It records each crash as a tracking
 * request and then passes the exception to the default handler that was set before it. install
 * saves the previous default before replacing it, so handlers installed earlier stay in the chain.
 * uncaughtException condenses the throwable to its type and top stack frame. It gathers device
 * identifiers, app key, channel, session ID, a log time, device and OS labels and the app version.
 * It joins them into one query string and stores it through TrackDatabase.insertTrackingError with
 * method GET.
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
 * 
 * <p>
 * 捕获未处理的异常并上报<br>
 * <h4>使用方法</h4>
 * <pre>
 * public class MyApplication extends Application{
	public void onCreate(){
		CrashHandler.install(this);//设置异常捕获
		//your framework
	}
  }
 </pre>
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
	
	/** 应用上下文对象 **/
	private Context appContext;
	/** 系统默认的UncaughtException处理类 **/
	private Thread.UncaughtExceptionHandler previousHandler;
	
	/** 
	 * 安装为默认的未捕获异常处理器
	 * @param context 应用上下文对象
	 */
	public static CrashHandler install(Context context){
		CrashHandler ch = new CrashHandler();
		// The application context is kept so that an activity passed to install is not held for
		// the life of the process.
		ch.appContext = context.getApplicationContext();
		// This is captured before the replacement, and it is the handler each crash is passed on
		// to afterwards.
		ch.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(ch);
		return ch;
	}
	
	/**
	 * 采集并上报本次崩溃信息，然后交给原来的处理器处理
	 */
	@Override
	public final void uncaughtException(Thread thread, Throwable ex) {
		Context context = appContext;
		//get exception type
		String et = ex.toString();
		// Keeps only the class part of Throwable.toString, so "java.lang.IllegalStateException:
		// bad" becomes "java.lang.IllegalStateException". An exception with no message has no
		// colon and stays whole.
		if(et.contains(":"))
		{
			et = et.substring(0, et.indexOf(":"));
		}
		StackTraceElement [] ses = ex.getStackTrace();
		String e = null;
		// Only the top frame is kept, for example "com.demo.Main.run(Main.java:10)". An empty
		// trace leaves e null, and it later appears as the text "null".
		if(ses!=null&&ses.length>0)
		{
			e = ses[0].toString();
		}
		// get appkey
		String appkey = TrackPrefs.getAppKey(context);
		String cid=TrackPrefs.getAppChannelId(context);//渠道ID
		Session session=ZampAppAnalytics.getSession(context);
		String imei=DeviceInfo.getDeviceId(context);
		String mac=DeviceInfo.getMacAddress(context);
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		Calendar calendar = Calendar.getInstance();
		// The pattern puts a colon between date and time, and this value is appended without URL
		// encoding.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd:HH-mm-ss");
		String logTime=format.format(calendar.getTime());
		String dt = DeviceInfo.getManufacturer()+" "+DeviceInfo.getModel();
		String os = "Android "+DeviceInfo.getOsVersion();
		String appv = DeviceInfo.getAppVersion(context);
		if (ZampAppAnalytics.getLogStatus()) {
			Log.w("AcmeSDK", "saveUncaughtException");
		}
		StringBuilder sbBuilder = new StringBuilder();
		try {
			// Parameters are joined in a fixed order with '&'. cid, dt, os, et and e are
			// URL-encoded, while imei, mac, aid, appkey, sid, logtime and appv go in raw. Any null
			// value is written as "null".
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
			// UTF-8 is a charset every Java runtime must support, and if this catch ever ran, the
			// partly built query would still be stored.
			e1.printStackTrace();
		}
		// The record is stored before the previous handler runs, because that handler commonly
		// ends the process.
		TrackDatabase.insertTrackingError(context, "http://tracking.example/app/c?"+sbBuilder.toString(), null,"GET");
        // 交给原来的默认处理器继续处理
        previousHandler.uncaughtException(thread, ex);
    }
	
}
