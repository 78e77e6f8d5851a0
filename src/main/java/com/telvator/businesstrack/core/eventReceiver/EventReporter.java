/*
 * Queues analytics events from any caller thread and sends them one at a time on a dedicated
 * background thread, reporting each as an HTTPS GET query string. Each post method packs its
 * arguments into a string map and enqueues a numbered message. The handler unpacks the map and
 * calls a static send method or an EventSender call. The launch, custom and error senders follow
 * one pattern: build the query, send only when the network is up, resend stored history on
 * success, and store the full URL in TrackDatabase on failure. Start and end events go to
 * Session.sendPageTransition as a bare query string.
 */
package com.telvator.businesstrack.core.eventReceiver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.telvator.businesstrack.ZampAppAnalytics;
import com.telvator.businesstrack.device.DeviceInfo;
import com.telvator.businesstrack.network.HttpsRequester;
import com.telvator.businesstrack.core.report.EventSender;
import com.telvator.businesstrack.core.upload.HistoryResender;
import com.telvator.businesstrack.core.upload.Session;
import com.telvator.businesstrack.storage.TrackDatabase;
import com.telvator.businesstrack.storage.TrackPrefs;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventReporter {
    /**
     * Bound to the looper of mEventHandlerThread, so every posted event is handled in order on
     * that single thread and never on the caller's thread.
     */
    private Handler mEventHandler;
    private HandlerThread mEventHandlerThread;

    /**
     * Holds the application context rather than the caller's context, so the long-lived handler
     * thread keeps no activity or service alive.
     */
    Context mContext;

    public EventReporter(Context context){
    	mContext = context.getApplicationContext();
    	
    	// The thread must be started before getLooper() is called below, because getLooper() waits
    	// for a running thread's looper.
    	mEventHandlerThread = new HandlerThread("EventThread");
    	mEventHandlerThread.start();
    	
    	mEventHandler = new Handler(mEventHandlerThread.getLooper()){
    		
    		 @Override
    		 public final void handleMessage(Message msg){
    	            super.handleMessage(msg);
    	            
                    if(ZampAppAnalytics.getLogStatus())
                        Log.i("EventThread","EventHandlerThread:"+Thread.currentThread().getId());
                    
                    // The cast holds only because every post method in this class sends a
                    // HashMap<String,String> as msg.obj; a message from elsewhere with another
                    // payload type would throw here.
                    @SuppressWarnings("unchecked")
    				HashMap<String,String> vars = (HashMap<String,String>)msg.obj;                    
    	        	switch(msg.what){
    	        	// Each case reads back the exact keys its post method wrote; a null map skips
    	        	// the case, and a missing key reaches the sender as null.
    	        	case 1: // app launch
    	        		if(vars!=null){
    	        			String sessionIdLaunch = vars.get("sessionId");
    	        			String appKey = vars.get("appKey");
    	        			String channelId = vars.get("channelId");
                        	sendAppLaunch(mContext,appKey,sessionIdLaunch,channelId);
    	        		}
                    	break;
    	        	// Activity start and page start (case 4) both call sendStartEvent, so the
    	        	// server receives activities and pages in the same form, told apart only by
    	        	// the name sent.
    	        	case 2: // activity start
    	        		if(vars != null){
    	        			String sessionIdActiStart = vars.get("sessionId");
    	        			String appKey = vars.get("appKey");
    	        			String activityName = vars.get("activityName");
    	        			sendStartEvent(mContext, appKey, sessionIdActiStart, activityName);
    	        		}
                    	break;
    	        	// Activity end and page end (case 5) both call sendEndEvent with the name
    	        	// stored under their own key.
    	        	case 3: // activity end
    	        		if(vars != null){
    	        			String sessionIdActiEnd = vars.get("sessionId");
    	        			String appKey = vars.get("appKey");
    	        			String activityName = vars.get("activityName");
    	        			sendEndEvent(mContext,appKey,sessionIdActiEnd,activityName);
    	        		}
                    	break;
    	        	case 4: // page start
    	        		if(vars != null){
    	        			String sessionIdPageStart = vars.get("sessionId");
    	        			String appKey = vars.get("appKey");
    	        			String pageName = vars.get("pageName");
    	        			sendStartEvent(mContext, appKey, sessionIdPageStart, pageName);
    	        		}
                    	break;
    	        	case 5: // page end
    	        		if(vars != null){
    	        			String sessionIdPageEnd = vars.get("sessionId");
    	        			String appKey = vars.get("appKey");
    	        			String pageName = vars.get("pageName");
    	        			sendEndEvent(mContext, appKey, sessionIdPageEnd, pageName);
    	        		}
                    	break;
    	        	// The custom event's label is passed into sendCustomEvent's eventName
    	        	// parameter, and eventParams stays a raw JSON string until that method parses
    	        	// it.
    	        	case 6: // custom event
    	        		if(vars != null){
    	        			String sessionIdCustom = vars.get("sessionId");
    	        			String appKey = vars.get("appKey");
    	        			String eventId = vars.get("eventId");
    	        			String eventLabel = vars.get("eventLabel");
    	        			String eventParams = vars.get("eventParams");
    	        			sendCustomEvent(mContext,appKey,sessionIdCustom,eventId,eventLabel,eventParams);
    	        		}
                    	break;
    	        	// sendErrorEvent takes channelId before sessionId, so the arguments here
    	        	// follow that method's order, not the order of postErrorEvent.
    	        	case 7: // error
    	        		if(vars != null){
    	        			String sessionIdError = vars.get("sessionId");
    	        			String appKey = vars.get("appKey");
    	        			String channelId = vars.get("channelId");
    	        			String errorType = vars.get("errorType");
    	        			String errorInfo = vars.get("errorInfo");
    	        			sendErrorEvent(mContext, appKey, channelId, sessionIdError, errorType, errorInfo);
    	        		}
                    	break;
    	            // An empty or missing payload sends nothing, and malformed JSON is printed and
    	            // dropped without being sent.
    	            case 8: // event info
    	            	if(vars != null){
    	            		String eventInfo = vars.get("businessTrackEventInfo");
    	            		if(!TextUtils.isEmpty(eventInfo)){
    	            			try {
    	            				JSONObject jsonObj = new JSONObject(eventInfo);
    								EventSender.sendEvent(jsonObj);
    							} catch (JSONException e) {
    								e.printStackTrace();
    							}
    	            		}
    	            	}
    	            	break;
    	            // Unlike case 8, the conversion is still sent when its info is empty or fails
    	            // to parse; EventSender then receives a null JSON object with the id.
    	            case 9: // conversion
    	            	if(vars != null){
    	            		String eventId = vars.get("businessTrackConversionId");
    	            		String conversionInfo = vars.get("businessTrackConversionInfo");
    	            		JSONObject jsonObj = null;
    	            		if(!TextUtils.isEmpty(conversionInfo)){
    	            			try {
    	            				jsonObj = new JSONObject(conversionInfo);
    							} catch (JSONException e) {
    								e.printStackTrace();
    							}
    	            		}
    	            		EventSender.sendConversion(eventId, jsonObj);
    	            	}
    	            	break;
    	            // Parses the info the same way as case 9 but passes it to
    	            // EventSender.sendRealTimeEvent instead.
    	            case 10: // conversion end
    	            	if(vars != null){
    	            		String eventId = vars.get("businessTrackConversionId");
    	            		String conversionInfo = vars.get("businessTrackConversionInfo");
    	            		JSONObject jsonObj = null;
    	            		if(!TextUtils.isEmpty(conversionInfo)){
    	            			try {
    	            				jsonObj = new JSONObject(conversionInfo);
    							} catch (JSONException e) {
    								e.printStackTrace();
    							}
    	            		}
    	            		EventSender.sendRealTimeEvent(eventId, jsonObj);
    	            	}
    	            default:
    	            	break;
    	        	}
    		}
    	};
    }
    
    /**
     * Message.obtain takes a message from the system pool and targets mEventHandler, and
     * sendToTarget queues it, so this returns at once and the send happens later on the event
     * thread.
     */
    public final void postAppLaunch(String sessionId,String appKey,String channelId){
    	HashMap<String,String> vars = new HashMap<String,String>();
        vars.put("sessionId", sessionId);
        vars.put("appKey", appKey);
        vars.put("channelId", channelId);
        Message.obtain(mEventHandler, 1,vars).sendToTarget();
    }
    
    public final void postActivityStart(String sessionId,String appKey,String activityName){
    	HashMap<String,String> vars = new HashMap<String,String>();
    	vars.put("sessionId", sessionId);
    	vars.put("appKey", appKey);
    	vars.put("activityName", activityName);
        Message.obtain(mEventHandler, 2,vars).sendToTarget();
    }
    
    public final void postActivityEnd(String sessionId,String appKey,String activityName){
    	HashMap<String,String> vars = new HashMap<String,String>();
    	vars.put("sessionId", sessionId);
    	vars.put("appKey", appKey);
    	vars.put("activityName", activityName);
        Message.obtain(mEventHandler, 3,vars).sendToTarget();
    }
    
    public final void postPageStart(String sessionId,String appKey,String pageName){
    	HashMap<String,String> vars = new HashMap<String,String>();
    	vars.put("sessionId", sessionId);
    	vars.put("appKey", appKey);
    	vars.put("pageName", pageName);
        Message.obtain(mEventHandler, 4,vars).sendToTarget();
    }
    
    public final void postPageEnd(String sessionId,String appKey,String pageName){
    	HashMap<String,String> vars = new HashMap<String,String>();
    	vars.put("sessionId", sessionId);
    	vars.put("appKey", appKey);
    	vars.put("pageName", pageName);
        Message.obtain(mEventHandler, 5,vars).sendToTarget();
    }
    
    /**
     * The event parameters are queued as one JSON string and parsed only on the event thread.
     */
    public final void postCustomEvent(String sessionId,String appKey,String eventId,String eventLabel,
    								  String eventParams){
    	HashMap<String,String> vars = new HashMap<String,String>();
    	vars.put("sessionId", sessionId);
    	vars.put("appKey", appKey);
    	vars.put("eventId", eventId);
    	vars.put("eventLabel", eventLabel);
    	vars.put("eventParams", eventParams);
    	Message.obtain(mEventHandler, 6,vars).sendToTarget();
    }
    
    public final void postErrorEvent(String sessionId,String appKey,String channelId,String errorType,String errorInfo){
    	HashMap<String, String> vars = new HashMap<String,String>();
    	vars.put("sessionId",sessionId);
    	vars.put("appKey", appKey);
    	vars.put("channelId", channelId);
    	vars.put("errorType", errorType);
    	vars.put("errorInfo", errorInfo);
    	Message.obtain(mEventHandler, 7,vars).sendToTarget();
    }
    
    /**
     * Expects eventInfo to be a JSON object string; parsing is deferred to handler case 8.
     */
    public final void postEventInfo(String eventInfo){
    	HashMap<String, String> vars = new HashMap<String,String>();
    	vars.put("businessTrackEventInfo", eventInfo);
    	Message.obtain(mEventHandler, 8,vars).sendToTarget();
    }
    
    /**
     * Conversion id and info share fixed map keys with postConversionEnd; only the message code (9
     * or 10) decides which EventSender method runs.
     */
    public final void postConversion(String conversionId,String conversionInfo){
    	HashMap<String, String> vars = new HashMap<String,String>();
    	vars.put("businessTrackConversionId", conversionId);
    	vars.put("businessTrackConversionInfo", conversionInfo);
    	Message.obtain(mEventHandler, 9,vars).sendToTarget();
    }
    
    public final void postConversionEnd(String conversionId,String conversionInfo){
    	HashMap<String, String> vars = new HashMap<String,String>();
    	vars.put("businessTrackConversionId", conversionId);
    	vars.put("businessTrackConversionInfo", conversionInfo);
    	Message.obtain(mEventHandler, 10,vars).sendToTarget();
    }
    
    /**
     * Creates no thread, handler or context, so post methods must only be called on instances
     * built with the Context constructor; the static send methods need neither.
     */
    public EventReporter(){}
    
    /**
     * Builds the device and session query with at=1 and hands it to Session.sendPageTransition,
     * which here receives the query string without any URL prefix.
     */
    public static void sendStartEvent(Context context,String appKey,String sessionId,String event){
		String imei = DeviceInfo.getDeviceId(context.getApplicationContext());
		String mac = DeviceInfo.getMacAddress(context.getApplicationContext());
		String androidId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		String logTime = formatLogTime();
		String activityType = "1";
		StringBuilder sb = new StringBuilder();

		try {
			// Only the page or activity name is URL-encoded; the device ids, key, session id and
			// time are appended as they come.
			sb.append("imei=").append(imei).append("&")
			.append("mac=").append(mac).append("&")
			.append("aid=").append(androidId).append("&")
			.append("appkey=").append(appKey).append("&")
			.append("sid=").append(sessionId).append("&")
			.append("logtime=").append(logTime).append("&")
			.append("pn=").append(URLEncoder.encode(event, "UTF-8")).append("&")
			.append("at=").append(activityType);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		Session.sendPageTransition(context.getApplicationContext(), sb.toString());
    }
    
    public static void sendEndEvent(Context context,String appKey,String sessionId,String event){
		String imei = DeviceInfo.getDeviceId(context.getApplicationContext());
		String mac = DeviceInfo.getMacAddress(context.getApplicationContext());
		String androidId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		String logTime = formatLogTime();
		// The end event matches sendStartEvent field for field and differs only in this type value
		// of "2".
		String activityType = "2";
		StringBuilder sb = new StringBuilder();

		try {
			sb.append("imei=").append(imei).append("&")
			.append("mac=").append(mac).append("&")
			.append("aid=").append(androidId).append("&")
			.append("appkey=").append(appKey).append("&")
			.append("sid=").append(sessionId).append("&")
			.append("logtime=").append(logTime).append("&")
			.append("pn=").append(URLEncoder.encode(event, "UTF-8")).append("&")
			.append("at=").append(activityType);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		Session.sendPageTransition(context.getApplicationContext(), sb.toString());
    }
    
    /**
     * Builds a new formatter on each call and formats the current time with a colon between the
     * date and the time and hyphens inside the time.
     */
    private static String formatLogTime(){
        Calendar calendar = Calendar.getInstance(); //current time.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd:HH-mm-ss");
        // The time zone is fixed rather than taken from the device, so every logtime uses the same
        // zone whatever the phone's setting.
        formatter.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return formatter.format(calendar.getTime());
    }
 
    /**
     * Sends the launch record, attaches the device profile only until it has been submitted, flags
     * a first launch, then either resends history or stores the URL for later.
     */
    public static void sendAppLaunch(Context context,String appKey,String sessionId,String channelId){
		String imei = DeviceInfo.getDeviceId(context.getApplicationContext());
		String mac = DeviceInfo.getMacAddress(context.getApplicationContext());
		String androidId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		String logTime = formatLogTime();
		
		String networkType = DeviceInfo.getNetworkType(context.getApplicationContext());
		
		// The local IP is looked up only when a network type is known and it does not contain
		// "wifi"; otherwise networkIP stays null and StringBuilder writes the text "null" into
		// ip=.
		String networkIP = null;
		if(networkType != null){
			if(!networkType.contains("wifi")){
				networkIP = DeviceInfo.getLocalIp();
			}
		}
		

		String appVersion = DeviceInfo.getAppVersion(context.getApplicationContext());
		// A fixed SDK version string sent as sdkv with every launch.
		final String sdkVersion = "1.2.2";
		StringBuilder sb = new StringBuilder();
		
		try{
			// Every group here ends in "&" because more fields always follow; the query ends only
			// after isactivity.
			sb.append("imei=").append(imei).append("&")
			.append("mac=").append(mac).append("&")
			.append("aid=").append(androidId).append("&")
			.append("appkey=").append(appKey).append("&")
			.append("sid=").append(sessionId).append("&")
			.append("logtime=").append(logTime).append("&")
			.append("net=").append(networkType).append("&")
			.append("ip=").append(networkIP!=null?URLEncoder.encode(networkIP,"UTF-8"):networkIP).append("&")
			.append("cid=").append(channelId!=null?URLEncoder.encode(channelId,"UTF-8"):channelId).append("&")
			.append("appv=").append(appVersion).append("&")
			.append("sdkv=").append(sdkVersion).append("&");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		//if mobile info not submitted yet and mobile screen width is not  0
        boolean mobileInfoSubmitted = TrackPrefs.isMobileInfoSubmitted(context.getApplicationContext());
        // A stored width above zero shows the screen size has been saved in TrackPrefs; with width
        // 0 the device fields are left out even if they were never submitted.
        int storedScreenWidth = TrackPrefs.getScreenWidth(context.getApplicationContext());
        boolean mobileInfoFlag = false;
        if(!mobileInfoSubmitted && storedScreenWidth>0){  //if false, need send.
        	mobileInfoFlag = true;
        }
		
        // When true, the manufacturer and model, OS, screen size, density, subscriber id and
        // language are appended; the two free-text values are URL-encoded.
        if(mobileInfoFlag){
    		String mobileType = DeviceInfo.getManufacturer()+" "+DeviceInfo.getModel();
    		String operatorSystem = "Android "+DeviceInfo.getOsVersion();
    		String screenWidth = String.valueOf(TrackPrefs.getScreenWidth(context.getApplicationContext()));
    		String screenHeight = String.valueOf(TrackPrefs.getScreenHeight(context.getApplicationContext()));
    		String density = TrackPrefs.getScreenDensity(context.getApplicationContext());
    		String carrier = DeviceInfo.getSubscriberId(context.getApplicationContext());
    		String language = DeviceInfo.getLanguage();

    		try {
    			sb.append("dt=").append(URLEncoder.encode(mobileType, "UTF-8")).append("&")
    			.append("os=").append(URLEncoder.encode(operatorSystem, "UTF-8")).append("&")
    			.append("sh=").append(screenHeight).append("&")
    			.append("sw=").append(screenWidth).append("&")
    			.append("sd=").append(density).append("&")
    			.append("sim=").append(carrier).append("&")
    			.append("lan=").append(language).append("&");
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		}
        }
		
		//local data reflect active user and launch times
		boolean appBooted = context.getApplicationContext().getSharedPreferences("BusinessTrack", Context.MODE_PRIVATE).getBoolean("app_booted", false);
		// The first launch on an install sends isactivity=1 because app_booted is still false;
		// every later launch sends 0.
		sb.append("isactivity").append("=").append(appBooted?"0":"1"); //didn't boot yet.
		
		// The flag is written with commit(), which saves at once on this thread, so a second
		// launch event handled next already reads true.
		if(!appBooted){
			SharedPreferences preference = context.getApplicationContext().getSharedPreferences("BusinessTrack", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preference.edit();
			editor.putBoolean("app_booted", true);
			editor.commit();
		}
		
		boolean sent = false;
		// The full URL is built before sending so the same string can be stored unchanged if the
		// send fails.
		String url_https = "https://collector.example/app/a?" + sb.toString();
		
		// With no network the request is never tried, sent stays false, and the launch goes
		// straight to the database.
		if(DeviceInfo.isNetworkConnected(context.getApplicationContext())){
			sent = HttpsRequester.sendGetHttps(url_https, null);
		}
		
		// A successful send is taken as a working connection, so earlier stored requests are
		// resent right after it.
		if(sent){
			//resend history
			HistoryResender.resendHistory(context.getApplicationContext());
		}else{
			if(ZampAppAnalytics.getLogStatus())
				Log.w("TrackSDK","EventAppLaunch wasn't sent out.");
			// Stores the whole GET URL, including the logtime from when it was built, so a later
			// resend carries the original time.
			TrackDatabase.addGetRecord(context.getApplicationContext(), url_https);
		}

		//app list is sent only together with the not yet submitted device info
		if(sent && mobileInfoFlag){
	        // The app list is submitted only after a sent launch that carried the device profile.
	        // The submitted flag is set only if that also succeeds, so a failure makes the next
	        // launch attach the profile again.
	        if(Session.submitAppList(context.getApplicationContext(),appKey)){
	        	if(ZampAppAnalytics.getLogStatus())
	        		Log.i("TrackSDK","App list is sent.");
	    		TrackPrefs.setMobileInfoSubmitted(context.getApplicationContext());
	        }
		}
    }
    
    /**
     * Sends a custom event with its id, label and optional JSON parameters, then resends history
     * or stores the URL using the same pattern as sendAppLaunch.
     */
    public static void sendCustomEvent(Context context,String appKey,String sessionId,String eventId,String eventName,
    									String eventParams){
		String imei = DeviceInfo.getDeviceId(context.getApplicationContext());
		String mac = DeviceInfo.getMacAddress(context.getApplicationContext());
		String androidId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		String logTime = formatLogTime();

		StringBuilder sb = new StringBuilder();
		// Here the id and label are URL-encoded when not null; a null id or label is written as
		// "null".
		try {
			sb.append("imei=").append(imei).append("&")
			.append("mac=").append(mac).append("&")
			.append("aid=").append(androidId).append("&")
			.append("appkey=").append(appKey).append("&")
			.append("sid=").append(sessionId).append("&")
			.append("logtime=").append(logTime).append("&")
			.append("eid=").append(eventId!=null?URLEncoder.encode(eventId,"UTF-8"):eventId).append("&")
			.append("elabel=").append(eventName!=null?URLEncoder.encode(eventName,"UTF-8"):eventName);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
    	//event params come as a JSON object and are sent as ext_args
		if(!TextUtils.isEmpty(eventParams)){
			// Each parameter becomes key=value; with both parts encoded, and the joined list is
			// then encoded again as one ext_args value.
			StringBuilder paramBuilder = new StringBuilder();
			try{
				JSONObject jsonObj = new JSONObject(eventParams);
				
				//acquire the keys from jsonObject
				Iterator<String> keys = jsonObj.keys();

				// The keys come in the JSONObject's own iteration order, which is not guaranteed
				// to match the order of the JSON text.
				while(keys.hasNext()){
					String key = keys.next();
					String value = jsonObj.getString(key);
					paramBuilder.append(URLEncoder.encode(key, "UTF-8")).append("=").append(value!=null?URLEncoder.encode(value, "UTF-8"):value).append(";");
				}

				// Trims the final ";" before encoding. For {"a":"1","b":"x y"} the list
				// "a=1;b=x+y;" becomes "a=1;b=x+y", which is sent as ext_args=a%3D1%3Bb%3Dx%2By.
				if(paramBuilder.length() > 0){
					String param = paramBuilder.substring(0,paramBuilder.length()-1);
					sb.append("&ext_args=").append(URLEncoder.encode(param, "UTF-8"));
				}
			}catch (JSONException e) {
				// Malformed parameter JSON drops only ext_args; the event is still sent with its
				// id and label.
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		boolean sent = false;
		// Custom events use their own endpoint path, but failures go to the same stored-request
		// table as the other events.
		String url_https = "https://collector.example/app/e?" + sb.toString();
		
		if(DeviceInfo.isNetworkConnected(context.getApplicationContext())){
			sent = HttpsRequester.sendGetHttps(url_https, null);
		}
		
		if(sent){
			//resend history
			HistoryResender.resendHistory(context.getApplicationContext());
		}else{
			if(ZampAppAnalytics.getLogStatus())
				Log.w("TrackSDK","EventAppCustom wasn't sent out.");
			TrackDatabase.addGetRecord(context.getApplicationContext(), url_https);
		}
    }
    
    /**
     * Reports an error with device model, OS and app version on every call, whether or not the
     * launch already sent the device profile.
     */
    public static void sendErrorEvent(Context context,String appKey,String channelId,String sessionId,
    								   String type,String errorContent){
		String imei = DeviceInfo.getDeviceId(context.getApplicationContext());
		String mac = DeviceInfo.getMacAddress(context.getApplicationContext());
		String androidId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		String logTime = formatLogTime();
		// Model and OS are built the same way as the launch profile's dt and os, so both reports
		// use matching text.
		String mobileModel = DeviceInfo.getManufacturer()+" "+DeviceInfo.getModel();
		String operatorSystem = "Android "+DeviceInfo.getOsVersion();
		String appVersion = DeviceInfo.getAppVersion(context.getApplicationContext());

		if(ZampAppAnalytics.getLogStatus())
			Log.w("TrackSDK","onErrorCaught");
		
		StringBuilder sb = new StringBuilder();
		try {
			// The channel, error type and error text are URL-encoded when present; a null one is
			// written as "null".
			sb.append("imei=").append(imei).append("&")
			.append("mac=").append(mac).append("&")
			.append("aid=").append(androidId).append("&")
			.append("appkey=").append(appKey).append("&")
			.append("sid=").append(sessionId).append("&")
			.append("cid=").append(channelId!=null?URLEncoder.encode(channelId,"UTF-8"):channelId).append("&")
			.append("logtime=").append(logTime).append("&")
			.append("dt=").append(URLEncoder.encode(mobileModel, "UTF-8")).append("&")
			.append("os=").append(URLEncoder.encode(operatorSystem, "UTF-8")).append("&")
			.append("appv=").append(appVersion).append("&")
			.append("et=").append(type!=null?URLEncoder.encode(type,"UTF-8"):type).append("&")
			.append("e=").append(errorContent!=null?URLEncoder.encode(errorContent,"UTF-8"):errorContent);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		boolean sent = false;
		// Failures are stored like the other events, so an error caught offline is sent with the
		// next successful request's history resend.
		String url_https = "https://collector.example/app/c?" + sb.toString();
		
		if(DeviceInfo.isNetworkConnected(context.getApplicationContext())){
			sent = HttpsRequester.sendGetHttps(url_https, null);
		}
		
		if(sent){
			//resend history
			HistoryResender.resendHistory(context.getApplicationContext());
		}else{
			if(ZampAppAnalytics.getLogStatus())
				Log.w("TrackSDK","EventError wasn't sent out.");
			TrackDatabase.addGetRecord(context.getApplicationContext(), url_https);
		}	
    }

}
