/*
 * Exercises EnhancedToolsActivity section by section, plus its helpers LinkTools, LogCrypto,
 * TagArchive and CoordinateOutput. The long test finds controls by tag or by visible text, clicks
 * them and idles the main looper before checking dialogs, toasts, files or preferences. Cache
 * clearing and log export finish on Maintenance.WORKER, so drain() waits on that queue and then
 * lets main-thread results run. The other two tests call LinkTools and LogCrypto directly. They
 * cover which hosts unwrap treats as wrappers, its hop limit and scheme check, and how the
 * encrypted log fails on a wrong passphrase or an altered header.
 */
package com.alronia.enhanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EnhancedToolsTest {

    @Test
    public void toolsDiagnoseTagsCacheExportAndSwitches() throws Exception {
        Activity tools = Robolectric.setupActivity(EnhancedToolsActivity.class);

        // Link diagnosis: an unsafe link is refused, a wrapper link shows its inner link.
        type(tools, "yx-tools-link", "javascript:alert(1)");
        click(tools, "诊断链接");
        // A "javascript:" link is refused before any diagnosis. The text is read from the latest
        // dialog's message.
        assertEquals("请输入有效的网页地址或应用链接", message());
        // The wrapper carries the inner link URL-encoded in its scheme parameter, and the
        // diagnosis must show it decoded.
        type(tools, "yx-tools-link", "https://render.alipay.com/p/s/i?scheme=" + Uri.encode("alipays://platformapi/startapp?appId=20000067"));
        click(tools, "诊断链接");
        assertTrue(message().contains("内层链接\nalipays://platformapi/startapp?appId=20000067"));

        // Raw tags: rename (a blank name refused), then remove after confirmation.
        TagArchive.save(tools, "04AB12", "", "柜门");
        click(tools, "查看 / 重命名 / 删除");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        EditText name = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewWithTag("yx-tools-tag-name");
        // A name made only of spaces counts as empty and gets the length toast.
        name.setText("  ");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("名称需为 1–256 个字", ShadowToast.getTextOfLatestToast());
        // The list and rename dialogs are opened again from the start before the valid name is
        // entered.
        click(tools, "查看 / 重命名 / 删除");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewWithTag("yx-tools-tag-name")).setText("储物柜标签");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("储物柜标签", TagArchive.load(tools).getJSONObject(0).getString("name"));
        click(tools, "查看 / 重命名 / 删除");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // NEUTRAL asks for deletion and POSITIVE then confirms it. The order matters because press
        // acts on the latest dialog, which after NEUTRAL is the confirmation.
        press(DialogInterface.BUTTON_NEUTRAL);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, TagArchive.load(tools).length());
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());

        // Cache clearing reports the bytes freed.
        File junk = new File(tools.getCacheDir(), "tiles/a.bin");
        junk.getParentFile().mkdirs();
        Files.write(junk.toPath(), new byte[1500]);
        click(tools, "清理缓存");
        // Deletion happens off the main thread, so the file and the toast are checked only after
        // drain.
        drain();
        assertFalse(junk.exists());
        assertEquals("缓存已清理，释放 " + Formatter.formatFileSize(tools, 1500), ShadowToast.getTextOfLatestToast());

        // Export needs a passphrase; the shared file decrypts with it.
        click(tools, "导出加密诊断日志");
        // Without a passphrase the field shows an error.
        assertEquals("请输入导出密码", ((EditText) tagged(tools, "yx-tools-passphrase")).getError().toString());
        type(tools, "yx-tools-passphrase", "萤火2026");
        click(tools, "导出加密诊断日志");
        drain();
        File[] logs = new File(tools.getCacheDir(), "diagnostics").listFiles();
        // Exactly one log file is in cache/diagnostics after the export with a passphrase.
        assertEquals(1, logs.length);
        // Decrypting with the same passphrase must give text beginning with the log's title line.
        String plain = new String(LogCrypto.decrypt(Files.readAllBytes(logs[0].toPath()), "萤火2026".toCharArray()), StandardCharsets.UTF_8);
        assertTrue(plain.startsWith("莹星路线·NFC 诊断日志"));

        // GCJ output switch: fixes are shifted once it is on.
        CheckBox gcj = (CheckBox) tagged(tools, "yx-tools-gcj");
        Location fix = new Location("gps");
        fix.setLongitude(116.397);
        fix.setLatitude(39.909);
        CoordinateOutput.apply(tools, fix);
        // The switch is off, so the fix is left exactly as set.
        assertEquals(116.397, fix.getLongitude(), 0);
        gcj.performClick();
        // The same Location is reused. It still holds 116.397 only because the first apply left it
        // unchanged, so this call shifts from the original WGS value.
        CoordinateOutput.apply(tools, fix);
        assertEquals(CoordMath.wgsToGcj(116.397, 39.909)[0], fix.getLongitude(), 1e-9);

        // Random speed: the switch and the percent reach MotionEngine's settings.
        ((CheckBox) tagged(tools, "yx-tools-random")).performClick();
        type(tools, "yx-tools-percent", "80");
        // Two values are typed in turn, and only the last (25) must be stored. The checkbox label
        // is also expected to show it.
        type(tools, "yx-tools-percent", "25");
        android.content.SharedPreferences motion = tools.getSharedPreferences("yx_motion", Context.MODE_PRIVATE);
        assertTrue(motion.getBoolean("random.speed_on", false));
        assertEquals(25, motion.getInt("random.speed_percent", 0));
        assertTrue(((CheckBox) tagged(tools, "yx-tools-random")).getText().toString().contains("25%"));
    }

    @Test
    public void unwrapFollowsOnlyKnownWrappersAndSafeTargets() {
        String inner = "alipays://platformapi/startapp?appId=1";
        // The surrounding spaces are trimmed, and the url parameter is decoded to the inner link.
        assertEquals(inner, LinkTools.unwrap(" https://qr.alipay.com/x?url=" + Uri.encode(inner) + " "));
        // A look-alike host is not a wrapper; an unsafe target is not followed.
        String lookalike = "https://evilqq.com/x?url=" + Uri.encode(inner);
        assertEquals(lookalike, LinkTools.unwrap(lookalike));
        String unsafe = "https://weixin.qq.com/x?url=" + Uri.encode("javascript:alert(1)");
        assertEquals(unsafe, LinkTools.unwrap(unsafe));
        // At most three hops.
        String chain = "https://example.org/end";
        for (int hop = 0; hop < 4; hop++) chain = "https://m.qq.com/r?target=" + Uri.encode(chain);
        assertTrue(LinkTools.unwrap(chain).startsWith("https://m.qq.com/r?target="));
        // The uppercase "FILE" scheme is refused as well as a link with no scheme, so the scheme
        // test does not depend on case.
        assertFalse(LinkTools.safeUri("FILE:///sdcard/a"));
        assertFalse(LinkTools.safeUri("example.org/page"));
    }

    @Test
    public void logCryptoRoundTripRejectsWrongPassphraseAndTampering() throws Exception {
        byte[] plain = "诊断 token=[redacted]".getBytes(StandardCharsets.UTF_8);
        // Each call gets its own char array, as the passphrase is passed in as chars.
        byte[] blob = LogCrypto.encrypt(plain, "甲乙丙丁".toCharArray());
        assertEquals(new String(plain, StandardCharsets.UTF_8),
                new String(LogCrypto.decrypt(blob, "甲乙丙丁".toCharArray()), StandardCharsets.UTF_8));
        try {
            LogCrypto.decrypt(blob, "甲乙丙".toCharArray());
            fail("wrong passphrase");
        } catch (javax.crypto.AEADBadTagException expected) {
        }
        // From here on the blob is altered in place, so only the last check uses it.
        blob[20] ^= 1; // inside the salt, part of the authenticated header
        // Any exception other than AEADBadTagException errors the test, so a changed header must
        // show up as an authentication failure.
        try {
            LogCrypto.decrypt(blob, "甲乙丙丁".toCharArray());
            fail("tampered header");
        } catch (javax.crypto.AEADBadTagException expected) {
        }
    }

    /**
     * Waits for an empty task on Maintenance.WORKER. The test relies on jobs submitted earlier
     * having finished by then. It then idles the main looper so results posted back, such as
     * toasts, appear.
     */
    private static void drain() throws Exception {
        Maintenance.WORKER.submit(() -> { }).get();
        idle();
    }

    private static String message() {
        // Idling first lets a dialog posted by the click exist before it is read.
        idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void press(int which) {
        // Idles before the click so the dialog is shown, and after it so the button's handler
        // effects have run.
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        idle();
    }

    private static View tagged(Activity activity, String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    private static void type(Activity activity, String tag, String text) {
        ((EditText) tagged(activity, tag)).setText(text);
    }

    private static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches labels containing the text, ignoring case, and the first match
        // in tree order is clicked. A label contained in another label can therefore hit the wrong
        // view.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
