/*
 * Code-built tools page opened from the entry button that EnhancedRuntime adds to the utility
 * center and the NFC screen. It joins the enhanced helpers that no other screen reaches: link
 * diagnosis through LinkTools, the raw tag archive of TagArchive with rename and remove, cache
 * clearing and the encrypted diagnostics export of Maintenance, the GCJ output switch that
 * CoordinateOutput reads, and the random-speed settings that MotionEngine reads. Results come back
 * as toasts or dialogs; the helpers themselves do the checking.
 */
package com.alronia.enhanced;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EnhancedToolsActivity extends Activity {

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The scroll view applies the system-window insets as padding, so the page starts below
        // the status bar rather than under it.
        ScrollView scroll = new ScrollView(this);
        scroll.setFitsSystemWindows(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // dp(16) scales by screen density; at density 2.0 it gives 16 × 2.0 + 0.5 = 32.5,
        // truncated to 32 pixels.
        int margin = dp(16);
        root.setPadding(margin, margin, margin, margin);
        scroll.addView(root);
        setContentView(scroll);
        TextView title = new TextView(this);
        title.setText("增强工具与诊断");
        title.setTextSize(23);
        root.addView(title);
        // Finishing the activity simply returns to whichever screen opened the tools page.
        addButton(root, "返回", this::finish);

        section(root, "链接诊断");
        EditText link = addField(root, "粘贴 NFC 链接或应用链接", "yx-tools-link");
        link.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // The link is trimmed before LinkTools.diagnose sees it, and an empty field is passed on
        // as an empty string.
        addButton(root, "诊断链接", () -> LinkTools.diagnose(this, link.getText().toString().trim()));

        section(root, "无链接标签");
        addButton(root, "查看 / 重命名 / 删除", this::showTags);

        section(root, "缓存与诊断日志");
        // The callback receives the bytes freed and an optional message. A null message falls back
        // to the default text, and Formatter turns the byte count into a readable size such as kB
        // or MB.
        addButton(root, "清理缓存", () -> Maintenance.clearCacheAsync(this, (bytes, message) ->
                Maintenance.toast(this, (message == null ? "缓存已清理" : message) + "，释放 " +
                        Formatter.formatFileSize(this, bytes))));
        EditText passphrase = addField(root, "导出密码（解密日志时需要）", "yx-tools-passphrase");
        passphrase.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The characters are copied into an array that exportEncrypted wipes, and the field is
        // cleared, so the passphrase is not kept as a String.
        addButton(root, "导出加密诊断日志", () -> {
            // An empty field only shows an error on the field itself; nothing is copied, cleared
            // or exported.
            if (passphrase.length() == 0) {
                passphrase.setError("请输入导出密码");
                return;
            }
            char[] secret = new char[passphrase.length()];
            passphrase.getText().getChars(0, secret.length, secret, 0);
            passphrase.setText("");
            Maintenance.toast(this, "正在生成加密日志…");
            Maintenance.exportEncrypted(this, secret);
        });

        section(root, "坐标与速度");
        // The switch starts unchecked unless gcj_output was stored, and each toggle is written at
        // once with apply(), which saves to disk in the background.
        SharedPreferences enhanced = getSharedPreferences("yx_enhanced", Context.MODE_PRIVATE);
        CheckBox gcj = new CheckBox(this);
        gcj.setText("输出 GCJ-02 坐标（模拟位置按国测局坐标偏移）");
        gcj.setTag("yx-tools-gcj");
        gcj.setChecked(enhanced.getBoolean("gcj_output", false));
        gcj.setOnCheckedChangeListener((view, checked) ->
                enhanced.edit().putBoolean("gcj_output", checked).apply());
        root.addView(gcj);
        // This checkbox gets no text here; attachSpeed sets its label, checked state and listener.
        // The null argument means there is no speed field whose hint it must update.
        CheckBox random = new CheckBox(this);
        random.setTag("yx-tools-random");
        root.addView(random);
        MotionSettings.attachSpeed(this, random, null);
        SharedPreferences motion = getSharedPreferences("yx_motion", Context.MODE_PRIVATE);
        EditText percent = addField(root, "浮动幅度 1–50（%）", "yx-tools-percent");
        percent.setInputType(InputType.TYPE_CLASS_NUMBER);
        // A stored value outside the range is shown clamped, with 10 when nothing is stored. For
        // example, a stored 80 shows 50 and a stored 0 shows 1.
        percent.setText(String.valueOf(Math.max(1, Math.min(50, motion.getInt("random.speed_percent", 10)))));
        // Only a whole number from 1 to 50 is stored, the range MotionEngine clamps to; binding
        // the switch again refreshes the amplitude shown on it.
        percent.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable editable) {
                // The regex accepts only one or two digits, so "", "123", "-5" and "4.5" all map
                // to 0 and are rejected. "07" parses to 7 and is kept.
                int value = editable.toString().matches("\\d{1,2}") ? Integer.parseInt(editable.toString()) : 0;
                if (value < 1 || value > 50) {
                    percent.setError("请输入 1–50 的整数");
                    return;
                }
                motion.edit().putInt("random.speed_percent", value).apply();
                MotionSettings.attachSpeed(EnhancedToolsActivity.this, random, null);
            }
        });
    }

    private void showTags() {
        JSONArray tags;
        try {
            // A failed load is logged under "raw-tags" and reported with a toast instead of
            // opening an empty list.
            tags = TagArchive.load(this);
        } catch (Exception error) {
            Maintenance.note("raw-tags", error);
            Maintenance.toast(this, "无链接标签读取失败");
            return;
        }
        if (tags.length() == 0) {
            Maintenance.toast(this, "暂无无链接标签，读取没有链接的 NFC 标签后会保存在这里");
            return;
        }
        // Each label is the name, then a line holding "UID：" plus the uid when there is one, then
        // the text. A 55-character text, for example, shows its first 40 characters followed by
        // "…".
        String[] labels = new String[tags.length()];
        for (int index = 0; index < labels.length; index++) {
            JSONObject row = tags.optJSONObject(index);
            String text = row.optString("text");
            labels[index] = row.optString("name") + "\n" + (row.optString("uid").isEmpty() ? "" :
                    "UID：" + row.optString("uid") + " ") + (text.length() > 40 ? text.substring(0, 40) + "…" : text);
        }
        // The title shows the row count. A tap passes the JSONObject at the same index of the
        // loaded array to tagActions, so the actions act on the rows as they were when loaded.
        new AlertDialog.Builder(this).setTitle("无链接标签（" + labels.length + "）")
                .setItems(labels, (dialog, index) -> tagActions(tags.optJSONObject(index)))
                .setNegativeButton("关闭", null).show();
    }

    /**
     * The row itself is the match target, since TagArchive matches on uid, package and text.
     */
    private void tagActions(JSONObject tag) {
        // The edit field is prefilled with the current name and read only when rename is pressed.
        // Delete opens a second confirmation dialog before anything is removed.
        EditText name = new EditText(this);
        name.setSingleLine(true);
        name.setText(tag.optString("name"));
        name.setTag("yx-tools-tag-name");
        new AlertDialog.Builder(this).setTitle(tag.optString("name"))
                .setMessage("UID：" + tag.optString("uid") + "\n应用：" + tag.optString("package") +
                        "\n文本：" + tag.optString("text"))
                .setView(name)
                .setPositiveButton("重命名", (dialog, button) -> changeTag(() ->
                        TagArchive.rename(this, tag, name.getText().toString()), "已重命名"))
                .setNeutralButton("删除", (dialog, button) -> new AlertDialog.Builder(this)
                        .setMessage("删除这条无链接标签？")
                        .setPositiveButton("删除", (confirmDialog, confirmButton) ->
                                changeTag(() -> TagArchive.remove(this, tag), "已删除"))
                        .setNegativeButton("取消", null).show())
                .setNegativeButton("取消", null).show();
    }

    /**
     * A false result means the row was changed or removed meanwhile; a refused name shows
     * TagArchive's own message.
     */
    private void changeTag(Callable<Boolean> change, String done) {
        try {
            Maintenance.toast(this, change.call() ? done : "该标签已不存在");
        } catch (Exception error) {
            // An exception with no message shows the generic failure text.
            Maintenance.toast(this, error.getMessage() == null ? "操作失败" : error.getMessage());
        }
    }

    /**
     * Section labels are 17sp with 16dp above and 4dp below, separating the groups of controls.
     */
    private void section(LinearLayout parent, String text) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(17);
        label.setPadding(0, dp(16), 0, dp(4));
        parent.addView(label);
    }

    /**
     * The field is added to the parent before it is returned, so callers only adjust its input
     * type or text.
     */
    private EditText addField(LinearLayout parent, String hint, String tag) {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setHint(hint);
        field.setTag(tag);
        parent.addView(field);
        return field;
    }

    private void addButton(LinearLayout parent, String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        // A 48dp minimum height keeps each button a comfortable touch target at any density.
        button.setMinHeight(dp(48));
        button.setOnClickListener(view -> action.run());
        parent.addView(button);
    }

    private int dp(int value) {
        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating, so
        // 10dp at density 1.5 becomes 15.5, giving 15.
        return (int) (value * getResources().getDisplayMetrics().density + .5f);
    }
}
