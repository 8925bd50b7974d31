/*
 * Pins RouteParser's handling of points text. parse yields lng-first double pairs, and
 * canonicalize writes the stored form with lat before lng, numeric values only and extra keys such
 * as alt dropped. Canonical text is stable when canonicalized again, and SharingData.normalize
 * emits the same text for a shared route. The second test lists inputs that canonicalize must
 * refuse with any exception.
 */
package com.alronia.enhanced;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Points text: lng-first pairs, the stored form, and what is refused. */
@RunWith(RobolectricTestRunner.class)
public class RouteParserTest {
    @Test
    public void parsesLngFirstAndCanonicalizesToStoredForm() throws Exception {
        // "lng" is given as a numeric string and the first point has an extra "alt". Both are
        // accepted, and the string becomes a number.
        String text = "[{\"lng\":\"120.5\",\"lat\":30.25,\"alt\":3},{\"lat\":-33.9,\"lng\":151.2}]";
        List<double[]> points = RouteParser.parse(text);
        assertArrayEquals(new double[]{120.5, 30.25}, points.get(0), 0);
        assertArrayEquals(new double[]{151.2, -33.9}, points.get(1), 0);
        String canonical = RouteParser.canonicalize(text);
        assertEquals("[{\"lat\":30.25,\"lng\":120.5},{\"lat\":-33.9,\"lng\":151.2}]", canonical);
        // Canonicalizing again changes nothing, so stored text can be passed through safely.
        assertEquals(canonical, RouteParser.canonicalize(canonical));
        // A shared route comes back in the same form, so its duplicate check matches the stored text.
        JSONObject shared = SharingData.normalize("routes", new JSONObject().put("pointsJson", canonical));
        assertEquals(canonical, shared.getJSONArray("points").toString());
    }

    @Test
    public void refusesMalformedText() {
        // The refused inputs are: null, empty, non-JSON, an object instead of an array, an empty
        // array, pairs instead of objects, a missing lng, a non-numeric lat, and a lat of "NaN".
        String[] bad = {null, "", "route", "{\"lat\":1,\"lng\":2}", "[]", "[[120,30]]",
                "[{\"lat\":30}]", "[{\"lat\":\"x\",\"lng\":120}]", "[{\"lat\":\"NaN\",\"lng\":120}]"};
        for (String text : bad) {
            try {
                RouteParser.canonicalize(text);
                fail("accepted " + text);
            } catch (Exception expected) {
            }
        }
    }
}
