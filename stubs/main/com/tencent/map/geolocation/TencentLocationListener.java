// Stand-in for Tencent's location SDK, which no registry here serves: only what BusinessTrack calls.
package com.tencent.map.geolocation;

/**
 * Receives the fixes asked for with TencentLocationManager.requestLocationUpdates.
 */
public interface TencentLocationListener {
    void onLocationChanged(TencentLocation location, int error, String reason);

    void onStatusUpdate(String name, int status, String desc);
}
