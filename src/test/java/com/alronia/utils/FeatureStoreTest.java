/*
 * Checks FeatureStore's per-route and per-NFC features: favourites, speeds, the recent route,
 * NFC-to-route bindings and the feedback mode. mergeUnique and mergeState must keep local values
 * and add only what is new. restoreState must replace the whole state from an export, or clear it
 * when given null. migrateRoute must carry a route's features to its new name and points, and
 * removeRoute must drop them. The two RouteInfo fixtures differ in both name and points.
 */
package com.alronia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alronia.database.DataBaseRoute.RouteInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The merge, restore and migration rules the backup and the utility centre rest on. */
@RunWith(RobolectricTestRunner.class)
public class FeatureStoreTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final RouteInfo a = route("A", "[1]");
    private final RouteInfo b = route("B", "[2]");

    private static RouteInfo route(String name, String points) {
        RouteInfo r = new RouteInfo();
        r.name = name;
        r.pointsJson = points;
        return r;
    }

    @Test
    public void mergeUniqueKeepsLocalAndAddsOnlyNewPairs() throws Exception {
        JSONArray local = new JSONArray("[{\"packageName\":\"p\",\"url\":\"u1\",\"useCount\":5},{\"packageName\":\"p\",\"url\":\"u2\"}]");
        JSONArray incoming = new JSONArray("[{\"packageName\":\"p\",\"url\":\"u1\",\"useCount\":1},"
                + "{\"packageName\":\"q\",\"url\":\"u1\"},{\"packageName\":\"q\",\"url\":\"u1\"}]");
        // Entries match on the packageName and url pair. p/u1 already exists locally, so its
        // incoming copy with useCount 1 is dropped, and the two q/u1 entries add one, giving 2 + 1
        // = 3.
        JSONArray merged = FeatureStore.mergeUnique(local, incoming, "packageName", "url");
        assertEquals(3, merged.length());
        assertEquals(5, merged.getJSONObject(0).getInt("useCount"));
        // New entries follow the local ones, so index 2 holds q/u1.
        assertEquals("q", merged.getJSONObject(2).getString("packageName"));
    }

    @Test
    public void mergeKeepsLocalValuesWhileRestoreReplacesOrClears() throws Exception {
        FeatureStore.toggleFavorite(ctx, b);
        FeatureStore.setSpeed(ctx, a, "12.0");
        FeatureStore.setRecent(ctx, "B");
        FeatureStore.setFeedback(ctx, "sound");
        FeatureStore.bindNfc(ctx, "p", "u", "B");
        FeatureStore.bindNfc(ctx, "q", "u", "B");
        // The export is kept to serve later as the incoming state for both the merge and the
        // restore.
        JSONObject incoming = FeatureStore.exportState(ctx);

        // Restoring null clears the state: B is no longer a favourite and the recent route reads
        // "".
        FeatureStore.restoreState(ctx, null);
        assertFalse(FeatureStore.isFavorite(ctx, b));
        assertEquals("", FeatureStore.getRecent(ctx));
        FeatureStore.toggleFavorite(ctx, a);
        FeatureStore.setSpeed(ctx, a, "3.8");
        FeatureStore.setRecent(ctx, "A");
        FeatureStore.bindNfc(ctx, "p", "u", "A");
        // The merge must join the favourites and keep the local speed, recent route and p/u
        // binding. It adds the q/u binding that only the export has, and feedback then reads
        // "sound".
        FeatureStore.mergeState(ctx, incoming);
        assertTrue(FeatureStore.isFavorite(ctx, a) && FeatureStore.isFavorite(ctx, b));
        assertEquals("3.8", FeatureStore.getSpeed(ctx, a));
        assertEquals("A", FeatureStore.getRecent(ctx));
        assertEquals("A", FeatureStore.getNfcRoute(ctx, "p", "u"));
        assertEquals("B", FeatureStore.getNfcRoute(ctx, "q", "u"));
        assertEquals("sound", FeatureStore.getFeedback(ctx));

        // Restoring replaces instead of merging: A loses the favourite it only had locally, and
        // its speed and the p/u binding return to the exported 12.0 and B.
        FeatureStore.restoreState(ctx, incoming);
        assertFalse(FeatureStore.isFavorite(ctx, a));
        assertEquals("12.0", FeatureStore.getSpeed(ctx, a));
        assertEquals("B", FeatureStore.getNfcRoute(ctx, "p", "u"));
    }

    @Test
    public void renamedRouteKeepsItsFeaturesAndRemovedRouteDropsThem() {
        FeatureStore.toggleFavorite(ctx, a);
        FeatureStore.setSpeed(ctx, a, "6.0");
        FeatureStore.setRecent(ctx, "A");
        FeatureStore.bindNfc(ctx, "p", "u", "A");
        RouteInfo renamed = route("A2", "[9]");
        // Both the name and the points change, and every feature must follow.
        FeatureStore.migrateRoute(ctx, a, renamed.name, renamed.pointsJson);
        assertFalse(FeatureStore.isFavorite(ctx, a));
        assertTrue(FeatureStore.isFavorite(ctx, renamed));
        assertEquals("6.0", FeatureStore.getSpeed(ctx, renamed));
        assertEquals("A2", FeatureStore.getRecent(ctx));
        assertEquals("A2", FeatureStore.getNfcRoute(ctx, "p", "u"));

        // Removing the route clears its speed and the recent route to "" and its NFC binding to
        // null.
        FeatureStore.removeRoute(ctx, renamed);
        assertFalse(FeatureStore.isFavorite(ctx, renamed));
        assertEquals("", FeatureStore.getSpeed(ctx, renamed));
        assertEquals("", FeatureStore.getRecent(ctx));
        assertNull(FeatureStore.getNfcRoute(ctx, "p", "u"));
    }
}
