/*
 * Small per-install features kept in one preference file: favourite routes, speed presets per
 * route, the recent route name, exact NFC bindings (package + URL to a route name) and the NFC read
 * feedback mode. A route is keyed by its name and points together, so a copy restored from a backup
 * under a new id keeps its favourite and preset. exportState, restoreState and mergeState carry the
 * whole state through DataTransferActivity's backup; mergeUnique combines backup lists.
 */
package com.alronia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.alronia.database.DataBaseRoute.RouteInfo;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FeatureStore {
    private static final String PREF_NAME = "yx_route_nfc";
    /**
     * Map keys; each holds a JSON object as text. favorites maps a route key to true, speeds a
     * route key to the speed text, nfcBindings "package\nurl" to a route name.
     */
    private static final String[] MAPS = {"favorites", "speeds", "nfcBindings"};
    private static final String[] VALUES = {"recent", "feedback"};

    private FeatureStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static String routeKey(String name, String pointsJson) {
        return name + "\n" + pointsJson;
    }

    private static String nfcKey(String packageName, String url) {
        return (packageName == null ? "" : packageName) + "\n" + url;
    }

    /**
     * A broken stored value reads as an empty map.
     */
    private static JSONObject map(Context context, String name) {
        try {
            return new JSONObject(prefs(context).getString(name, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void save(Context context, String name, JSONObject value) {
        prefs(context).edit().putString(name, value.toString()).apply();
    }

    public static String getRecent(Context context) {
        return prefs(context).getString("recent", "");
    }

    public static void setRecent(Context context, String routeName) {
        prefs(context).edit().putString("recent", routeName).apply();
    }

    public static boolean isFavorite(Context context, RouteInfo route) {
        return map(context, "favorites").has(routeKey(route.name, route.pointsJson));
    }

    /**
     * Returns the new state: true when the route is now a favourite.
     */
    public static boolean toggleFavorite(Context context, RouteInfo route) {
        JSONObject favorites = map(context, "favorites");
        String key = routeKey(route.name, route.pointsJson);
        boolean favorite = favorites.remove(key) == null;
        if (favorite) put(favorites, key, true);
        save(context, "favorites", favorites);
        return favorite;
    }

    public static void setSpeed(Context context, RouteInfo route, String speed) {
        JSONObject speeds = map(context, "speeds");
        put(speeds, routeKey(route.name, route.pointsJson), speed);
        save(context, "speeds", speeds);
    }

    /**
     * The preset speed text of the route in m/s, or "" when none was chosen.
     */
    public static String getSpeed(Context context, RouteInfo route) {
        return map(context, "speeds").optString(routeKey(route.name, route.pointsJson), "");
    }

    /**
     * Drops the route's favourite and preset, and the recent route and NFC bindings naming it.
     */
    public static void removeRoute(Context context, RouteInfo route) {
        migrateRoute(context, route, null, null);
    }

    /**
     * Moves the favourite and preset to the route's new name and points; a new name also replaces
     * the old one as recent route and binding target. A null newName removes them instead.
     */
    public static void migrateRoute(Context context, RouteInfo old, String newName, String newPoints) {
        String oldKey = routeKey(old.name, old.pointsJson);
        for (String name : new String[]{"favorites", "speeds"}) {
            JSONObject values = map(context, name);
            Object value = values.remove(oldKey);
            if (value != null && newName != null) put(values, routeKey(newName, newPoints), value);
            save(context, name, values);
        }
        if (newName != null && newName.equals(old.name)) return;
        if (old.name != null && old.name.equals(getRecent(context))) setRecent(context, newName == null ? "" : newName);
        JSONObject bindings = map(context, "nfcBindings");
        JSONObject next = new JSONObject();
        for (Iterator<String> it = bindings.keys(); it.hasNext(); ) {
            String key = it.next();
            String target = bindings.optString(key);
            if (!target.equals(old.name)) put(next, key, target);
            else if (newName != null) put(next, key, newName);
        }
        save(context, "nfcBindings", next);
    }

    /**
     * "vibrate", "sound" or "silent"; vibrate until the user picks another.
     */
    public static String getFeedback(Context context) {
        return prefs(context).getString("feedback", "vibrate");
    }

    public static void setFeedback(Context context, String feedback) {
        prefs(context).edit().putString("feedback", feedback).apply();
    }

    public static void bindNfc(Context context, String packageName, String url, String routeName) {
        JSONObject bindings = map(context, "nfcBindings");
        put(bindings, nfcKey(packageName, url), routeName);
        save(context, "nfcBindings", bindings);
    }

    /**
     * The route bound to exactly this package and URL, or null.
     */
    public static String getNfcRoute(Context context, String packageName, String url) {
        String route = map(context, "nfcBindings").optString(nfcKey(packageName, url), "");
        return route.isEmpty() ? null : route;
    }

    public static void removeNfcBinding(Context context, String packageName, String url) {
        JSONObject bindings = map(context, "nfcBindings");
        bindings.remove(nfcKey(packageName, url));
        save(context, "nfcBindings", bindings);
    }

    public static void migrateNfcBinding(Context context, String oldPackage, String oldUrl, String newPackage, String newUrl) {
        JSONObject bindings = map(context, "nfcBindings");
        Object route = bindings.remove(nfcKey(oldPackage, oldUrl));
        if (route != null) put(bindings, nfcKey(newPackage, newUrl), route);
        save(context, "nfcBindings", bindings);
    }

    public static JSONObject exportState(Context context) throws JSONException {
        JSONObject state = new JSONObject();
        for (String name : MAPS) state.put(name, map(context, name));
        state.put("recent", getRecent(context));
        state.put("feedback", getFeedback(context));
        return state;
    }

    /**
     * Replaces the whole state with the backup's; a backup without one clears it. Every part is
     * read before the single write.
     */
    public static void restoreState(Context context, JSONObject state) {
        if (state == null) state = new JSONObject();
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String name : MAPS) {
            JSONObject value = state.optJSONObject(name);
            editor.putString(name, (value == null ? new JSONObject() : value).toString());
        }
        for (String name : VALUES) {
            if (state.has(name)) editor.putString(name, state.optString(name));
            else editor.remove(name);
        }
        editor.apply();
    }

    /**
     * Adds the backup's entries to the local state; on a clash, and for a recent route or feedback
     * mode already set here, the local value stays.
     */
    public static void mergeState(Context context, JSONObject state) throws JSONException {
        if (state == null) return;
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String name : MAPS) {
            JSONObject local = map(context, name);
            JSONObject incoming = state.optJSONObject(name);
            if (incoming == null) continue;
            for (Iterator<String> it = incoming.keys(); it.hasNext(); ) {
                String key = it.next();
                if (!local.has(key)) local.put(key, incoming.get(key));
            }
            editor.putString(name, local.toString());
        }
        for (String name : VALUES) {
            if (prefs(context).getString(name, "").isEmpty() && state.has(name)) editor.putString(name, state.optString(name));
        }
        editor.apply();
    }

    /**
     * Local entries first, then the incoming ones whose key1 + key2 pair is not already present;
     * repeats within either list are dropped too.
     */
    public static JSONArray mergeUnique(JSONArray local, JSONArray incoming, String key1, String key2) throws JSONException {
        JSONArray result = new JSONArray();
        HashSet<String> seen = new HashSet<>();
        for (JSONArray source : new JSONArray[]{local, incoming}) {
            for (int i = 0; i < source.length(); i++) {
                JSONObject item = source.getJSONObject(i);
                if (seen.add(new JSONArray().put(item.optString(key1)).put(item.optString(key2)).toString())) result.put(item);
            }
        }
        return result;
    }

    private static void put(JSONObject target, String key, Object value) {
        try {
            target.put(key, value);
        } catch (JSONException ignored) {
            // only thrown for a null key or a non-finite number, which never reach here
        }
    }
}
