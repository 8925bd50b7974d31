/*
 * Opens SettingsActivity and presses its controls, finding most of them by the start of their
 * visible text through a depth-first search of the window's views. It then checks stored
 * preferences, AppCompat's default night mode, status-bar colours, toasts and the clipboard.
 * Settings must survive reopening the screen, and the install-id card reads a value the test
 * writes straight into shared preferences. Because night mode is global, each test first empties
 * AppCompat's set of live delegates and afterwards sets the mode back to follow-system.
 */
package com.alronia.gogogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.alronia.enhanced.TagArchive;
import com.alronia.utils.ThemeColorUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collection;

/** The settings screen: night mode, accent colour, install-id card, NFC switches, version label. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** AppCompat re-applies a new night mode to every live delegate, also those of earlier tests' activities. */
    @Before
    public void forgetEarlierActivities() throws Exception {
        // Reflection reaches the private static delegate collection so that earlier activities are
        // not recreated when this test changes night mode.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
    }

    @After
    public void resetNightMode() {
        // Night mode is process-wide, so restoring it keeps later tests from starting in dark
        // mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private static SettingsActivity open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idles so that work posted during setup, such as filling labels, has run.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The first view under root whose text starts with prefix. */
    static <T extends TextView> T text(View root, Class<T> type, String prefix) {
        // Checks the node before its children, so the first match in layout order wins. A prefix
        // match still finds labels with trailing text, and the result is null when nothing
        // matches.
        if (type.isInstance(root) && ((TextView) root).getText().toString().startsWith(prefix)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = text(((ViewGroup) root).getChildAt(i), type, prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <T extends TextView> T view(SettingsActivity activity, Class<T> type, String prefix) {
        return text(activity.getWindow().getDecorView(), type, prefix);
    }

    private static String shown(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void nightModeAccentAndNfcSwitchesAreKeptAndTheVersionShows() throws Exception {
        SettingsActivity activity = open();
        // The version label is "v" followed by the package's versionName.
        assertEquals("v" + ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName,
                shown(activity, R.id.tvAppVersion));
        // Choosing dark sets the global mode to MODE_NIGHT_YES and toasts that the new settings
        // apply; reopening shows that choice still checked.
        view(activity, CompoundButton.class, "深色").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals("已应用新的界面设置", ShadowToast.getTextOfLatestToast());

        activity = open();
        assertTrue(view(activity, CompoundButton.class, "深色").isChecked());
        view(activity, CompoundButton.class, "跟随系统").performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        // Follow-system is stored as -1 under KEY_NIGHT_MODE, the same int as
        // MODE_NIGHT_FOLLOW_SYSTEM.
        assertEquals(-1, ThemeColorUtils.getThemePrefs(ctx).getInt(SettingsActivity.KEY_NIGHT_MODE, 0));

        // rgb(109, 40, 217) is 0x6D, 0x28, 0xD9, which is the hex the current-colour label shows.
        int purple = Color.rgb(109, 40, 217);
        view(activity, TextView.class, "星夜紫").performClick();
        assertEquals(purple, ThemeColorUtils.getAccentColor(ctx));
        assertEquals(ThemeColorUtils.surface(purple), activity.getWindow().getStatusBarColor());
        assertTrue(view(activity, TextView.class, "当前主题色").getText().toString().contains("星夜紫（#6D28D9）"));
        // A newly opened TutorialActivity gets the same status-bar colour, so the accent reaches
        // other screens too.
        assertEquals(ThemeColorUtils.surface(purple), Robolectric.setupActivity(TutorialActivity.class).getWindow().getStatusBarColor());
        view(activity, TextView.class, "恢复默认").performClick();
        assertEquals(ThemeColorUtils.DEFAULT_COLOR, ThemeColorUtils.getAccentColor(ctx));
        assertEquals(ThemeColorUtils.surface(ThemeColorUtils.DEFAULT_COLOR), activity.getWindow().getStatusBarColor());

        String archive = "读取到无链接标签时自动存档";
        // Auto-archive starts on. Turning it off makes TagArchive.save store nothing, and turning
        // it back on lets the same save add one entry.
        assertTrue(view(activity, CompoundButton.class, archive).isChecked());
        view(activity, CompoundButton.class, archive).performClick();
        view(activity, CompoundButton.class, "跳转成功后提示").performClick();
        // The jump notice is stored under settings_nfc_jump_notice with true as the default, and
        // both switches keep their state after reopening.
        assertFalse(ThemeColorUtils.getThemePrefs(ctx).getBoolean("settings_nfc_jump_notice", true));
        TagArchive.save(ctx, "04A1B2", "com.example.door", "门禁卡");
        assertEquals(0, TagArchive.load(ctx).length());
        activity = open();
        assertFalse(view(activity, CompoundButton.class, "跳转成功后提示").isChecked());
        assertFalse(view(activity, CompoundButton.class, archive).isChecked());
        view(activity, CompoundButton.class, archive).performClick();
        TagArchive.save(ctx, "04A1B2", "com.example.door", "门禁卡");
        assertEquals(1, TagArchive.load(ctx).length());
    }

    @Test
    public void installIdCardShowsCopiesAndOpensTheId() {
        SettingsActivity activity = open();
        View card = activity.findViewById(R.id.card_install_id);
        // With no install id stored, the short label shows a placeholder and a long press only
        // toasts.
        assertEquals("暂未生成", shown(activity, R.id.tv_install_short));
        card.performLongClick();
        assertEquals("暂未生成安装标识", ShadowToast.getTextOfLatestToast());

        ctx.getSharedPreferences("luxian_remote_v1", Context.MODE_PRIVATE).edit()
                .putString("install_id", "abcdef0123456789").putLong("install_at", 1700000000000L).commit();
        activity = open();
        card = activity.findViewById(R.id.card_install_id);
        // The short form is the last eight characters of the id.
        assertEquals("23456789", shown(activity, R.id.tv_install_short));
        // A long press reports that it handled the event and copies the full id.
        assertTrue(card.performLongClick());
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("abcdef0123456789", cm.getPrimaryClip().getItemAt(0).getText().toString());
        // A plain click shows a dialog whose message holds the full id below a label line.
        card.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("完整标识：\nabcdef0123456789"));
    }
}
