/*
 * Drives ZampAppAnalytics's public calls and checks what reaches the collector: query parameters
 * of GET reports to /app/a (launch), /app/p (page transitions, at=1 for a start and at=2 for an
 * end), /app/e (events) and /app/c (errors), and JSON bodies posted to /app/r and /app/l. Two
 * tests cut the network with connectNetwork so reports are stored in TrackDatabase. They then
 * check that the stored reports are resent after the next successful send and deleted. The base
 * class resets the SDK's static fields before each test, so each test starts with no session and
 * no stored key.
 */
package com.telvator.businesstrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telvator.businesstrack.storage.TrackPrefs;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

public class ZampAppAnalyticsTest extends TrackTestBase {

    private static HashMap<String, String> map(String key, String value) {
        HashMap<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    @Test
    public void initStoresKeyAndChannelAndReportsLaunch() throws Exception {
        // With no session yet, init sends a launch report, and this first launch carries
        // isactivity=1.
        ZampAppAnalytics.init(app, "key-1", "channel-1");
        RecordedRequest launch = next("/app/a");
        assertEquals("key-1", param(launch, "appkey"));
        assertEquals("channel-1", param(launch, "cid"));
        assertEquals("1.2.2", param(launch, "sdkv"));
        assertEquals("1", param(launch, "isactivity"));
        assertEquals("key-1", TrackPrefs.getAppKey(app));
        assertEquals("channel-1", TrackPrefs.getAppChannelId(app));

        // Nulling the static session makes init report a launch again, and this second launch
        // carries isactivity=0.
        ReflectionHelpers.setStaticField(ZampAppAnalytics.class, "session", null);
        ZampAppAnalytics.init(app, "key-1", "channel-1");
        assertEquals("0", param(next("/app/a"), "isactivity"));
    }

    @Test
    public void initIgnoresEmptyKeyAndKeepsFirstStoredKeyAndChannel() throws Exception {
        // An empty key stores nothing, not even the channel that came with it.
        ZampAppAnalytics.init(app, "", "channel-0");
        assertNull(TrackPrefs.getAppChannelId(app));
        ZampAppAnalytics.init(app, "key-1", "channel-1");
        // The second init's key and channel don't replace the ones stored by the first.
        ZampAppAnalytics.init(app, "key-2", "channel-2");
        assertEquals("key-1", TrackPrefs.getAppKey(app));
        assertEquals("channel-1", TrackPrefs.getAppChannelId(app));
        // Confirms that the accepted init did send its launch.
        next("/app/a");
    }

    @Test
    public void resumeAndPauseReportActivityAndStoreScreenMetrics() throws Exception {
        // setup() takes the activity through create, start and resume before onResume is called
        // here.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ZampAppAnalytics.onResume(activity);
        // The metrics are stored before the session's launch, so it carries the device details
        // and the app list goes with it.
        RecordedRequest launch = next("/app/a");
        // lan comes from the device locale, which is English under Robolectric by default.
        assertEquals("en", param(launch, "lan"));
        assertEquals(String.valueOf(TrackPrefs.getScreenWidth(activity)), param(launch, "sw"));
        JSONObject appList = new JSONObject(next("/app/l").getBody().readUtf8());
        assertEquals(activity.getPackageName(), appList.getJSONArray("apps").getJSONObject(0).getString("PackageName"));
        RecordedRequest start = next("/app/p");
        assertEquals("1", param(start, "at"));
        assertEquals("Activity", param(start, "pn"));
        ZampAppAnalytics.onPause(activity);
        // onPause ends the same page with at=2, named after the activity's simple class name.
        RecordedRequest end = next("/app/p");
        assertEquals("2", param(end, "at"));
        assertEquals("Activity", param(end, "pn"));
        // The screen width, height and density in TrackPrefs were stored by onResume above.
        assertTrue(TrackPrefs.getScreenWidth(activity) > 0);
        assertTrue(TrackPrefs.getScreenHeight(activity) > 0);
        assertNotNull(TrackPrefs.getScreenDensity(activity));
    }

    @Test
    public void pageStartAndEndReportThePageName() throws Exception {
        ZampAppAnalytics.onPageStart(app, "Cart");
        ZampAppAnalytics.onPageEnd(app, "Cart");
        // Start and end are separate /app/p requests, read in the order they were sent.
        RecordedRequest start = next("/app/p");
        assertEquals("Cart", param(start, "pn"));
        assertEquals("1", param(start, "at"));
        assertEquals("2", param(next("/app/p"), "at"));
    }

    @Test
    public void eventCarriesIdLabelAndMapAndNamedEventPostsItsConversion() throws Exception {
        // The map's values are URL-encoded before ext_args itself is, so after one decoding the
        // space in "a b" still reads as '+'.
        ZampAppAnalytics.onEvent(app, "share", "button", map("target", "a b"));
        RecordedRequest event = next("/app/e");
        assertEquals("share", param(event, "eid"));
        assertEquals("button", param(event, "elabel"));
        assertEquals("target=a+b", param(event, "ext_args"));

        // onLogin sends an _login event and also a conversion on /app/r whose info carries the
        // user id as userId.
        ZampAppAnalytics.onLogin(app, "user-1", true);
        assertEquals("_login", param(next("/app/e"), "eid"));
        JSONObject conversion = new JSONObject(next("/app/r").getBody().readUtf8());
        assertEquals("_login", conversion.getString("id"));
        assertEquals("user-1", conversion.getJSONObject("info").getString("userId"));
    }

    @Test
    public void emptyEventMapAddsNoExtArgs() throws Exception {
        // An empty map adds no ext_args parameter at all, not even an empty one.
        ZampAppAnalytics.onEvent(app, "open", null, new HashMap());
        assertFalse(next("/app/e").getPath().contains("ext_args"));
    }

    @Test
    public void orderSubmitSendsTheCartOnceAsOneJsonString() throws Exception {
        // Both items go into the cart held in ZampAppAnalytics's static state; the submit sends
        // them together as one item entry.
        ZampAppAnalytics.addItem(app, "c1", "p1", 2.5f, 1);
        ZampAppAnalytics.addItem(app, "c1", "p2", 4f, 2);
        ZampAppAnalytics.onOrderSubmit(app, "user-1", "order-1", 10.5f, ZampAppAnalytics.CurrencyType.CNY, false);
        RecordedRequest order = next("/app/e");
        assertEquals("_ordersubmit", param(order, "eid"));
        String item = null;
        // ext_args holds ';'-separated entries, and the item entry's value is a URL-encoded JSON
        // array, decoded here before parsing.
        for (String arg : param(order, "ext_args").split(";")) {
            if (arg.startsWith("item=")) {
                item = URLDecoder.decode(arg.substring(5), "UTF-8");
            }
        }
        JSONArray items = new JSONArray(item);
        assertEquals(2, items.length());
        // Items keep the order they were added in, so p2, added second, sits at index 1.
        assertEquals("p2", items.getJSONObject(1).getString("productId"));

        // The cart is empty now, so this submit sends nothing before the page start.
        ZampAppAnalytics.onOrderSubmit(app, "user-1", "order-2", 1f, ZampAppAnalytics.CurrencyType.CNY, false);
        // The page start is sent on the same thread after the second submit, so once it arrives
        // any event from that submit would already be in the skipped list.
        ZampAppAnalytics.onPageStart(app, "Home");
        next("/app/p");
        assertFalse(skippedAny("/app/e"));
    }

    @Test
    public void conversionIsSentWithoutItsTypeThenAsEventWithIt() throws Exception {
        // The conversion's info holds only the caller's map; conversionType shows up only in the
        // _conversion event's ext_args.
        ZampAppAnalytics.onConversion(app, "signup", map("plan", "gold"));
        JSONObject conversion = new JSONObject(next("/app/r").getBody().readUtf8());
        assertEquals("signup", conversion.getString("id"));
        assertEquals("gold", conversion.getJSONObject("info").getString("plan"));
        assertFalse(conversion.getJSONObject("info").has("conversionType"));
        RecordedRequest event = next("/app/e");
        assertEquals("_conversion", param(event, "eid"));
        assertTrue(param(event, "ext_args").contains("conversionType=signup"));
    }

    @Test
    public void errorReportsClassNameAndTopFrame() throws Exception {
        IllegalStateException error = new IllegalStateException("bad: state");
        ZampAppAnalytics.onError(app, error);
        RecordedRequest report = next("/app/c");
        // et is the exception's class name and e is the text of its top stack frame.
        assertEquals("java.lang.IllegalStateException", param(report, "et"));
        assertEquals(error.getStackTrace()[0].toString(), param(report, "e"));
    }

    @Test
    public void uncaughtExceptionIsStoredAndSentToTrackingAfterNextSend() throws Exception {
        // Stored while offline, so no send can take the crash before it is counted.
        connectNetwork(app, false);
        // While offline, the launch from init becomes the first stored GET record.
        ZampAppAnalytics.init(app, "key-1", null);
        awaitStored(1);
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> previous = new AtomicReference<>();
        // The SDK's handler is installed on top of this one, and the assertion below shows that
        // the SDK hands the crash on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previous.set(e));
        try {
            ZampAppAnalytics.setReportUncaughtExceptions(app, true);
            Thread crashing = new Thread(() -> {
                IllegalArgumentException crash = new IllegalArgumentException("crash");
                // With no frames there is no top frame, so the crash report carries e as the text
                // "null".
                crash.setStackTrace(new StackTraceElement[0]);
                throw crash;
            });
            crashing.start();
            crashing.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        assertTrue(previous.get() instanceof IllegalArgumentException);
        // The crash adds a second stored GET record.
        awaitStored(2);

        connectNetwork(app, true);
        // A successful page start runs HistoryResender, which sends both stored records; the crash
        // record goes over plain http to tracking.example.
        ZampAppAnalytics.onPageStart(app, "Home");
        RecordedRequest crash = next("/app/c");
        assertEquals("tracking.example", crash.getHeader("Host"));
        assertEquals("java.lang.IllegalArgumentException", param(crash, "et"));
        // cid reads "null" because init was given no channel.
        assertEquals("null", param(crash, "cid"));
        assertEquals("null", param(crash, "e"));
        // Each record that was resent has been deleted.
        awaitStored(0);
    }

    @Test
    public void offlineReportIsStoredAndResentAfterNextSend() throws Exception {
        ZampAppAnalytics.init(app, "key-1", "channel-1");
        next("/app/a");
        connectNetwork(app, false);
        // With no network, the page start is stored instead of sent.
        ZampAppAnalytics.onPageStart(app, "Offline");
        awaitStored(1);

        connectNetwork(app, true);
        // The page end is sent first, and only its success triggers the resend, so the stored
        // start arrives second.
        ZampAppAnalytics.onPageEnd(app, "Offline");
        assertEquals("2", param(next("/app/p"), "at"));
        RecordedRequest resent = next("/app/p");
        assertEquals("1", param(resent, "at"));
        assertEquals("Offline", param(resent, "pn"));
        awaitStored(0);
    }
}
