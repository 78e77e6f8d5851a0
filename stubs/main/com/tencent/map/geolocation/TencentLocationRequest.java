// Stand-in for Tencent's location SDK, which no registry here serves: only what BusinessTrack calls.
package com.tencent.map.geolocation;

/**
 * What a location request asks for; the stand-in manager uses the interval.
 */
public final class TencentLocationRequest {
    public static final int REQUEST_LEVEL_GEO = 0;

    private int requestLevel;
    private boolean allowCache;
    private long interval;

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setRequestLevel(int requestLevel) {
        this.requestLevel = requestLevel;
        return this;
    }

    public TencentLocationRequest setAllowCache(boolean allowCache) {
        this.allowCache = allowCache;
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
