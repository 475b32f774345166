/*
 * Stand-in for Google Play services (not served by any reachable registry): only the members
 * that uApply calls, doing their work on this machine.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands on to the platform's LocationManager: its enabled providers give the last location
 * and the updates.
 */
public class FusedLocationProviderApi {
    /**
     * Unlike the real FusedLocationProviderApi, this stub keeps its own map from each caller's
     * listener to a platform LocationManager listener, so one listener maps to one registration.
     */
    private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

    private static LocationManager getManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = getManager(client);
        Location latest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            // This stub returns the newest last-known fix among the enabled platform providers, or
            // null when none has one, instead of Play services' fused estimate.
            if (location != null && (latest == null || location.getTime() > latest.getTime())) {
                latest = location;
            }
        }
        return latest;
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client,
            LocationRequest request, final LocationListener listener) {
        LocationManager manager = getManager(client);
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        removeLocationUpdates(client, listener);
        mListeners.put(listener, platformListener);
        for (String provider : manager.getProviders(true)) {
            // This stub uses only the request's fastest interval, as the platform minimum time
            // with a minimum distance of 0; the request's interval and priority are ignored.
            manager.requestLocationUpdates(provider, request.getFastestInterval(), 0,
                    platformListener, Looper.getMainLooper());
        }
        return new PendingResult<>(Status.SUCCESS);
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platformListener = mListeners.remove(listener);
        if (platformListener != null) {
            getManager(client).removeUpdates(platformListener);
        }
        return new PendingResult<>(Status.SUCCESS);
    }
}
