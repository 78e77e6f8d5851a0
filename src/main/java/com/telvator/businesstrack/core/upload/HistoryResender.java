package com.telvator.businesstrack.core.upload;

import android.content.Context;

import com.telvator.businesstrack.network.HttpRequester;
import com.telvator.businesstrack.network.HttpsRequester;
import com.telvator.businesstrack.storage.TrackDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sends the stored GET records again and deletes each one that was sent.
 */
public final class HistoryResender {

    public static void resendHistory(Context context) {
        ArrayList records = TrackDatabase.loadTrackingErrors(context, "GET", 5);
        if (records == null) {
            return;
        }
        for (Object record : records) {
            HashMap m = (HashMap) record;
            String url = (String) m.get("url");
            // Crash records are stored as plain http URLs, which HttpsRequester can't send.
            boolean sent = url != null && (url.startsWith("http://")
                    ? HttpRequester.sendGet(url, null)
                    : HttpsRequester.sendGetHttps(url, null));
            if (sent) {
                TrackDatabase.deleteTrackingError(context, Integer.parseInt((String) m.get("id")));
            }
        }
    }
}
