/*
 * Acts as an uncaught-exception handler that writes a timestamped report with the thread name and
 * stack trace to Trace.crash, appends it to Crash.log, logs it to logcat, and then hands the
 * exception on. The previous handler is captured at construction, so whatever crash handling
 * existed before still runs afterward. All reporting steps share one try, so a failure in an early
 * step skips the later ones but never stops the chaining.
 */
package com.alronia.gogogo;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 默认未捕获异常处理器:堆栈同时写入 Trace 与 Logs/Crash.log。 */
public final class CrashLogger implements Thread.UncaughtExceptionHandler {
    private final Context ctx;
    /**
     * May be null; in that case the process is killed directly.
     */
    private final Thread.UncaughtExceptionHandler prev;

    public CrashLogger(Context ctx, Thread.UncaughtExceptionHandler prev) {
        this.ctx = ctx;
        this.prev = prev;
    }

    private File dir() {
        File d = ctx.getExternalFilesDir("Logs");
        // getExternalFilesDir returns null when external storage is unavailable, so the report
        // falls back to internal storage.
        return d != null ? d : ctx.getFilesDir();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            pw.flush();
            StringBuilder sb = new StringBuilder();
            sb.append("\n==== CRASH ").append(now())
              .append("  thread=").append(t != null ? t.getName() : "?").append(" ====\n")
              .append(sw.toString());
            Trace.crash(ctx, sb.toString());
            File d = dir();
            if (d != null) {
                File f = new File(d, "Crash.log");
                // Opened in append mode, so reports from earlier crashes stay in the same file.
                FileOutputStream fos = new FileOutputStream(f, true);
                fos.write(sb.toString().getBytes("UTF-8"));
                fos.flush();
                // Forces the bytes to storage before the process dies, so the report survives the
                // kill that follows.
                fos.getFD().sync();
                fos.close();
            }
            Log.e("YX-CRASH", e.toString(), e);
        } catch (Throwable ignored) {
        }
        if (prev != null) {
            prev.uncaughtException(t, e);
        } else {
            // Without a previous handler, killing the process keeps it from running on in a broken
            // state.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
