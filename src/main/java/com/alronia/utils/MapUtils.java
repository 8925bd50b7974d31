/*
 * Converts between WGS-84 (GPS, what the mock provider reports) and BD-09 (the Baidu map) through
 * GCJ-02. Every pair, in and out, is ordered longitude first.
 */
package com.alronia.utils;

import com.alronia.enhanced.CoordMath;

public class MapUtils {
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    private MapUtils() {}

    public static double[] wgs2bd09(double lng, double lat) {
        double[] gcj = CoordMath.wgsToGcj(lng, lat);
        double x = gcj[0], y = gcj[1];
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
        return new double[]{z * Math.cos(theta) + 0.0065, z * Math.sin(theta) + 0.006};
    }

    public static double[] bd2wgs(double lng, double lat) {
        double x = lng - 0.0065, y = lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        double gcjLng = z * Math.cos(theta), gcjLat = z * Math.sin(theta);
        // GCJ-02 has no closed inverse: step back by the shift until the point maps onto the GCJ one.
        double[] wgs = {gcjLng, gcjLat};
        for (int i = 0; i < 4; i++) {
            double[] shifted = CoordMath.wgsToGcj(wgs[0], wgs[1]);
            wgs[0] -= shifted[0] - gcjLng;
            wgs[1] -= shifted[1] - gcjLat;
        }
        return wgs;
    }
}
