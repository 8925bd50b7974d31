/*
 * Distance on the earth's surface between two WGS-84 points, by the haversine formula over a
 * sphere of the mean earth radius.
 */
package com.alronia.gogogo;

public final class GeoStat {
    private static final double EARTH_RADIUS_KM = 6371.0088;

    private GeoStat() {
    }

    /** 两点间大圆距离（公里） */
    public static double distKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
