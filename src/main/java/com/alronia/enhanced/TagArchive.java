/*
 * Keeps raw NFC tag records as one JSON array in an AtomicFile in the app's files directory,
 * newest first, with at most 500 rows. Every read goes through load and every write through
 * replace, and both run validate, so field types, lengths and the 2 MiB cap hold. All static
 * synchronized methods share one class lock, which SharingData also takes when it adds tags.
 * Records are matched on uid, package and text together.
 */
package com.alronia.enhanced;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TagArchive {
    private static final int LIMIT = 500;

    private TagArchive() {
    }

    /**
     * Truncates instead of rejecting; null becomes an empty string.
     */
    private static String clean(String value, int maximum) {
        return value == null ? "" : value.substring(0, Math.min(value.length(), maximum));
    }

    public static synchronized JSONArray load(Context context) throws Exception {
        AtomicFile file = store(context);
        // AtomicFile can leave only a .bak copy, which openRead restores, so the archive counts as
        // missing only when both files are absent.
        if (!file.getBaseFile().exists()
                && !new File(file.getBaseFile().getPath() + ".bak").exists()) {
            return new JSONArray();
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (FileInputStream input = file.openRead()) {
            byte[] chunk = new byte[8192];
            for (int count; (count = input.read(chunk)) != -1; ) {
                // Size is checked before each chunk is appended, so reading stops at more than
                // 2097152 bytes instead of buffering an oversized file.
                if (buffer.size() + count > 2097152) {
                    throw new IOException("Tag archive too large");
                }
                buffer.write(chunk, 0, count);
            }
        }
        JSONArray tags = new JSONArray(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
        validate(tags);
        return tags;
    }

    public static synchronized boolean remove(Context context, JSONObject target) throws Exception {
        JSONArray old = load(context);
        JSONArray next = new JSONArray();
        boolean removed = false;
        for (int index = 0; index < old.length(); index++) {
            JSONObject row = old.getJSONObject(index);
            // Every matching row is dropped, not only the first, and the file is rewritten only
            // when something was removed.
            if (sameTag(target, row)) {
                removed = true;
            } else {
                next.put(row);
            }
        }
        if (removed) {
            replace(context, next);
        }
        return removed;
    }

    public static synchronized boolean rename(Context context, JSONObject target, String name) throws Exception {
        // The length limit applies to the untrimmed name, but the trimmed name is stored. Only the
        // first matching row is renamed.
        if (name == null || name.trim().isEmpty() || name.length() > 256) {
            throw new IOException("名称需为 1–256 个字");
        }
        JSONArray tags = load(context);
        for (int i = 0; i < tags.length(); i++) {
            JSONObject row = tags.getJSONObject(i);
            if (sameTag(target, row)) {
                row.put("name", name.trim());
                replace(context, tags);
                return true;
            }
        }
        return false;
    }

    public static synchronized void replace(Context context, JSONArray tags) throws Exception {
        // Validating first means an invalid array is never written. On failure, failWrite discards
        // the partial write and keeps the previous file, and the error is rethrown.
        validate(tags);
        byte[] bytes = tags.toString().getBytes(StandardCharsets.UTF_8);
        AtomicFile file = store(context);
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(bytes);
            file.finishWrite(output);
        } catch (Exception error) {
            if (output != null) {
                file.failWrite(output);
            }
            throw error;
        }
    }

    /**
     * Missing keys read as empty strings, so a target must use the archive key package, not
     * packageName.
     */
    private static boolean sameTag(JSONObject target, JSONObject row) {
        return target.optString("uid").equals(row.optString("uid"))
                && target.optString("package").equals(row.optString("package"))
                && target.optString("text").equals(row.optString("text"));
    }

    public static synchronized void save(Context context, String uid, String packageName, String text) {
        if ((uid == null || uid.isEmpty()) && (packageName == null || packageName.isEmpty()) && (text == null || text.isEmpty())) {
            return;
        }
        // Auto-save stays on unless this preference is explicitly false.
        if (!context.getSharedPreferences("yx_settings_sections", Context.MODE_PRIVATE)
                .getBoolean("settings_nfc_read_auto_save", true)) {
            return;
        }
        try {
            uid = clean(uid, 256);
            packageName = clean(packageName, 256);
            text = clean(text, 8192);
            JSONArray existing = load(context);
            JSONArray next = new JSONArray();
            JSONObject entry = new JSONObject().put("uid", uid).put("package", packageName).put("text", text)
                    .put("name", clean(packageName.isEmpty() ? (uid.isEmpty() ? "文本标签" : "标签 " + uid) : packageName, 256))
                    .put("time", System.currentTimeMillis());
            for (int index = 0; index < existing.length(); index++) {
                JSONObject row = existing.getJSONObject(index);
                if (!sameTag(entry, row)) {
                    continue;
                }
                // A matching row's non-empty name is carried over, so a renamed tag keeps its name
                // when scanned again.
                if (!row.optString("name").isEmpty()) {
                    entry.put("name", row.getString("name"));
                }
                break;
            }
            next.put(entry);
            // The tag moves to the front and its old copies are skipped. With 500 rows and no
            // match, the new entry plus the first 499 are kept, so the oldest row is dropped.
            for (int i = 0; i < existing.length() && next.length() < LIMIT; i++) {
                JSONObject row = existing.getJSONObject(i);
                if (!sameTag(entry, row)) {
                    next.put(row);
                }
            }
            replace(context, next);
        } catch (Exception error) {
            Maintenance.note("raw-tag-save", error);
            Maintenance.toast(context, "无链接标签保存失败，原记录已保留");
        }
    }

    private static AtomicFile store(Context context) {
        return new AtomicFile(new File(context.getFilesDir(), "nfc_raw_tags.json"));
    }

    /**
     * Other keys, such as time, are neither type-checked nor length-checked.
     */
    public static void validate(JSONArray tags) throws Exception {
        if (tags.length() > LIMIT) {
            throw new IOException("最多 500 条标签记录");
        }
        for (int i = 0; i < tags.length(); i++) {
            JSONObject row = tags.getJSONObject(i);
            for (String key : new String[]{"uid", "package", "text", "name"}) {
                if (row.has(key) && !(row.get(key) instanceof String)) {
                    throw new IOException("标签字段必须为文本：" + key);
                }
            }
            if (row.optString("uid").length() > 256
                    || row.optString("package").length() > 256
                    || row.optString("text").length() > 8192
                    || row.optString("name").length() > 256) {
                throw new IOException("标签字段过长");
            }
        }
        if (tags.toString().getBytes(StandardCharsets.UTF_8).length > 2097152) {
            throw new IOException("标签文件过大");
        }
    }
}
