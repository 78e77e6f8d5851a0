package com.telvator.businesstrack;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.telvator.businesstrack.core.eventReceiver.EventReporter;
import com.telvator.businesstrack.core.upload.Session;
import com.telvator.businesstrack.device.AppConfig;
import com.telvator.businesstrack.device.CrashHandler;
import com.telvator.businesstrack.device.CrashReporter;
import com.telvator.businesstrack.device.DeviceInfo;
import com.telvator.businesstrack.storage.TrackPrefs;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Description: Use this class to send events (data) to server.</p>
 * <p/>
 * <p>Before using this class to send events/data, the SDK should be initialized.<br/>
 * <p/>
 * <p>
 * Usage
 * <p>
 * <p>A sample to initialize the SDK:
 * <pre>
 * <code>
 * &#64;Override
 * protected void onCreate(Bundle savedInstanceState) {
 *      ZampAppAnalytics.init(this, appKey, channelId);
 * }
 * </code>
 * </pre>
 * </p>
 * <p/>
 * <p>A sample to send a customized event (registration):</p>
 * <pre>
 * <code>
 * ZampAppAnalytics.onEvent(this, "register", null, getRegistrationMap());
 * </code>
 * </pre>
 */
public class ZampAppAnalytics {
    private static Session session;
    private static boolean mobileInfoSubmitted = false;
    private static boolean logEnabled = false;

    private static String appKey;
    private static String channelId;
    private static JSONArray cartItems;
    private static CrashHandler crashHandler;
    private static EventReporter eventReporter;


    /**
     * Initialize SDK using app key and channel id retrieved from AndroidManifest.xml
     *
     * @param context The Context
     */
    public static void init(Context context) {
        if (context != null) {
            init(context, AppConfig.getAppKey(context), AppConfig.getChannelId(context));
        }
    }

    /**
     * Initialize SDK using given app key and channel id
     *
     * @param context   The Context
     * @param key       The app key
     * @param channelId The channel id
     */
    public static void init(Context context, String key, String channelId) {
        try {
            // Without a key, the whole init is ignored, including channelId.
            if (context == null || TextUtils.isEmpty(key)) {
                return;
            }

            ZampAppAnalytics.appKey = key;
            ZampAppAnalytics.channelId = channelId;

            // Only the first app key is persisted. A later init with a different key changes the
            // in-memory value but not the stored one.
            if (TrackPrefs.getAppKey(context) == null) {
                context.getSharedPreferences("BusinessTrack", Context.MODE_PRIVATE)
                        .edit()
                        .putString("app_key", key).commit();
            }

            // A null channel is never stored. Like the key, only the first stored channel is kept.
            if (channelId != null && TrackPrefs.getAppChannelId(context) == null) {
                context.getSharedPreferences("BusinessTrack", Context.MODE_PRIVATE)
                        .edit()
                        .putString("app_channel_id", channelId).commit();
            }

            // On the first init, creating the session also posts the app launch event.
            session = getSession(context);
            // While the stored flag is false, onResume records the screen metrics.
            mobileInfoSubmitted = TrackPrefs.isMobileInfoSubmitted(context);

            if (getLogStatus()) {
                Log.i("ZampSDK", "ZampSDK init: appKey=" + appKey + " , channelId=" + channelId);
            }
        } catch (Exception e) {
            CrashReporter.report(context, e);
        }
    }

    /**
     * Call this method when the app starts up
     *
     * @param context
     */
    public static void onAppLaunch(Context context) {
        try {
            // Key and channel fall back to the stored values when init has not set them.
            if (appKey == null) {
                appKey = TrackPrefs.getAppKey(context);
            }
            if (channelId == null) {
                channelId = TrackPrefs.getAppChannelId(context);
            }
            getEventReporter(context).postAppLaunch(session.getSessionId(context), appKey, channelId);
        } catch (Exception e) {
            CrashReporter.report(context, e);
        }
    }

    /**
     * Call this method when the app goes from background to foreground. Generally it should be
     * called from onResume().
     *
     * @param activity The Activity
     */
    public static void onResume(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            if (appKey == null) {
                appKey = TrackPrefs.getAppKey(activity);
            }
            if (!mobileInfoSubmitted) {
                // Each metric is stored once, with 0 or null meaning "not yet stored". A
                // non-numeric width or height makes parseInt throw, and the outer catch then skips
                // the activity-start event.
                if (TrackPrefs.getScreenWidth(activity) == 0) {
                    int screenW = Integer.parseInt(DeviceInfo.getScreenWidth(activity));
                    activity.getSharedPreferences("BusinessTrack", Context.MODE_PRIVATE)
                            .edit().putInt("screen_width", screenW).commit();
                }
                if (TrackPrefs.getScreenHeight(activity) == 0) {
                    int screenH = Integer.parseInt(DeviceInfo.getScreenHeight(activity));
                    activity.getSharedPreferences("BusinessTrack", Context.MODE_PRIVATE)
                            .edit().putInt("screen_height", screenH).commit();
                }
                if (TrackPrefs.getScreenDensity(activity) == null) {
                    String screenDensity = DeviceInfo.getScreenDensity(activity);
                    activity.getSharedPreferences("BusinessTrack", Context.MODE_PRIVATE)
                            .edit().putString("screen_density", screenDensity).commit();
                }
            }
            Session session = getSession(activity);
            // The simple name is sent, so activities with the same class name in different
            // packages report alike.
            String activityName = activity.getClass().getSimpleName();
            getEventReporter(activity).postActivityStart(
                    session.getSessionId(activity), appKey, activityName
            );
        } catch (Exception e) {
            CrashReporter.report(activity, e);
        }
    }

    /**
     * Call this method when the app goes from foreground to background. Generally it should be
     * called from onPause().
     *
     * @param activity The Activity
     */
    public static void onPause(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            if (appKey == null) {
                appKey = TrackPrefs.getAppKey(activity);
            }

            Session session = getSession(activity);
            String activityName = activity.getClass().getSimpleName();
            getEventReporter(activity).postActivityEnd(
                    session.getSessionId(activity), appKey, activityName);
        } catch (Exception e) {
            CrashReporter.report(activity, e);
        }
    }

    /**
     * Call this method when you start visit a fragment or activity
     *
     * @param context  The Context
     * @param pageName Activity or fragment name
     */
    public static void onPageStart(Context context, String pageName) {
        if (context == null || pageName == null) {
            return;
        }
        try {
            if (appKey == null) {
                appKey = TrackPrefs.getAppKey(context);
            }
            Session session = getSession(context);
            getEventReporter(context).postPageStart(
                    session.getSessionId(context), appKey, pageName);
        } catch (Exception e) {
            CrashReporter.report(context, e);
        }
    }

    /**
     * Call this method when you end visit a fragment or activity
     *
     * @param context  The Context
     * @param pageName Activity or fragment name
     */
    public static void onPageEnd(Context context, String pageName) {
        if (context == null || pageName == null) {
            return;
        }
        try {
            if (appKey == null) {
                appKey = TrackPrefs.getAppKey(context);
            }
            Session session = getSession(context);
            getEventReporter(context).postPageEnd(
                    session.getSessionId(context), appKey, pageName);
        } catch (Exception e) {
            CrashReporter.report(context, e);
        }
    }


    /**
     * Call this method when user register a new account
     *
     * @param context
     * @param userId
     * @param sendConversion
     */
    public static void onRegister(Context context, String userId, boolean sendConversion) {
        try {
            if (context == null || TextUtils.isEmpty(userId)) {
                return;
            }

            String eventName = "_register";
            HashMap eventMap = new HashMap<String, String>();
            eventMap.put("userId", userId);

            ZampAppAnalytics.onEvent(context, eventName, null, eventMap);

            if (sendConversion) {
                // The conversion reuses the same map that was just sent as the event.
                // onConversionV2 posts it unchanged.
                BusinessTrack.onConversionV2(context, eventName, eventMap);
            }
        } catch (Exception e) {
            CrashReporter.report(context, e);
        }
    }

    /**
     * Call this method when user login
     *
     * @param context
     * @param userId
     * @param sendConversion
     */
    public static void onLogin(Context context, String userId,  boolean sendConversion) {
        try {
            if (context == null || TextUtils.isEmpty(userId)) {
                return;
            }

            String eventName = "_login";
            HashMap eventMap = new HashMap<String, String>();
            eventMap.put("userId", userId);

            ZampAppAnalytics.onEvent(context, eventName, null, eventMap);

            if (sendConversion) {
                BusinessTrack.onConversionV2(context, eventName, eventMap);
            }
        } catch (Exception e) {
            CrashReporter.report(context, e);
        }
    }

    /**
     * Call this method when user place product into cart
     *
     * @param context
     * @param productId
     * @param amount
     * @param sendConversion
     */
    public static void onCart(Context context, String productId, int amount, boolean sendConversion) {
        try {
            if (context == null || TextUtils.isEmpty(productId)) {
                return;
            }

            String eventName = "_cart";
            HashMap eventMap = new HashMap<String, String>();
            eventMap.put("productId", productId);
            eventMap.put("amount", String.valueOf(amount));

            ZampAppAnalytics.onEvent(context, eventName, null, eventMap);

            if (sendConversion) {
                BusinessTrack.onConversionV2(context, eventName, eventMap);
            }
        } catch (Exception e) {
            CrashReporter.report(context, e);
        }
    }

    /**
     * Call this method when user click submit of cart
     *
     * @param context
     * @param userId
     * @param sendConversion
     */
    public static void onCartSubmit(Context context, String userId, boolean sendConversion) {
        try {
            if (context == null || TextUtils.isEmpty(userId)) {
                return;
            }

            String eventName = "_cartsubmit";
            HashMap eventMap = new HashMap<String, String>();
            eventMap.put("userId", userId);

            ZampAppAnalytics.onEvent(context, eventName, null, eventMap);

            if (sendConversion) {
                BusinessTrack.onConversionV2(context, eventName, eventMap);
            }
        } catch (Exception e) {
            CrashReporter.report(context, e);
        }
    }

    /**
     * Call this method to add item before place order
     *
     * @param context
     * @param categoryId
     * @param productId
     * @param price
     * @param amount
     */
    public static void addItem(Context context, String categoryId, String productId, float price, int amount) {
        if (context == null || TextUtils.isEmpty(productId)) {
            return;
        }

        // Items accumulate in a static array across calls until onOrderSubmit posts them.
        if (cartItems == null) {
            cartItems = new JSONArray();
        }

        JSONObject item = new JSONObject();
        try {
            item.put("categoryId", categoryId);
            item.put("productId", productId);
            // JSONObject.put throws JSONException for a NaN or infinite price. The item is then
            // not added to the cart.
            item.put("price", price);
            item.put("amount", amount);
            cartItems.put(item);
        } catch (JSONException e) {
            e.printStackTrace();
            CrashReporter.report(context, e);
        }
    }

    /**
     * Call this method when user place order
     *
     * @param context
     * @param userId
     * @param orderId
     * @param total
     * @param currency
     * @param sendConversion
     */
    public static void onOrderSubmit(Context context, String userId, String orderId, float total, String currency, boolean sendConversion) {
        try {
            if (context == null || TextUtils.isEmpty(userId) || TextUtils.isEmpty(orderId)) {
                return;
            }

            // At least one addItem since the last successful submit is required. Otherwise nothing
            // is sent.
            if (cartItems == null || cartItems.length() < 1) {
                return;
            }

            String eventName = "_ordersubmit";
            HashMap eventMap = new HashMap<String, String>();
            eventMap.put("userId", userId);
            eventMap.put("orderId", orderId);
            eventMap.put("total", String.valueOf(total));
            eventMap.put("currency", currency);
            // The item list is sent as a JSON string value, not as a nested array.
            eventMap.put("item", cartItems.toString());

            ZampAppAnalytics.onEvent(context, eventName, null, eventMap);

            if (sendConversion) {
                BusinessTrack.onConversionV2(context, eventName, eventMap);
            }

            // The cart is cleared only after both posts succeed. If an exception occurs earlier,
            // the items remain for the next submit.
            cartItems = null;
        } catch (Exception e) {
            CrashReporter.report(context, e);
        }
    }

    /**
     * Call this method when user pays for order
     *
     * @param context
     * @param userId
     * @param orderId
     * @param total
     * @param currency
     * @param payType
     * @param sendConversion
     */
    public static void onPay(Context context, String userId, String orderId, float total,
                             String currency, String payType, boolean sendConversion) {
        try {
            if (context == null || TextUtils.isEmpty(userId) || TextUtils.isEmpty(orderId)) {
                return;
            }

            String eventName = "_pay";
            HashMap eventMap = new HashMap<String, String>();
            eventMap.put("userId", userId);
            eventMap.put("orderId", orderId);
            eventMap.put("total", String.valueOf(total));
            eventMap.put("currency", currency);
            eventMap.put("payType", payType);

            ZampAppAnalytics.onEvent(context, eventName, null, eventMap);

            if (sendConversion) {
                BusinessTrack.onConversionV2(context, eventName, eventMap);
            }
        } catch (Exception e) {
            CrashReporter.report(context, e);
        }
    }

    /**
     * Call this method to send customized remarketing events
     *
     * @param context
     * @param pageName
     * @param property remarketing data such as productId, price etc.
     */
    public static void onRemarketingEvent(Context context, String pageName, HashMap property) {
        try {
            if (context == null || TextUtils.isEmpty(pageName)) {
                return;
            }

            if (property == null) {
                property = new HashMap<String, String>();
            }
            // This writes into the caller's map and overwrites any existing pageName key.
            property.put("pageName", pageName);

            ZampAppAnalytics.onEvent(context, "_remarketing", null, property);

        } catch (Exception e) {
            CrashReporter.report(context, e);
        }
    }

    /**
     * Call this method to send customized conversion
     *
     * @param context
     * @param conversionType
     * @param data
     */
    public static void onConversion(Context context, String conversionType, HashMap data) {
        try {
            if (context == null || TextUtils.isEmpty(conversionType)) {
                return;
            }

            // The conversion goes out first, so its payload omits conversionType. The map is then
            // changed in place and sent as the _conversion event with conversionType included.
            BusinessTrack.onConversionV2(context, conversionType, data);

            if (data == null) {
                data = new HashMap<String, String>();
            }
            data.put("conversionType", conversionType);
            ZampAppAnalytics.onEvent(context, "_conversion", null, data);
        } catch (Exception e) {
            CrashReporter.report(context, e);
        }
    }

    /**
     * Call this method to send geo information
     *
     * @param context
     * @param longitude
     * @param latitude
     * @param coor
     */
    public static void onGeo(Context context, double longitude, double latitude, String coor) {
        if (context == null) {
            return;
        }

        try {
            HashMap eventMap = new HashMap<String, String>();
            eventMap.put("longitude", String.valueOf(longitude));
            eventMap.put("latitude", String.valueOf(latitude));
            eventMap.put("coor", coor);

            ZampAppAnalytics.onEvent(context, "_geo", null, eventMap);
        } catch (Exception e) {
            CrashReporter.report(context, e);
        }
    }

    /**
     * Call this method to send customized events
     *
     * @param context
     * @param eventType
     * @param eventTypeId
     * @param map
     */
    public static void onEvent(Context context,
                               String eventType, String eventTypeId, HashMap map) {
        try {
            if (context == null || TextUtils.isEmpty(eventType)) {
                return;
            }

            // If init did not run in this process, the app key is taken from preferences.
            if (appKey == null) {
                appKey = TrackPrefs.getAppKey(context);
            }

            Session session = getSession(context);
            String mapData = null;
            if (map != null) {
                mapData = new JSONObject(map).toString();
            }
            getEventReporter(context).postCustomEvent(session.getSessionId(context), appKey,
                    eventType, eventTypeId, mapData);
        } catch (Exception e) {
            CrashReporter.report(context, e);
        }
    }

    /**
     * Whether the SDK report crash events to server
     *
     * @param context
     * @param enabled
     */
    public static void setReportUncaughtExceptions(Context context, boolean enabled) {
        try {
            if (enabled) {
                // The handler is installed at most once. Passing false does not uninstall one that
                // is already in place.
                if (crashHandler == null) {
                    crashHandler = CrashHandler.install(context);
                }
            }
        } catch (Exception e) {
            CrashReporter.report(context, e);
        }
    }

    /**
     * Call this method to send error information manually
     *
     * @param context
     * @param e
     */
    public static void onError(Context context, Throwable e) {
        try {
            // Throwable.toString gives the class name plus ": message". Cutting at the first colon
            // keeps only the class name, for example "java.lang.IllegalStateException: bad"
            // becomes "java.lang.IllegalStateException".
            String name = e.toString();
            if (name.contains(":")) {
                name = name.substring(0, name.indexOf(":"));
            }
            String location = null;
            StackTraceElement[] stack = e.getStackTrace();
            if (stack != null && stack.length > 0) {
                // Only the top frame is reported as the error location.
                location = stack[0].toString();
            }

            if (appKey == null) {
                appKey = TrackPrefs.getAppKey(context);
            }
            if (channelId == null) {
                channelId = TrackPrefs.getAppChannelId(context);
            }
            Session session = getSession(context);
            getEventReporter(context).postErrorEvent(session.getSessionId(context), appKey, channelId, name, location);
        } catch (Exception ex) {
            CrashReporter.report(context, ex);
        }
    }

    /**
     * To enable or disable logging
     * Logging is disabled by default.
     *
     * @param enable true to enable logging, false to disable logging
     */
    public static void setLogStatus(boolean enable) {
        logEnabled = enable;
    }

    /**
     * Get log status
     *
     * @return Whether logging is enabled
     */
    public static boolean getLogStatus() {
        return logEnabled;
    }

    /**
     * Getter method singleton session
     *
     * @param context
     * @return
     */
    public static Session getSession(Context context) {
        // The field must be assigned before onAppLaunch runs, because onAppLaunch reads the
        // session field directly. So the first getSession call also posts the app launch. If
        // Session construction throws, the field stays null.
        try {
            if (session == null) {
                session = new Session(context);
                ZampAppAnalytics.onAppLaunch(context);
            }
        } catch (Exception e) {
            CrashReporter.report(context, e);
        }
        return session;
    }

    /**
     * These are predefined values for onPay's payType. onPay accepts any string and sends it
     * unchanged.
     */
    public class PayType {
        public static final String UNIONPAY = "unionpay";
        public static final String ALIPAY = "apipay";
        public static final String TENPAY = "tenpay";
        public static final String BAIFUBAO = "baifubao";
        public static final String LAKALA = "lakala";
        public static final String APPSTORE = "appstore";
    }

    /**
     * ISO 4217 currency codes for onOrderSubmit and onPay. Any string is accepted.
     */
    public class CurrencyType {
        public static final String CNY = "CNY";
        public static final String HKD = "HKD";
        public static final String TWD = "TWD";
        public static final String USD = "USD";
        public static final String EUR = "EUR";
        public static final String GBP = "GBP";
        public static final String JPY = "JPY";
    }

    /**
     * This reporter is separate from the one in BusinessTrack and is created with the first
     * context passed.
     */
    private static EventReporter getEventReporter(Context ctx) {
        if (eventReporter == null) {
            eventReporter = new EventReporter(ctx);
        }
        return eventReporter;
    }
}
