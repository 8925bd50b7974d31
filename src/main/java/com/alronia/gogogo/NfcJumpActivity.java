/*
 * The NFC screen. A tag arrives as an NDEF intent (the manifest filter, or foreground dispatch
 * while the screen is open); its URI record gives the link, an Android application record the
 * package and text records the raw text, which goes to EnhancedRuntime.captureText. The fields
 * rawText, tagId, url, packageName and error hold the last read, and EnhancedRuntime.captureTag
 * reads them by reflection to archive a tag that has no link. A link is saved in
 * DataBaseNfcHistory (when auto save is on) and opened in its package, or the route bound to it
 * with FeatureStore.bindNfc is run instead. The same jump works from the edit fields and the
 * searchable history list; the settings in yx_settings_sections decide saving and notices.
 */
package com.alronia.gogogo;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alronia.database.DataBaseNfcHistory;
import com.alronia.database.DataBaseNfcHistory.NfcHistoryInfo;
import com.alronia.enhanced.EnhancedRuntime;
import com.alronia.utils.FeatureStore;
import com.alronia.utils.GoUtils;
import com.alronia.utils.NfcHistoryBackupUtils;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Keeps the last tag read, the edit fields and the history list together; tag reads, manual jumps
 * and history edits all end in refreshHistory, so the list always reflects the table after a
 * change.
 */
public class NfcJumpActivity extends BaseActivity {
    /**
     * The last read; EnhancedRuntime reads these by name, so they must keep them.
     */
    private String rawText;
    /**
     * Hex of the tag's ID bytes, empty when the intent carries none; stored with each use saved
     * from a tag read.
     */
    private String tagId;
    private String url;
    /**
     * Reset to an empty string, not null, on each read; the last Android application record on the
     * tag wins.
     */
    private String packageName;
    /**
     * Set when parsing any NDEF message throws; readTag then stops before feedback, saving or
     * jumping.
     */
    private boolean error;

    private NfcAdapter adapter;
    private TextView statusView;
    private EditText etName;
    private EditText etPackage;
    private EditText etUrl;
    private EditText etSearch;
    private TextView emptyView;
    private ListView listView;
    /**
     * The filtered rows on screen, shared by reference with the list adapter, so refreshHistory
     * only has to refill it and notify.
     */
    private final List<NfcHistoryInfo> shown = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc_jump);
        statusView = findViewById(R.id.tvNfcReadStatus);
        etName = findViewById(R.id.etNfcRecordName);
        etPackage = findViewById(R.id.etNfcPackageName);
        etUrl = findViewById(R.id.etNfcUrl);
        etSearch = findViewById(R.id.etNfcHistorySearch);
        emptyView = findViewById(R.id.tvNfcHistoryEmpty);
        listView = findViewById(R.id.listNfcHistory);
        // Button wiring: save and jump read the trimmed edit fields, and both refuse an empty URL
        // before touching the table.
        findViewById(R.id.btnNfcBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnNfcTutorial).setOnClickListener(v -> showTutorial());
        findViewById(R.id.btnNfcSave).setOnClickListener(v -> saveFields());
        findViewById(R.id.btnNfcJump).setOnClickListener(v -> {
            if (TextUtils.isEmpty(text(etUrl))) GoUtils.DisplayToast(this, getString(R.string.ui_nfc_url_empty));
            else jump(text(etName), text(etPackage), text(etUrl), "");
        });
        findViewById(R.id.btnNfcClear).setOnClickListener(v -> confirmClear());
        // Only afterTextChanged matters: every edit of the search text refilters the whole history
        // from the table.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                refreshHistory();
            }
        });
        // Resource 0 is enough because getView inflates item_nfc_history itself and reuses a
        // recycled row when one is passed in.
        listView.setAdapter(new ArrayAdapter<NfcHistoryInfo>(this, 0, shown) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                if (row == null) row = LayoutInflater.from(getContext()).inflate(R.layout.item_nfc_history, parent, false);
                NfcHistoryInfo item = shown.get(position);
                // A row with no name shows its URL instead, and an empty package is shown as the
                // system default.
                String name = TextUtils.isEmpty(item.displayName) ? item.url : item.displayName;
                ((TextView) row.findViewById(R.id.tvNfcHistoryPackage)).setText(name + "  ·  "
                        + (TextUtils.isEmpty(item.packageName) ? "系统默认" : item.packageName));
                ((TextView) row.findViewById(R.id.tvNfcHistoryUrl)).setText(item.url);
                ((TextView) row.findViewById(R.id.tvNfcHistoryTime)).setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
                        .format(new Date(item.lastTime)) + " · 使用 " + item.useCount + " 次");
                return row;
            }
        });
        // A tap only loads the record into the edit fields; a long press asks before deleting and
        // returns true so no tap follows.
        listView.setOnItemClickListener((parent, view, position, id) -> loadRecord(shown.get(position)));
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            confirmDelete(shown.get(position));
            return true;
        });

        // Migration runs before the first refreshHistory so that moved records appear in the
        // initial list.
        migrateHistory();
        adapter = NfcAdapter.getDefaultAdapter(this);
        // The status line shows one of three states: no NFC hardware, NFC switched off, or waiting
        // for a tag.
        status(adapter == null ? R.string.ui_nfc_read_no_adapter
                : adapter.isEnabled() ? R.string.ui_nfc_read_waiting : R.string.ui_nfc_read_disabled);
        showTarget("", "");
        refreshHistory();
        // The tutorial flag is written before the dialog shows, so it appears only on the first
        // visit.
        SharedPreferences prefs = getSharedPreferences("nfc_jump_history", MODE_PRIVATE);
        if (!prefs.getBoolean("nfc_tutorial_shown", false)) {
            prefs.edit().putBoolean("nfc_tutorial_shown", true).apply();
            showTutorial();
        }
        // Handles a tag that launched this screen through the manifest filter; readTag ignores any
        // other launch intent.
        readTag(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this tag's intent rather than the one that first
        // created the screen.
        setIntent(intent);
        readTag(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While the screen is in front every tag comes here first, as a new intent.
        if (adapter != null && adapter.isEnabled()) {
            // SINGLE_TOP delivers the tag to this instance through onNewIntent instead of stacking
            // a new screen; FLAG_MUTABLE lets the system fill in the tag extras; null filters and
            // tech lists accept every tag.
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            adapter.enableForegroundDispatch(this, PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE), null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Foreground dispatch may only be active while the screen is resumed, so it is turned off
        // on each pause and on again in onResume.
        if (adapter != null && adapter.isEnabled()) adapter.disableForegroundDispatch(this);
    }

    /**
     * Older versions kept the history as JSON text in the nfc_jump_history preferences; it is
     * moved into the table once, unless the table already holds records.
     */
    private void migrateHistory() {
        SharedPreferences prefs = getSharedPreferences("nfc_jump_history", MODE_PRIVATE);
        // The flag is written even when the old text fails to parse, so the move is tried only
        // once.
        if (prefs.getBoolean("history_db_migrated", false)) return;
        DataBaseNfcHistory db = new DataBaseNfcHistory(this);
        try {
            String history = prefs.getString("history", "");
            if (!TextUtils.isEmpty(history) && db.getAllHistory().isEmpty()) db.replaceFromJson(new JSONArray(history));
        } catch (Exception e) {
            // unreadable old text: nothing to move
        }
        db.close();
        prefs.edit().putBoolean("history_db_migrated", true).apply();
    }

    private void readTag(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        // Any intent without one of the three NFC discovery actions, including a plain launch,
        // leaves the fields and screen untouched.
        if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) && !NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                && !NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) return;
        // Clears the previous tag's values first so nothing from an earlier read carries over into
        // this one.
        rawText = null;
        url = null;
        packageName = "";
        error = false;
        tagId = hex(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID));
        try {
            Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            // Walks every record of every message; the record kind is decided by TNF and type, in
            // the order package, text, then URI.
            for (int i = 0; messages != null && i < messages.length; i++) {
                for (NdefRecord record : ((NdefMessage) messages[i]).getRecords()) {
                    if (record.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE
                            && Arrays.equals(record.getType(), "android.com:pkg".getBytes(StandardCharsets.US_ASCII))) {
                        packageName = new String(record.getPayload(), StandardCharsets.UTF_8);
                    } else if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                        // Status byte: bit 7 set for UTF-16, low six bits the language code length.
                        byte[] payload = record.getPayload();
                        // Example: a status byte of 0x02 means UTF-8 and a two-byte language code,
                        // so the text starts at index 3.
                        int skip = 1 + (payload[0] & 0x3f);
                        EnhancedRuntime.captureText(this, new String(payload, skip, payload.length - skip,
                                (payload[0] & 0x80) != 0 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8));
                    } else if (url == null && record.getTnf() != NdefRecord.TNF_EXTERNAL_TYPE) {
                        Uri uri = record.toUri();
                        if (uri != null) url = uri.toString();
                    }
                }
            }
        } catch (RuntimeException e) {
            // Any parse failure, such as a malformed record, is reported as a read error instead
            // of crashing the screen.
            error = true;
        }
        if (error) {
            status(R.string.ui_nfc_read_error);
            GoUtils.DisplayToast(this, getString(R.string.ui_nfc_read_error));
            return;
        }
        if (TextUtils.isEmpty(url) && TextUtils.isEmpty(packageName) && TextUtils.isEmpty(rawText)) {
            status(R.string.ui_nfc_read_empty);
            GoUtils.DisplayToast(this, getString(R.string.ui_nfc_read_empty));
            return;
        }
        feedback();
        // Chooses the message: link only gives url_only, package only gives pkg_only, both or
        // neither give success.
        int result = TextUtils.isEmpty(url) ? (TextUtils.isEmpty(packageName) ? R.string.ui_nfc_read_success : R.string.ui_nfc_read_pkg_only)
                : (TextUtils.isEmpty(packageName) ? R.string.ui_nfc_read_url_only : R.string.ui_nfc_read_success);
        status(result);
        // The toast is optional, but the status line is updated regardless of the notice setting.
        if (settings().getBoolean("settings_nfc_read_notice", true)) GoUtils.DisplayToast(this, getString(result));
        etPackage.setText(packageName);
        etUrl.setText(url == null ? "" : url);
        showTarget(packageName, url);
        // A tag without a link is handed to EnhancedRuntime for archiving; a tag with a link jumps
        // at once, with its tag ID recorded.
        if (TextUtils.isEmpty(url)) {
            EnhancedRuntime.captureTag(this, this);
        } else {
            jump("", packageName, url, tagId);
        }
    }

    /**
     * Saves the use (auto save on) and opens the bound route, or else the link in its package.
     */
    private void jump(String name, String pkg, String link, String tag) {
        // The use is saved before the launch, so it is recorded even when no app can open the
        // link.
        if (settings().getBoolean("settings_nfc_auto_save", true)) {
            DataBaseNfcHistory db = new DataBaseNfcHistory(this);
            db.saveRecord(name, pkg, link, tag, true);
            // After each table change the whole table is written out again as JSON, so the backup
            // mirrors the table.
            NfcHistoryBackupUtils.writeBackup(this, db.toJsonArray().toString());
            db.close();
            refreshHistory();
        }
        // A route bound to this package and link takes priority; the link is then not opened at
        // all.
        String route = FeatureStore.getNfcRoute(this, pkg, link);
        Intent intent;
        if (route != null) {
            intent = new Intent(this, RouteRunActivity.class).putExtra("route_name", route);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // With a package set, only that app may handle the link; if it is not installed,
            // startActivity throws and the failure toast shows.
            if (!TextUtils.isEmpty(pkg)) intent.setPackage(pkg);
        }
        try {
            startActivity(intent);
            if (settings().getBoolean("settings_nfc_jump_notice", true)) GoUtils.DisplayToast(this, getString(R.string.ui_nfc_jump_success));
        } catch (ActivityNotFoundException e) {
            GoUtils.DisplayToast(this, getString(R.string.ui_nfc_jump_failed));
        }
    }

    private void saveFields() {
        if (TextUtils.isEmpty(text(etUrl))) {
            GoUtils.DisplayToast(this, getString(R.string.ui_nfc_url_empty));
            return;
        }
        DataBaseNfcHistory db = new DataBaseNfcHistory(this);
        // Saved with the last flag false and an empty tag ID, unlike jump, which passes true and
        // the tag's ID.
        db.saveRecord(text(etName), text(etPackage), text(etUrl), "", false);
        NfcHistoryBackupUtils.writeBackup(this, db.toJsonArray().toString());
        db.close();
        refreshHistory();
        GoUtils.DisplayToast(this, getString(R.string.ui_nfc_saved));
    }

    private void loadRecord(NfcHistoryInfo item) {
        etName.setText(item.displayName);
        etPackage.setText(item.packageName);
        etUrl.setText(item.url);
        showTarget(item.packageName, item.url);
        GoUtils.DisplayToast(this, getString(R.string.ui_nfc_history_loaded));
    }

    /**
     * Shows the records whose name, package or URL contains the search text, ignoring case.
     */
    private void refreshHistory() {
        DataBaseNfcHistory db = new DataBaseNfcHistory(this);
        List<NfcHistoryInfo> all = db.getAllHistory();
        db.close();
        // An empty query matches every record, because every string contains the empty string.
        String query = text(etSearch).toLowerCase(Locale.ROOT);
        shown.clear();
        for (NfcHistoryInfo item : all) {
            // Joining the fields with newlines keeps a match from spanning the end of one field
            // and the start of the next.
            if ((item.displayName + "\n" + item.packageName + "\n" + item.url).toLowerCase(Locale.ROOT).contains(query)) shown.add(item);
        }
        ((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
        // The empty view tells an empty table apart from a search that matched nothing.
        emptyView.setText(all.isEmpty() ? R.string.ui_nfc_history_empty : R.string.ui_nfc_history_no_result);
        emptyView.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setVisibility(shown.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void confirmDelete(NfcHistoryInfo item) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.ui_nfc_delete_title)
                .setMessage(R.string.ui_nfc_delete_message)
                .setPositiveButton("删除", (dialog, which) -> {
                    DataBaseNfcHistory db = new DataBaseNfcHistory(this);
                    // The route binding for this package and link is removed together with the
                    // record so it does not outlive it.
                    FeatureStore.removeNfcBinding(this, item.packageName, item.url);
                    db.deleteById(item.id);
                    NfcHistoryBackupUtils.writeBackup(this, db.toJsonArray().toString());
                    db.close();
                    refreshHistory();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void confirmClear() {
        // Reads the table first so that an empty history gives a toast instead of a dialog.
        DataBaseNfcHistory db = new DataBaseNfcHistory(this);
        List<NfcHistoryInfo> all = db.getAllHistory();
        db.close();
        if (all.isEmpty()) {
            GoUtils.DisplayToast(this, getString(R.string.ui_nfc_history_empty_toast));
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.ui_nfc_clear_title)
                .setMessage(R.string.ui_nfc_clear_message)
                .setPositiveButton(R.string.ui_nfc_clear, (dialog, which) -> {
                    DataBaseNfcHistory history = new DataBaseNfcHistory(this);
                    // Uses the list read when the dialog opened to remove each record's route
                    // binding before the table is emptied.
                    for (NfcHistoryInfo item : all) FeatureStore.removeNfcBinding(this, item.packageName, item.url);
                    history.deleteAll();
                    NfcHistoryBackupUtils.writeBackup(this, history.toJsonArray().toString());
                    history.close();
                    refreshHistory();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void showTutorial() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.ui_nfc_title)
                .setMessage("1. 在系统设置中打开 NFC。\n2. 打开本页后，把标签贴近手机背面。\n"
                        + "3. 标签里的链接会记入历史，并用标签指定的应用打开；在工具中心绑定路线后，会直接运行该路线。\n"
                        + "4. 也可以手动填写链接和包名，保存或立即跳转。")
                .setPositiveButton("知道了", null)
                .show();
    }

    private void feedback() {
        String mode = FeatureStore.getFeedback(this);
        // Feedback modes are vibrate or sound; any other value gives no feedback.
        if ("vibrate".equals(mode)) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null) vibrator.vibrate(80);
        } else if ("sound".equals(mode)) {
            // The tone plays for 150 ms at volume 80 of 100, and the generator is released 300 ms
            // later, after the tone has ended.
            ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
            statusView.postDelayed(tone::release, 300);
        }
    }

    private void showTarget(String pkg, String link) {
        ((TextView) findViewById(R.id.tvNfcDefaultPackage)).setText(getString(R.string.ui_nfc_default_package_prefix)
                + (TextUtils.isEmpty(pkg) ? "系统默认" : pkg));
        ((TextView) findViewById(R.id.tvNfcDefaultUrl)).setText(TextUtils.isEmpty(link)
                ? getString(R.string.ui_nfc_default_url_none) : getString(R.string.ui_nfc_default_url_prefix) + link);
    }

    private SharedPreferences settings() {
        return getSharedPreferences("yx_settings_sections", MODE_PRIVATE);
    }

    private void status(int resId) {
        statusView.setText(resId);
    }

    private static String text(EditText view) {
        return view.getText().toString().trim();
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two uppercase hex digits, negative bytes included; for example, 0x0A
        // and 0xFF give "0AFF".
        if (bytes != null) for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
