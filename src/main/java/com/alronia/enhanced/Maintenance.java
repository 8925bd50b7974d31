/*
 * Clears app and map-SDK cache directories off the main thread, keeps a size-rotated local event
 * log, and builds an encrypted diagnostic bundle to share. `install` must run first so that `note`
 * has a log file; until then, events are dropped. Cache clearing and export both run on the shared
 * single-thread `WORKER`, so they never overlap. Results come back through `MAIN` as callbacks or
 * toasts. Text is passed through `redact` before it reaches the log or the export.
 */
package com.alronia.enhanced;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Cache cleanup and encrypted local diagnostics, without telemetry. */
public final class Maintenance {
    /**
     * Callback for `clearCacheAsync`, always invoked on the main thread; `message` is null when
     * every location was cleared without an exception.
     */
    public interface CacheResult {
        void done(long bytes, String message);
    }

    /**
     * One thread, so a cache clear and a log export queued together run one after the other, never
     * at the same time.
     */
    static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Set while a clear job is queued or running; a second caller gets an immediate busy reply
     * instead of starting a parallel deletion.
     */
    private static final AtomicBoolean clearing = new AtomicBoolean(false);
    /**
     * Stays null until `install` runs, and `note` silently drops events while it is null.
     */
    private static volatile File logFile;

    private Maintenance() {}

    public static void clearCacheAsync(Context context, CacheResult result) {
        Context appCtx = context.getApplicationContext();
        // When a clear is already in progress, the caller gets 0 bytes and a busy message; no
        // second job is queued.
        if (!clearing.compareAndSet(false, true)) {
            if (result != null) MAIN.post(() -> result.done(0, "正在清理，请稍后再试"));
            return;
        }
        WORKER.execute(() -> {
            long bytes = 0;
            String message = null;
            try {
                File cacheDir = appCtx.getCacheDir();
                bytes += deleteChildren(cacheDir, cacheDir);
                File externalCache = appCtx.getExternalCacheDir();
                if (externalCache != null) {
                    bytes += deleteChildren(externalCache, externalCache);
                }

                // Known map-SDK cache locations only; never traverse broad user data/external roots.
                // The same relative cache paths are tried under both internal files and external
                // files; a null external root is skipped.
                File[] roots = {appCtx.getFilesDir(), appCtx.getExternalFilesDir(null)};
                String[] relative = {"BaiduMapSDKNew/cache", "baidu/map/cache", "BaiduMapSDK/cache", "map_cache"};
                for (File root : roots) {
                    if (root == null) continue;
                    for (String rel : relative) {
                        File target = new File(root, rel);
                        // The target is cleared only if its canonical path equals canonical root
                        // plus the relative path, so a link or `..` redirecting it elsewhere
                        // causes it to be skipped.
                        File expectedTarget = new File(root.getCanonicalFile(), rel);
                        if (expectedTarget.equals(target.getCanonicalFile())) {
                            bytes += deleteChildren(target, target);
                        }
                    }
                }
            } catch (IOException | SecurityException e) {
                // The first exception stops the remaining locations, but bytes freed before it are
                // still reported.
                message = "部分缓存未能清理：" + e.getClass().getSimpleName();
                note("cache", e);
            } finally {
                // Reset in `finally` so a failed run can't leave clearing locked forever; this
                // happens before the callback is posted.
                clearing.set(false);
            }
            long cleaned = bytes;
            String finalMessage = message;
            if (result != null) MAIN.post(() -> result.done(cleaned, finalMessage));
        });
    }

    /**
     * Recursively deletes the contents of `directory` but not the directory itself, and returns
     * the total length of files it actually deleted. `root` is the top of the walk and is passed
     * unchanged to every recursive call.
     */
    private static long deleteChildren(File directory, File root) throws IOException {
        if (directory == null || !directory.isDirectory()) return 0;
        File canonicalRoot = root.getCanonicalFile();
        // Gives up if `root` itself resolves somewhere other than its own name in its parent, as
        // happens when `root` is a link.
        if (!new File(root.getParentFile().getCanonicalFile(), root.getName()).equals(canonicalRoot)) return 0;
        File[] children = directory.listFiles();
        if (children == null) return 0;
        long size = 0;
        for (File child : children) {
            // A name match at any depth is skipped, which keeps exported bundles under
            // cacheDir/diagnostics across cache clears.
            if (child.getName().equals("diagnostics")) continue;
            // Any entry whose canonical path leaves the root, such as a link pointing outside, is
            // left alone and not followed.
            if (!child.getCanonicalPath().startsWith(canonicalRoot.getPath() + File.separator)) continue;
            // Subdirectories are emptied first so the following `delete()` can remove them; their
            // bytes come from the recursion, and their own length counts as 0. Example: a folder
            // holding 100 and 50 byte files adds 150.
            if (child.isDirectory()) size += deleteChildren(child, root);
            long childSize = child.isFile() ? child.length() : 0;
            if (child.delete()) size += childSize;
        }
        return size;
    }

    public static void copy(Context context, String label, String value) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager != null) manager.setPrimaryClip(ClipData.newPlainText(label, value));
        toast(context, "已复制");
    }

    /**
     * Sets the log location and wraps the existing default crash handler so uncaught errors are
     * written to the log first.
     */
    public static void install(Application application) {
        logFile = new File(application.getFilesDir(), "enhanced-events.log");
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            note("uncaught " + thread.getName(), error);
            if (previous != null) previous.uncaughtException(thread, error);
            else {
                // With no earlier handler to delegate to, the process ends itself with exit status
                // 10.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        });
    }

    /**
     * Synchronized so that rotation and appends from different threads don't interleave within the
     * file.
     */
    public static synchronized void note(String event, Throwable error) {
        File file = logFile;
        if (file == null) return;
        try {
            // Rotates once the file passes 512 KiB (524288 bytes), keeping a single previous
            // generation.
            if (file.length() > 512 * 1024) {
                File old = new File(file.getParentFile(), "enhanced-events.previous.log");
                // If the previous log cannot be removed, keep appending to the current one.
                if ((!old.exists() || old.delete()) && !file.renameTo(old)) return;
            }
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                StringWriter trace = new StringWriter();
                if (error != null) error.printStackTrace(new PrintWriter(trace));
                // Each entry is the epoch-millisecond time and event on one line, then the stack
                // trace (empty without an error), then a blank line.
                String line = System.currentTimeMillis() + " " + event + "\n" + trace + "\n";
                out.write(redact(line).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) {
            // Logging must never create a secondary failure in the app.
        }
    }

    /**
     * Collects device facts, log tails and exit history, then redacts and encrypts them into a
     * file under cache/diagnostics and offers it through a share chooser. The passphrase array is
     * wiped afterwards, so the caller can't reuse it.
     */
    public static void exportEncrypted(Activity owner, char[] passphrase) {
        Context appCtx = owner.getApplicationContext();
        // Held weakly so a queued export doesn't keep a closed screen alive; the result is dropped
        // if the activity has gone.
        WeakReference<Activity> ownerRef = new WeakReference<>(owner);
        WORKER.execute(() -> {
            Exception failure = null;
            File out = null;
            try {
                StringBuilder builder = new StringBuilder();
                builder.append("莹星路线·NFC 诊断日志\n");
                builder.append("生成时间：").append(new Date()).append("\n");
                builder.append("系统：").append(Build.VERSION.RELEASE).append(" API ").append(Build.VERSION.SDK_INT).append("\n");
                builder.append("型号：").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
                builder.append("ABI：").append(Arrays.toString(Build.SUPPORTED_ABIS)).append("\n");
                builder.append("版本：").append(appCtx.getPackageManager().getPackageInfo(appCtx.getPackageName(), 0).versionName).append("\n");
                builder.append("堆：").append(Runtime.getRuntime().totalMemory()).append(" / ").append(Runtime.getRuntime().maxMemory()).append("\n");
                File[] logDirectories = {appCtx.getFilesDir(), appCtx.getExternalFilesDir("Logs")};
                for (File directory : logDirectories) {
                    if (directory == null) continue;
                    for (String name : new String[]{"TelroVioRoute.log", "enhanced-events.log", "enhanced-events.previous.log"}) {
                        File source = new File(directory, name);
                        if (source.isFile()) {
                            builder.append("\n--- ").append(name).append(" ---\n");
                            // Only the last 768 KiB of each log is included, which bounds the
                            // bundle at a few megabytes.
                            byte[] tail = readLimited(source, 768 * 1024);
                            builder.append(new String(tail, StandardCharsets.UTF_8));
                        }
                    }
                }
                builder.append("\n").append(processExitSummary(appCtx));

                String redacted = redact(builder.toString());
                byte[] clear = redacted.getBytes(StandardCharsets.UTF_8);
                byte[] blob = LogCrypto.encrypt(clear, passphrase);

                // This folder is the one `deleteChildren` skips, so a cache clear does not remove
                // exported bundles.
                File dir = new File(appCtx.getCacheDir(), "diagnostics");
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new IOException("Cannot create diagnostic directory");
                out = new File(dir, "telrovio-" + System.currentTimeMillis() + ".yxlog");
                try (FileOutputStream writer = new FileOutputStream(out)) {
                    writer.write(blob);
                }
            } catch (Exception e) {
                failure = e;
                note("export", e);
            } finally {
                // Runs on both success and failure, so the passphrase never outlives the export
                // job.
                Arrays.fill(passphrase, '\0');
            }
            Exception result = failure;
            File encrypted = out;
            MAIN.post(() -> {
                Activity activity = ownerRef.get();
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
                if (result != null || encrypted == null) {
                    toast(appCtx, "日志导出失败，请检查存储空间");
                    return;
                }
                try {
                    // Loaded by reflection; if the class or a matching provider authority is
                    // missing, the exception lands in the catch and the user is told no share
                    // target is available.
                    Class<?> provider = Class.forName("androidx.core.content.FileProvider");
                    Method uriFor = provider.getMethod("getUriForFile", Context.class, String.class, File.class);
                    Uri uri = (Uri) uriFor.invoke(null, appCtx, appCtx.getPackageName() + ".fileProvider", encrypted);
                    Intent share = new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Putting the URI in ClipData as well as the extra lets the read grant flag
                    // carry through the chooser.
                    share.setClipData(ClipData.newRawUri("加密诊断日志", uri));
                    activity.startActivity(Intent.createChooser(share, "分享加密日志"));
                } catch (Exception shareError) {
                    note("share", shareError);
                    toast(appCtx, "日志已生成，但当前没有可用的分享应用");
                }
            });
        });
    }

    static String redact(String value) {
        // The value after a sensitive key is replaced up to the next whitespace, comma, quote or
        // brace, keeping the separators. Example: `password=abc123,` becomes
        // `password=[redacted],` and `"token":"xyz"` becomes `"token":"[redacted]"`. The match is
        // case-insensitive.
        return value.replaceAll("(?i)(token|password|activation_code|card_key|device_id|authorization)([\\s\"':=]+)[^\\s,\"}]+", "$1$2[redacted]");
    }

    static String processExitSummary(Context context) {
        StringBuilder out = new StringBuilder("系统进程退出记录：\n");
        // Exit history exists only from API 30 on; older systems get a fixed notice line.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            out.append("当前系统不提供退出记录\n");
            return out.toString();
        }
        try {
            android.app.ActivityManager manager =
                    (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<android.app.ApplicationExitInfo> records =
                    manager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 12);
            for (android.app.ApplicationExitInfo item : records) {
                String cause;
                switch (item.getReason()) {
                    case android.app.ApplicationExitInfo.REASON_EXIT_SELF:
                        cause = "主动退出"; break;
                    case android.app.ApplicationExitInfo.REASON_LOW_MEMORY:
                        cause = "内存不足"; break;
                    case android.app.ApplicationExitInfo.REASON_CRASH:
                        cause = "Java 崩溃"; break;
                    case android.app.ApplicationExitInfo.REASON_CRASH_NATIVE:
                        cause = "原生崩溃"; break;
                    case android.app.ApplicationExitInfo.REASON_ANR:
                        cause = "无响应 ANR"; break;
                    case android.app.ApplicationExitInfo.REASON_USER_REQUESTED:
                        cause = "用户或系统请求停止"; break;
                    default:
                        cause = "其他原因";
                        break;
                }
                out.append(new Date(item.getTimestamp())).append(" ")
                        .append(item.getProcessName()).append(" ")
                        .append(cause).append(" reason=").append(item.getReason())
                        .append(" status=").append(item.getStatus()).append("\n");
            }
        } catch (Exception error) {
            // Any failure ends the listing with the exception type; lines already appended are
            // kept.
            out.append("读取失败：").append(error.getClass().getSimpleName()).append("\n");
        }
        return out.toString();
    }

    /**
     * Returns the last `limit` bytes of the file. Example: a 1,000,000 byte file with a limit of
     * 786432 seeks to 213568; a 1000 byte file is read from 0.
     */
    static byte[] readLimited(File source, int limit) throws IOException {
        if (!source.isFile()) return new byte[0];
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(source, "r")) {
            int length = (int) Math.min(file.length(), limit);
            file.seek(file.length() - length);
            byte[] bytes = new byte[length];
            file.readFully(bytes);
            return bytes;
        }
    }

    public static void toast(Context context, String text) {
        // Posted to the main looper so worker threads can call it.
        MAIN.post(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
    }
}
