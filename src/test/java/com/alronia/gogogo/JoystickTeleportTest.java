/*
 * Tests the teleport screen: picking a map point, teleporting there, and moving on with the
 * floating joystick. The test-provider shadow lets location writes be read back, and fix() returns
 * the last known GPS location the tests expect those writes to set. ServiceGo is bound so the
 * activity's bind reaches a real instance. One test has developer options on and goes through the
 * whole flow; the other turns them off and expects nothing to move.
 */
package com.alronia.gogogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.alronia.service.FloatingJoystickService;
import com.alronia.service.ServiceGo;
import com.alronia.service.TestProviderShadow;
import com.alronia.utils.MapUtils;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Picking a point, teleporting there and walking on with the floating joystick. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestProviderShadow.class)
public class JoystickTeleportTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bindService() {
        ServiceGo service = Robolectric.setupService(ServiceGo.class);
        // Any bind to ServiceGo is answered with this instance's binder, so the activity talks to
        // a real service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceGo.class), service.onBind(new Intent()));
    }

    private JoystickTeleportActivity open() {
        JoystickTeleportActivity a = Robolectric.setupActivity(JoystickTeleportActivity.class);
        // Idles so setup work the activity posted has run before the test taps anything.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Taps the map where the given BD-09 point is (the camera is moved there first). */
    private static void tapMap(JoystickTeleportActivity a, LatLng point) {
        MapView map = a.findViewById(R.id.map_joystick_select);
        // The click carries no coordinates; the label check after it expects the picked point to
        // equal exactly this point.
        map.getMap().setMapStatus(MapStatusUpdateFactory.newLatLng(point));
        map.performClick();
    }

    private Location fix() {
        return app.getSystemService(LocationManager.class).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    @Test
    public void teleportSetsPickedPointAndFloatingJoystickMovesIt() {
        // Developer options on; the second test sets them off and expects the teleport to be
        // refused.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        JoystickTeleportActivity a = open();
        tapMap(a, new LatLng(39.915, 116.404));
        assertEquals("已选位置：经度 116.404000，纬度 39.915000", ((TextView) a.findViewById(R.id.tvJoystickSelected)).getText().toString());

        a.findViewById(R.id.btnJoystickTeleport).performClick();
        assertEquals(app.getString(R.string.ui_joystick_teleport_now_success), ShadowToast.getTextOfLatestToast());
        // The picked point is BD-09, while the service extras and the resulting fix are expected
        // in WGS-84 as MapUtils.bd2wgs gives them.
        double[] wgs = MapUtils.bd2wgs(116.404, 39.915);
        // Other services may be started first; the loop skips to the one carrying LNG_VALUE.
        Intent go = shadowOf(app).getNextStartedService();
        while (!go.hasExtra("LNG_VALUE")) go = shadowOf(app).getNextStartedService();
        assertEquals(wgs[0], go.getDoubleExtra("LNG_VALUE", 0), 1e-9);
        assertEquals(wgs[1], go.getDoubleExtra("LAT_VALUE", 0), 1e-9);
        assertEquals(wgs[0], fix().getLongitude(), 1e-9);
        assertEquals(wgs[1], fix().getLatitude(), 1e-9);

        // Without overlay permission the joystick asks for it and starts nothing.
        a.findViewById(R.id.btnJoystickOpen).performClick();
        // Overlay permission was never granted in this test, so the joystick button shows a
        // dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.ui_joystick_float_permission_message), shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(app).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        a.findViewById(R.id.btnJoystickOpen).performClick();
        assertEquals(app.getString(R.string.ui_joystick_teleport_open_success), ShadowToast.getTextOfLatestToast());
        Intent joystick = shadowOf(app).getNextStartedService();
        while (!joystick.getComponent().getClassName().equals(FloatingJoystickService.class.getName())) joystick = shadowOf(app).getNextStartedService();
        assertEquals(wgs[1], joystick.getDoubleExtra("joystick_start_lat", 0), 1e-9);

        // Built from the same intent so the service reads the start extras the activity put there.
        ServiceController<FloatingJoystickService> controller = Robolectric.buildService(FloatingJoystickService.class, joystick).create().startCommand(0, 1);
        FloatingJoystickService floating = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the private floatingView field; a non-null parent means the overlay window is
        // attached.
        View window = ReflectionHelpers.getField(floating, "floatingView");
        assertNotNull(window.getParent());
        window.findViewById(R.id.btn_north).performClick();
        window.findViewById(R.id.btn_east).performClick();
        // Each press is one second at the service's 1.5 m/s.
        assertEquals(wgs[1] + 1.5 / 111320.0, fix().getLatitude(), 1e-9);
        assertTrue(fix().getLongitude() > wgs[0] + 1e-5);
        assertEquals(app.getString(R.string.ui_joystick_float_moving, fix().getLongitude(), fix().getLatitude()),
                ((TextView) window.findViewById(R.id.tvJoystickStatus)).getText().toString());
        window.findViewById(R.id.btnJoystickHide).performClick();
        // Hide only stops the service; destroy must still run for the window to detach and the
        // closed toast to appear.
        assertTrue(shadowOf(floating).isStoppedBySelf());
        controller.destroy();
        assertNull(window.getParent());
        assertEquals(app.getString(R.string.ui_joystick_float_closed), ShadowToast.getTextOfLatestToast());

        // The first click on the satellite button turns satellite view on.
        a.findViewById(R.id.btnJoystickSatellite).performClick();
        assertEquals(app.getString(R.string.ui_joystick_satellite_on), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void teleportRefusedWhileDeveloperOptionsAreOff() {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
        JoystickTeleportActivity a = open();
        tapMap(a, new LatLng(31.2, 121.5));
        a.findViewById(R.id.btnJoystickTeleport).performClick();
        assertEquals(app.getString(R.string.app_error_dev), ShadowToast.getTextOfLatestToast());
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) assertTrue(!started.hasExtra("LNG_VALUE"));
        // No fix exists because nothing was written to the provider.
        assertNull(fix());
    }
}
