/*
 * Drives the data-transfer screen end to end under Robolectric. Each test seeds three routes,
 * three NFC records and one favourite, opens the activity, and works it through tagged buttons
 * whose document-picker requests the test answers by hand. Exports are read back from a cache
 * file. Imports feed text through a registered input stream and hand back the preview dialog,
 * which confirm accepts. The helpers share the documents counter, so importText must register its
 * stream at the number document() will use next.
 */
package com.alronia.gogogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alronia.database.DataBaseNfcHistory;
import com.alronia.database.DataBaseRoute;
import com.alronia.database.DataBaseRoute.RouteInfo;
import com.alronia.utils.FeatureStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Full backup: export, share, preview and import (replace, merge), refusal and rollback. */
@RunWith(RobolectricTestRunner.class)
public class DataTransferTest {
    /**
     * Expected toast for every refused backup; it is compared as a whole string, so it must match
     * the activity's text exactly.
     */
    private static final String INVALID = "操作失败：不是有效的萤星路线/NFC备份，或备份版本不受支持";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final DataBaseRoute routes = new DataBaseRoute(ctx);
    private final DataBaseNfcHistory nfc = new DataBaseNfcHistory(ctx);
    private DataTransferActivity activity;
    private int documents;

    @Before
    public void seed() throws Exception {
        // FileProvider keeps each authority's roots in a static map; every test has its own data dir.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // Routes are saved Alpha, Beta, Gamma, but the assertions below expect getAllRoutes to
        // list Gamma first, so get(0) is always the newest route.
        for (String name : new String[]{"Alpha", "Beta", "Gamma"}) routes.saveRoute(name, "[{\"lat\":30,\"lng\":120}]");
        nfc.replaceFromJson(new JSONArray("[{\"displayName\":\"门禁\",\"packageName\":\"p.a\",\"url\":\"u1\"},"
                + "{\"displayName\":\"库房\",\"packageName\":\"p.b\",\"url\":\"u2\"},{\"displayName\":\"车库\",\"packageName\":\"p.c\",\"url\":\"u3\"}]"));
        // Marks Gamma as the one favourite; the export is then expected to hold exactly one entry
        // under featureState.favorites.
        FeatureStore.toggleFavorite(ctx, routes.getAllRoutes().get(0));
        // Built after seeding so the activity starts against the seeded data.
        activity = Robolectric.buildActivity(DataTransferActivity.class).setup().get();
    }

    /**
     * Finds the button by view tag rather than id, clicks it, and idles the main looper so work
     * the click posted finishes before the caller asserts.
     */
    private void tap(String tag) {
        activity.getWindow().getDecorView().findViewWithTag(tag).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps export or import and answers the document picker with a fresh uri. */
    private Uri document(String tag) {
        tap(tag);
        // The tap must have started a picker for result; its own request intent is passed back so
        // the activity can match the result to it.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri uri = Uri.parse("content://docs/" + documents++);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        return uri;
    }

    /** Exports to a picked file, as a document picker hands it over, and reads the file back. */
    private String export() throws Exception {
        // A file uri stands in for the picked document so the exported bytes land somewhere the
        // test can read; each export overwrites the same file.
        File file = new File(ctx.getCacheDir(), "backup.json");
        tap("export");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Checking the success toast first makes a failed export fail here rather than later as a
        // JSON parse error.
        assertEquals("导出成功，可在另一台设备选择该文件导入", ShadowToast.getTextOfLatestToast());
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Returns the preview dialog, or null when the file was refused. */
    private AlertDialog importText(String text) {
        // Cleared so that, after a refusal, getLatestDialog returns null instead of a dialog left
        // from an earlier import.
        ShadowDialog.reset();
        // Registered under the current counter value, which is the uri document() is about to
        // build before it increments.
        shadowOf(activity.getContentResolver()).registerInputStream(Uri.parse("content://docs/" + documents),
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        document("import");
        // A further idle lets the preview dialog that answers the picker result be shown before it
        // is fetched.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks the positive button and idles so the import runs and its result toast is posted
     * before the caller checks it.
     */
    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private List<String> names() {
        List<String> out = new ArrayList<>();
        for (RouteInfo r : routes.getAllRoutes()) out.add(r.name);
        return out;
    }

    @Test
    public void exportShareAndImportReplaceOrMerge() throws Exception {
        // Backup of the seeded state: 3 routes, 3 NFC records, 1 favourite.
        JSONObject backup = new JSONObject(export());
        assertEquals(3, backup.getJSONArray("routes").length());
        assertEquals(3, backup.getJSONArray("nfcHistory").length());
        assertEquals(1, backup.getJSONObject("featureState").getJSONObject("favorites").length());

        // Changes every store so the import is visible: Gamma (get(0)) is deleted, Delta added,
        // NFC history emptied and feature state cleared.
        routes.deleteRoute(routes.getAllRoutes().get(0).id);
        routes.saveRoute("Delta", "[{\"lat\":1,\"lng\":2}]");
        nfc.deleteAll();
        FeatureStore.restoreState(ctx, null);
        AlertDialog preview = importText(backup.toString());
        String message = ((TextView) preview.findViewById(android.R.id.message)).getText().toString();
        // The preview counts the backup's contents and gives sample names in the backup's order,
        // Gamma first.
        assertTrue(message, message.startsWith("备份包含 3 条路线和 3 条 NFC 记录。\n路线示例：Gamma、Beta、Alpha\nNFC 示例：门禁、库房、车库"));
        confirm(preview);
        assertEquals("导入完成：3 条路线，3 条 NFC 记录", ShadowToast.getTextOfLatestToast());
        // The default mode replaces everything: Delta is gone and Gamma is back.
        assertEquals(List.of("Gamma", "Beta", "Alpha"), names());
        assertEquals(3, nfc.getAllHistory().size());
        // Gamma, again get(0), is a favourite once more because featureState was restored.
        assertTrue(FeatureStore.isFavorite(ctx, routes.getAllRoutes().get(0)));
        // The import also writes NFC history as a JSON array into the nfc_jump_history preference,
        // expected to hold the 3 records.
        assertEquals(3, new JSONArray(ctx.getSharedPreferences("nfc_jump_history", Context.MODE_PRIVATE).getString("history", "")).length());

        // Delta is added again and the mode button switches to merge, so the import keeps it; 4
        // routes means the 3 backed-up names were not duplicated.
        routes.saveRoute("Delta", "[{\"lat\":1,\"lng\":2}]");
        tap("mode");
        confirm(importText(backup.toString()));
        assertEquals("导入完成：4 条路线，3 条 NFC 记录", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Delta", "Gamma", "Beta", "Alpha"), names());

        // Cleared so the next started activity is the share chooser and not an earlier picker.
        shadowOf(activity).clearNextStartedActivities();
        tap("share");
        // Sharing starts a chooser that wraps the real send intent in EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.fyguiji.prp.fileProvider", stream.getAuthority());
        // Share writes a fixed-name file into the cache dir; its 4 routes show it carries the
        // current merged data, not the earlier export.
        File shared = new File(ctx.getCacheDir(), "萤星路线NFC备份_1.20.0.json");
        assertEquals(4, new JSONObject(new String(java.nio.file.Files.readAllBytes(shared.toPath()), StandardCharsets.UTF_8)).getJSONArray("routes").length());
    }

    @Test
    public void invalidBackupIsRefusedAndFailedWriteRollsBack() throws Exception {
        // One good export, then three bad variants that must each be refused.
        String text = export();
        JSONObject badPoint = new JSONObject(text);
        JSONObject route = badPoint.getJSONArray("routes").getJSONObject(1);
        // The second route gets a latitude that is a non-numeric string.
        route.put("pointsJson", "[{\"lat\":\"NaN\",\"lng\":120}]");
        JSONObject emptyUrl = new JSONObject(text);
        emptyUrl.getJSONArray("nfcHistory").getJSONObject(2).put("url", "");
        // The first variant has the wrong type and no data at all.
        for (String bad : new String[]{"{\"type\":\"notes\"}", badPoint.toString(), emptyUrl.toString()}) {
            // A null dialog means refusal happens before any preview, so nothing reaches the
            // confirm step.
            assertEquals(null, importText(bad));
            assertEquals(INVALID, ShadowToast.getTextOfLatestToast());
        }

        // State that a failed import must leave untouched: an extra route and a preference flag.
        routes.saveRoute("Delta", "[{\"lat\":1,\"lng\":2}]");
        ctx.getSharedPreferences("yx_enhanced", Context.MODE_PRIVATE).edit().putBoolean("gcj_output", true).commit();
        // The trigger aborts every insert into NfcJumpHistory, so the replace import fails during
        // its NFC writes; the assertions expect routes, NFC history and preferences all as they
        // were.
        nfc.getWritableDatabase().execSQL("CREATE TRIGGER fail_insert BEFORE INSERT ON NfcJumpHistory BEGIN SELECT RAISE(ABORT, 'disk full'); END");
        // A fresh activity is in replace mode, so a partly applied import would have removed
        // Delta.
        confirm(importText(text));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("导入失败，原数据已保留"));
        assertEquals(List.of("Delta", "Gamma", "Beta", "Alpha"), names());
        assertEquals(3, nfc.getAllHistory().size());
        assertTrue(ctx.getSharedPreferences("yx_enhanced", Context.MODE_PRIVATE).getBoolean("gcj_output", false));
    }
}
