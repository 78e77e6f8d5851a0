// Stand-in for Tencent's location SDK, which no registry here serves: only what BusinessTrack calls.
package com.tencent.map.geolocation;

/**
 * What a location request asks for. The stand-in manager uses only the interval: Android's
 * network provider has no request level or cache choice, so those setters keep nothing.
 */
public final class TencentLocationRequest {
    public static final int REQUEST_LEVEL_GEO = 0;

    private long interval;

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setRequestLevel(int requestLevel) {
        return this;
    }

    public TencentLocationRequest setAllowCache(boolean allowCache) {
        return this;
    }

    public TencentLocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    long getInterval() {
        return interval;
    }
}
