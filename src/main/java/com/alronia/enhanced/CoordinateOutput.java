/*
 * Rewrites an outgoing Location's longitude and latitude in place using CoordMath.wgsToGcj, but
 * only when gcj_output is set in the yx_enhanced preferences. A conversion that throws
 * IllegalArgumentException is logged and leaves the location unchanged.
 */
package com.alronia.enhanced;

import android.content.Context;
import android.location.Location;

/** Applies the optional WGS-84 → GCJ-02 shift to an outgoing location. */
public final class CoordinateOutput {
    private CoordinateOutput() {}

    public static void apply(Context context, Location location) {   //Convert the WGS coordinate in place when GCJ output is enabled.
        if (location == null) return;
        try {
            if (!context.getSharedPreferences("yx_enhanced", Context.MODE_PRIVATE).getBoolean("gcj_output", false)) return;
            // Both the arguments and the returned pair are ordered longitude first, then latitude.
            double[] adjusted = CoordMath.wgsToGcj(location.getLongitude(), location.getLatitude());
            location.setLongitude(adjusted[0]);
            location.setLatitude(adjusted[1]);
        } catch (IllegalArgumentException exception) {
            Maintenance.note("coordinate", exception);
        }
    }
}
