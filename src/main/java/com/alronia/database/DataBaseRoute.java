/*
 * SQLite store of the saved routes: one RouteHistory row per route with its name, its points JSON
 * (an array of {"lat","lng"} objects) and the save time in epoch milliseconds. getAllRoutes and
 * toJsonArray list the rows newest first; replaceFromJson rewrites the whole table in one
 * transaction, oldest first, so the ids keep that order. SharingData opens this helper by
 * reflection and runs its own SQL on the same table and columns.
 */
package com.alronia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class DataBaseRoute extends SQLiteOpenHelper {
    public static final String TABLE_NAME = "RouteHistory";
    private static final String DB_NAME = "RouteHistory.db";
    private static final int DB_VERSION = 1;

    /** 一条已保存的路线 */
    public static class RouteInfo {
        public int id;
        public String name;
        public String pointsJson;
        public String creatTime;
    }

    public DataBaseRoute(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "ROUTE_NAME TEXT NOT NULL, POINTS_JSON TEXT NOT NULL, TIMESTAMP INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** 全部路线，最新的在前 */
    public List<RouteInfo> getAllRoutes() {
        List<RouteInfo> list = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT ID,ROUTE_NAME,POINTS_JSON,TIMESTAMP FROM " + TABLE_NAME + " ORDER BY TIMESTAMP DESC,ID DESC", null)) {
            while (c.moveToNext()) {
                RouteInfo info = new RouteInfo();
                info.id = c.getInt(0);
                info.name = c.getString(1);
                info.pointsJson = c.getString(2);
                info.creatTime = format.format(new Date(c.getLong(3)));
                list.add(info);
            }
        }
        return list;
    }

    /** Returns the new row id, or -1 when the insert fails. */
    public long saveRoute(String name, String pointsJson) {
        return insert(getWritableDatabase(), name, pointsJson, System.currentTimeMillis());
    }

    private static long insert(SQLiteDatabase db, String name, String pointsJson, long time) {
        ContentValues values = new ContentValues();
        values.put("ROUTE_NAME", name);
        values.put("POINTS_JSON", pointsJson);
        values.put("TIMESTAMP", time);
        return db.insert(TABLE_NAME, null, values);
    }

    public int deleteRoute(int id) {
        return getWritableDatabase().delete(TABLE_NAME, "ID=?", new String[]{String.valueOf(id)});
    }

    /** A blank name changes nothing and gives 0. */
    public int renameRoute(int id, String name) {
        if (name == null || name.trim().isEmpty()) return 0;
        ContentValues values = new ContentValues();
        values.put("ROUTE_NAME", name);
        return getWritableDatabase().update(TABLE_NAME, values, "ID=?", new String[]{String.valueOf(id)});
    }

    public int updateRoutePoints(int id, String pointsJson) {
        ContentValues values = new ContentValues();
        values.put("POINTS_JSON", pointsJson);
        return getWritableDatabase().update(TABLE_NAME, values, "ID=?", new String[]{String.valueOf(id)});
    }

    /**
     * Deletes every route whose name and points equal those of a newer one, so the newest copy
     * stays, and returns how many rows went.
     */
    public int cleanupDuplicates() {
        HashSet<String> seen = new HashSet<>();
        int removed = 0;
        for (RouteInfo info : getAllRoutes()) {
            if (!seen.add(info.name + "\n" + info.pointsJson)) removed += deleteRoute(info.id);
        }
        return removed;
    }

    /** 导出全部路线（最新在前）：name、pointsJson、timestamp */
    public JSONArray toJsonArray() {
        JSONArray array = new JSONArray();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT ROUTE_NAME,POINTS_JSON,TIMESTAMP FROM " + TABLE_NAME + " ORDER BY TIMESTAMP DESC,ID DESC", null)) {
            while (c.moveToNext()) {
                array.put(new JSONObject().put("name", c.getString(0))
                        .put("pointsJson", c.getString(1)).put("timestamp", c.getLong(2)));
            }
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return array;
    }

    /**
     * Replaces the whole table with the given routes and returns their number. Entries are written
     * from the last to the first, so the first one is the newest. Any bad entry or failed write
     * rolls everything back and gives -1.
     */
    public int replaceFromJson(JSONArray routes) {
        SQLiteDatabase db = getWritableDatabase();
        long now = System.currentTimeMillis();
        db.beginTransaction();
        try {
            db.delete(TABLE_NAME, null, null);
            for (int i = routes.length() - 1; i >= 0; i--) {
                JSONObject item = routes.getJSONObject(i);
                if (insert(db, item.getString("name"), item.getString("pointsJson"), item.optLong("timestamp", now)) < 0) {
                    return -1;
                }
            }
            db.setTransactionSuccessful();
            return routes.length();
        } catch (Exception e) {
            return -1;
        } finally {
            db.endTransaction();
        }
    }
}
