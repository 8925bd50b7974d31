/*
 * Called after every change to the route library. The app has no sync server, so a request is
 * only written to the log.
 */
package com.alronia.sync;

import android.util.Log;

public final class SyncReporter {
    private SyncReporter() {
    }

    public static void triggerRouteSync() {
        Log.i("SyncReporter", "route library changed");
    }
}
