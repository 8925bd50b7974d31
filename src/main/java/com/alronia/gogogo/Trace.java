/*
 * Keeps a small diagnostic record in the private SharedPreferences file yx_trace. mark, and w
 * (which prefixes a [tag]), prepend a timestamped line to the "log" key; crash overwrites the
 * "crash" key with at most 4096 characters; read returns any key, or an empty string when it is
 * missing or the lookup fails. once filters out repeats before delegating to w. diag separately
 * tests whether the external Logs directory, or the internal files directory when that is null,
 * accepts a small file write, and describes the outcome as text. once, read, crash and mark catch
 * every Throwable, so logging never throws into callers.
 */
package com.alronia.gogogo;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

/** 诊断日志，保存在 SharedPreferences（yx_trace）中。 */
public final class Trace {
    /**
     * Holds tag + "/" + text keys for the whole process and only grows; HashSet.add returns false for a
     * repeat, so once(ctx, "gps", "off") writes on the first call only.
     */
    private static final HashSet SEEN = new HashSet();

    public static void once(Context context, String tag, String text) {
        try {
            if (SEEN.add(tag + "/" + text)) {
                w(context, tag, text);
            }
        } catch (Throwable ignored) {
        }
    }

    // 目录自检：探测外部目录（或内部目录）是否可写。
    public static String diag(Context context) {
        File ext;
        try {
            ext = context.getExternalFilesDir("Logs");
        } catch (Throwable t) {
            return t.toString();
        }
        if (ext != null) {
            String r = probe(ext);
            if (r.length() == 0) return "存储自检: 外部目录写入成功";
            return "存储自检: 外部目录写入失败 " + r;
        }
        File in = context.getFilesDir();
        if (in != null) {
            String r = probe(in);
            if (r.length() == 0) return "存储自检: 内部目录写入成功（外部目录为空）";
            return "存储自检: 内部目录也写入失败 " + r;
        }
        return "存储自检: 目录为空";
    }

    private static String probe(File dir) {
        try {
            File f = new File(dir, "probe.txt");
            FileOutputStream o = new FileOutputStream(f);
            try {
                o.write("ok".getBytes());
                o.flush();
            } finally {
                o.close();
            }
            long n = f.length();
            // An empty result means success; a file that still reads 0 bytes after writing two is
            // reported as a failure message, and any exception becomes its toString.
            return n == 0 ? "写后长度为0(must_read_fail) " + n : "";
        } catch (Throwable t) {
            return t.toString();
        }
    }

    public static String read(Context context, String key) {
        try {
            SharedPreferences sp = context.getSharedPreferences("yx_trace", Context.MODE_PRIVATE);
            return sp != null ? sp.getString(key, "") : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String stamp() {
        return new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    public static void crash(Context context, String text) {
        try {
            SharedPreferences sp = context.getSharedPreferences("yx_trace", Context.MODE_PRIVATE);
            if (sp == null) return;
            String v = text.length() > 4096 ? text.substring(0, 4096) : text;
            sp.edit().putString("crash", v).commit();
        } catch (Throwable ignored) {
        }
    }

    public static void mark(Context context, String text) {
        try {
            SharedPreferences sp = context.getSharedPreferences("yx_trace", Context.MODE_PRIVATE);
            if (sp == null) return;
            String old = sp.getString("log", "");
            String line = stamp() + " " + text + "\n" + old;
            // Each line is "MM-dd HH:mm:ss.SSS text" with the newest first, so cutting the string
            // at 6400 characters drops the oldest entries at the tail.
            if (line.length() > 6400) line = line.substring(0, 6400);
            sp.edit().putString("log", line).commit();
        } catch (Throwable ignored) {
        }
    }

    public static void w(Context context, String tag, String text) {
        mark(context, "[" + tag + "] " + text);
    }
}
