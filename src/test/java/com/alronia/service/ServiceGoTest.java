/*
 * Runs the mock-location service under Robolectric and reads back what it publishes as the GPS
 * provider's last known location. TestProviderShadow routes locations set on the test provider
 * there, so fix() sees each published position. start creates and starts the service and returns
 * its binder; the tests use the binder to start routes, change speed, set positions and read
 * progress. seconds advances the main looper clock, which drives the service's timed updates. len
 * gives segment lengths in metres with the same distance function the expected values are built
 * from.
 */
package com.alronia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.alronia.enhanced.CoordMath;
import com.alronia.gogogo.GeoStat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

/** Route stepping, speed and the fixes the mock-location service hands to the test provider. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestProviderShadow.class)
public class ServiceGoTest {
    // About 100 m north, then about 96 m east
    private static final double[] A = {120, 30}, B = {120, 30.0009}, C = {120.001, 30.0009};
    private final Application app = RuntimeEnvironment.getApplication();

    private ServiceGo.ServiceGoBinder start(Intent intent) {
        // startCommand passes flags 0 and start id 1, so the intent's extras are handled before
        // the binder is taken.
        ServiceGo service = Robolectric.buildService(ServiceGo.class, intent).create().startCommand(0, 1).get();
        return (ServiceGo.ServiceGoBinder) service.onBind(intent);
    }

    private Location fix() {
        return app.getSystemService(LocationManager.class).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    private static void seconds(int n) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
    }

    private static double len(double[] a, double[] b) {
        // distKm takes latitude first, so the longitude-first pairs are swapped here, and
        // kilometres times 1000 gives metres.
        return GeoStat.distKm(a[1], a[0], b[1], b[0]) * 1000;
    }

    @Test
    public void routeWalksSegmentsAtSpeedTurnsCornersAndStopsAtLastPoint() throws Exception {
        ServiceGo.ServiceGoBinder binder = start(new Intent());
        // The assertions treat 40 as metres per second: each second moves 40 m along the route.
        binder.startRoute(Arrays.asList(A, B, C), 40);
        // The first point is published at once, before any time passes.
        assertEquals(30, fix().getLatitude(), 1e-9);
        seconds(1);
        // After one second the position is 40 m along AB, which runs due north, so latitude grows
        // by 0.0009 × 40 / |AB|, about 0.00036 if |AB| is about 100 m.
        assertEquals(30 + 0.0009 * 40 / len(A, B), fix().getLatitude(), 1e-8);
        assertEquals(120, fix().getLongitude(), 1e-9);
        assertEquals(40, fix().getSpeed(), 1e-4);
        // Three seconds in all at 40 m/s gives 120 m, which is past B.
        seconds(2);
        // 120 m: past the corner, 120 - |AB| m along BC
        assertEquals(30.0009, fix().getLatitude(), 1e-8);
        assertEquals(120 + 0.001 * (120 - len(A, B)) / len(B, C), fix().getLongitude(), 1e-8);
        assertEquals(120, binder.getDistance(), 1e-6);
        // From here on, 20 m/s, so one more second takes the distance from 120 to 140.
        binder.updateRouteSpeed(20);
        seconds(1);
        assertEquals(140, binder.getDistance(), 1e-6);
        // Five more seconds would reach 240 m, beyond the route's length of about 196 m. The
        // service must stop at C with the distance equal to the route length.
        seconds(5);
        assertFalse(binder.isRunning());
        assertEquals(len(A, B) + len(B, C), binder.getDistance(), 1e-6);
        assertEquals(120.001, fix().getLongitude(), 1e-9);
    }

    @Test
    public void zeroOrBrokenSpeedHoldsThePoint() throws Exception {
        ServiceGo.ServiceGoBinder binder = start(new Intent());
        // At speed 0 the route counts as running but does not advance.
        binder.startRoute(Arrays.asList(A, B, C), 0);
        seconds(2);
        // A NaN speed must also leave the position at A and the distance at 0.
        binder.updateRouteSpeed(Double.NaN);
        seconds(1);
        assertTrue(binder.isRunning());
        assertEquals(0, binder.getDistance(), 0);
        assertEquals(30, fix().getLatitude(), 1e-9);
    }

    @Test
    public void positionsFromIntentAndBinderPassCoordinateOutput() {
        // The intent extras set a fixed position, published unchanged while GCJ output is off.
        start(new Intent().putExtra("LNG_VALUE", 116.3).putExtra("LAT_VALUE", 39.9).putExtra("ALT_VALUE", 80.0));
        assertEquals(116.3, fix().getLongitude(), 1e-9);
        assertEquals(80.0, fix().getAltitude(), 1e-9);
        // With "gcj_output" set in the "yx_enhanced" preferences, the next service publishes
        // CoordMath.wgsToGcj of the given WGS-84 point.
        app.getSharedPreferences("yx_enhanced", Context.MODE_PRIVATE).edit().putBoolean("gcj_output", true).commit();
        ServiceGo.ServiceGoBinder binder = start(new Intent());
        binder.setPosition(120, 30, 55);
        double[] gcj = CoordMath.wgsToGcj(120, 30);
        assertEquals(gcj[0], fix().getLongitude(), 1e-9);
        assertEquals(gcj[1], fix().getLatitude(), 1e-9);
        // The position is sent again every second, so the fix stays fresh.
        long before = fix().getElapsedRealtimeNanos();
        seconds(1);
        // Each resend carries a newer elapsed-realtime timestamp.
        assertTrue(fix().getElapsedRealtimeNanos() > before);
    }
}
