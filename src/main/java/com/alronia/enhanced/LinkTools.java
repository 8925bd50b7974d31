/*
 * Validates a typed or scanned link, unwraps redirect-style URLs, and shows which activities on
 * the device could open the result. Unwrapping pulls a target from query parameters of a fixed set
 * of wrapper hosts. diagnose is the entry point: it checks the input, asks the package manager for
 * handlers of the inner link, the original link and an NFC NDEF_DISCOVERED intent, and shows a
 * report dialog. Every launch goes through confirm, so the user sees the URI before startActivity
 * runs. Pickers keep labels and intents in parallel lists, so a dialog item index maps straight to
 * its intent.
 */
package com.alronia.enhanced;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** URL unwrapping and NFC link dispatch. */
public final class LinkTools {
    private LinkTools() {}

    /**
     * Adds one label and one explicit intent for each exported activity, at the same index in both
     * lists. Non-exported activities are skipped in both lists, which keeps them aligned. Each
     * intent is view(link) pinned to one component, so the chosen app receives the link even when
     * it is not the default handler.
     */
    private static void addCandidates(Activity activity, String link, List<ResolveInfo> resolved,
                                      List<String> labels, List<Intent> intents, String prefix) {
        for (ResolveInfo info : resolved) {
            if (!info.activityInfo.exported) continue;
            labels.add(prefix + info.loadLabel(activity.getPackageManager()) + "\n"
                    + info.activityInfo.packageName + "/" + info.activityInfo.name);
            intents.add(view(link).setComponent(new ComponentName(info.activityInfo.packageName,
                    info.activityInfo.name)));
        }
    }

    private static void browser(Activity activity, String link) {
        String scheme = Uri.parse(link).getScheme();
        // Only http and https links go to a browser picker; any other scheme shows a message and
        // returns without querying.
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
            new AlertDialog.Builder(activity).setMessage("原始链接不是网页地址，请选择对应应用组件")
                    .setPositiveButton("关闭", null).show();
            return;
        }
        // Handlers come from a fixed https probe URL, not from the link itself, so the list holds
        // apps that accept ordinary web pages. addCandidates then points each of them at the real
        // link.
        List<ResolveInfo> resolved = handlers(activity, view("https://example.org/"));
        List<String> labels = new ArrayList<>();
        List<Intent> intents = new ArrayList<>();
        addCandidates(activity, link, resolved, labels, intents, "");
        // This is empty when no exported activity answered the probe.
        if (labels.isEmpty()) {
            Maintenance.toast(activity, "未找到可用浏览器");
            return;
        }
        new AlertDialog.Builder(activity).setTitle("选择浏览器")
                .setItems(labels.toArray(new String[0]), (di, i) -> confirm(activity, intents.get(i)))
                .setNegativeButton("取消", null).show();
    }

    /**
     * Shows the intent's data URI and starts the activity only on the positive button.
     * RuntimeExceptions from startActivity, such as ActivityNotFoundException or
     * SecurityException, are passed to Maintenance.note and Maintenance.toast instead of
     * propagating.
     */
    private static void confirm(Activity activity, Intent intent) {
        new AlertDialog.Builder(activity).setTitle("打开链接")
                .setMessage(String.valueOf(intent.getData()))
                .setPositiveButton("打开", (di, i) -> {
                    try {
                        activity.startActivity(intent);
                    } catch (RuntimeException e) {
                        Maintenance.note("link-open", e);
                        Maintenance.toast(activity, "打开失败：" + e.getClass().getSimpleName());
                    }
                }).setNegativeButton("取消", null).show();
    }

    /** Shows which visible components can receive the original and unwrapped URLs. */
    public static void diagnose(Activity activity, String raw) {
        // Input that is null, blank, longer than 32768 chars, or fails safeUri is rejected before
        // any query. For example, "example.org/page" has no scheme, so getScheme returns null and
        // the check fails.
        if (raw == null || raw.trim().isEmpty() || raw.length() > 32 * 1024 || !safeUri(raw)) {
            new AlertDialog.Builder(activity).setMessage("请输入有效的网页地址或应用链接")
                    .setPositiveButton("关闭", null).show();
            return;
        }
        // unwrap may return raw unchanged, and link.equals(raw) below decides whether the inner
        // link appears in the report and whether original-link candidates are added.
        String link = unwrap(raw);
        List<ResolveInfo> target = handlers(activity, view(link));
        List<ResolveInfo> original = handlers(activity, view(raw));
        // The same nfcOnly intent is counted in the report and later launched from the second
        // menu, so the count matches what gets started.
        Intent nfcOnly = ndef(raw);
        List<ResolveInfo> nfc = handlers(activity, nfcOnly);
        StringBuilder report = new StringBuilder("原始链接\n").append(raw)
                .append(link.equals(raw) ? "" : "\n\n内层链接\n" + link)
                .append("\n\n内层地址可打开组件：").append(target.size())
                .append("\n原链可打开组件：").append(original.size())
                .append("\nNFC 入口：").append(nfc.size());
        // This lists every NFC handler, including non-exported ones that the pickers below leave
        // out.
        for (ResolveInfo info : nfc) {
            report.append("\n· ").append(info.activityInfo.packageName)
                    .append("/").append(info.activityInfo.name);
        }
        List<Intent> intents = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // Inner-link candidates come first, and original-link candidates are added only when the
        // two differ, so an unchanged link is not listed twice.
        addCandidates(activity, link, target, labels, intents, "打开内层地址：");
        if (!link.equals(raw)) {
            addCandidates(activity, raw, original, labels, intents, "打开原链：");
        }
        new AlertDialog.Builder(activity).setTitle("NFC 打开诊断")
                .setMessage(report.toString())
                .setPositiveButton("选择应用", (di, i) -> {
                    // The lambda captures labels, and it is checked at click time to choose
                    // between a message and the picker.
                    if (labels.isEmpty()) {
                        new AlertDialog.Builder(activity).setMessage("当前设备未找到可处理该链接的应用")
                                .setPositiveButton("关闭", null).show();
                    } else {
                        new AlertDialog.Builder(activity).setTitle("选择打开组件")
                                .setItems(labels.toArray(new String[0]),
                                        (next, index) -> confirm(activity, intents.get(index)))
                                .setNegativeButton("取消", null).show();
                    }
                })
                .setNeutralButton("其他方式", (di, i) -> new AlertDialog.Builder(activity)
                        .setItems(new String[]{"模拟 NFC 碰一碰", "浏览器打开原始网页", "复制完整链接"},
                                (next, index) -> {
                                    // Index 0 confirms the NFC intent, 1 opens the browser picker
                                    // for raw (not the unwrapped link), and 2 copies raw.
                                    if (index == 0) confirm(activity, nfcOnly);
                                    else if (index == 1) browser(activity, raw);
                                    else Maintenance.copy(activity, "NFC 链接", raw);
                                }).setNegativeButton("关闭", null).show())
                .setNegativeButton("关闭", null).show();
    }

    /**
     * Queries with flags 0 and replaces a null result with an empty list, so callers can always
     * iterate and call size().
     */
    private static List<ResolveInfo> handlers(Activity activity, Intent intent) {
        List<ResolveInfo> result = activity.getPackageManager().queryIntentActivities(intent, 0);
        return result == null ? new ArrayList<>() : result;
    }

    /** Wraps the full original URL in an NDEF_DISCOVERED intent. */
    public static Intent ndef(String url) {
        // The intent data and the single NDEF URI record are built from the same url string, and
        // the record is wrapped in a one-element message array as the extra.
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(url))
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{
                        new NdefMessage(new NdefRecord[]{NdefRecord.createUri(url)})
                });
    }

    static boolean safeUri(String text) {
        String scheme = Uri.parse(text).getScheme();
        return scheme != null && !scheme.equalsIgnoreCase("javascript")
                && !scheme.equalsIgnoreCase("file")
                && !scheme.equalsIgnoreCase("content")
                && !scheme.equalsIgnoreCase("data");
    }

    /** Follows wrapper URLs while refusing unsafe destinations and self-references. */
    public static String unwrap(String input) {
        // Null input maps to an empty string, which callers get back instead of null.
        if (input == null) return "";
        String current = input.trim();
        // There are at most three hops: a longer chain stops after the third replacement and
        // returns the value it reached, so a redirect cycle cannot loop forever.
        for (int i = 0; i < 3; i++) {
            try {
                Uri uri = Uri.parse(current);
                String host = uri.getHost();
                // A URI with no host, such as a custom scheme without an authority, ends
                // unwrapping.
                if (host == null) break;
                host = host.toLowerCase(Locale.ROOT);
                // A host matches exactly or through a dot-bounded suffix, so a host that only ends
                // in the same letters without the dot does not count as a wrapper.
                boolean wrapper = host.equals("alipay.com")
                        || host.equals("weixin.qq.com")
                        || host.equals("qq.com")
                        || host.endsWith(".alipay.com")
                        || host.endsWith(".weixin.qq.com")
                        || host.endsWith(".qq.com");
                if (!wrapper) break;
                String next = null;
                for (String key : new String[]{"scheme", "url", "link", "target", "redirect",
                        "redirect_url", "deeplink", "deep_link"}) {
                    String value = uri.getQueryParameter(key);
                    if (value != null && !value.equals(current) && value.length() <= 32 * 1024
                            && safeUri(value)) { next = value; break; }
                }
                if (next == null) break;
                current = next;
            } catch (RuntimeException e) {
                // Any RuntimeException during parsing stops unwrapping and keeps the last accepted
                // value.
                break;
            }
        }
        return current;
    }

    /**
     * ACTION_VIEW with CATEGORY_BROWSABLE matches only activities that declare they can be
     * launched from links.
     */
    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addCategory(Intent.CATEGORY_BROWSABLE);
    }
}
