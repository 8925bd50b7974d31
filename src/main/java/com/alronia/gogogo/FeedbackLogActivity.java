/*
 * Builds a plain-text diagnostic report and lets the user either save it through the system
 * create-document picker or send it through the share sheet. buildReport gathers app and device
 * details, permission states and the user's description. It then adds a verdict chosen from marker
 * strings in the log, a reading guide, and the log tail with crash and trace records from Trace.
 * Saving is two-step: saveReport stores the text in pendingText before opening the picker, and
 * onActivityResult writes that stored text to the chosen URI. pendingText is kept in the instance
 * state bundle so it survives activity recreation in between. Sharing writes the report to a cache
 * file and sends a FileProvider URI; layout and view ids are looked up by name at runtime.
 */
package com.alronia.gogogo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.alronia.utils.GoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 问题日志反馈页，两个出口：
 *   [ 保存日志 ]  系统“另存为”对话框，选保存位置
 *   [ 分享文件 ]  系统分享面板，直接发微信/QQ
 *
 * 文件内容：自动诊断结论 + 一句话描述 + 崩溃记录 + 运行轨迹 + 最近日志。
 */
public class FeedbackLogActivity extends BaseActivity {

    /**
     * Request code that lets onActivityResult tell the picker's result apart from any other
     * result.
     */
    private static final int REQ_SAVE = 123;
    private EditText etDesc;
    // 等待“另存为”回调时写入的报告正文
    private String pendingText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the text of a save already in progress, so the picker result can still be
        // written after the activity is recreated.
        if (savedInstanceState != null) pendingText = savedInstanceState.getString("pendingText");
        try {
            // An unknown resource name resolves to id 0, so a missing layout makes inflation throw
            // into the catch below instead of leaving a blank screen.
            setContentView(resolve("activity_feedback_log", "layout"));
            // etDesc can remain null if lookup fails; buildReport substitutes a placeholder in
            // that case.
            etDesc = findViewById(idOf("feedback_desc"));
        } catch (Throwable t) {
            // 任何初始化异常都显式提示，绝不静默闪退
            GoUtils.DisplayToast(this, "界面加载失败，请重装后再试");
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pendingText", pendingText);
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == idOf("feedback_back")) {
            finish();
        } else if (id == idOf("feedback_save")) {
            saveReport();
        } else if (id == idOf("feedback_share")) {
            shareReport();
        }
    }

    // -------------------- 两个出口 --------------------

    /** 系统“另存为”选保存位置；系统不支持时提示改用“分享文件”。 */
    private void saveReport() {
        // The report is captured when the button is tapped, not when the user finishes choosing a
        // location.
        pendingText = buildReport();
        try {
            Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TITLE, fileName());
            // If no app handles the picker intent, startActivityForResult throws and the catch
            // suggests sharing instead.
            startActivityForResult(i, REQ_SAVE);
        } catch (Throwable t) {
            GoUtils.DisplayToast(this, "当前系统不支持选择保存位置，请改用「分享文件」");
        }
    }

    /** 系统另存为的回调：把正文写进所选文件 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancellation, results for other requests and a missing result intent all end here
        // silently.
        if (requestCode != REQ_SAVE || resultCode != RESULT_OK || data == null) return;
        try {
            Uri uri = data.getData();
            if (uri == null) return;
            OutputStream os = getContentResolver().openOutputStream(uri);
            try {
                // Written as UTF-8 so the Chinese text reads back correctly in common text
                // viewers.
                os.write(pendingText.getBytes("UTF-8"));
                os.flush();
            } finally {
                os.close();
            }
        } catch (Throwable t) {
            GoUtils.DisplayToast(this, "保存失败，请改用「分享文件」");
            return;
        }
        // Reached only when the write finished, because the catch returns early.
        GoUtils.DisplayToast(this, "日志已保存，请把这个 txt 发给我");
    }

    /** 系统分享面板：导出成 txt 直接发微信/QQ */
    private void shareReport() {
        try {
            String text = buildReport();
            // The name has one-second resolution, so two shares within the same second overwrite
            // the same cache file.
            File out = new File(getCacheDir(), fileName());
            FileOutputStream fos = new FileOutputStream(out);
            try {
                fos.write(text.getBytes("UTF-8"));
                fos.flush();
            } finally {
                fos.close();
            }

            // The authority must match a declared FileProvider whose paths cover the cache
            // directory, otherwise getUriForFile throws into the catch below.
            Uri uri = FileProvider.getUriForFile(this, "com.fyguiji.prp.fileProvider", out);

            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_STREAM, uri);
            i.putExtra(Intent.EXTRA_SUBJECT, "莹星路线·NFC 问题日志");
            i.putExtra(Intent.EXTRA_TEXT, "莹星路线·NFC 问题日志，详见附件 txt。");
            // Grants the receiving app temporary read access to the content URI, so it needs no
            // storage permission.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(i, "分享问题日志"));
        } catch (Throwable t) {
            GoUtils.DisplayToast(this, "分享失败：请确认已安装微信、QQ 等可接收文件的应用");
        }
    }

    // -------------------- 内容生成 --------------------

    private String buildReport() {
        StringBuilder sb = new StringBuilder();
        sb.append("==== 莹星路线·NFC 问题日志 ====").append('\n');
        kv(sb, "导出时间", now());
        kv(sb, "包名", getPackageName());
        kv(sb, "版本名", verName());
        kv(sb, "版本号", Long.toString(verCode()));
        kv(sb, "厂商", Build.MANUFACTURER);
        kv(sb, "型号", Build.MODEL);
        kv(sb, "品牌", Build.BRAND);
        kv(sb, "设备代号", Build.DEVICE);
        kv(sb, "系统版本", Build.VERSION.RELEASE);
        kv(sb, "API", Integer.toString(Build.VERSION.SDK_INT));
        kv(sb, "ABI", TextUtils.join(",", Build.SUPPORTED_ABIS));
        kv(sb, "权限 - 精确定位", perm(this, Manifest.permission.ACCESS_FINE_LOCATION));
        kv(sb, "权限 - 粗略定位", perm(this, Manifest.permission.ACCESS_COARSE_LOCATION));
        kv(sb, "权限 - 身体活动识别", perm(this, Manifest.permission.ACTIVITY_RECOGNITION));
        kv(sb, "权限 - 悬浮窗", onOff(Settings.canDrawOverlays(this)));
        kv(sb, "权限 - 通知", onOff(NotificationManagerCompat.from(this).areNotificationsEnabled()));
        sb.append("---- 问题描述 ----").append('\n');
        // Both a null field and whitespace-only input end up as the placeholder text.
        String desc = etDesc == null ? "（未填写）" : etDesc.getText().toString().trim();
        sb.append(TextUtils.isEmpty(desc) ? "（未填写）" : desc).append('\n');
        // Read once and reused, so the verdict is based on exactly the text that is appended
        // below.
        String log = logText();
        sb.append("---- 自动诊断（先看这里）----").append('\n');
        sb.append(verdict(log)).append('\n');
        sb.append(guide());
        sb.append("---- 日志尾部 ----").append('\n');
        sb.append(log).append('\n');
        return sb.toString();
    }

    private String fileName() {
        // The pattern yields names like prefix + yyyyMMdd-HHmmss + .txt, with no characters that
        // are invalid in file names.
        return "莹星问题日志_" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".txt";
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static void kv(StringBuilder sb, String k, String v) {
        sb.append(k).append(": ").append(v).append('\n');
    }

    private static String onOff(boolean b) { return b ? "已开启" : "未开启"; }

    private static String perm(Context ctx, String p) {
        return ctx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED ? "已授予" : "未授予";
    }

    private long verCode() {
        try {
            // The int versionCode is widened to long; 0 marks an unknown package.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private String verName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "未知";
        }
    }

    private String logText() {
        // Prefers the app-specific external Logs directory and falls back to internal storage when
        // external storage is unavailable.
        File dir = getExternalFilesDir("Logs");
        if (dir == null) dir = getFilesDir();
        if (dir == null) return "（无法访问日志目录）";
        File f = new File(dir, "TelroVioRoute.log");
        // The limit is 5 * 1024 * 1024 = 5,242,880 bytes, so only the newest part of a large log
        // is included.
        String log = f.exists() ? tail(f, 5 * 1024 * 1024) : "（未找到日志文件，可能还没有产生日志）";
        // Crash and trace records are appended to the tail, so verdict's substring checks also see
        // markers that appear in them.
        return log
                + "\n\n---- 崩溃记录（闪退才有内容）----\n" + crashText()
                + "\n\n---- 运行轨迹（执行到哪一步）----\n" + traceText();
    }

    /** 运行轨迹；没有记录时附上诊断信息 */
    private String traceText() {
        String t = Trace.read(this, "log");
        if (t.length() == 0) {
            // An empty trace is replaced by an explanation plus Trace.diag output, so this section
            // is never blank.
            return "（还没有轨迹记录：埋点没被执行到）\n" + Trace.diag(this);
        }
        return t;
    }

    /** 崩溃记录 */
    private String crashText() {
        String t = Trace.read(this, "crash");
        return t.length() == 0 ? "（没有崩溃记录）" : t;
    }

    // -------------------- 自动诊断（根据日志标记得出结论） --------------------

    private static String verdict(String log) {
        // Checks run in a fixed priority and the first match wins; a log containing both a crash
        // marker and startRoute done gets the crash verdict.
        if (log.contains("==== CRASH ")) {
            return "结论：这份日志里有崩溃记录（==== CRASH）——说明使用中闪退过，完整堆栈就在下面「崩溃记录」段落里，把整份日志发我即可定位。";
        }
        if (log.contains("startRoute done")) {
            return "结论：开跑指令已送达（startRoute done）。继续看「运行轨迹」：若缺少 [loop] processRouteStep，是模拟线程没转起来；若两者都有而里程仍为 0，把整份日志发我。";
        }
        if (log.contains("setTestProviderLocation failed")) {
            return "结论：系统拒绝了模拟位置（setTestProviderLocation failed）——去「开发者选项 → 选择模拟位置信息应用」确认选的是本 App。";
        }
        if (log.contains("判定=位置没有推进")) {
            return "结论：日志里出现「位置没有推进」——模拟坐标原地不动，这就是公里数不涨的原因。把这份日志发我。";
        }
        if (log.contains("判定=速度为0")) {
            return "结论：日志里出现「速度为0」——速度参数没生效，检查速度输入框是否为 0 或留空。";
        }
        if (log.contains("判定=推进正常")) {
            return "结论：位置在正常推进（日志里「累计=」数值在变大）。若第三方 App 里程还是 0，说明它不按 GPS 位移算距离（多半读步数传感器），需要在副本里把「步数模拟」打开。";
        }
        // Fallback when no marker matches, including when the log file was missing or unreadable.
        return "结论：最近的记录显示已停止模拟（判定=未在模拟）。请在「开跑」状态下复现问题后再导出。";
    }

    private static String guide() {
        return "判读方法：\n"
                + "  ① 看「判定=」：推进正常 / 位置没有推进（异常）/ 速度为0 / 未在模拟。\n"
                + "  ② 看「累计=」：在变大说明坐标真的在移动；一直是 0.0m 说明一帧都没推出去。\n"
                + "  ③ 看「坐标=」：连续两条完全一样＝位置没动。\n"
                + "  ④ 出现 setTestProviderLocation failed＝系统没接收模拟位置。\n";
    }

    /** 超大日志只取尾部，免得文件撑爆 */
    private static String tail(File f, int max) {
        try {
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            long len = raf.length();
            // Example: an 8 MB file seeks to len - 5,242,880 and reads only the last 5 MB; a 3 MB
            // file is read whole from offset 0.
            int want = (int) Math.min(len, max);
            if (len > max) raf.seek(len - max);
            byte[] buf = new byte[want];
            int read = 0;
            // read may return fewer bytes than requested, so the loop continues until the buffer
            // is full or end of file is reached.
            while (read < buf.length) {
                int r = raf.read(buf, read, buf.length - read);
                if (r < 0) break;
                read += r;
            }
            raf.close();
            // Only the bytes actually read are decoded; a seek that lands mid-character can garble
            // the first character.
            return new String(buf, 0, read, "UTF-8");
        } catch (Throwable t) {
            return "（日志读取失败）";
        }
    }

    // -------------------- 资源按名称查找 --------------------

    private int resolve(String name, String type) {
        // getIdentifier returns 0 when no resource has this name and type.
        return getResources().getIdentifier(name, type, getPackageName());
    }

    private int idOf(String name) {
        return resolve(name, "id");
    }
}
