/*
 * Drives three entry points under Robolectric: the utility centre button that opens
 * EnhancedToolsActivity, the tagged share buttons on RouteActivity that open ShareLibraryActivity,
 * and the live speed field on FloatingJoystickService. Views are found by tag, and the main looper
 * is idled after each start so that posted work has run before the asserts. The joystick part
 * registers ServiceGo's binder for bindService and writes the random-speed preference before the
 * floating service is set up. The speed typed there is then read back from that same binder.
 */
package com.alronia.enhanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alronia.gogogo.RouteActivity;
import com.alronia.gogogo.UtilityCenterActivity;
import com.alronia.service.FloatingJoystickService;
import com.alronia.service.ServiceGo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EnhancedRuntimeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void entriesShareButtonsAndFloatingSpeed() throws Exception {
        // Tools entry on the utility center.
        Activity utility = start(UtilityCenterActivity.class, null);
        // The entry is found by its tag, so its label is asserted separately from the lookup.
        Button entry = utility.getWindow().getDecorView().findViewWithTag("yx-enhanced-entry");
        assertEquals("增强工具与诊断", entry.getText().toString());
        entry.performClick();
        // getNextStartedActivity returns the intent recorded by the click.
        assertEquals(EnhancedToolsActivity.class.getName(), shadowOf(utility).getNextStartedActivity().getComponent().getClassName());

        // Tagged share buttons open the share library with the screen's kind and mode.
        Activity routes = start(RouteActivity.class, null);
        assertShare(routes, "yx-share-upload", "routes", true);
        assertShare(routes, "yx-share-download", "routes", false);

        // Live speed on the floating joystick: range errors, valid values sent, the random switch shown.
        ServiceGo.ServiceGoBinder binder = (ServiceGo.ServiceGoBinder) Robolectric.setupService(ServiceGo.class).onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceGo.class), binder);
        // This is written before the joystick service starts, and the checkbox is expected to be
        // checked right after setup.
        app.getSharedPreferences("yx_motion", 0).edit().putBoolean("random.speed_on", true).commit();
        FloatingJoystickService floating = Robolectric.setupService(FloatingJoystickService.class);
        idle();
        // EnhancedRuntime.field reads the service's field by that name, reaching a view the
        // service does not expose otherwise.
        EditText floatSpeed = (EditText) EnhancedRuntime.field(floating, "etSpeed");
        assertTrue(((CheckBox) EnhancedRuntime.field(floating, "cbSpeedFloat")).isChecked());
        // No confirm button is pressed: setText alone triggers the check, and "0" gets the range
        // error.
        floatSpeed.setText("0");
        assertEquals("速度需在 0–100 m/s 之间，且不能为 0", floatSpeed.getError().toString());
        floatSpeed.setText("7");
        // An accepted "7" reaches the binder, compared with zero tolerance.
        assertEquals(7, binder.getRouteSpeed(), 0);
    }

    private static void assertShare(Activity activity, String tag, String kind, boolean upload) {
        activity.getWindow().getDecorView().findViewWithTag(tag).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareLibraryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(kind, intent.getStringExtra("kind"));
        // The default is the opposite of the expected value, so a missing extra fails instead of
        // matching by chance.
        assertEquals(upload, intent.getBooleanExtra("upload", !upload));
    }

    private static Activity start(Class<? extends Activity> type, Intent intent) {
        // A null intent lets Robolectric build a default launch intent. setup drives the activity
        // through create, start and resume.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
