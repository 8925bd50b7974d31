package com.alronia.service;

import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The device side of a LocationManager test provider, which Robolectric's LocationManager lacks:
 * an enabled test provider and each location set on it reach the provider's last known location
 * and its listeners, as they do on a device where this app is the mock location app.
 */
@Implements(LocationManager.class)
public class TestProviderShadow extends ShadowLocationManager {
    @Implementation
    protected void setTestProviderEnabled(String provider, boolean enabled) {
        setProviderEnabled(provider, enabled);
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        simulateLocation(provider, new Location(location));
    }
}
