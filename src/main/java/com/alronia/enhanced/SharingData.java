/*
 * Moves route and NFC records between the app's local stores and a shareable JSON form. local
 * lists what can be shared: it reads the newest route or NFC-jump rows from SQLite and, for NFC,
 * appends raw tags from TagArchive. normalize checks incoming JSON and rebuilds it into a fixed
 * shape that keeps only known fields. save runs normalize before writing and skips records that
 * are already stored. Every check reports failure by throwing IOException with a user-facing
 * message.
 */
package com.alronia.enhanced;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SharingData {

    /**
     * One shareable entry: a display name plus a payload in a shape that normalize accepts for the
     * same kind.
     */
    public static final class LocalItem {
        public final String name;
        public final JSONObject payload;

        LocalItem(String name, JSONObject payload) {
            this.name = name;
            this.payload = payload;
        }
    }

    private SharingData() {
    }

    // The database helpers are looked up by class name at runtime.
    private static SQLiteOpenHelper helper(Context context, String kind) throws Exception {
        // Any kind other than "routes" selects the NFC history helper, and the chosen class must
        // have a public constructor that takes a Context.
        Class<?> type = Class.forName("com.alronia.database." + ("routes".equals(kind) ? "DataBaseRoute" : "DataBaseNfcHistory"));
        java.lang.reflect.Constructor<?> constructor = type.getConstructor(Context.class);
        return (SQLiteOpenHelper) constructor.newInstance(context);
    }

    public static List<LocalItem> local(Context context, String kind) throws Exception {
        List<LocalItem> result = new ArrayList<>();
        // The helper and the cursor are both closed by try-with-resources. Rows come newest first,
        // capped at 1000, with ID breaking ties between equal times.
        try (SQLiteOpenHelper helper = helper(context, kind);
             Cursor cursor = helper.getReadableDatabase().rawQuery(
                     "routes".equals(kind)
                             ? "SELECT ROUTE_NAME,POINTS_JSON FROM RouteHistory ORDER BY TIMESTAMP DESC,ID DESC LIMIT 1000"
                             : "SELECT DISPLAY_NAME,URL,PACKAGE_NAME,TAG_ID FROM NfcJumpHistory ORDER BY LAST_TIME DESC,ID DESC LIMIT 1000",
                     null)) {
            while (cursor.moveToNext()) {
                // Column indexes follow the SELECT: 0 is the name, then points JSON for routes, or
                // URL, package and tag ID for NFC. A null package or tag ID becomes an empty
                // string.
                JSONObject payload = "routes".equals(kind)
                        ? new JSONObject().put("pointsJson", cursor.getString(1))
                        : new JSONObject().put("type", "link").put("url", cursor.getString(1))
                        .put("packageName", cursor.getString(2) == null ? "" : cursor.getString(2))
                        .put("tagId", cursor.getString(3) == null ? "" : cursor.getString(3));
                result.add(new LocalItem(cursor.getString(0) == null ? "未命名记录" : cursor.getString(0), payload));
            }
        }
        // Raw tags are appended after all database rows, so in the combined list they follow the
        // link history instead of being merged by time.
        if ("nfc".equals(kind)) {
            JSONArray raw = TagArchive.load(context);
            for (int index = 0; index < raw.length(); index++) {
                JSONObject row = raw.getJSONObject(index);
                result.add(new LocalItem(row.optString("name", "无链接标签"), new JSONObject().put("type", "tag")
                        .put("uid", row.optString("uid")).put("text", row.optString("text"))
                        .put("packageName", row.optString("package"))));
            }
        }
        return result;
    }

    public static JSONObject normalize(String kind, JSONObject data) throws Exception {
        // The cap applies to the UTF-8 size of the whole serialized input, before any field is
        // read; 786432 bytes is 768 × 1024.
        if (data.toString().getBytes(StandardCharsets.UTF_8).length > 786432) {
            throw new IOException("数据超过 768 KB，无法分享");
        }
        if ("routes".equals(kind)) {
            // When both keys exist, pointsJson wins; opt returns null only when neither is
            // present.
            Object raw = data.has("pointsJson") ? data.get("pointsJson") : data.opt("points");
            if (raw == null) {
                throw new IOException("路线内容为空");
            }
            // An array over the cap is rejected before parsing. The second check, after parsing,
            // covers points given as a JSON string.
            if (raw instanceof JSONArray items && items.length() > 10000) {
                throw new IOException("共享路线最多 10000 个点");
            }
            List<double[]> parsed = RouteParser.parse(raw.toString());
            if (parsed.size() > 10000) {
                throw new IOException("共享路线最多 10000 个点");
            }
            // The output keeps only lat and lng for each point, taken from index 1 and index 0 of
            // each parsed {lng, lat} pair.
            JSONArray points = new JSONArray();
            for (double[] point : parsed) {
                points.put(new JSONObject().put("lat", point[1]).put("lng", point[0]));
            }
            return new JSONObject().put("points", points);
        }
        if (!"nfc".equals(kind)) {
            throw new IOException("数据类型无效");
        }
        String packageName = text(data, "packageName", 256);
        String type = text(data, "type", 10);
        // An empty package is allowed. Otherwise it needs at least two dot-separated segments,
        // with the first starting with a letter, so com.example passes and example fails.
        if (!packageName.isEmpty() && !packageName.matches("[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z0-9_]+)+")) {
            throw new IOException("应用包名无效");
        }
        JSONObject normalized = new JSONObject().put("type", type).put("packageName", packageName);
        if ("link".equals(type)) {
            String url = text(data, "url", 32768);
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // The URL must be a scheme, a colon and at least one non-space character. It may
            // contain no spaces or control characters, and its scheme, compared
            // case-insensitively, must not be in the blocked list.
            if (!url.matches("[A-Za-z][A-Za-z0-9+.-]*:\\S+") || url.matches("(?s).*[\\x00-\\x20\\x7f].*")
                    || scheme == null || Arrays.asList("javascript", "file", "content", "data", "intent")
                    .contains(scheme.toLowerCase(Locale.ROOT))) {
                throw new IOException("请输入有效的网页地址或应用链接");
            }
            // Web links also need a host, so an opaque form such as http:example is rejected even
            // though it passes the pattern above.
            if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && uri.getHost() == null) {
                throw new IOException("网页地址缺少域名");
            }
            String tag = text(data, "tagId", 256);
            return normalized.put("url", url).put("tagId", tag);
        }
        if (!"tag".equals(type)) {
            throw new IOException("NFC 数据类型无效");
        }
        String uid = text(data, "uid", 256);
        String rawText = text(data, "text", 8192);
        // A tag record needs at least one of uid, text or package name; tagId is never read for
        // this type.
        if (uid.isEmpty() && rawText.isEmpty() && packageName.isEmpty()) {
            throw new IOException("标签内容为空");
        }
        return normalized.put("uid", uid).put("text", rawText);
    }

    /**
     * Returns true when a new record was written and false when an equal record already exists.
     * The method-level lock serializes all saves, whatever the kind.
     */
    public static synchronized boolean save(Context context, String kind, String name, JSONObject value) throws Exception {
        if (!validName(name)) {
            throw new IOException("名称必须是 4–10 个汉字");
        }
        JSONObject data = normalize(kind, value);
        if ("nfc".equals(kind) && "tag".equals(data.getString("type"))) {
            // Locking TagArchive.class takes the same monitor as its static synchronized methods.
            // The read, the duplicate check and the rewrite therefore cannot interleave with
            // TagArchive.save, remove or rename.
            synchronized (TagArchive.class) {
                JSONArray old = TagArchive.load(context);
                for (int index = 0; index < old.length(); index++) {
                    JSONObject row = old.getJSONObject(index);
                    if (row.optString("uid").equals(data.getString("uid"))
                            && row.optString("text").equals(data.getString("text"))
                            && row.optString("package").equals(data.getString("packageName"))) {
                        return false;
                    }
                }
                // A download at the limit is refused, whereas automatic tag saving drops the
                // oldest rows instead.
                if (old.length() >= 500) {
                    throw new IOException("本地标签已达 500 条，请先清理后下载");
                }
                JSONObject record = new JSONObject().put("name", name).put("uid", data.getString("uid"))
                        .put("text", data.getString("text")).put("package", data.getString("packageName"))
                        .put("time", System.currentTimeMillis());
                // The new record goes first, which keeps the archive ordered newest first.
                JSONArray updated = new JSONArray().put(record);
                for (int index = 0; index < old.length(); index++) {
                    updated.put(old.get(index));
                }
                TagArchive.replace(context, updated);
                return true;
            }
        }
        // Only route data and NFC links reach this point, because normalize has already rejected
        // every other kind and type.
        try (SQLiteOpenHelper helper = helper(context, kind)) {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                String table;
                if ("routes".equals(kind)) {
                    table = "RouteHistory";
                    String points = data.getJSONArray("points").toString();
                    // A route counts as a duplicate only when its serialized point array is the
                    // identical string.
                    try (Cursor cursor = db.rawQuery("SELECT 1 FROM RouteHistory WHERE POINTS_JSON=? LIMIT 1", new String[]{points})) {
                        if (cursor.moveToFirst()) {
                            // Marking the transaction successful before returning lets the finally
                            // block end it cleanly; nothing has been written yet.
                            db.setTransactionSuccessful();
                            return false;
                        }
                    }
                    values.put("ROUTE_NAME", name);
                    values.put("POINTS_JSON", points);
                    values.put("TIMESTAMP", System.currentTimeMillis());
                } else {
                    table = "NfcJumpHistory";
                    // Links are duplicates when package name and URL both match; a different tagId
                    // does not produce a new row.
                    try (Cursor cursor = db.rawQuery("SELECT 1 FROM NfcJumpHistory WHERE PACKAGE_NAME=? AND URL=? LIMIT 1",
                            new String[]{data.getString("packageName"), data.getString("url")})) {
                        if (cursor.moveToFirst()) {
                            db.setTransactionSuccessful();
                            return false;
                        }
                    }
                    values.put("DISPLAY_NAME", name);
                    values.put("PACKAGE_NAME", data.getString("packageName"));
                    values.put("URL", data.getString("url"));
                    values.put("TAG_ID", data.getString("tagId"));
                    // A new link starts with zero uses, and both its first and last time are set
                    // to now.
                    values.put("FIRST_TIME", System.currentTimeMillis());
                    values.put("LAST_TIME", System.currentTimeMillis());
                    values.put("USE_COUNT", 0);
                }
                db.insertOrThrow(table, null, values);
                db.setTransactionSuccessful();
                return true;
            } finally {
                // Runs on every path, including the early duplicate returns. A failed insert has
                // not been marked successful, so it rolls back.
                db.endTransaction();
            }
        }
    }

    /**
     * Returns an empty string only when the key is absent. An explicit JSON null, any non-string
     * value or a string longer than maximum UTF-16 chars throws.
     */
    private static String text(JSONObject data, String key, int maximum) throws Exception {
        Object value = data.opt(key);
        if (value == null) {
            return "";
        }
        if (!(value instanceof String textValue) || textValue.length() > maximum) {
            throw new IOException("数据字段无效：" + key);
        }
        return textValue;
    }

    public static boolean validName(String name) {
        if (name == null) {
            return false;
        }
        // Counting code points means a Han character outside the Basic Multilingual Plane counts
        // as one. Any Latin letter, digit or space fails the script check below.
        int length = name.codePointCount(0, name.length());
        if (length < 4 || length > 10) {
            return false;
        }
        for (int index = 0; index < name.length(); ) {
            int point = name.codePointAt(index);
            if (Character.UnicodeScript.of(point) != Character.UnicodeScript.HAN) {
                return false;
            }
            index += Character.charCount(point);
        }
        return true;
    }
}
