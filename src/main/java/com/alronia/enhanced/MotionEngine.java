/*
 * Computes the speed to use along a route: at most 100 km/h, and either fixed or varied over time
 * through `SmoothVariation` according to settings in the `yx_motion` preferences.
 */
package com.alronia.enhanced;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

/** Motion helpers for route speed. */
public final class MotionEngine {
    private MotionEngine() {}

    /** Returns the route speed capped at 100, with optional smooth random variation from the stored settings. */
    public static double routeSpeed(Context context, double baseKmh, boolean enabledByDefault) {
        // NaN, infinite, zero or negative input gives 0.
        if (Double.isNaN(baseKmh) || Double.isInfinite(baseKmh) || baseKmh <= 0) return 0;
        double baseline = Math.min(100, baseKmh);
        SharedPreferences prefs = context.getSharedPreferences("yx_motion", Context.MODE_PRIVATE);
        // `enabledByDefault` only supplies the default when the switch was never stored.
        if (!prefs.getBoolean("random.speed_on", enabledByDefault)) return baseline;
        // Percent is clamped to 1–50, default 10. Example: base 120 becomes 100, giving a strength of
        // 10.0 and a minimum of 50.
        int percent = Math.max(1, Math.min(50, prefs.getInt("random.speed_percent", 10)));
        double minimum = baseline * 0.5;
        return SmoothVariation.sample(baseline, percent * baseline / 100.0, minimum, 100,
                SystemClock.elapsedRealtime(), 34155587573212516L);
    }
}
