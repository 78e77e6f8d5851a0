/*
 * Builds one JSON body per call from DeviceInfo.buildPayload for the context held in
 * BusinessTrack.appContext. It adds the caller's data under "event" or "info" and, for conversions
 * and real-time events, the id under "id", then POSTs the body over HTTPS to one of three
 * collector paths. Nothing is stored or retried when a send fails; a warning is logged only while
 * logging is on.
 */
package com.telvator.businesstrack.core.report;

import android.content.Context;
import android.util.Log;

import com.telvator.businesstrack.BusinessTrack;
import com.telvator.businesstrack.ZampAppAnalytics;
import com.telvator.businesstrack.device.DeviceInfo;
import com.telvator.businesstrack.network.HttpsRequester;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts BusinessTrack events and conversions, each with the device payload, from
 * BusinessTrack.appContext.
 */
public final class EventSender {

    public static void sendEvent(JSONObject event) {
        post("https://collector.example/app/t", "event", event, null, null);
    }

    public static void sendConversion(String id, JSONObject info) {
        post("https://collector.example/app/v", "info", info, "id", id);
    }

    public static void sendRealTimeEvent(String id, JSONObject info) {
        post("https://collector.example/app/r", "info", info, "id", id);
    }

    private static void post(String url, String dataKey, JSONObject data, String idKey, String id) {
        Context context = BusinessTrack.appContext;
        boolean sent = false;
        try {
            JSONObject payload = DeviceInfo.buildPayload(context);
            payload.put(dataKey, data);
            // idKey is null only for plain events, which carry no id.
            if (idKey != null) {
                payload.put(idKey, id);
            }
            sent = HttpsRequester.sendPostHttps(url, payload.toString());
        } catch (JSONException e) {
            // A JSONException leaves sent false, so the warning below also covers a payload that
            // couldn't be built.
            e.printStackTrace();
        }
        if (!sent && ZampAppAnalytics.getLogStatus()) {
            Log.w("TrackSDK", "Request to " + url + " wasn't sent out.");
        }
    }
}
