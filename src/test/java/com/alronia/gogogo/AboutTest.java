package com.alronia.gogogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The about screen: version, tech info, sharing the APK or the link, back. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Borrows FeedbackLogTest's setup step on a new instance, so the share tests start from the
     * same file-provider state.
     */
    @Before
    public void freshFileProviderRoots() throws Exception {
        new FeedbackLogTest().freshFileProviderRoots();
    }

    /**
     * Item 0 is the APK share and item 1 the link share.
     */
    private static Intent share(AboutActivity activity, int item) {
        activity.findViewById(R.id.btn_about_share).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the real share intent in EXTRA_INTENT. No started activity yields
        // null.
        return chooser == null ? null : chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void aboutShowsVersionCopiesInfoSharesAndGoesBack() throws Exception {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        // the white navigation bar keeps dark icons, like the status bar
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Exactly these two flags are set, with no others.
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, flags);
        // The version text and the copied info are both tied to version 1.18.2.
        assertEquals("版本 1.18.2", ((TextView) activity.findViewById(R.id.tvAboutVersion)).getText().toString());
        activity.findViewById(R.id.rowCopyTechInfo).performClick();
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().contains("版本：1.18.2"));
        assertEquals("已复制，方便反馈问题和快速获得帮助", ShadowToast.getTextOfLatestToast());

        Intent link = share(activity, 1);
        assertEquals("莹星路线·NFC v" + BuildConfig.VERSION_NAME + "，下载：" + BuildConfig.DOWNLOAD_URL, link.getStringExtra(Intent.EXTRA_TEXT));

        // no installed APK to copy: the share fails with its toast
        activity.getApplicationInfo().sourceDir = new File(ctx.getFilesDir(), "missing.apk").getPath();
        assertEquals(null, share(activity, 0));
        assertEquals("没有可用的分享应用", ShadowToast.getTextOfLatestToast());

        // Fake APK bytes: the share copies them to share-luxian.apk in the cache and sends a
        // FileProvider URI with the APK MIME type.
        File apk = new File(ctx.getFilesDir(), "base.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write("PK-apk-bytes".getBytes());
        }
        activity.getApplicationInfo().sourceDir = apk.getPath();
        Intent apkShare = share(activity, 0);
        Uri uri = apkShare.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.fyguiji.prp.fileProvider", uri.getAuthority());
        assertEquals("application/vnd.android.package-archive", apkShare.getType());
        // The copy is compared byte for byte with what was written.
        assertEquals("PK-apk-bytes", new String(Files.readAllBytes(new File(ctx.getCacheDir(), "share-luxian.apk").toPath())));

        activity.findViewById(R.id.btnBack).performClick();
        // Back finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
