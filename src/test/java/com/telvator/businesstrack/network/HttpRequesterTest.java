/*
 * Checks that HttpRequester.sendGet returns true and sends the caller's headers on a plain http
 * GET. Requests to tracking.example reach the base class's collector, where next reads the header.
 */
package com.telvator.businesstrack.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvator.businesstrack.TrackTestBase;

import org.junit.Test;

import java.util.HashMap;

public class HttpRequesterTest extends TrackTestBase {

    @Test
    public void getSendsTheGivenHeaders() throws Exception {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Track", "t1");
        assertTrue(HttpRequester.sendGet("http://tracking.example/app/c?et=x", headers));
        assertEquals("t1", next("/app/c").getHeader("X-Track"));
    }
}
