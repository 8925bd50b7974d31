/*
 * Builds a complete JSON backup of saved routes, NFC history, feature state, a few NFC preferences
 * and enhanced data, and restores such a backup on this or another device. A backup leaves either
 * as a shared cache file or as a document the user picks. Import runs in two steps:
 * onActivityResult reads and validates the chosen file, keeps its text in pendingBackup and shows
 * a preview dialog. Confirming that dialog calls applyImport, which runs doImportInner and, if
 * anything throws, rolls back the enhanced data and rewrites the snapshots of routes and NFC
 * history taken before the first write. The mergeMode flag, toggled by the mode button, decides at
 * confirmation time whether the backup replaces local data or is merged into it.
 */
package com.alronia.gogogo;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.alronia.database.DataBaseNfcHistory;
import com.alronia.database.DataBaseRoute;
import com.alronia.enhanced.EnhancedBackup;
import com.alronia.utils.FeatureStore;
import com.alronia.utils.NfcHistoryBackupUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataTransferActivity extends BaseActivity implements View.OnClickListener, DialogInterface.OnClickListener {
    /**
     * Request codes that let onActivityResult tell a finished export document apart from a chosen
     * import document.
     */
    private static final int REQUEST_EXPORT = 1001;

    private static final int REQUEST_IMPORT = 1002;

    /**
     * Limit of 5 * 1024 * 1024 = 5,242,880 characters, counted as chars rather than bytes, and
     * checked both while reading the file and again in parseBackup.
     */
    private static final int MAX_BACKUP_CHARS = 5 * 1024 * 1024;

    private TextView statusView;

    private Button modeButton;

    /**
     * False by default, so a fresh screen imports in replace mode; it sets the dialog wording and
     * the branch taken in doImportInner.
     */
    private boolean mergeMode;

    /**
     * Raw text of a validated backup held between the preview dialog and the user's confirmation.
     */
    private String pendingBackup;

    /**
     * Snapshot of the local routes taken just before an import writes anything; it stays null if
     * the import fails earlier, so applyImport knows whether it has something to restore.
     */
    private JSONArray rollbackRoutes;

    /**
     * Same role as rollbackRoutes, for the NFC history table.
     */
    private JSONArray rollbackNfc;

    /**
     * Handle returned by EnhancedBackup.prepare and later given to commit or rollback; it is still
     * null if prepare itself threw.
     */
    private JSONObject enhancedTransaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The whole layout is built in code; each button gets a string tag that onClick(View)
        // dispatches on.
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Color.parseColor("#F5F8F8"));
        scrollView.setFitsSystemWindows(true);
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(24);
        root.setPadding(padding, padding, padding, dp(64));

        Button back = new Button(this);
        back.setText("‹ 返回");
        back.setTag("back");
        back.setOnClickListener(this);
        back.setAllCaps(true);
        root.addView(back);

        TextView title = new TextView(this);
        title.setText("数据迁移");
        title.setTextSize(24);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setTextColor(Color.parseColor("#153A3A"));
        title.setPadding(0, dp(16), 0, dp(16));
        root.addView(title);

        TextView description = new TextView(this);
        description.setText("一次导出全部路线与 NFC 信息，也会保留收藏、速度预设、最近路线、NFC 精确绑定和读取反馈。导入前可预览并选择替换或合并，也可以直接分享备份文件。");
        description.setTextSize(15);
        description.setLineSpacing(0f, 1.3f);
        description.setTextColor(Color.parseColor("#476464"));
        description.setPadding(0, 0, 0, dp(20));
        root.addView(description);

        Button share = new Button(this);
        share.setText("一键分享完整备份");
        share.setTag("share");
        share.setOnClickListener(this);
        share.setAllCaps(false);
        share.setMinHeight(dp(56));
        root.addView(share);

        modeButton = new Button(this);
        modeButton.setText("导入方式：替换（完整恢复备份）");
        modeButton.setTag("mode");
        modeButton.setOnClickListener(this);
        modeButton.setAllCaps(false);
        modeButton.setMinHeight(dp(56));
        root.addView(modeButton);

        Button export = new Button(this);
        export.setText("一键导出全部数据");
        export.setTag("export");
        export.setOnClickListener(this);
        export.setAllCaps(false);
        export.setMinHeight(dp(56));
        export.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#0F766E")));
        export.setTextColor(Color.WHITE);
        root.addView(export);

        Button importButton = new Button(this);
        importButton.setText("一键导入完整备份");
        importButton.setTag("import");
        importButton.setOnClickListener(this);
        importButton.setAllCaps(false);
        importButton.setMinHeight(dp(56));
        importButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#D9E6E5")));
        importButton.setTextColor(Color.parseColor("#0F5F59"));
        root.addView(importButton);

        // Kept as a field so setStatus can later change its text and colour.
        statusView = new TextView(this);
        statusView.setText("等待操作。导入前会校验文件，并要求再次确认；失败会自动保留原数据。");
        statusView.setTextSize(14);
        statusView.setPadding(0, dp(20), 0, 0);
        statusView.setTextColor(Color.parseColor("#476464"));
        root.addView(statusView);

        scrollView.addView(root);
        setContentView(scrollView);
    }

    private String buildBackup() throws Exception {
        JSONObject backup = new JSONObject();
        // The type string and schemaVersion written here must pass parseBackup, which accepts only
        // this type and versions 1 or 2.
        backup.put("type", "telrovio_route_nfc_backup");
        backup.put("schemaVersion", 2);
        backup.put("appVersion", "1.20.0");
        backup.put("exportedAt", System.currentTimeMillis());

        // Each database helper is opened only for its read and closed straight after.
        DataBaseRoute routeDb = new DataBaseRoute(this);
        JSONArray routes = routeDb.toJsonArray();
        routeDb.close();
        backup.put("routes", routes);

        DataBaseNfcHistory historyDb = new DataBaseNfcHistory(this);
        JSONArray nfcHistory = historyDb.toJsonArray();
        historyDb.close();
        backup.put("nfcHistory", nfcHistory);
        backup.put("featureState", FeatureStore.exportState(this));

        // Only the tutorial flag is copied from this preferences file; restorePreferences writes
        // the NFC history into the same file from the imported list.
        SharedPreferences nfcPrefs = getSharedPreferences("nfc_jump_history", MODE_PRIVATE);
        JSONObject nfcPreferences = new JSONObject();
        nfcPreferences.put("nfc_tutorial_shown", nfcPrefs.getBoolean("nfc_tutorial_shown", false));
        backup.put("nfcPreferences", nfcPreferences);

        SharedPreferences settingsPrefs = getSharedPreferences("yx_settings_sections", MODE_PRIVATE);
        JSONObject nfcSettings = new JSONObject();
        // The defaults of true match the default used by restorePreferences when it reads these
        // keys back.
        nfcSettings.put("settings_nfc_read_auto_save",
            settingsPrefs.getBoolean("settings_nfc_read_auto_save", true));
        nfcSettings.put("settings_nfc_auto_save",
            settingsPrefs.getBoolean("settings_nfc_auto_save", true));
        nfcSettings.put("settings_nfc_jump_notice",
            settingsPrefs.getBoolean("settings_nfc_jump_notice", true));
        nfcSettings.put("settings_nfc_read_notice",
            settingsPrefs.getBoolean("settings_nfc_read_notice", true));
        backup.put("nfcSettings", nfcSettings);

        // EnhancedBackup adds its own sections to the same object before it is serialized, so a
        // single file carries everything.
        EnhancedBackup.append(this, backup);
        // Indenting by two spaces makes the file readable, at the cost of size against the 5 MB
        // import limit.
        return backup.toString(2);
    }

    private void shareBackup() {
        try {
            String text = buildBackup();
            // A fixed name with append set to false means each share overwrites the previous cache
            // file.
            File outputFile = new File(getCacheDir(), "萤星路线NFC备份_1.20.0.json");
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(outputFile, false), "UTF-8");
            try {
                writer.write(text);
                writer.flush();
            } finally {
                writer.close();
            }

            // The file is exposed through a FileProvider content URI, and the read-grant flag lets
            // the chosen receiving app open it.
            Uri uri = FileProvider.getUriForFile(this, "com.fyguiji.prp.fileProvider", outputFile);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/json");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "分享完整备份"));
            setStatus("备份已生成，请选择接收应用", true);
        } catch (Exception e) {
            setStatus("分享失败：" + e.getMessage(), false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or a result without a URI, is ignored without any status message.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        try {
            if (requestCode == REQUEST_EXPORT) {
                // For export the backup is built only after the user has chosen where to save it,
                // so it reflects the data at that moment.
                writeUri(uri, buildBackup());
                setStatus("导出成功，可在另一台设备选择该文件导入", true);
            } else if (requestCode == REQUEST_IMPORT) {
                String backup = readUri(uri);
                // Validation runs before pendingBackup is set, so a rejected file never reaches
                // the confirmation dialog.
                JSONObject parsed = parseBackup(backup);
                pendingBackup = backup;
                JSONArray backupRoutes = parsed.getJSONArray("routes");
                // For routes named A, B, C and D the preview shows "A、B、C" while routeCount is 4.
                String routeNames = previewNames(backupRoutes, "name");
                int routeCount = backupRoutes.length();
                JSONArray backupNfc = parsed.getJSONArray("nfcHistory");
                String nfcNames = previewNames(backupNfc, "displayName");
                int nfcCount = backupNfc.length();

                String message = "备份包含 " + routeCount + " 条路线和 "
                    + nfcCount + " 条 NFC 记录。\n路线示例：" + routeNames
                    + "\nNFC 示例：" + nfcNames + (mergeMode
                    ? "\n当前方式：合并，保留本机不重复数据。是否继续？"
                    : "\n当前方式：替换，本机路线与 NFC 将完整恢复为备份内容。是否继续？");
                // The positive button uses this activity as its listener, which leads to
                // onClick(DialogInterface); cancelling leaves pendingBackup set until the next
                // import replaces it.
                new AlertDialog.Builder(this)
                    .setTitle("确认导入完整备份")
                    .setMessage(message)
                    .setPositiveButton(mergeMode ? "合并并导入" : "替换并导入", this)
                    .setNegativeButton("取消", null)
                    .show();
            }
        } catch (Exception e) {
            setStatus("操作失败：" + e.getMessage(), false);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The empty check skips the import if no validated backup is waiting; pendingBackup is
        // cleared afterwards whether or not the import succeeded, because applyImport catches
        // every exception.
        if (which == DialogInterface.BUTTON_POSITIVE && !TextUtils.isEmpty(pendingBackup)) {
            applyImport(pendingBackup);
            pendingBackup = null;
        }
    }

    private void applyImport(String backup) {
        // These are reset so snapshots left by an earlier attempt are never restored by this one.
        rollbackRoutes = null;
        rollbackNfc = null;
        enhancedTransaction = null;
        try {
            String result = doImportInner(backup);
            setStatus(result, true);
        } catch (Exception e) {
            // Enhanced data is rolled back first, then the tables are rewritten. For example, if
            // routes were written and the NFC write then returned -1, rollbackRoutes puts the old
            // routes back.
            EnhancedBackup.rollback(this, enhancedTransaction);
            if (rollbackRoutes != null) {
                DataBaseRoute routeDb = new DataBaseRoute(this);
                routeDb.replaceFromJson(rollbackRoutes);
                routeDb.close();
            }
            if (rollbackNfc != null) {
                DataBaseNfcHistory historyDb = new DataBaseNfcHistory(this);
                historyDb.replaceFromJson(rollbackNfc);
                historyDb.close();
            }
            setStatus("导入失败，原数据已保留：" + e.getMessage(), false);
        }
    }

    private String doImportInner(String backup) throws Exception {
        JSONObject parsed = parseBackup(backup);
        // prepare runs before any table write, so a failure here leaves no snapshots and the catch
        // block only calls rollback.
        enhancedTransaction = EnhancedBackup.prepare(this, parsed, mergeMode);
        JSONArray routes = parsed.getJSONArray("routes");
        JSONArray nfcHistory = parsed.getJSONArray("nfcHistory");

        DataBaseRoute routeDb = new DataBaseRoute(this);
        DataBaseNfcHistory historyDb = new DataBaseNfcHistory(this);
        try {
            // Both snapshots are read before anything is written and are published to the fields
            // right away, so every later failure can be undone.
            JSONArray previousRoutes = routeDb.toJsonArray();
            JSONArray previousNfc = historyDb.toJsonArray();
            rollbackRoutes = previousRoutes;
            rollbackNfc = previousNfc;
            if (mergeMode) {
                // In merge mode the local and backup arrays are combined by
                // FeatureStore.mergeUnique, with name and pointsJson given for routes and
                // packageName and url given for NFC entries.
                routes = FeatureStore.mergeUnique(previousRoutes, routes, "name", "pointsJson");
                nfcHistory = FeatureStore.mergeUnique(previousNfc, nfcHistory, "packageName", "url");
            }

            // A negative count from replaceFromJson means the write failed; throwing here sends
            // applyImport into its restore path.
            int routeCount = routeDb.replaceFromJson(routes);
            if (routeCount < 0) {
                throw new IllegalStateException("数据写入失败");
            }
            int nfcCount = historyDb.replaceFromJson(nfcHistory);
            if (nfcCount < 0) {
                throw new IllegalStateException("数据写入失败");
            }

            // The final list, which is merged in merge mode, is also mirrored into preferences, so
            // they match the table that was just written.
            restorePreferences(parsed, nfcHistory);
            JSONObject featureState = parsed.optJSONObject("featureState");
            if (mergeMode) {
                FeatureStore.mergeState(this, featureState);
            } else {
                FeatureStore.restoreState(this, featureState);
            }
            // The enhanced transaction is committed only after every other write has succeeded.
            EnhancedBackup.commit(this, enhancedTransaction);
            return "导入完成：" + routeCount + " 条路线，" + nfcCount + " 条 NFC 记录";
        } finally {
            routeDb.close();
            historyDb.close();
        }
    }

    private JSONObject parseBackup(String backup) throws JSONException {
        // Every rejection throws a JSONException with this one message, so the user sees a single
        // reason whatever check failed.
        String invalid = "不是有效的萤星路线/NFC备份，或备份版本不受支持";
        if (TextUtils.isEmpty(backup) || backup.length() > MAX_BACKUP_CHARS) {
            throw new JSONException(invalid);
        }
        JSONObject parsed = new JSONObject(backup);
        if (!"telrovio_route_nfc_backup".equals(parsed.optString("type", ""))) {
            throw new JSONException(invalid);
        }
        // A missing schemaVersion becomes -1 and is rejected.
        int version = parsed.optInt("schemaVersion", -1);
        if (version != 1 && version != 2) {
            throw new JSONException(invalid);
        }
        JSONArray routes = parsed.getJSONArray("routes");
        JSONArray nfc = parsed.getJSONArray("nfcHistory");
        // A backup with more than 10,000 routes or 10,000 NFC entries is refused before any entry
        // is checked.
        if (routes.length() > 10000 || nfc.length() > 10000) {
            throw new JSONException(invalid);
        }
        for (int i = 0; i < routes.length(); i++) {
            JSONObject item = routes.getJSONObject(i);
            if (TextUtils.isEmpty(item.optString("name", ""))) {
                throw new JSONException(invalid);
            }
            // pointsJson holds a JSON array encoded as a string. A missing value becomes "", which
            // fails to parse, and an empty array is rejected just below.
            JSONArray points = new JSONArray(item.optString("pointsJson", ""));
            if (points.length() <= 0) {
                throw new JSONException(invalid);
            }
            for (int pointIndex = 0; pointIndex < points.length(); pointIndex++) {
                JSONObject point = points.getJSONObject(pointIndex);
                // getDouble throws if lat or lng is missing or not numeric; the next check also
                // rejects NaN and infinite values, while a string such as [{"lat":1,"lng":2}]
                // passes.
                double lat = point.getDouble("lat");
                double lng = point.getDouble("lng");
                if (Double.isNaN(lat) || Double.isInfinite(lat)
                    || Double.isNaN(lng) || Double.isInfinite(lng)) {
                    throw new JSONException(invalid);
                }
            }
        }
        for (int i = 0; i < nfc.length(); i++) {
            JSONObject item = nfc.getJSONObject(i);
            // An NFC entry needs only a non-empty url; its other fields are not checked.
            if (TextUtils.isEmpty(item.optString("url", ""))) {
                throw new JSONException(invalid);
            }
        }
        return parsed;
    }

    private void restorePreferences(JSONObject parsed, JSONArray history) {
        SharedPreferences.Editor editor = getSharedPreferences("nfc_jump_history", MODE_PRIVATE).edit();
        JSONObject nfcPreferences = parsed.optJSONObject("nfcPreferences");
        if (nfcPreferences != null) {
            editor.putBoolean("nfc_tutorial_shown",
                nfcPreferences.optBoolean("nfc_tutorial_shown", false));
        }
        // The history is stored as one JSON string and marked as migrated, and the same text is
        // passed to NfcHistoryBackupUtils.
        editor.putString("history", history.toString());
        editor.putBoolean("history_db_migrated", true);
        editor.apply();
        NfcHistoryBackupUtils.writeBackup(this, history.toString());

        JSONObject nfcSettings = parsed.optJSONObject("nfcSettings");
        if (nfcSettings != null) {
            SharedPreferences.Editor settings = getSharedPreferences("yx_settings_sections", MODE_PRIVATE).edit();
            String[] keys = {"settings_nfc_read_auto_save", "settings_nfc_auto_save",
                "settings_nfc_jump_notice", "settings_nfc_read_notice"};
            for (String key : keys) {
                // Only keys present in the backup are written, so settings missing from an older
                // backup keep their current values on this device.
                if (nfcSettings.has(key)) {
                    settings.putBoolean(key, nfcSettings.optBoolean(key, true));
                }
            }
            settings.apply();
        }
    }

    private String readUri(Uri uri) throws IOException {
        // openInputStream may return null for some providers, which is turned into an IOException
        // with a readable message.
        InputStream inputStream = getContentResolver().openInputStream(uri);
        if (inputStream == null) {
            throw new IOException("无法读取所选文件");
        }
        InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
        try {
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, count);
                // The limit is checked after each 4096-char chunk, so the builder can grow past it
                // by at most one chunk before reading stops.
                if (builder.length() > MAX_BACKUP_CHARS) {
                    throw new IOException("备份文件超过 5 MB 限制");
                }
            }
            return builder.toString();
        } finally {
            reader.close();
        }
    }

    private void writeUri(Uri uri, String text) throws IOException {
        // Mode "wt" truncates the target, so a shorter backup does not leave the tail of an older
        // file behind it.
        OutputStream outputStream = getContentResolver().openOutputStream(uri, "wt");
        if (outputStream == null) {
            throw new IOException("无法写入所选文件");
        }
        OutputStreamWriter writer = new OutputStreamWriter(outputStream, "UTF-8");
        try {
            writer.write(text);
            writer.flush();
        } finally {
            writer.close();
        }
    }

    @Override
    public void onClick(View view) {
        // String.valueOf turns a missing tag into "null", which matches no branch, so the click is
        // ignored.
        String tag = String.valueOf(view.getTag());
        if ("back".equals(tag)) {
            finish();
        } else if ("export".equals(tag)) {
            // This branch only opens the system save dialog; the file is written in
            // onActivityResult under REQUEST_EXPORT.
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/json");
            intent.putExtra(Intent.EXTRA_TITLE, "萤星路线NFC备份_1.20.0.json");
            startActivityForResult(intent, REQUEST_EXPORT);
        } else if ("mode".equals(tag)) {
            // Toggling changes only the flag and the label; doImportInner reads the flag when the
            // user confirms.
            mergeMode = !mergeMode;
            modeButton.setText(mergeMode
                ? "导入方式：合并（保留本机数据）"
                : "导入方式：替换（完整恢复备份）");
        } else if ("share".equals(tag)) {
            shareBackup();
        } else if ("import".equals(tag)) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/json");
            startActivityForResult(intent, REQUEST_IMPORT);
        }
    }

    private String previewNames(JSONArray array, String key) {
        StringBuilder names = new StringBuilder();
        // At most the first three entries are shown, and entries that are not JSON objects are
        // skipped without being replaced.
        int count = Math.min(array.length(), 3);
        for (int i = 0; i < count; i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // A missing or blank value is shown as the placeholder; if no entry produces a name,
            // the preview falls back to "无".
            String name = item.optString(key, "未命名").trim();
            if (TextUtils.isEmpty(name)) {
                name = "未命名";
            }
            if (names.length() > 0) {
                names.append("、");
            }
            names.append(name);
        }
        return names.length() > 0 ? names.toString() : "无";
    }

    private void setStatus(String message, boolean success) {
        // The null check covers calls made before onCreate has built the view; the toast is shown
        // either way.
        if (statusView != null) {
            statusView.setText(message);
            statusView.setTextColor(Color.parseColor(success ? "#0F766E" : "#B42318"));
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private int dp(int value) {
        // Adding 0.5 rounds to the nearest pixel: 10 dp at a density of 2.75 is 27.5 and becomes
        // 28.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
