package com.telvator.businesstrack.core.upload;

import android.content.Context;
import android.util.Log;

import com.telvator.businesstrack.ZampAppAnalytics;
import com.telvator.businesstrack.device.DeviceInfo;
import com.telvator.businesstrack.network.HttpsRequester;
import com.telvator.businesstrack.storage.TrackDatabase;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tracking session: a random id made when the session is created. Also sends page
 * transitions and the installed app list.
 */
public final class Session {
    private final String sessionId;

    public Session(Context context) {
        sessionId = UUID.randomUUID().toString();
    }

    public String getSessionId(Context context) {
        return sessionId;
    }

    /**
     * Sends a page transition query, or stores it for a later resend when it can't be sent.
     */
    public static void sendPageTransition(Context context, String query) {
        boolean sent = false;
        String url_https = "https://collector.example/app/p?" + query;

        if (DeviceInfo.isNetworkConnected(context)) {
            sent = HttpsRequester.sendGetHttps(url_https, null);
        }

        if (sent) {
            HistoryResender.resendHistory(context);
        } else {
            if (ZampAppAnalytics.getLogStatus())
                Log.w("TrackSDK", "EventPageTransition wasn't sent out.");
            TrackDatabase.addGetRecord(context, url_https);
        }
    }

    /**
     * Posts the app key and the installed apps as JSON. Returns whether the request was sent.
     */
    public static boolean submitAppList(Context context, String appKey) {
        try {
            JSONObject json = new JSONObject();
            json.put("appkey", appKey);
            json.put("apps", new JSONArray(DeviceInfo.getInstalledApps(context)));
            return HttpsRequester.sendPostHttps("https://collector.example/app/l", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}
