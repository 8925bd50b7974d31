/*
 * Tests the NFC screen against three seeded routes and three NFC records. tag() builds an
 * NDEF-discovered intent with a fixed three-byte id and optional uri, text and application
 * records; the activity is launched with one and then given more through newIntent. The first test
 * follows a tag through history, opening, reuse, route binding, text archiving, an empty tag,
 * search and the enhanced entry. The second checks that settings switches and feedback modes
 * change what happens on a read.
 */
package com.alronia.gogogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alronia.database.DataBaseNfcHistory;
import com.alronia.database.DataBaseNfcHistory.NfcHistoryInfo;
import com.alronia.database.DataBaseRoute;
import com.alronia.enhanced.ShareLibraryActivity;
import com.alronia.enhanced.TagArchive;
import com.alronia.utils.FeatureStore;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.List;

/** The NFC screen reading tags over three saved routes and three NFC records. */
@RunWith(RobolectricTestRunner.class)
public class NfcJumpTest {
    private static final String DOOR = "https://x.example/door";
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void seed() throws Exception {
        DataBaseRoute routes = new DataBaseRoute(ctx);
        for (String name : new String[]{"Alpha", "Beta", "Gamma"}) routes.saveRoute(name, "[{\"lat\":30,\"lng\":120}]");
        new DataBaseNfcHistory(ctx).replaceFromJson(new JSONArray("[{\"displayName\":\"门禁\",\"packageName\":\"p.a\",\"url\":\"https://a.example\"},"
                + "{\"displayName\":\"库房\",\"packageName\":\"p.b\",\"url\":\"https://b.example\"},"
                + "{\"displayName\":\"车库\",\"packageName\":\"p.c\",\"url\":\"https://c.example\"}]"));
    }

    /**
     * Records are added as uri, text, then application; with all three null no NDEF message is
     * attached, which the screen treats as an empty tag.
     */
    static Intent tag(String url, String pkg, String text) {
        List<NdefRecord> records = new ArrayList<>();
        if (url != null) records.add(NdefRecord.createUri(url));
        if (text != null) records.add(NdefRecord.createTextRecord("zh", text));
        if (pkg != null) records.add(NdefRecord.createApplicationRecord(pkg));
        // The history expects this id as upper-case hex, 041A2B.
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{4, 0x1a, 0x2b});
        if (!records.isEmpty()) {
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{new NdefMessage(records.toArray(new NdefRecord[0]))});
        }
        return intent;
    }

    private List<NfcHistoryInfo> history() {
        return new DataBaseNfcHistory(ctx).getAllHistory();
    }

    @Test
    public void tagIsRecordedOpenedArchivedAndSearchable() throws Exception {
        ActivityController<NfcJumpActivity> controller = Robolectric.buildActivity(NfcJumpActivity.class, tag(DOOR, "com.example.door", null)).setup();
        NfcJumpActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        List<NfcHistoryInfo> rows = history();
        // Four rows: the three seeded plus the new tag, which comes first with useCount 1.
        assertEquals(4, rows.size());
        assertEquals(DOOR + " com.example.door 041A2B 1", rows.get(0).url + " " + rows.get(0).packageName + " " + rows.get(0).tagId + " " + rows.get(0).useCount);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The url is opened with ACTION_VIEW, restricted to the tag's package.
        assertEquals(Intent.ACTION_VIEW + " " + DOOR + " com.example.door", opened.getAction() + " " + opened.getDataString() + " " + opened.getPackage());
        assertEquals(ctx.getString(R.string.ui_nfc_jump_success), ShadowToast.getTextOfLatestToast());

        // The same url and package again add no row and raise useCount to 2.
        controller.newIntent(tag(DOOR, "com.example.door", null));
        assertEquals(4, history().size());
        assertEquals(2, history().get(0).useCount);
        assertEquals(DOOR, shadowOf(activity).getNextStartedActivity().getDataString());

        // Binding the tag to route Beta makes it open the run screen instead of the url.
        FeatureStore.bindNfc(ctx, "com.example.door", DOOR, "Beta");
        controller.newIntent(tag(DOOR, "com.example.door", null));
        Intent run = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouteRunActivity.class.getName(), run.getComponent().getClassName());
        assertEquals("Beta", run.getStringExtra("route_name"));

        controller.newIntent(tag(null, null, "仓库编号 7"));
        // The archive fills asynchronously, so this polls up to 100 times at 20 ms, about 2
        // seconds.
        for (int i = 0; i < 100 && TagArchive.load(ctx).length() == 0; i++) Thread.sleep(20);
        assertEquals("仓库编号 7", TagArchive.load(ctx).getJSONObject(0).getString("text"));
        assertEquals("041A2B", TagArchive.load(ctx).getJSONObject(0).getString("uid"));

        // A tag with no records shows the empty-read toast and changes neither history nor the
        // archive.
        controller.newIntent(tag(null, null, null));
        assertEquals(ctx.getString(R.string.ui_nfc_read_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(4, history().size());
        assertEquals(1, TagArchive.load(ctx).length());

        ((EditText) activity.findViewById(R.id.etNfcHistorySearch)).setText("库房");
        // The search text filters the history list down to the one matching record.
        ListView list = activity.findViewById(R.id.listNfcHistory);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("库房", ((NfcHistoryInfo) list.getAdapter().getItem(0)).displayName);

        View root = activity.getWindow().getDecorView();
        // The enhanced entry and its share button are found by view tag; sharing opens the share
        // library with kind nfc.
        assertNotNull(root.findViewWithTag("yx-enhanced-entry"));
        root.findViewWithTag("yx-share-download").performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareLibraryActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("nfc", share.getStringExtra("kind"));
    }

    @Test
    public void settingsSwitchesAndFeedbackModeAreHonoured() {
        // Auto-save off keeps history at 3 rows; both notices off mean no toast; silent feedback
        // means no vibration.
        ctx.getSharedPreferences("yx_settings_sections", Context.MODE_PRIVATE).edit().putBoolean("settings_nfc_auto_save", false)
                .putBoolean("settings_nfc_jump_notice", false).putBoolean("settings_nfc_read_notice", false).apply();
        FeatureStore.setFeedback(ctx, "silent");
        ActivityController<NfcJumpActivity> controller = Robolectric.buildActivity(NfcJumpActivity.class, tag(DOOR, null, null)).setup();
        Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(3, history().size());
        assertEquals(DOOR, shadowOf(controller.get()).getNextStartedActivity().getDataString());
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(0, shadowOf(vibrator).getMilliseconds());

        FeatureStore.setFeedback(ctx, "vibrate");
        controller.newIntent(tag(DOOR, null, null));
        // Vibrate mode gives 80 ms of vibration for one read.
        assertEquals(80, shadowOf(vibrator).getMilliseconds());
        FeatureStore.setFeedback(ctx, "sound");
        controller.newIntent(tag(DOOR, null, null));
        // Sound mode plays exactly one tone.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }
}
