/*
 * Shows the share dialog and provides the install-identifier helpers. share() builds a two-item
 * dialog whose listener is an AppShare instance holding the activity, so the picked index (0 for
 * the APK, 1 for the link) can launch a chooser from it. The install ID and first-record time are
 * only read here, from the "luxian_remote_v1" preferences, where "" and 0 mean not recorded. Each
 * path catches Throwable and falls back to a toast or to silence, so no method throws to its
 * caller.
 */
package com.alronia.gogogo;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public final class AppShare implements DialogInterface.OnClickListener {
    /**
     * Used as the context for the chooser intent and the toasts once the user picks an item.
     */
    private final Activity host;

    private AppShare(Activity host) {
        this.host = host;
    }

    public static void share(Activity activity) {
        try {
            AppShare listener = new AppShare(activity);
            CharSequence[] labels = {"分享安装包", "分享下载链接"};
            new AlertDialog.Builder(activity)
                    .setTitle("分享软件")
                    .setItems(labels, listener)
                    .show();
        } catch (Throwable ignored) {
            // Any failure while building or showing the dialog becomes a short toast instead of
            // propagating.
            Toast.makeText(activity, "暂时无法打开分享面板", Toast.LENGTH_SHORT).show();
        }
    }

    public static void copyId(final Activity activity) {
        String id = installId(activity);
        // An empty result covers both an unset key and a failed preferences read, because
        // installId maps both to "".
        if (id.length() == 0) {
            Toast.makeText(activity, "暂未生成安装标识", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("安装标识", id));
            Toast.makeText(activity, "安装标识已复制", Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {
        }
    }

    public static void openId(final Activity activity) {
        final String id = installId(activity);
        // 把完整 ID 复制到剪贴板
        copyId(activity);
        long at = installAt(activity);
        String date = "未记录";
        // 0 is installAt's default for an unrecorded time, so the placeholder date stays.
        if (at > 0) {
            try {
                // Formats to minute precision. Locale.US keeps ASCII digits whatever the device
                // locale is.
                date = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US).format(new java.util.Date(at));
            } catch (Throwable ignored) {
            }
        }
        String msg = "完整标识：\n" + id
                + "\n\n当前版本：" + BuildConfig.VERSION_NAME
                + "\n首次记录：" + date
                + "\n\n长按或点击可复制（已复制到剪贴板）";
        try {
            new AlertDialog.Builder(activity)
                    .setTitle("安装标识")
                    .setMessage(msg)
                    .setPositiveButton("关闭", null)
                    .show();
        } catch (Throwable ignored) {
        }
    }

    public static void copyText(Activity activity, String text) {
        try {
            ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("分享", text));
            Toast.makeText(activity, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {
        }
    }

    public static String installId(Context c) {
        try {
            // A missing key yields "", the same value a thrown exception produces below.
            return c.getSharedPreferences("luxian_remote_v1", Context.MODE_PRIVATE).getString("install_id", "");
        } catch (Throwable t) {
            return "";
        }
    }

    public static long installAt(Context c) {
        try {
            return c.getSharedPreferences("luxian_remote_v1", Context.MODE_PRIVATE).getLong("install_at", 0L);
        } catch (Throwable t) {
            return 0L;
        }
    }

    /**
     * Keeps the last eight characters. For example, "abcdef0123456789" gives "23456789". A shorter
     * ID is returned whole, and null becomes "".
     */
    public static String shortId(String id) {
        if (id == null) {
            id = "";
        }
        int len = id.length();
        return len >= 8 ? id.substring(len - 8) : id;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the index into labels from share(); any other value is ignored.
        if (which == 0) {
            shareApk();
        } else if (which == 1) {
            shareLink();
        }
    }

    private void shareLink() {
        try {
            String text = "莹星路线·NFC v" + BuildConfig.VERSION_NAME + "，下载：" + BuildConfig.DOWNLOAD_URL;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.putExtra(Intent.EXTRA_SUBJECT, "莹星路线·NFC");
            host.startActivity(Intent.createChooser(intent, "分享软件"));
        } catch (Throwable ignored) {
            Toast.makeText(host, "没有可用的分享应用", Toast.LENGTH_SHORT).show();
        }
    }

    private void shareApk() {
        try {
            // sourceDir is the installed base APK. It is copied into the cache so it can be handed
            // out as a content URI instead of a raw file path.
            String src = host.getApplicationInfo().sourceDir;
            // The name is fixed, so each share overwrites the previous copy and the cache does not
            // grow.
            File out = new File(host.getCacheDir(), "share-luxian.apk");
            copyFile(src, out);
            // getUriForFile throws unless a provider with this authority covers the cache
            // directory. That exception lands in the catch and shows the toast.
            Uri uri = FileProvider.getUriForFile(host, BuildConfig.APPLICATION_ID + ".fileProvider", out);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/vnd.android.package-archive");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, "莹星路线·NFC");
            // The read grant lets the receiving app open the content URI without holding its own
            // permission on the file.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            host.startActivity(Intent.createChooser(intent, "分享软件"));
        } catch (Throwable ignored) {
            Toast.makeText(host, "没有可用的分享应用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opening either stream can throw to the caller. After that, data is copied in 8 KB chunks
     * until read returns -1 at end of file, and each stream is closed in its own try so a failure
     * closing one still closes the other. A failure while copying reaches the caller after both
     * are closed, so a truncated copy is never shared.
     */
    private static void copyFile(String src, File out) throws java.io.IOException {
        FileInputStream input = new FileInputStream(src);
        FileOutputStream output = new FileOutputStream(out);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            output.flush();
        } finally {
            try {
                input.close();
            } catch (Throwable ignored) {
            }
            try {
                output.close();
            } catch (Throwable ignored) {
            }
        }
    }
}
