/*
 * Drives RouteCreateActivity under Robolectric. Taps on the map view add points, and the undo,
 * clear and import buttons change them. The save button opens a name dialog whose positive button
 * writes a row through DataBaseRoute. Each test builds a fresh activity and reads results back
 * from the point-count and length labels, the latest toast, and the database, where RouteParser
 * turns the stored points text back into coordinate pairs.
 */
package com.alronia.gogogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alronia.database.DataBaseRoute;
import com.alronia.enhanced.RouteParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Drawing a route on the map, importing points text and saving it to the library. */
@RunWith(RobolectricTestRunner.class)
public class RouteDrawTest {
    /**
     * Sends a down and an up at the same spot 50 ms apart, which the map counts as a point. It
     * then idles the main looper so that posted work, such as label updates, has run before the
     * caller reads anything.
     */
    private static void tapMap(RouteCreateActivity a, float x, float y) {
        View map = a.findViewById(R.id.map_create);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(RouteCreateActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns the latest AlertDialog shown in this test, or null if none has been shown, which is
     * how fewerThanTwoPointsCannotBeSaved sees that a save was refused.
     */
    private static AlertDialog openSave(RouteCreateActivity a) {
        a.findViewById(R.id.btn_create_save).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Takes the dialog's custom view to be the name EditText itself; the cast would fail if the
     * dialog held a layout instead.
     */
    private static EditText field(AlertDialog dialog) {
        return (EditText) shadowOf(dialog).getView();
    }

    @Test
    public void drawnRouteIsSavedToTheLibrary() throws Exception {
        RouteCreateActivity a = Robolectric.buildActivity(RouteCreateActivity.class).setup().get();
        tapMap(a, 40, 40);
        tapMap(a, 120, 60);
        tapMap(a, 200, 160);
        tapMap(a, 60, 220);
        // Four taps give four points, and undo then drops only the last one.
        assertEquals("已添加 4 个点", text(a, R.id.tv_create_point_count));
        a.findViewById(R.id.btn_create_undo).performClick();
        assertEquals("已添加 3 个点", text(a, R.id.tv_create_point_count));
        String length = text(a, R.id.tv_create_length);
        // Three points a few hundred pixels apart measure under one kilometre but not zero, so the
        // label starts with "总长度 0." yet differs from the all-zero reading.
        assertTrue(length, length.startsWith("总长度 0.") && !length.equals("总长度 0.00 公里"));

        AlertDialog dialog = openSave(a);
        // Confirming with an empty name keeps the dialog open and sets an error on the field
        // instead of saving.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(a.getString(R.string.ui_route_create_name_empty), field(dialog).getError().toString());
        // Surrounding spaces are trimmed before saving, so the stored name is the bare text.
        field(dialog).setText("  河滨步道 ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(a.getString(R.string.ui_route_create_save_success), ShadowToast.getTextOfLatestToast());

        // A new DataBaseRoute on the same context reads back what the dialog saved.
        List<DataBaseRoute.RouteInfo> routes = new DataBaseRoute(a).getAllRoutes();
        assertEquals(1, routes.size());
        assertEquals("河滨步道", routes.get(0).name);
        List<double[]> points = RouteParser.parse(routes.get(0).pointsJson);
        assertEquals(3, points.size());
        // Taps left to right and downwards: east-going then south-going, in BD-09 around the start.
        assertTrue(points.get(1)[0] > points.get(0)[0] && points.get(2)[1] < points.get(1)[1]);
        // Each point is stored as longitude then latitude, so the first tap lands within 0.02
        // degrees of 117.04, 36.67.
        assertEquals(117.04, points.get(0)[0], 0.02);
        assertEquals(36.67, points.get(0)[1], 0.02);
    }

    @Test
    public void importReplacesPointsAndRefusesBadText() throws Exception {
        RouteCreateActivity a = Robolectric.buildActivity(RouteCreateActivity.class).setup().get();
        tapMap(a, 50, 50);
        a.findViewById(R.id.btn_create_import).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The second element has a non-numeric lat and no lng, so the whole text is rejected and
        // the single tapped point stays.
        field(dialog).setText("[{\"lat\":31.0,\"lng\":121.0},{\"lat\":\"x\"}]");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("坐标文本无效"));
        assertEquals("已添加 1 个点", text(a, R.id.tv_create_point_count));

        // Takes the points text directly and replaces the tapped point with GAMMA's three. Each
        // 0.1-degree step of latitude is about 11.12 km, so two steps give the 22.24 km shown.
        a.yxApplyImported(RouteLibraryTest.GAMMA);
        assertEquals("已添加 3 个点", text(a, R.id.tv_create_point_count));
        assertEquals("总长度 22.24 公里", text(a, R.id.tv_create_length));
    }

    @Test
    public void fewerThanTwoPointsCannotBeSaved() {
        RouteCreateActivity a = Robolectric.buildActivity(RouteCreateActivity.class).setup().get();
        // Undo with no points shows a toast and does not fail.
        a.findViewById(R.id.btn_create_undo).performClick();
        assertEquals(a.getString(R.string.ui_route_create_no_points), ShadowToast.getTextOfLatestToast());
        tapMap(a, 50, 50);
        tapMap(a, 90, 90);
        a.findViewById(R.id.btn_create_clear).performClick();
        assertEquals("已添加 0 个点", text(a, R.id.tv_create_point_count));
        tapMap(a, 50, 50);
        // One point is below the two needed to save, so no dialog opens and a toast explains why.
        assertNull(openSave(a));
        assertEquals(a.getString(R.string.ui_route_create_need_points), ShadowToast.getTextOfLatestToast());
    }
}
