/*
 * Pure static helpers that decide popup eligibility, acknowledgement keys and cache expiry, with
 * no shared state.
 */
package com.telrovio.route.remote;

/**
 * Small pure policy helpers for popup targeting, acknowledgement keys and expiry.
 */
public final class PopupPolicy {
    private PopupPolicy() {
    }

    /**
     * Both bounds are inclusive; an "update" popup also requires code < latest, so code 5 with
     * latest 5 is excluded.
     */
    public static boolean targets(int code, int min, int max, String type, int latest) {
        return code >= min && code <= max && (!"update".equals(type) || code < latest);
    }

    /**
     * A popup stays hidden only when the key built from the current mode, session and day equals
     * the stored ackId; resume always shows it.
     */
    public static boolean shouldShow(boolean resume, String showMode, String notificationId, String ackId, String sessionId, String today) {
        if (resume) {
            return true;
        }
        return !ackKey(showMode, notificationId, sessionId, today).equals(ackId);
    }

    /**
     * Any other mode, including null, falls back to a single permanent ":once" key.
     */
    public static String ackKey(String showMode, String notificationId, String sessionId, String today) {
        if ("session".equals(showMode)) {
            return notificationId + ":session:" + sessionId;
        }
        if ("daily".equals(showMode)) {
            return notificationId + ":day:" + today;
        }
        if ("always".equals(showMode)) {
            return notificationId + ":resume:" + sessionId;
        }
        return notificationId + ":once";
    }

    public static int clamp(int value, int min, int max) {
        // If min exceeds max, min wins: clamp(4, 5, 3) gives min(3, 4) = 3, then max(5, 3) = 5.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * A missing timestamp (<= 0) or a clock earlier than fetchedAt counts as expired; ttlSeconds *
     * 1000L widens to long before multiplying, and a TTL of 0 is always expired.
     */
    public static boolean expired(long fetchedAt, long now, int ttlSeconds) {
        return fetchedAt <= 0L
                || now < fetchedAt
                || now - fetchedAt >= ttlSeconds * 1000L;
    }
}
