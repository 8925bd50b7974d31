/*
 * Exercises RouteActivity, the saved-route list, against three routes that seed() writes through
 * DataBaseRoute before each test, so every test starts with Alpha, beta and Gamma in that insert
 * order. Helpers read row titles from the adapter, send real down/up touch sequences to rows,
 * fetch the latest dialog and its EditText, and set or read the clipboard. The tests check list
 * order, search, the four sort modes, clipboard import, the per-row action menu, multi-select
 * export and delete, and that a tap starts RouteRunActivity with the route name.
 */
package com.alronia.gogogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import com.alronia.database.DataBaseRoute;
import com.alronia.utils.FeatureStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The route library screen as a user drives it, over three saved routes. */
@RunWith(RobolectricTestRunner.class)
public class RouteLibraryTest {
    // 2 points ~111 km, 4 points ~1.5 km, 3 points ~22 km
    static final String ALPHA = "[{\"lat\":39.9,\"lng\":116.3},{\"lat\":40.9,\"lng\":116.3}]";
    /**
     * Two 0.005-degree steps north, about 556 m each, then one 0.005-degree step east at latitude
     * 30, about 481 m.
     */
    static final String BETA = "[{\"lat\":30,\"lng\":120},{\"lat\":30.005,\"lng\":120},{\"lat\":30.01,\"lng\":120},{\"lat\":30.01,\"lng\":120.005}]";
    /**
     * Shared with RouteDrawTest, which expects its three points to total 22.24 km.
     */
    static final String GAMMA = "[{\"lat\":31,\"lng\":121},{\"lat\":31.1,\"lng\":121},{\"lat\":31.2,\"lng\":121}]";

    private Context ctx;
    private DataBaseRoute db;

    @Before
    public void seed() {
        ctx = RuntimeEnvironment.getApplication();
        db = new DataBaseRoute(ctx);
        // Insert order sets recency: Gamma is the newest, so the default list reads Gamma, beta,
        // Alpha.
        db.saveRoute("Alpha", ALPHA);
        db.saveRoute("beta", BETA);
        db.saveRoute("Gamma", GAMMA);
    }

    private RouteActivity open() {
        return Robolectric.buildActivity(RouteActivity.class).setup().get();
    }

    /**
     * Builds each row through the adapter rather than taking on-screen children, so rows outside
     * the visible area count too. When there is no adapter, the result is an empty list.
     */
    private static List<String> names(RouteActivity a) {
        ListView list = a.findViewById(R.id.route_list_view);
        List<String> out = new ArrayList<>();
        if (list.getAdapter() == null) return out;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.routeItemTitle)).getText().toString());
        }
        return out;
    }

    /** A finger on the row, held for holdMs: down and up go through the row view as a touch does. */
    private static void touch(RouteActivity a, int position, long holdMs) {
        ListView list = a.findViewById(R.id.route_list_view);
        // populateItems lays out the list's children so that getChildAt finds the row. The
        // position is offset by the first visible position because children exist only for visible
        // rows.
        shadowOf(list).populateItems();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // Touches a quarter of the way across the row at mid-height, in the list's own
        // coordinates.
        float x = row.getWidth() / 4f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling holdMs between down and up lets the long-press timeout pass when holdMs exceeds
        // it; zero gives a plain tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // A further second of idle lets the click that follows the up run, along with any dialog
        // or activity start it posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void tap(RouteActivity a, int position) {
        touch(a, position, 0);
    }

    private AlertDialog dialog() {
        // Idles first so that a dialog shown through a posted message exists before ShadowDialog
        // is asked for the latest one.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search for the first EditText under v, because the import dialog's field can sit
     * inside layouts. Returns null when there is none.
     */
    private static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            EditText e = edit(((android.view.ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    private static void confirm(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void clip(String text) {
        ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("t", text));
    }

    private String clipText() {
        return ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void listShowsEveryRouteNewestFirstAndEmptyText() {
        RouteActivity a = open();
        assertEquals(List.of("Gamma", "beta", "Alpha"), names(a));
        ListView list = a.findViewById(R.id.route_list_view);
        View row = list.getAdapter().getView(2, null, list);
        // The last row is Alpha, the oldest, and its subtitle shows the stored creation-time
        // string unchanged.
        assertEquals(db.getAllRoutes().get(2).creatTime, ((TextView) row.findViewById(R.id.routeItemSubtitle)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.route_no_data).getVisibility());

        // Deleting every row and opening a new activity checks the empty state: the no-data view
        // shows and the list hides.
        for (DataBaseRoute.RouteInfo info : db.getAllRoutes()) db.deleteRoute(info.id);
        RouteActivity empty = open();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.route_no_data).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.route_list_view).getVisibility());
    }

    @Test
    public void searchNarrowsByNameIgnoringCase() {
        RouteActivity a = open();
        EditText search = a.findViewById(R.id.etNfcHistorySearch);
        // Matching is a case-insensitive substring test. "MM" finds only Gamma, "A" matches all
        // three including lowercase beta, and an unmatched query shows the no-data view.
        search.setText("MM");
        assertEquals(List.of("Gamma"), names(a));
        search.setText("A");
        assertEquals(List.of("Gamma", "beta", "Alpha"), names(a));
        search.setText("zz");
        assertEquals(View.VISIBLE, a.findViewById(R.id.route_no_data).getVisibility());
        search.setText("");
        assertEquals(List.of("Gamma", "beta", "Alpha"), names(a));
    }

    @Test
    public void sortButtonCyclesFourOrdersWithToasts() {
        RouteActivity a = open();
        View sort = a.findViewById(R.id.btn_route_sort);
        // Each click moves to the next order and toasts its name. The orders are: by name; by
        // point count ascending (Alpha 2, Gamma 3, beta 4); by distance ascending (beta about 1.6
        // km, Gamma 22 km, Alpha 111 km); and then back to newest first.
        sort.performClick();
        assertEquals(List.of("Alpha", "beta", "Gamma"), names(a));
        assertEquals(a.getString(R.string.ui_route_sort_name), toast());
        sort.performClick();
        assertEquals(List.of("Alpha", "Gamma", "beta"), names(a));
        assertEquals(a.getString(R.string.ui_route_sort_points), toast());
        sort.performClick();
        assertEquals(List.of("beta", "Gamma", "Alpha"), names(a));
        assertEquals(a.getString(R.string.ui_route_sort_distance), toast());
        sort.performClick();
        assertEquals(List.of("Gamma", "beta", "Alpha"), names(a));
        assertEquals(a.getString(R.string.ui_route_sort_recent), toast());
    }

    @Test
    public void importFromClipboardSavesValidPointsOnly() {
        RouteActivity a = open();
        View fab = a.findViewById(R.id.fab_import);
        // With nothing on the clipboard, the empty-clipboard toast shows. Empty text, non-JSON
        // text and a point missing lng each give the invalid toast and save nothing, as the
        // unchanged count of 3 confirms.
        fab.performClick();
        assertEquals(a.getString(R.string.ui_route_import_empty_clipboard), toast());
        for (String bad : new String[]{"", "not a route", "[{\"lat\":30}]"}) {
            clip(bad);
            fab.performClick();
            assertEquals(a.getString(R.string.ui_route_import_invalid_clipboard), toast());
        }
        assertEquals(3, db.getAllRoutes().size());

        // Surrounding whitespace and key order do not matter: the saved text is rewritten as lat
        // then lng with no spaces.
        clip(" [ {\"lng\": 118.5, \"lat\": 32.25}, {\"lat\":32.5,\"lng\":118.75} ] ");
        fab.performClick();
        AlertDialog d = dialog();
        edit(d.getWindow().getDecorView()).setText("Delta");
        confirm(d);
        DataBaseRoute.RouteInfo saved = db.getAllRoutes().get(0);
        assertEquals("Delta", saved.name);
        assertEquals("[{\"lat\":32.25,\"lng\":118.5},{\"lat\":32.5,\"lng\":118.75}]", saved.pointsJson);
        assertTrue(names(a).contains("Delta"));

        // The clipboard still holds the same points. Confirming with the name field left empty
        // saves the route under a name starting with "未命名路线_".
        fab.performClick();
        confirm(dialog());
        assertTrue(db.getAllRoutes().get(0).name.startsWith("未命名路线_"));
        assertEquals(5, names(a).size());
    }

    @Test
    public void actionMenuExportsAndDeletes() {
        // Index 1 of the newest-first list is beta. Marking it a favourite lets the test see that
        // deleting the route also clears the mark.
        DataBaseRoute.RouteInfo beta = db.getAllRoutes().get(1);
        FeatureStore.toggleFavorite(ctx, beta);
        RouteActivity a = open();
        ListView list = a.findViewById(R.id.route_list_view);
        shadowOf(list).populateItems();
        // The row's more button opens an action list whose first item copies the route's points
        // text to the clipboard unchanged.
        list.getChildAt(1).findViewById(R.id.itemMore).performClick();
        AlertDialog menu = dialog();
        menu.getListView().performItemClick(null, 0, 0);
        assertEquals(BETA, clipText());

        // Holding for twice the long-press timeout opens the same action list. Item 1 asks for
        // confirmation, and confirming deletes beta.
        touch(a, 1, ViewConfiguration.getLongPressTimeout() * 2);
        assertTrue(dialog().isShowing());
        dialog().getListView().performItemClick(null, 1, 1);
        confirm(dialog());
        assertEquals(List.of("Gamma", "Alpha"), names(a));
        assertEquals(2, db.getAllRoutes().size());
        assertFalse(FeatureStore.isFavorite(ctx, beta));
    }

    @Test
    public void multiModeSelectsExportsDeletesAndCancels() {
        RouteActivity a = open();
        View bar = a.findViewById(R.id.multi_bar);
        TextView count = a.findViewById(R.id.tv_multi_count);
        // The multi bar stays hidden until the multi button is pressed, and exporting with nothing
        // selected only toasts.
        assertEquals(View.GONE, bar.getVisibility());
        a.findViewById(R.id.btn_route_multi).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(a.getString(R.string.ui_multi_none), count.getText().toString());
        a.findViewById(R.id.btn_multi_export).performClick();
        assertEquals(a.getString(R.string.ui_multi_none), toast());

        // In multi mode taps toggle selection: rows 0 and 2 are selected, and tapping row 1 twice
        // cancels out. That leaves two selected and starts no activity.
        tap(a, 0);
        tap(a, 2);
        tap(a, 1);
        tap(a, 1);
        assertEquals(a.getString(R.string.ui_multi_count, 2), count.getText().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.btn_multi_export).performClick();
        String text = clipText();
        // Each selected route is written as name, newline, points, then a blank line. The test
        // checks total length and containment rather than the order of the two blocks.
        assertEquals(("Gamma\n" + GAMMA + "\n\n").length() + ("Alpha\n" + ALPHA + "\n\n").length(), text.length());
        assertTrue(text.contains("Gamma\n" + GAMMA + "\n\n") && text.contains("Alpha\n" + ALPHA + "\n\n"));

        // After confirmation, deleting the selection removes Gamma and Alpha and leaves multi
        // mode, which hides the bar.
        a.findViewById(R.id.btn_multi_delete).performClick();
        confirm(dialog());
        assertEquals(List.of("beta"), names(a));
        assertEquals(1, db.getAllRoutes().size());
        assertEquals(View.GONE, bar.getVisibility());

        a.findViewById(R.id.btn_route_multi).performClick();
        // Cancel leaves multi mode, so a later tap opens a route again.
        a.findViewById(R.id.btn_multi_cancel).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        tap(a, 0);
        assertNotNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void tapOpensRouteRunWithName() {
        RouteActivity a = open();
        // Row 1 is beta; the intent carries its name under "route_name".
        tap(a, 1);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(RouteRunActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("beta", started.getStringExtra("route_name"));
    }
}
