/*
 * Checks the feedback screen's report, built from the log file under the external Logs directory,
 * crash and trace entries, and the typed description. shared() clicks share, unwraps the chooser's
 * send intent and reads the offered file from the cache dir; saving goes through
 * ACTION_CREATE_DOCUMENT into a registered output stream. The second test writes one log marker at
 * a time and checks that each gives its own verdict line.
 */
package com.alronia.gogogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/** The feedback log: the report's parts, saving to a chosen document, sharing through FileProvider. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackLogTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** FileProvider keeps each authority's roots in a static map; every test has its own data dir. */
    @Before
    public void freshFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Resolves the view id from its resource name with getIdentifier, so the test needs no
     * generated id constants.
     */
    private static View view(Activity activity, String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private void writeLog(String text) throws Exception {
        // FileOutputStream truncates, so each call replaces the whole log and earlier markers do
        // not carry over.
        try (FileOutputStream out = new FileOutputStream(new File(ctx.getExternalFilesDir("Logs"), "TelroVioRoute.log"))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Shares the report and reads the file the share offers. */
    private String shared(FeedbackLogActivity activity) throws Exception {
        view(activity, "feedback_share").performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.fyguiji.prp.fileProvider", uri.getAuthority());
        // Reads the cache file whose name is the uri's last path segment, expecting the shared
        // file to sit directly in the cache dir.
        return new String(Files.readAllBytes(new File(ctx.getCacheDir(), uri.getLastPathSegment()).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void reportHoldsFactsDescriptionVerdictCrashAndTraceAndIsSavedAndShared() throws Exception {
        // The log holds a start marker and a normal-progress verdict, yet the crash written next
        // is expected to win the verdict.
        writeLog("12:00:01 startRoute done\n12:00:02 判定=推进正常 累计=12.5m\n");
        Trace.crash(ctx, "\n==== CRASH 2026-01-02 12:00:03.000  thread=main ====\njava.lang.IllegalStateException: boom\n");
        Trace.w(ctx, "run", "开跑 路线=Alpha");
        FeedbackLogActivity activity = Robolectric.setupActivity(FeedbackLogActivity.class);
        ((EditText) view(activity, "feedback_desc")).setText("  开跑后里程不涨  ");

        // The description was set with surrounding spaces; the report is expected to carry it
        // trimmed.
        String report = shared(activity);
        assertTrue(report.contains("包名: com.fyguiji.prp\n"));
        assertTrue(report.contains("型号: " + Build.MODEL + "\n"));
        assertTrue(report.contains("---- 问题描述 ----\n开跑后里程不涨\n"));
        assertTrue(report.contains("自动诊断（先看这里）----\n结论：这份日志里有崩溃记录"));
        assertTrue(report.contains("java.lang.IllegalStateException: boom"));
        assertTrue(report.contains("[run] 开跑 路线=Alpha"));

        view(activity, "feedback_save").performClick();
        // Save starts a create-document request titled as a .txt file; the test answers it with a
        // uri whose output stream it registered.
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertTrue(create.getStringExtra(Intent.EXTRA_TITLE).endsWith(".txt"));
        Uri chosen = Uri.parse("content://com.example.documents/document/report.txt");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(ctx.getContentResolver()).registerOutputStream(chosen, out);
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(chosen));
        assertTrue(out.toString("UTF-8").contains("---- 问题描述 ----\n开跑后里程不涨\n"));
        assertEquals("日志已保存，请把这个 txt 发给我", ShadowToast.getTextOfLatestToast());

        // The back button finishes the activity.
        view(activity, "feedback_back").performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachLogMarkerGivesItsOwnVerdictAndNoLogItsOwnText() throws Exception {
        FeedbackLogActivity activity = Robolectric.setupActivity(FeedbackLogActivity.class);
        // No log file and no description: the report shows placeholder text for both, and the
        // verdict falls to the stopped-simulation line.
        String report = shared(activity);
        assertTrue(report.contains("---- 问题描述 ----\n（未填写）\n"));
        assertTrue(report.contains("（未找到日志文件，可能还没有产生日志）"));
        assertTrue(report.contains("结论：最近的记录显示已停止模拟"));
        String[][] cases = {
                {"startRoute done", "结论：开跑指令已送达"},
                {"setTestProviderLocation failed", "结论：系统拒绝了模拟位置"},
                {"判定=位置没有推进 坐标=1,2", "结论：日志里出现「位置没有推进」"},
                {"判定=速度为0", "结论：日志里出现「速度为0」"},
                {"判定=推进正常 累计=3.0m", "结论：位置在正常推进"},
                {"判定=未在模拟", "结论：最近的记录显示已停止模拟"},
        };
        // Each case overwrites the log with one marker line and reshares; no crash is written in
        // this test, so the crash section always shows its placeholder.
        for (String[] c : cases) {
            writeLog("12:00:00 " + c[0] + "\n");
            report = shared(activity);
            assertTrue(c[0], report.contains("自动诊断（先看这里）----\n" + c[1]));
            assertTrue(report.contains("（没有崩溃记录）"));
        }
    }
}
