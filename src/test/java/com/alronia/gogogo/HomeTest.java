/*
 * Tests the home screen: its long-press menu, the last-route, draw and float chips, and where the
 * floating joystick starts. setUp allows overlays and injects a GPS fix for every test, and each
 * test varies location permission. floatStart clicks the float chip and returns the service
 * intent, asserting it targets FloatingJoystickService.
 */
package com.alronia.gogogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.alronia.service.FloatingJoystickService;
import com.alronia.utils.FeatureStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The home screen: quick menu, chips, and the map following the device location. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Overlay drawing is allowed by default so the float chip starts its service; the last
        // test turns it off.
        ShadowSettings.setCanDrawOverlays(true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(121.4737);
        fix.setLatitude(31.2304);
        fix.setTime(System.currentTimeMillis());
        // The fix is injected before any activity exists; the expected start points show it is
        // used only once location permission is granted.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    private static Intent floatStart(MainActivity home) {
        home.findViewById(R.id.homeChipFloat).performClick();
        Intent started = shadowOf(home).getNextStartedService();
        assertEquals(FloatingJoystickService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void homeLeadsToEveryScreenAndStartsAtDeviceLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        // A long press on the map opens a ten-item menu; item i is expected to start screens[i],
        // so the menu order and this array must agree.
        home.findViewById(R.id.bdMapView).performLongClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        Class<?>[] screens = {RouteActivity.class, RouteCreateActivity.class, RouteRunActivity.class,
                JoystickTeleportActivity.class, NfcJumpActivity.class, UtilityCenterActivity.class,
                SettingsActivity.class, TutorialActivity.class, FeedbackLogActivity.class, AboutActivity.class};
        assertEquals(screens.length, menu.getItems().length);
        for (int i = 0; i < screens.length; i++) {
            menu.clickOnItem(i);
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        // With no recent route the chip starts nothing and only shows a toast.
        home.findViewById(R.id.homeChipLastRoute).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("还没有最近使用的路线", ShadowToast.getTextOfLatestToast());
        // Once a recent route is stored, the same chip opens the run screen with its name in
        // route_name.
        FeatureStore.setRecent(home, "晨跑");
        home.findViewById(R.id.homeChipLastRoute).performClick();
        Intent run = shadowOf(home).getNextStartedActivity();
        assertEquals(RouteRunActivity.class.getName(), run.getComponent().getClassName());
        assertEquals("晨跑", run.getStringExtra("route_name"));

        home.findViewById(R.id.homeChipDraw).performClick();
        assertEquals(RouteCreateActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // The joystick starts where the device is (WGS-84, as the location came in).
        Intent joystick = floatStart(home);
        // The expected values equal the raw fix, so no coordinate conversion is applied to the
        // start point.
        assertEquals(121.4737, joystick.getDoubleExtra("joystick_start_lng", 0), 1e-9);
        assertEquals(31.2304, joystick.getDoubleExtra("joystick_start_lat", 0), 1e-9);
    }

    @Test
    public void lateGrantCentresThroughEnhancedRuntime() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        // Not granted yet: the default point, and the one-time request is made.
        assertEquals(117.027707, floatStart(home).getDoubleExtra("joystick_start_lng", 0), 1e-9);
        // The first permission in the request is fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Pausing and resuming after the grant makes the screen pick up the fix; idling runs what
        // resume posted before the next check.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(121.4737, floatStart(home).getDoubleExtra("joystick_start_lng", 0), 1e-9);
    }

    @Test
    public void floatChipWithoutOverlayPermissionAsksForIt() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.homeChipFloat).performClick();
        // Without overlay permission no service starts and a dialog explains the permission
        // instead.
        assertNull(shadowOf(home).getNextStartedService());
        assertEquals(home.getString(R.string.ui_float_permission_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
