/*
 * Exercises the utility centre activity from start to finish against route and NFC databases
 * seeded before the test. seed stores three routes holding four points in all, and three NFC
 * records whose use counts add up to seven; these match the stats line checked first. The helpers
 * find views by tag and click them, fetch the latest dialog after idling the main looper, and walk
 * a dialog's view tree for a ListView or EditText. They also read or tap picker rows by label and
 * press positive buttons. The test is one long sequence in which each step depends on earlier
 * ones: favouring Alpha adds a star to its label, and renames and copies change the labels and
 * counts used later.
 */
package com.alronia.gogogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alronia.database.DataBaseNfcHistory;
import com.alronia.database.DataBaseRoute;
import com.alronia.database.DataBaseRoute.RouteInfo;
import com.alronia.utils.FeatureStore;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Every tagged action of the utility centre, over three routes and three NFC records. */
@RunWith(RobolectricTestRunner.class)
public class UtilityCenterTest {
    /**
     * Two points, so reversing the route gives a different JSON string that can be checked
     * exactly.
     */
    private static final String AB = "[{\"lat\":1,\"lng\":2},{\"lat\":3,\"lng\":4}]";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private DataBaseRoute routes;
    private DataBaseNfcHistory nfc;
    private UtilityCenterActivity activity;

    @Before
    public void seed() throws Exception {
        routes = new DataBaseRoute(ctx);
        routes.saveRoute("Alpha", AB);
        routes.saveRoute("Beta", "[{\"lat\":5,\"lng\":6}]");
        routes.saveRoute("Gamma", "[{\"lat\":7,\"lng\":8}]");
        nfc = new DataBaseNfcHistory(ctx);
        // Use counts 2 + 1 + 4 = 7 and routes with 2 + 1 + 1 = 4 points are the figures the stats
        // text must report.
        nfc.replaceFromJson(new JSONArray("[{\"displayName\":\"门禁\",\"packageName\":\"p.a\",\"url\":\"u1\",\"useCount\":2},"
                + "{\"displayName\":\"库房\",\"packageName\":\"p.b\",\"url\":\"u2\",\"useCount\":1},"
                + "{\"displayName\":\"车库\",\"packageName\":\"p.c\",\"url\":\"u3\",\"useCount\":4}]"));
    }

    private void tap(String tag) {
        // Finds the view by tag anywhere in the window. Idling afterwards lets posted work such as
        // dialogs and toasts run before the next assertion.
        activity.getWindow().getDecorView().findViewWithTag(tag).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        // Idles first so that a dialog shown through a posted action exists before the latest
        // dialog is read. The cast expects the androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first walk that appends each view of the given type to out, parents before children,
     * in child order. It returns out so callers can index into it directly.
     */
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), type, out);
        }
        return out;
    }

    private static <T extends View> T view(Class<T> type) {
        // Takes the first match in the latest dialog. A dialog with no such view makes get(0)
        // throw.
        return views(dialog().getWindow().getDecorView(), type, new ArrayList<>()).get(0);
    }

    private static List<String> labels() {
        ListView list = view(ListView.class);
        List<String> out = new ArrayList<>();
        // Labels are the adapter items' toString, so they are the texts the rows show, for example
        // "★ Alpha" once Alpha is a favourite.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(list.getAdapter().getItem(i).toString());
        return out;
    }

    /** Taps the picker row with this label. */
    private static void pick(String label) {
        List<String> labels = labels();
        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i).equals(label)) {
                // Clicks by position with a null view, passing the position as the id too. Idling
                // then lets the click's follow-up dialog or toast appear.
                view(ListView.class).performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // A label that is not found fails and lists the labels that were present.
        throw new AssertionError(label + " not in " + labels);
    }

    private static void choose(int item) {
        // Clicks a row in the dialog's own list, unlike pick, which searches the dialog's views
        // for a ListView.
        dialog().getListView().performItemClick(null, item, item);
        ShadowLooper.idleMainLooper();
    }

    private static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private RouteInfo route(String name) {
        // Linear search by name that returns null when no route has that name, so callers can test
        // existence with != null.
        for (RouteInfo r : routes.getAllRoutes()) if (r.name.equals(name)) return r;
        return null;
    }

    @Test
    public void everyTaggedActionWorks() {
        activity = Robolectric.buildActivity(UtilityCenterActivity.class).setup().get();
        TextView stats = (TextView) activity.getWindow().getDecorView().findViewWithTag("stats_view");
        // Read straight after setup, so the stats must already be filled from the seeded data: 3
        // routes, 4 points, 0 favourites, 3 NFC records and 7 uses.
        assertTrue(stats.getText().toString(), stats.getText().toString().contains("路线 3 条 · 坐标点 4 个 · 收藏 0 条\nNFC 3 条 · 累计使用 7 次"));
        tap("stats");
        assertEquals("统计已刷新", toast());
        tap("recent");
        assertEquals("还没有最近使用的路线", toast());
        // No recent route is set yet, so the recent action only shows a toast and starts no
        // activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        tap("self_check");
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().contains("精确定位权限"));
        tap("copy_coord");
        assertEquals(ctx.getString(R.string.ui_copy_coord_none), toast());

        tap("route_favorite");
        // From here on, Alpha's picker label is "★ Alpha", which the rename and reverse steps rely
        // on.
        pick("Alpha");
        assertEquals("已收藏并置顶", toast());
        tap("route_rename");
        assertTrue(labels().contains("★ Alpha"));
        // Typing "GAM" leaves only "Gamma", so the picker filter matches "Gamma" although the case
        // differs.
        view(EditText.class).setText("GAM");
        assertEquals(List.of("Gamma"), labels());
        pick("Gamma");
        // A name with a newline is rejected with a toast and the route keeps its name, so the next
        // rename can still pick "Gamma".
        view(EditText.class).setText("Ga\nmma");
        confirm();
        assertEquals("名称不能包含换行或控制字符", toast());
        tap("route_rename");
        pick("Gamma");
        view(EditText.class).setText("Gamma 2");
        confirm();
        assertEquals("路线名称已更新", toast());
        // Duplicating Beta adds a fourth route with a full-width bracketed suffix; the batch
        // delete removes it later.
        tap("route_duplicate");
        pick("Beta");
        assertTrue(route("Beta（副本）") != null);
        tap("route_reverse");
        // The picker row carries the star, but route("Alpha") finds the plain name, so the star is
        // only shown in the label.
        pick("★ Alpha");
        assertEquals("[{\"lat\":3,\"lng\":4},{\"lat\":1,\"lng\":2}]", route("Alpha").pointsJson);
        // Alpha is still a favourite after its points are reversed.
        assertTrue(FeatureStore.isFavorite(ctx, route("Alpha")));
        tap("route_speed");
        pick("Gamma 2");
        // Index 2 of the speed choices must store "6.0" for the renamed route.
        choose(2);
        assertEquals("6.0", FeatureStore.getSpeed(ctx, route("Gamma 2")));
        // Setting the recent route directly makes the recent action start an activity with that
        // name as its "route_name" extra.
        FeatureStore.setRecent(ctx, "Beta");
        tap("recent");
        assertEquals("Beta", shadowOf(activity).getNextStartedActivity().getStringExtra("route_name"));

        tap("nfc_edit");
        pick("门禁  ·  p.a");
        // The edit dialog's EditTexts in layout order; the third one is changed to u9.
        List<EditText> fields = views(dialog().getWindow().getDecorView(), EditText.class, new ArrayList<>());
        fields.get(2).setText("u9");
        confirm();
        assertEquals("NFC 记录已更新", toast());
        tap("nfc_bind");
        pick("库房  ·  p.b");
        pick("Beta");
        // The binding is stored under the picked record's package and URL pair, here p.b and u2.
        assertEquals("Beta", FeatureStore.getNfcRoute(ctx, "p.b", "u2"));
        tap("feedback");
        // The third feedback option must be stored as "silent".
        choose(2);
        assertEquals("silent", FeatureStore.getFeedback(ctx));

        tap("cleanup");
        confirm();
        // Only the start of the cleanup toast is checked.
        assertTrue(toast().startsWith("清理完成"));
        tap("route_batch");
        pick("Beta（副本）");
        // In the batch dialog, each pick toggles a row and leaves the dialog open, so two picks
        // select two routes.
        pick("Gamma 2");
        // The batch rows show their ticks.
        ListView batch = view(ListView.class);
        // populateItems makes the shadow ListView create its row views, so getChildAt returns real
        // rows that can be checked.
        shadowOf(batch).populateItems();
        for (int i = 0; i < batch.getChildCount(); i++) {
            // Row i must be ticked exactly when its label is one of the two picked routes.
            assertEquals(List.of("Beta（副本）", "Gamma 2").contains(labels().get(i)), ((Checkable) batch.getChildAt(i)).isChecked());
        }
        confirm();
        assertEquals("已删除 2 条路线", toast());
        // Three seeded routes plus the copy, minus the two deleted, leaves 2.
        assertEquals(2, routes.getAllRoutes().size());
        tap("nfc_batch");
        pick("车库  ·  p.c");
        confirm();
        assertEquals("已删除 1 条 NFC 记录", toast());
        // Three seeded NFC records minus the deleted one leaves 2.
        assertEquals(2, nfc.getAllHistory().size());
        tap("data");
        Intent data = shadowOf(activity).getNextStartedActivity();
        // The data action must start DataTransferActivity by its explicit component.
        assertEquals(DataTransferActivity.class.getName(), data.getComponent().getClassName());
    }
}
