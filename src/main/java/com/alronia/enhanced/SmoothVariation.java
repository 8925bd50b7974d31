/*
 * Adds a smooth, repeatable drift to a clamped value. A pseudorandom target is fixed for each
 * 5-second period and seed, and neighbouring targets are blended with smoothstep, so the offset
 * never jumps and equal inputs always give equal output.
 */
package com.alronia.enhanced;

public final class SmoothVariation {
    private SmoothVariation() {
    }

    // SplitMix64 hash of period and seed, mapped to [-1, 1).
    private static double point(long period, long seed) {
        long mixed = period + seed + 0x9E3779B97F4A7C15L;
        mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
        mixed ^= mixed >>> 31;
        return ((mixed >>> 11) * (1.0 / (1L << 53))) * 2.0 - 1.0;
    }

    public static double sample(double base, double strength, double minimum, double maximum, long elapsed, long seed) {
        if (Double.isNaN(base) || Double.isInfinite(base)) {
            return minimum;
        }
        base = Math.max(minimum, Math.min(maximum, base));
        if (!(strength > 0) || Double.isInfinite(strength)) {
            return base;
        }
        long safeTime = Math.max(0, elapsed);
        // For example, elapsed 7500 gives period 1, phase 0.5 and eased 0.5, so the offset lies
        // halfway between the values for periods 1 and 2.
        long period = safeTime / 5000L;
        double phase = (safeTime % 5000L) / 5000.0;
        double eased = phase * phase * (3 - 2 * phase);
        double current = point(period, seed);
        double next = point(period + 1, seed);
        double offset = current + (next - current) * eased;
        return Math.max(minimum, Math.min(maximum, base + offset * strength));
    }
}
