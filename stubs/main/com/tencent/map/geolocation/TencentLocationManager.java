// Stand-in for Tencent's location SDK, which no registry here serves: only what BusinessTrack calls.
// It hands on to Android's LocationManager and its network provider.
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class TencentLocationManager {
    private static TencentLocationManager instance;

    private final LocationManager locationManager;
    private final Map<TencentLocationListener, LocationListener> listeners = new HashMap<>();

    private TencentLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized TencentLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new TencentLocationManager(context);
        }
        return instance;
    }

    /**
     * The network provider's last fix, or null when there is none or location is not permitted.
     */
    public TencentLocation getLastKnownLocation() {
        try {
            return wrap(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Returns 0 when the request was taken, or 1 when the provider refused it.
     */
    public synchronized int requestLocationUpdates(TencentLocationRequest request, final TencentLocationListener listener) {
        LocationListener androidListener = listeners.get(listener);
        if (androidListener == null) {
            androidListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // This stub reports every fix with ERROR_OK and never calls onStatusUpdate,
                    // whereas Tencent's SDK also reports errors and status changes to the
                    // listener.
                    listener.onLocationChanged(wrap(location), TencentLocation.ERROR_OK, "OK");
                }
            };
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.getInterval(), 0,
                    androidListener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            return 1;
        }
        listeners.put(listener, androidListener);
        return 0;
    }

    public synchronized void removeUpdates(TencentLocationListener listener) {
        LocationListener androidListener = listeners.remove(listener);
        if (androidListener != null) {
            locationManager.removeUpdates(androidListener);
        }
    }

    private static TencentLocation wrap(final Location location) {
        if (location == null) {
            return null;
        }
        return new TencentLocation() {
            @Override
            public double getLatitude() {
                return location.getLatitude();
            }

            @Override
            public double getLongitude() {
                return location.getLongitude();
            }
        };
    }
}
