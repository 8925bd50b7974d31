/*
 * Checks conversion between WGS-84, GCJ-02 and BD-09 on longitude-first pairs. The first test
 * converts five places to BD-09 and back and expects a north-east shift of 0.3 to 1.5 km and a
 * round trip within a metre. The second pins one GCJ-02 result and expects a point outside China
 * to be returned unchanged. It also expects NaN or out-of-range input to throw
 * IllegalArgumentException.
 */
package com.alronia.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alronia.enhanced.CoordMath;
import com.alronia.gogogo.GeoStat;

import org.junit.Test;

/** WGS-84 ↔ BD-09 through GCJ-02, pairs longitude first. */
public class MapConversionTest {
    @Test
    public void bd09RoundTripsToWgsWithinAMetre() {
        double[][] places = {{116.397428, 39.90923}, {121.4737, 31.2304}, {113.2644, 23.1291}, {117.027707, 36.667662}, {87.6168, 43.8256}};
        for (double[] wgs : places) {
            double[] bd = MapUtils.wgs2bd09(wgs[0], wgs[1]);
            // BD-09 lies a few hundred metres north-east of WGS-84 in China.
            double shiftKm = GeoStat.distKm(wgs[1], wgs[0], bd[1], bd[0]);
            assertTrue(shiftKm > 0.3 && shiftKm < 1.5);
            assertTrue(bd[0] > wgs[0] && bd[1] > wgs[1]);
            double[] back = MapUtils.bd2wgs(bd[0], bd[1]);
            // 0.001 km is one metre.
            assertTrue(GeoStat.distKm(wgs[1], wgs[0], back[1], back[0]) < 0.001);
        }
    }

    @Test
    public void gcjShiftsOnlyInsideChinaAndRefusesBadInput() {
        double[] gcj = CoordMath.wgsToGcj(116.397428, 39.90923);
        // A tolerance of 0.0005 degrees is roughly 55 m in latitude.
        assertEquals(116.4037, gcj[0], 0.0005);
        assertEquals(39.9106, gcj[1], 0.0005);
        // Zero tolerance: the point outside China must come back exactly as given.
        assertArrayEquals(new double[]{-0.1276, 51.5072}, CoordMath.wgsToGcj(-0.1276, 51.5072), 0);
        assertThrows(IllegalArgumentException.class, () -> CoordMath.wgsToGcj(Double.NaN, 30));
        // Latitude 91 lies beyond ±90.
        assertThrows(IllegalArgumentException.class, () -> CoordMath.wgsToGcj(120, 91));
        // bd2wgs also rejects longitude 181, which lies beyond ±180.
        assertThrows(IllegalArgumentException.class, () -> MapUtils.bd2wgs(181, 30));
    }
}
