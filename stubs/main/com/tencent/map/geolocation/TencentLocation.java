// Stand-in for Tencent's location SDK, which no registry here serves: only what BusinessTrack calls.
package com.tencent.map.geolocation;

/**
 * A location fix.
 */
public interface TencentLocation {
    int ERROR_OK = 0;

    double getLatitude();

    double getLongitude();
}
