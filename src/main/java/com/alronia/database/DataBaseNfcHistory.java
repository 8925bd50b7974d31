/*
 * SQLite store of NFC jump records: one row per package + URL pair read from a tag, with its
 * display name, tag UID, first and last use time and use count. Lists come newest first.
 * toJsonArray and replaceFromJson carry the whole table through backups; replaceFromJson runs in
 * one transaction, so a failed write leaves the old rows in place and returns -1.
 */
package com.alronia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataBaseNfcHistory extends SQLiteOpenHelper {
    public static final String TABLE_NAME = "NfcJumpHistory";
    private static final String DB_NAME = "NfcJumpHistory.db";
    private static final int DB_VERSION = 1;

    public static class NfcHistoryInfo {
        public int id;
        public String displayName;
        public String packageName;
        public String url;
        public String tagId;
        public long lastTime;
        public int useCount;
    }

    public DataBaseNfcHistory(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " DISPLAY_NAME TEXT, URL TEXT NOT NULL, PACKAGE_NAME TEXT, TAG_ID TEXT,"
                + " FIRST_TIME INTEGER, LAST_TIME INTEGER, USE_COUNT INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<NfcHistoryInfo> getAllHistory() {
        List<NfcHistoryInfo> list = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT ID,DISPLAY_NAME,PACKAGE_NAME,URL,TAG_ID,LAST_TIME,USE_COUNT FROM "
                + TABLE_NAME + " ORDER BY LAST_TIME DESC,ID DESC", null)) {
            while (cursor.moveToNext()) {
                NfcHistoryInfo info = new NfcHistoryInfo();
                info.id = cursor.getInt(0);
                info.displayName = text(cursor, 1);
                info.packageName = text(cursor, 2);
                info.url = text(cursor, 3);
                info.tagId = text(cursor, 4);
                info.lastTime = cursor.getLong(5);
                info.useCount = cursor.getInt(6);
                list.add(info);
            }
        }
        return list;
    }

    private static String text(Cursor cursor, int column) {
        return cursor.isNull(column) ? "" : cursor.getString(column);
    }

    /**
     * Saves a record under its package + URL: the newest row of that pair keeps its id and takes
     * the non-empty name and tag UID given; otherwise a new row is added. A use (used) also counts
     * one more and moves the last time to now. Returns the row id.
     */
    public long saveRecord(String displayName, String packageName, String url, String tagId, boolean used) {
        SQLiteDatabase db = getWritableDatabase();
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(displayName)) values.put("DISPLAY_NAME", displayName);
        if (!TextUtils.isEmpty(tagId)) values.put("TAG_ID", tagId);
        try (Cursor cursor = db.rawQuery("SELECT ID,USE_COUNT FROM " + TABLE_NAME
                + " WHERE PACKAGE_NAME=? AND URL=? ORDER BY LAST_TIME DESC,ID DESC LIMIT 1", new String[]{packageName, url})) {
            if (cursor.moveToFirst()) {
                if (used) {
                    values.put("USE_COUNT", cursor.getInt(1) + 1);
                    values.put("LAST_TIME", now);
                }
                if (values.size() > 0) db.update(TABLE_NAME, values, "ID=?", new String[]{cursor.getString(0)});
                return cursor.getLong(0);
            }
        }
        values.put("PACKAGE_NAME", packageName);
        values.put("URL", url);
        values.put("FIRST_TIME", now);
        values.put("LAST_TIME", now);
        values.put("USE_COUNT", used ? 1 : 0);
        return db.insert(TABLE_NAME, null, values);
    }

    private static ContentValues values(String displayName, String packageName, String url, String tagId) {
        ContentValues values = new ContentValues();
        values.put("DISPLAY_NAME", displayName);
        values.put("PACKAGE_NAME", packageName);
        values.put("URL", url);
        values.put("TAG_ID", tagId);
        return values;
    }

    public int deleteById(int id) {
        return getWritableDatabase().delete(TABLE_NAME, "ID=?", new String[]{String.valueOf(id)});
    }

    public int deleteAll() {
        return getWritableDatabase().delete(TABLE_NAME, null, null);
    }

    /**
     * Returns 0, writing nothing, for an empty URL or when another row already holds the same
     * package + URL.
     */
    public int updateRecord(int id, String displayName, String packageName, String url, String tagId) {
        if (TextUtils.isEmpty(url)) return 0;
        SQLiteDatabase db = getWritableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT 1 FROM " + TABLE_NAME + " WHERE PACKAGE_NAME=? AND URL=? AND ID<>? LIMIT 1",
                new String[]{packageName, url, String.valueOf(id)})) {
            if (cursor.moveToFirst()) return 0;
        }
        return db.update(TABLE_NAME, values(displayName, packageName, url, tagId), "ID=?", new String[]{String.valueOf(id)});
    }

    /**
     * Deletes every row that has a newer row (later LAST_TIME, or the same time and a larger ID)
     * with the same package + URL, and returns how many went.
     */
    public int cleanupDuplicates() {
        return getWritableDatabase().delete(TABLE_NAME, "EXISTS (SELECT 1 FROM " + TABLE_NAME + " n WHERE n.PACKAGE_NAME IS "
                + TABLE_NAME + ".PACKAGE_NAME AND n.URL=" + TABLE_NAME + ".URL AND (n.LAST_TIME>" + TABLE_NAME + ".LAST_TIME OR (n.LAST_TIME="
                + TABLE_NAME + ".LAST_TIME AND n.ID>" + TABLE_NAME + ".ID)))", null);
    }

    public JSONArray toJsonArray() {
        JSONArray array = new JSONArray();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT DISPLAY_NAME,PACKAGE_NAME,URL,TAG_ID,FIRST_TIME,LAST_TIME,USE_COUNT FROM "
                + TABLE_NAME + " ORDER BY LAST_TIME DESC,ID DESC", null)) {
            while (cursor.moveToNext()) {
                array.put(new JSONObject().put("displayName", text(cursor, 0)).put("packageName", text(cursor, 1))
                        .put("url", text(cursor, 2)).put("tagId", text(cursor, 3)).put("firstTime", cursor.getLong(4))
                        .put("lastTime", cursor.getLong(5)).put("useCount", cursor.getInt(6)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return array;
    }

    /**
     * Replaces all rows with the array's records, written last to first so that the first is the
     * newest when times are equal; returns how many were written, or -1 when any write failed, in
     * which case the table is left as it was.
     */
    public int replaceFromJson(JSONArray array) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_NAME, null, null);
            long now = System.currentTimeMillis();
            for (int i = array.length() - 1; i >= 0; i--) {
                JSONObject item = array.getJSONObject(i);
                ContentValues values = values(item.optString("displayName", ""), item.optString("packageName", ""),
                        item.optString("url", ""), item.optString("tagId", ""));
                values.put("FIRST_TIME", item.optLong("firstTime", now));
                values.put("LAST_TIME", item.optLong("lastTime", now));
                values.put("USE_COUNT", item.optInt("useCount", 0));
                db.insertOrThrow(TABLE_NAME, null, values);
            }
            db.setTransactionSuccessful();
            return array.length();
        } catch (Exception e) {
            return -1;
        } finally {
            db.endTransaction();
        }
    }
}
