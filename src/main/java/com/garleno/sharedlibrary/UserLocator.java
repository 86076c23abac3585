package com.garleno.sharedlibrary;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

/**
 * While started, keeps the newest fix from the GPS and network providers in userLocation.
 */
public class UserLocator {
    private static final String TAG = "UserLocator";
    private static final long RELEVANT_MILLIS = 30000;
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    public static Location userLocation;

    private static LocationManager locationManager;

    private static final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            offer(location);
        }

        // the three below are abstract before API 30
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

    private static void offer(Location location) {
        if (location != null && (userLocation == null || location.getTime() >= userLocation.getTime()))
            userLocation = location;
    }

    /** True when a fix no older than 30 s exists. */
    public static boolean hasRelevantUserLocation() {
        Location location = userLocation;
        return location != null && Math.abs(System.currentTimeMillis() - location.getTime()) <= RELEVANT_MILLIS;
    }

    /** Starts listening; does nothing without a location permission. */
    public static void start(Context context) {
        if (locationManager != null)
            return;
        if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED
                && context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED)
            return;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : PROVIDERS) {
                if (!manager.getAllProviders().contains(provider))
                    continue;
                offer(manager.getLastKnownLocation(provider));
                manager.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
            }
            locationManager = manager;
        } catch (SecurityException e) {
            Log.e(TAG, "No permission for location updates", e);
            manager.removeUpdates(listener);
        }
    }

    public static void stop() {
        if (locationManager != null) {
            locationManager.removeUpdates(listener);
            locationManager = null;
        }
    }
}
