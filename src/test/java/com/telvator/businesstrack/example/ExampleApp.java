package com.telvator.businesstrack.example;

import android.os.Bundle;

import com.telvator.businesstrack.TrackTestBase;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of the example: the app's meta-data and a connected network, then the screen
 * is created, resumed, used and paused. Each request that reaches the stand-in collector is
 * printed. Run with: mvn -q test -Dtest=ExampleApp
 */
public class ExampleApp extends TrackTestBase {

    @Test
    public void run() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putString("telvator_appkey", ExampleActivity.APP_KEY);
        metaData.putString("telvator_channelid", ExampleActivity.CHANNEL_ID);
        setMetaData(app, metaData);

        ActivityController<ExampleActivity> screen = Robolectric.buildActivity(ExampleActivity.class).create().resume();
        screen.get().registerButton.performClick();
        screen.pause();

        RecordedRequest request;
        while ((request = collector.take(5000)) != null) {
            System.out.println(request.getMethod() + " " + request.getHeader("Host") + request.getPath()
                    + (request.getBodySize() > 0 ? " " + request.getBody().readUtf8() : ""));
        }
    }
}
