/*
 * Collects location fixes from the platform's LocationManager while started and keeps only the
 * newest by fix time. start registers this listener for GPS when fine tracking is on and for the
 * network provider, with callbacks on the main looper, and seeds the stored fix from each
 * provider's last known one; stop unregisters it. getLocation reads a volatile field, so it can be
 * called from another thread, and it hides a fix older than the timeout.
 */
package com.synovia.apptracker;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Listens for location fixes while started, as the LocationSettings allow: GPS with fine
 * accuracy, the network provider with fine or coarse, at the settings' minimum time and distance.
 * getLocation() gives the newest fix, or null when there is none younger than the settings'
 * timeout.
 */
class SynoviaLocationTracker implements LocationListener {
    private static final SynoviaLogger log = SynoviaLogger.getLogger();

    private final LocationManager mLocationManager;
    private final SynoviaConfiguration.LocationSettings mSettings;
    private volatile Location mLocation;
    private boolean mStarted;

    SynoviaLocationTracker(Context context, SynoviaConfiguration.LocationSettings settings) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mSettings = settings;
    }

    /**
     * Returns at once if already started, if the device has no location service, or if tracking is
     * off. start and stop are synchronized so that mStarted changes together with the
     * registration.
     */
    synchronized void start() {
        if (mStarted || mLocationManager == null || !mSettings.isLocationTrackingEnabled()) {
            return;
        }
        if (mSettings.isFineTrackingEnabled()) {
            request(LocationManager.GPS_PROVIDER);
        }
        request(LocationManager.NETWORK_PROVIDER);
    }

    private void request(String provider) {
        try {
            mLocationManager.requestLocationUpdates(provider, mSettings.mMinTimeMillis,
                    mSettings.mMinDistanceMeters, this, Looper.getMainLooper());
            // Set after the first provider that registers, so stop removes updates even when the
            // other provider failed. If both fail, mStarted stays false and a later start tries
            // again.
            mStarted = true;
            // A last known fix may be older than one already held from the other provider;
            // onLocationChanged keeps whichever has the later time.
            Location last = mLocationManager.getLastKnownLocation(provider);
            if (last != null) {
                onLocationChanged(last);
            }
        } catch (RuntimeException e) {
            // no such provider, or no permission for it
            log.d(e, "Location provider %s not available", provider);
        }
    }

    synchronized void stop() {
        if (mStarted) {
            mLocationManager.removeUpdates(this);
            mStarted = false;
        }
    }

    Location getLocation() {
        Location location = mLocation;
        // Age is wall-clock now minus the fix's time. For example, with a 60000 ms timeout, a fix
        // taken 61 s ago gives null while mLocation still holds it.
        if (location != null && System.currentTimeMillis() - location.getTime() > mSettings.mTimeoutMillis) {
            return null;
        }
        return location;
    }

    @Override
    public void onLocationChanged(Location location) {
        Location current = mLocation;
        // Equal times replace the stored fix, so the later arrival wins. An older fix, such as a
        // stale last-known one, is ignored.
        if (current == null || location.getTime() >= current.getTime()) {
            mLocation = location;
        }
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
}
