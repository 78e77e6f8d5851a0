package com.telvator.businesstrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.telvator.businesstrack.storage.TrackDatabase;

import collector.Collector;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the stand-in collector, connects the network and clears the SDK's static state that
 * outlives a test under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackTestBase {
    protected Application app;
    protected Collector collector;
    /** Requests received and not yet asked for. */
    private final List<RecordedRequest> skipped = new ArrayList<>();

    @Before
    public void startCollector() throws Exception {
        for (String field : new String[]{"session", "appKey", "channelId", "cartItems", "crashHandler", "eventReporter"}) {
            ReflectionHelpers.setStaticField(ZampAppAnalytics.class, field, null);
        }
        ReflectionHelpers.setStaticField(ZampAppAnalytics.class, "mobileInfoSubmitted", false);
        ReflectionHelpers.setStaticField(BusinessTrack.class, "eventReporter", null);
        ReflectionHelpers.setStaticField(TrackDatabase.class, "instance", null);
        BusinessTrack.appContext = null;
        app = RuntimeEnvironment.getApplication();
        connectNetwork(app, true);
        // The host app's meta-data, with a key that can't pass AppConfig.isSignatureValid.
        Bundle metaData = new Bundle();
        metaData.putString("telvator_appkey", "test-appkey");
        metaData.putString("telvator_channelid", "test-channel");
        setMetaData(app, metaData);
        collector = new Collector();
    }

    @After
    public void stopCollector() throws Exception {
        collector.close();
    }

    /** Reports the network as a device does: a connected wifi network, or none. */
    public static void connectNetwork(Context context, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(connected ? info : null);
    }

    /** Sets the host app's meta-data, as its manifest would. */
    public static void setMetaData(Context context, Bundle metaData) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    /** The first request whose path starts with the given one; others are kept for later calls. */
    protected RecordedRequest next(String path) throws InterruptedException {
        for (RecordedRequest request : skipped) {
            if (request.getPath().startsWith(path)) {
                skipped.remove(request);
                return request;
            }
        }
        while (true) {
            RecordedRequest request = collector.take(10000);
            assertNotNull("no request to " + path, request);
            if (request.getPath().startsWith(path)) {
                return request;
            }
            skipped.add(request);
        }
    }

    /** Whether a request to the given path was received and not yet asked for. */
    protected boolean skippedAny(String path) {
        return skipped.stream().anyMatch(request -> request.getPath().startsWith(path));
    }

    /** Waits a bounded time until the given number of GET records is stored. */
    protected void awaitStored(int count) throws InterruptedException {
        for (int i = 0; i < 100 && TrackDatabase.countTrackingErrors(app, "GET") != count; i++) {
            Thread.sleep(100);
        }
        assertEquals(count, TrackDatabase.countTrackingErrors(app, "GET"));
    }

    protected static String param(RecordedRequest request, String name) {
        return request.getRequestUrl().queryParameter(name);
    }
}
