/*
 * Builds intents from the action and extra prefixes and runs EventService's onHandleIntent on them
 * directly, without going through BusinessTrack. It then reads the request that each action
 * produces at the collector: JSON posts to /app/t and /app/v, and GET reports to /app/a, /app/e,
 * /app/c and /app/p.
 */
package com.telvator.businesstrack.core.eventReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.telvator.businesstrack.BusinessTrack;
import com.telvator.businesstrack.TrackTestBase;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The service's actions, started from just behind BusinessTrack's app-key check.
 */
public class EventServiceTest extends TrackTestBase {
    /**
     * Each action name used by the tests is appended to this prefix.
     */
    private static final String ACTION = "com.telvator.mobiletrack.eventservice.action.";
    /**
     * Each extra name is appended to this prefix, such as "eventcontent" or "conversion.id".
     */
    private static final String EXTRA = "com.telvator.mobiletrack.eventservice.extra.";

    /**
     * Extras come in name/value pairs: even positions hold names and odd positions hold values, so
     * an odd count throws on the last name.
     */
    private void handle(String action, String... extras) {
        // The posts to /app/t and /app/v build their payload from this context, which the base
        // class clears before each test.
        BusinessTrack.appContext = app;
        Intent intent = new Intent(ACTION + action);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        }
        // Calls onHandleIntent directly on the test thread instead of through the service's worker
        // thread.
        Robolectric.buildIntentService(EventService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void eventAndConversionActionsPostToTheirEndpoints() throws Exception {
        handle("onevent", "eventcontent", "{\"mpage_type\":\"home\"}");
        JSONObject event = new JSONObject(next("/app/t").getBody().readUtf8());
        assertEquals("home", event.getJSONObject("event").getString("mpage_type"));

        // Malformed JSON; the final assertion shows that it produced no /app/t request.
        handle("onevent", "eventcontent", "{mpage_type");
        handle("conversionevent", "conversion.id", "purchase", "conversion.info", "{\"sku\":\"A1\"}");
        JSONObject conversion = new JSONObject(next("/app/v").getBody().readUtf8());
        assertEquals("purchase", conversion.getString("id"));
        assertEquals("A1", conversion.getJSONObject("info").getString("sku"));
        // A second event request would have been passed over while next looked for /app/v.
        assertFalse("a malformed event was sent", skippedAny("/app/t"));
    }

    @Test
    public void appActionsSendTheirReports() throws Exception {
        // The launch takes its appkey, session id (sent as sid) and channel (sent as cid) from the
        // extras.
        handle("app.launch", "appkey", "key-1", "session.id", "s-1", "channel.id", "channel-1");
        RecordedRequest launch = next("/app/a");
        assertEquals("key-1", param(launch, "appkey"));
        assertEquals("s-1", param(launch, "sid"));
        assertEquals("channel-1", param(launch, "cid"));

        handle("app.custom.event", "appkey", "key-1", "session.id", "s-1", "event.id", "share", "event.label", "menu");
        RecordedRequest event = next("/app/e");
        assertEquals("share", param(event, "eid"));
        assertEquals("menu", param(event, "elabel"));

        // An exception action reports the type as et, along with the session id from the extras.
        handle("app.exception", "appkey", "key-1", "session.id", "s-1", "channel.id", "channel-1",
                "exception.type", "java.lang.IllegalStateException", "exception.info", "Main.run(Main.java:1)");
        RecordedRequest error = next("/app/c");
        assertEquals("java.lang.IllegalStateException", param(error, "et"));
        assertEquals("s-1", param(error, "sid"));

        // A resume action reports a page start (at=1) under the given page name.
        handle("activity.onresume", "appkey", "key-1", "session.id", "s-1", "page.name", "MainActivity");
        RecordedRequest start = next("/app/p");
        assertEquals("MainActivity", param(start, "pn"));
        assertEquals("1", param(start, "at"));
    }
}
