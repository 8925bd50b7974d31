/*
 * Sorts small hand-built RouteInfo lists with RouteSort in each mode to pin down the edge cases: a
 * null element, a null name, a points string that cannot be read, and a one-point route. route()
 * fills only id, name and points. ids() maps rows to ids, keeping null for a null row, so orders
 * can be compared as integer lists.
 */
package com.alronia.gogogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alronia.database.DataBaseRoute.RouteInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** RouteSort's rules for null rows, unreadable points and one-point routes. */
@RunWith(RobolectricTestRunner.class)
public class RouteSortTest {
    private static RouteInfo route(int id, String name, String points) {
        RouteInfo r = new RouteInfo();
        r.id = id;
        r.name = name;
        r.pointsJson = points;
        return r;
    }

    private static List<Integer> ids(List<RouteInfo> list) {
        List<Integer> out = new ArrayList<>();
        for (RouteInfo r : list) out.add(r == null ? null : r.id);
        return out;
    }

    @Test
    public void nullRowFirstAndBrokenPointsCountAsZero() {
        RouteInfo broken = route(1, null, "oops");
        RouteInfo single = route(2, "b", "[{\"lat\":30,\"lng\":120}]");
        RouteInfo pair = route(3, "A", "[{\"lat\":30,\"lng\":120},{\"lat\":30.1,\"lng\":120}]");
        // For each mode value from RECENT through DISTANCE, a null row sorts ahead of every real
        // route.
        for (int mode = RouteSort.RECENT; mode <= RouteSort.DISTANCE; mode++) {
            List<RouteInfo> list = new ArrayList<>(Arrays.asList(pair, null, single, broken));
            Collections.sort(list, new RouteSort(mode));
            assertNull(list.get(0));
        }
        List<RouteInfo> list = new ArrayList<>(Arrays.asList(pair, single, broken));
        Collections.sort(list, new RouteSort(RouteSort.NAME));
        // By name, the broken row's null name comes first, then A, then b.
        assertEquals(Arrays.asList(1, 3, 2), ids(list));
        Collections.sort(list, new RouteSort(RouteSort.POINTS));
        // Unreadable points count as zero points, below both the single point and the pair.
        assertEquals(Arrays.asList(1, 2, 3), ids(list));
        // broken and one-point routes both measure 0 km; the stable sort keeps their order
        list = new ArrayList<>(Arrays.asList(pair, single, broken));
        Collections.sort(list, new RouteSort(RouteSort.DISTANCE));
        assertEquals(Arrays.asList(2, 1, 3), ids(list));
    }
}
