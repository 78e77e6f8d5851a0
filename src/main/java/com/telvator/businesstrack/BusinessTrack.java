package com.telvator.businesstrack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.telvator.businesstrack.core.eventReceiver.EventReporter;
import com.telvator.businesstrack.core.eventReceiver.EventService;
import com.telvator.businesstrack.crypto.StringEncryptor;
import com.telvator.businesstrack.device.AppConfig;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * <p>Description: Use this class to send events (data) to server.</p>
 * <p>
 * <p>Before using this class to send events/data, the SDK should be initialized.<br/>
 * <p/>
 * <p>
 * Usage
 * <p>
 * <p>A sample to send a customized event (registration):</p>
 * <pre>
 * <code>
 * BusinessTrack.onEvent(this, "register", getRegistrationMap());
 * </code>
 * </pre>
 */
public class BusinessTrack {

    public static Context appContext;
    private static double longitude = 0;
    private static double latitude = 0;
    private static TencentLocationListener locationListener;
    private static TencentLocationManager locationManager;
    private static EventReporter eventReporter;

    public final static String PATTERN_ANY = "^[\u4e00-\u9fa5a-zA-Z0-9 {}:\"_\\.,/]{1,300}$";


    public final static String MAP_KEY_LATITUDE = "lat";
    public final static String MAP_KEY_LONGITUDE = "lon";
    public final static String MAP_KEY_LOC_COORDINATE = "coor";

    public static final void onResume(Activity activity) {
        if (!AppConfig.isSignatureValid(activity)) {
            return;
        }

        // This stores the Activity itself. onPause and onDestroy use this value until an event
        // call or onDestroy replaces it with the application context.
        appContext = activity;
        Intent service = new Intent(activity, EventService.class);
        service.setAction("com.telvator.mobiletrack.eventservice.action.activity.onresume");
        putPageExtras(service, activity);
        activity.startService(service);
    }


    public static final void onPause() {
        if (!AppConfig.isSignatureValid(appContext)) {
            return;
        }

        Intent service = new Intent(appContext, EventService.class);
        service.setAction("com.telvator.mobiletrack.eventservice.action.activity.onpause");
        putPageExtras(service, appContext);
        appContext.startService(service);
    }


    public static final void onDestroy() {
        if (!AppConfig.isSignatureValid(appContext)) {
            return;
        }

        Intent service = new Intent(appContext, EventService.class);
        service.setAction("com.telvator.mobiletrack.eventservice.action.ondestory");
        appContext.startService(service);
        appContext = appContext.getApplicationContext();
    }


    /**
     * The caller's map is changed in place: mpage_type, mdeep_link and the location keys are
     * written into it before it is sent as JSON.
     */
    public static final void onEvent(Context ctx, String type, HashMap map) {
        if (ctx != null) {
            // appContext is refreshed before the signature check, so it changes even when that
            // check fails.
            appContext = ctx.getApplicationContext();
        }

        if (!AppConfig.isSignatureValid(ctx)) {
            return;
        }

        if (map == null) {
            // In case of NPE
            map = new HashMap();
        }

        if (TextUtils.isEmpty(type)) {
            if (ZampAppAnalytics.getLogStatus()) {
                Log.e("ZampSDK", "BusinessTrack.onEvent: pageType cannot be empty.");
            }
        } else {
            map.put("mpage_type", type);
        }

        // deeplink是否有传值，如有则上报
        Uri uri = ctx instanceof Activity ? ((Activity) ctx).getIntent().getData() : null;
        if (uri != null) {
            map.put("mdeep_link", uri.toString());
        }

        // 添加lbs
        if (AppConfig.isLbsEnabled(ctx)) {
            // Location is filled in only when the caller did not supply both lat and lon. A
            // caller-supplied pair is never overwritten.
            if (!map.containsKey(MAP_KEY_LATITUDE) || !map.containsKey(MAP_KEY_LONGITUDE)) {
                // The call does not wait for a fix. This event is sent with whatever coordinates
                // are already cached, and the new fix serves later events.
                requestLocation();

                // Fall back to the last known location while no fix has arrived yet, if the
                // location SDK is present.
                if ((latitude == 0 || longitude == 0) && locationManager != null) {
                    TencentLocation location = locationManager.getLastKnownLocation();
                    if (location != null) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                    }
                }

                // Zero means "no fix", so a real coordinate of exactly 0 is treated as missing.
                // The lat, lon and coor keys are added together or not at all.
                if (latitude != 0 && longitude != 0) {
                    map.put(MAP_KEY_LATITUDE, String.valueOf(latitude));
                    map.put(MAP_KEY_LONGITUDE, String.valueOf(longitude));
                    // Coordinates from the Tencent SDK are reported as GCJ02.
                    map.put(MAP_KEY_LOC_COORDINATE, "GCJ02");
                }
            }
        }

        String data = new JSONObject(map).toString();
        getEventReporter(appContext).postEventInfo(data);
    }


    public static final void onEvent(String deeplink, String type, HashMap map) {
        if (!AppConfig.isSignatureValid(appContext)) {
            return;
        }

        Context ctx = appContext;
        if (!TextUtils.isEmpty(deeplink)) {
            if (map == null) {
                map = new HashMap();
            }
            map.put("mdeep_link", deeplink);
            // The application context keeps a stored Activity's intent data from replacing it.
            ctx = appContext.getApplicationContext();
        }
        onEvent(ctx, type, map);
    }

    public static final void onConversion(Context ctx, String conversionType, HashMap data) {
        if (!AppConfig.isSignatureValid(ctx)) {
            return;
        }

        appContext = ctx.getApplicationContext();

        // 添加lbs
        if (AppConfig.isLbsEnabled(ctx)) {
            // A null map counts as having no coordinates. One is created only if a location is
            // available to put in it.
            if (data == null || !data.containsKey(MAP_KEY_LATITUDE) || !data.containsKey(MAP_KEY_LONGITUDE)) {
                requestLocation();

                // Fall back to the last known location while no fix has arrived yet, if the
                // location SDK is present.
                if ((latitude == 0 || longitude == 0) && locationManager != null) {
                    TencentLocation location = locationManager.getLastKnownLocation();
                    if (location != null) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                    }
                }

                if (latitude != 0 && longitude != 0) {
                    if (data == null) {
                        data = new HashMap<String, String>();
                    }
                    data.put(MAP_KEY_LATITUDE, String.valueOf(latitude));
                    data.put(MAP_KEY_LONGITUDE, String.valueOf(longitude));
                    data.put(MAP_KEY_LOC_COORDINATE, "GCJ02");
                }
            }
        }

        String dataInfo = null;
        if (data != null) {
            dataInfo = new JSONObject(data).toString();
        }
        // With no data and no location, the conversion is posted with null data.
        getEventReporter(appContext).postConversion(conversionType, dataInfo);
    }

    /**
     * Reports a conversion of the given type.
     *
     * @param type
     */
    public static final void onConversionV2(Context ctx, String type, HashMap data) {
        // Unlike onConversion, this path neither checks the signature nor adds location. The map
        // is serialized as given, or null is sent.
        appContext = ctx.getApplicationContext();
        String dataInfo = null;
        if (data != null) {
            dataInfo = new JSONObject(data).toString();
        }
        getEventReporter(appContext).postConversionEnd(type, dataInfo);
    }

    /**
     * Get the encrypted form of a string
     *
     * @param source
     * @return Encrypted string for a string
     */
    public static final String getEncryptedString(String source) {
        return StringEncryptor.encrypt(source);
    }

    /**
     * Adds the extras that EventService reads for an activity start or end.
     */
    private static void putPageExtras(Intent service, Context activity) {
        service.putExtra("com.telvator.mobiletrack.eventservice.extra.appkey", AppConfig.getAppKey(activity));
        service.putExtra("com.telvator.mobiletrack.eventservice.extra.session.id",
                ZampAppAnalytics.getSession(activity).getSessionId(activity));
        service.putExtra("com.telvator.mobiletrack.eventservice.extra.page.name", activity.getClass().getSimpleName());
    }

    /**
     * Lazily creates the location manager and a listener, then asks for a new fix. The result
     * arrives later, through the listener, in the static latitude and longitude fields, so the
     * event that triggered the request usually goes out with an older value.
     */
    private static void requestLocation() {
        try {
            // Make sure the Tencent location SDK is present
            if (Class.forName("com.tencent.map.geolocation.TencentLocationRequest") == null) {
                return;
            }

            if (locationManager == null) {
                locationManager = TencentLocationManager.getInstance(appContext.getApplicationContext());
            }

            if (locationListener == null) {
                locationListener = new TencentLocationListener() {
                    @Override
                    public void onLocationChanged(TencentLocation tencentLocation, int error, String reason) {
                        if (error == TencentLocation.ERROR_OK) {
                            latitude = tencentLocation.getLatitude();
                            longitude = tencentLocation.getLongitude();
                        }
                        // The listener removes itself after the first callback, whether or not it
                        // succeeded, so each requestLocation call produces at most one update. A
                        // failed callback leaves the previous coordinates in place.
                        locationManager.removeUpdates(locationListener);
                    }

                    @Override
                    public void onStatusUpdate(String name, int status, String desc) {

                    }
                };
            }

            TencentLocationRequest tencentLocationRequest = TencentLocationRequest.create();
            // Set location level to GEO only
            tencentLocationRequest.setRequestLevel(TencentLocationRequest.REQUEST_LEVEL_GEO);
            // Enable caching location
            tencentLocationRequest.setAllowCache(true);
            // Together with the self-removing listener, this yields a single immediate update.
            tencentLocationRequest.setInterval(0);

            int res = locationManager.requestLocationUpdates(tencentLocationRequest, locationListener);
            // A positive result is a request error code. It is only logged and never retried.
            if (res > 0) {
                if (ZampAppAnalytics.getLogStatus()) {
                    Log.i("ZampSDK", "Location request error, " + res);
                }
            }
        } catch (ClassNotFoundException e) {
            // If the location SDK classes are missing, this is only printed and the event is still
            // sent.
            e.printStackTrace();
        } catch (NoClassDefFoundError error) {
            error.printStackTrace();
        }
    }

    /**
     * One reporter is created with the first context seen and then reused. ZampAppAnalytics keeps
     * a separate instance.
     */
    private static EventReporter getEventReporter(Context ctx) {
        if (eventReporter == null) {
            eventReporter = new EventReporter(ctx);
        }
        return eventReporter;
    }

}
