/*
 * Checks BusinessTrack against the collector from TrackTestBase: the JSON body of a real-time
 * conversion, that onEvent and onConversion send nothing under the base class's meta-data key, and
 * the MD5 helper.
 */
package com.telvator.businesstrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;

public class BusinessTrackTest extends TrackTestBase {

    private static HashMap<String, String> purchase() {
        HashMap<String, String> data = new HashMap<>();
        data.put("sku", "A1");
        return data;
    }

    @Test
    public void conversionV2PostsIdDataAndDevicePayload() throws Exception {
        // onConversionV2 posts to /app/r even with the meta-data key that fails the signature
        // check, unlike the two calls in the next test.
        BusinessTrack.onConversionV2(app, "purchase", purchase());
        JSONObject body = new JSONObject(next("/app/r").getBody().readUtf8());
        assertEquals("purchase", body.getString("id"));
        assertEquals("A1", body.getJSONObject("info").getString("sku"));
        assertEquals("test-appkey", body.getString("appkey"));
        assertEquals("test-channel", body.getString("channelid"));
        assertTrue(body.has("model"));
    }

    @Test
    public void eventAndConversionSendNothingWhenTheAppKeyDoesNotMatch() throws Exception {
        BusinessTrack.onEvent(app, "home", purchase());
        BusinessTrack.onConversion(app, "purchase", purchase());
        // Sent on the same thread after both calls, so anything they sent arrives first.
        BusinessTrack.onConversionV2(app, "marker", null);
        next("/app/r");
        // Requests that next passed over while waiting for the marker stay in the skipped list, so
        // no match there means neither call sent anything.
        assertFalse(skippedAny("/app/t"));
        assertFalse(skippedAny("/app/v"));
    }

    @Test
    public void encryptedStringIsMd5InHex() {
        // The MD5 of "abc", a standard test vector.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", BusinessTrack.getEncryptedString("abc"));
    }
}
