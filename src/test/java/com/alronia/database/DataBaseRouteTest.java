/*
 * Checks DataBaseRoute's duplicate cleanup and its whole-table replacement from JSON, using a
 * Robolectric application context. Each test saves routes, runs one operation and then reads the
 * table back through rows(). That helper renders each route as "id:name" in the order getAllRoutes
 * returns, so the tests pin both how ids are assigned and how rows are ordered.
 */
package com.alronia.database;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Duplicate cleanup and whole-table replacement, the rules backup and the utility centre rely on. */
@RunWith(RobolectricTestRunner.class)
public class DataBaseRouteTest {
    /**
     * P1 and P2 are one-point routes that differ in both coordinates, so the same name saved with
     * each counts as different content.
     */
    private static final String P1 = "[{\"lat\":30,\"lng\":120}]";
    private static final String P2 = "[{\"lat\":31,\"lng\":121}]";
    private final DataBaseRoute db = new DataBaseRoute(RuntimeEnvironment.getApplication());

    /**
     * The list keeps getAllRoutes' order, which the expected lists show to be newest id first.
     */
    private List<String> rows() {
        List<String> out = new ArrayList<>();
        for (DataBaseRoute.RouteInfo r : db.getAllRoutes()) out.add(r.id + ":" + r.name);
        return out;
    }

    @Test
    public void cleanupKeepsNewestOfEqualNameAndPoints() {
        db.saveRoute("home", P1);
        db.saveRoute("home", P2);
        db.saveRoute("copy", P1);
        db.saveRoute("home", P1);
        db.saveRoute("home", P1);
        // Saves get ids 1 to 5 in order. Ids 1 and 4 repeat id 5 ("home" with P1), so two rows go.
        // Id 2 differs by points and id 3 by name, so both stay.
        assertEquals(2, db.cleanupDuplicates());
        assertEquals(List.of("5:home", "3:copy", "2:home"), rows());
        // A second run finds nothing left to remove.
        assertEquals(0, db.cleanupDuplicates());
    }

    @Test
    public void replaceKeepsOrderAndRollsBackOnBadEntry() throws Exception {
        db.saveRoute("old", P1);
        JSONArray backup = new JSONArray()
                .put(new JSONObject().put("name", "new").put("pointsJson", P2).put("timestamp", 2000L))
                .put(new JSONObject().put("name", "older").put("pointsJson", P1).put("timestamp", 1000L));
        assertEquals(2, db.replaceFromJson(backup));
        // "new" is listed first yet gets id 3, and "older" gets id 2, so the newest-first read
        // returns the array's order. The new ids follow the replaced row 1 rather than restarting.
        assertEquals(List.of("3:new", "2:older"), rows());
        // The export reproduces the backup exactly, timestamps included, so export and import
        // round-trip.
        assertEquals(backup.toString(), db.toJsonArray().toString());

        JSONArray bad = new JSONArray().put(new JSONObject().put("name", "x").put("pointsJson", P1))
                .put(new JSONObject().put("name", "no points"));
        // The second entry has no pointsJson, so the call returns -1. The valid first entry is not
        // kept either, and the table still holds the earlier rows.
        assertEquals(-1, db.replaceFromJson(bad));
        assertEquals(List.of("3:new", "2:older"), rows());
    }
}
