/*
 * Starts the app in its host (Robolectric) and prints what the screen shows. Without a name it
 * starts the manifest's launcher activity; -Dstart=<activity class> starts that one instead:
 *   mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dstart=com.alronia.gogogo.AboutActivity]
 */
package com.alronia.gogogo;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void startShowsFirstScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String name = System.getProperty("start", "");
        // An empty property means the manifest's launcher intent is used. Otherwise the named
        // class is set directly on a new intent.
        Intent intent = name.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent().setClassName(context, name);
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idling lets work posted during setup run, including dialogs shown from it, before the
        // texts are collected.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        // Dialogs have their own windows outside the activity's decor view, so each one still
        // showing is collected separately.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) collect(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println("== " + type.getName() + " ==");
        for (String text : texts) System.out.println(text);
        // An empty list means nothing readable was on screen, and the run fails.
        assertFalse(texts.isEmpty());
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and EditTexts are TextViews, so their labels and contents are collected too.
        // Blank text is dropped after trimming.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
