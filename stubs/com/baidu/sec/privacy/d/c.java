/*
 * Stand-in for the Baidu privacy SDK's helpers (the SDK is not served). a(Throwable) logs a caught
 * failure; a(Context) tells whether the host has agreed to let every getter run (the privacy
 * consent, off until agree is called); b(Context) tells whether the app is in the foreground, which
 * picks the fallback code g returns for a blocked getter (-1001 in the foreground, -1000 otherwise).
 */
package com.baidu.sec.privacy.d;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

public final class c {
    private static volatile boolean agreed;

    private c() {}

    public static void agree(boolean value) {
        agreed = value;
    }

    public static void a(Throwable t) {
        Log.w("sec-privacy", t);
    }

    public static boolean a(Context context) {
        return agreed;
    }

    public static boolean b(Context context) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
