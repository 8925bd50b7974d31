/*
 * Comparator over DataBaseRoute.RouteInfo that orders routes by a mode fixed at construction.
 * Depending on the mode it compares ids, names ignoring case, the number of parsed points, or the
 * summed path length. The point-based measures reparse each route's points JSON through
 * RouteParser on every comparison and count a parse failure as zero, so a long sort repeats this
 * parsing many times.
 */
package com.alronia.gogogo;

import com.alronia.database.DataBaseRoute;

import java.util.Comparator;

/** 路线库排序 */
public final class RouteSort implements Comparator {
    /**
     * Mode values run from 0 to 3; RouteActivity steps its mSortMode through this range.
     */
    public static final int RECENT = 0;
    public static final int NAME = 1;
    public static final int POINTS = 2;
    public static final int DISTANCE = 3;

    private final int mode;

    public RouteSort(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(Object o1, Object o2) {
        DataBaseRoute.RouteInfo a = (DataBaseRoute.RouteInfo) o1;
        DataBaseRoute.RouteInfo b = (DataBaseRoute.RouteInfo) o2;
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        if (mode != NAME) {
            if (mode != POINTS) {
                if (mode != DISTANCE) {
                    return b.id - a.id;
                }
                // 距离升序
                return Double.compare(routeLength(a.pointsJson), routeLength(b.pointsJson));
            }
            // 点数升序
            return pointCount(a.pointsJson) - pointCount(b.pointsJson);
        }
        // A null name compares as empty text.
        String an = a.name == null ? "" : a.name;
        String bn = b.name == null ? "" : b.name;
        return an.compareToIgnoreCase(bn);
    }

    /**
     * Counts the points RouteParser finds in the JSON. A null result or any parse error gives 0,
     * so malformed routes sort as if they had no points.
     */
    private static int pointCount(String json) {
        try {
            java.util.List<double[]> list = com.alronia.enhanced.RouteParser.parse(json);
            return list == null ? 0 : list.size();
        } catch (Throwable t) {
            return 0;
        }
    }

    /** 按顺序累加相邻点距离（公里） */
    private static double routeLength(String json) {
        // A parse failure makes the length 0.
        java.util.List<double[]> pts;
        try {
            pts = com.alronia.enhanced.RouteParser.parse(json);
        } catch (Throwable t) {
            return 0;
        }
        if (pts == null || pts.size() < 2) return 0;
        double sum = 0;
        for (int i = 0; i + 1 < pts.size(); i++) {
            double[] a = pts.get(i);
            double[] b = pts.get(i + 1);
            // RouteParser 为 [lng,lat]
            sum += GeoStat.distKm(a[1], a[0], b[1], b[0]);
        }
        return sum;
    }
}
