/*
 * Drives RouteRunActivity against a real ServiceGo. setUp saves one three-point route and answers
 * the app's bind request with the service's binder, so the test reads the running flag, speed and
 * distance straight from that binder. TestProviderShadow stands in for the location layer, and the
 * last GPS fix from LocationManager shows where the mock position went. Tests idle the main looper
 * by whole seconds to let the service advance, then check the position, the status label, the log
 * file under the Logs folder and the speed controls.
 */
package com.alronia.gogogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alronia.database.DataBaseRoute;
import com.alronia.service.ServiceGo;
import com.alronia.service.TestProviderShadow;
import com.alronia.utils.FeatureStore;
import com.alronia.utils.MapUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** Running a saved three-point route as mock location from the run screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestProviderShadow.class)
public class RouteRunTest {
    // BD-09, as the draw screen stores it: about 110 m north, then about 96 m east
    private static final String RIVER = "[{\"lat\":36.6736,\"lng\":117.0342},{\"lat\":36.6746,\"lng\":117.0342},{\"lat\":36.6746,\"lng\":117.0352}]";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Binder of the service built in setUp; assertions on speed, distance and running state go
     * through it.
     */
    private ServiceGo.ServiceGoBinder binder;

    @Before
    public void setUp() {
        DataBaseRoute db = new DataBaseRoute(app);
        db.saveRoute("河边", RIVER);
        // The route is written and the handle closed before any activity looks it up by name.
        db.close();
        ServiceGo service = Robolectric.setupService(ServiceGo.class);
        binder = (ServiceGo.ServiceGoBinder) service.onBind(new Intent());
        // Any bindService for ServiceGo is answered with this binder, so the activity and the test
        // share one service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceGo.class), binder);
    }

    private RouteRunActivity open(String name) {
        RouteRunActivity a = Robolectric.buildActivity(RouteRunActivity.class,
                new Intent(app, RouteRunActivity.class).putExtra("route_name", name)).setup().get();
        // A zero-length idle runs tasks already due, such as a posted bind callback, before the
        // test touches the screen.
        idle(0);
        return a;
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private Location fix() {
        return app.getSystemService(LocationManager.class).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    private String log() throws Exception {
        // Reads, as UTF-8 text, the route log that the service writes in the app's external Logs
        // folder.
        return new String(Files.readAllBytes(new File(app.getExternalFilesDir("Logs"), "TelroVioRoute.log").toPath()), StandardCharsets.UTF_8);
    }

    private static String text(RouteRunActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void startWalksRouteAsMockLocationShowsStatsLogsAndStops() throws Exception {
        RouteRunActivity a = open("河边");
        assertEquals("当前路线：河边（3 个点）", text(a, R.id.tv_current_route));
        a.findViewById(R.id.btn_run_toggle).performClick();
        assertEquals(app.getString(R.string.ui_route_run_started), ShadowToast.getTextOfLatestToast());
        assertEquals("河边", FeatureStore.getRecent(app));
        // bd2wgs takes longitude then latitude and returns them in the same order, as the checks
        // below read index 1 as latitude and index 0 as longitude. Starting places the converted
        // first point as the fix at once.
        double[] first = MapUtils.bd2wgs(117.0342, 36.6736);
        assertEquals(first[1], fix().getLatitude(), 1e-9);
        idle(3);
        assertEquals(first[0], fix().getLongitude(), 1e-7);
        // After 3 s at the default 1.5 m/s the fix is 4.5 m north along the first leg. Dividing by
        // 111195 m per degree turns those metres into degrees of latitude.
        assertEquals(first[1] + 4.5 / 111195, fix().getLatitude(), 1e-6);
        assertEquals("已运行 00:03 · 累计 4.5 m · 1.5 m/s", text(a, R.id.tv_run_stat));
        assertEquals(app.getString(R.string.ui_route_run_stop), text(a, R.id.btn_run_toggle));
        a.findViewById(R.id.btn_run_toggle).performClick();
        assertFalse(binder.isRunning());
        assertEquals(app.getString(R.string.ui_route_run_start), text(a, R.id.btn_run_toggle));
        String log = log();
        assertTrue(log, log.contains("startRoute done"));
        assertTrue(log, log.contains("[loop] processRouteStep 判定=推进正常 速度=1.50 累计=4.5m 坐标="));
        // The stop line reports that simulation is no longer running and keeps the 4.5 m total.
        assertTrue(log, log.contains("stopRoute 判定=未在模拟 累计=4.5m"));
        // The same loop line also reaches the Trace store under "log".
        assertTrue(Trace.read(app, "log").contains("[loop] processRouteStep"));
    }

    @Test
    public void speedBarPushesOnReleaseAndSpeedTestRestoresPreviousSpeed() {
        RouteRunActivity a = open("河边");
        SeekBar bar = a.findViewById(R.id.sb_run_speed);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // Progress 15 shows as 2.0 in the text field while dragging, and the service receives the
        // speed only when the drag ends.
        bar.setProgress(15);
        listener.onProgressChanged(bar, 15, true);
        assertEquals("2.0", ((EditText) a.findViewById(R.id.et_run_speed)).getText().toString());
        listener.onStopTrackingTouch(bar);
        assertEquals(2.0, binder.getRouteSpeed(), 1e-9);

        a.findViewById(R.id.btn_speed_test).performClick();
        // A speed test before the run starts only toasts.
        assertEquals("请先开始运行路线，再测速", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btn_run_toggle).performClick();
        // During a run the speed test switches to 3.0 m/s for three seconds. It then toasts the
        // result and restores the 2.0 set earlier.
        a.findViewById(R.id.btn_speed_test).performClick();
        assertEquals(3.0, binder.getRouteSpeed(), 1e-9);
        idle(3);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("测速完成：3 秒前进 "));
        assertEquals(2.0, binder.getRouteSpeed(), 1e-9);
    }

    @Test
    public void speedFieldRejectsInvalidSpeedsAndRoutesAreFoundByName() {
        RouteRunActivity a = open("河边");
        EditText speed = a.findViewById(R.id.et_run_speed);
        // Zero, a value above 100 and NaN each set the range error on the field.
        for (String bad : new String[]{"0", "150", "NaN"}) {
            speed.setText(bad);
            assertEquals("速度需在 0–100 m/s 之间，且不能为 0", speed.getError().toString());
        }
        // Started with "0" typed, the run keeps the last valid speed.
        speed.setText("0");
        // The run starts at the last valid speed, 1.5, and covers some distance within one second.
        a.findViewById(R.id.btn_run_toggle).performClick();
        idle(1);
        assertEquals(1.5, binder.getRouteSpeed(), 1e-9);
        assertTrue(binder.getDistance() > 0);
        a.findViewById(R.id.btn_run_toggle).performClick();
        // Non-numeric text gets a different error and leaves the service speed as it was. A valid
        // value clears the error and reaches the service at once, without a restart.
        speed.setText("abc");
        assertEquals("请输入有效速度", speed.getError().toString());
        assertEquals(1.5, binder.getRouteSpeed(), 1e-9);
        speed.setText("2.5");
        assertNull(speed.getError());
        assertEquals(2.5, binder.getRouteSpeed(), 1e-9);
        // The random-speed box is the yx_motion switch MotionEngine reads.
        ((CheckBox) a.findViewById(R.id.cb_speed_float)).performClick();
        assertTrue(app.getSharedPreferences("yx_motion", Context.MODE_PRIVATE).getBoolean("random.speed_on", false));

        RouteRunActivity unknown = open("不存在");
        // An unknown name toasts and finishes the activity.
        assertEquals(app.getString(R.string.ui_route_run_none), ShadowToast.getTextOfLatestToast());
        assertTrue(unknown.isFinishing());
        // Of two routes with one name, the newer runs.
        new DataBaseRoute(app).saveRoute("河边", "[{\"lat\":36.6,\"lng\":117},{\"lat\":36.7,\"lng\":117}]");
        assertEquals("当前路线：河边（2 个点）", text(open("河边"), R.id.tv_current_route));
    }

    @Test
    public void withoutRouteNameTheRouteIsPickedFromTheLibrary() {
        // Without a route_name extra, pressing start toasts and lists the library in a dialog.
        // Picking item 0 loads the only saved route and keeps the screen open.
        RouteRunActivity a = Robolectric.buildActivity(RouteRunActivity.class).setup().get();
        idle(0);
        a.findViewById(R.id.btn_run_toggle).performClick();
        assertEquals(app.getString(R.string.ui_route_run_need_route), ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 0, 0);
        idle(0);
        assertEquals("当前路线：河边（3 个点）", text(a, R.id.tv_current_route));
        assertFalse(a.isFinishing());
    }
}
