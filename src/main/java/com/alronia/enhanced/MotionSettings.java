/*
 * UI side of the motion settings kept in the yx_motion preferences. attachSpeed ties a speed
 * screen's checkbox to random.speed_on (read by MotionEngine.routeSpeed, off unless stored) and
 * shows the random.speed_percent amplitude on it and in the speed field's hint (a screen without
 * a speed field, such as the tools page, passes null). fitFloating keeps a floating window no
 * wider than 90% of the screen and its corner on the screen.
 */
package com.alronia.enhanced;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

/** Random-speed switch and floating window sizing. */
public final class MotionSettings {
    private MotionSettings() {}

    public static void attachSpeed(Context context, CheckBox checkBox, EditText speed) {
        SharedPreferences prefs = context.getSharedPreferences("yx_motion", Context.MODE_PRIVATE);
        // Same clamp and default as MotionEngine, so the label shows the amplitude really used.
        int percent = Math.max(1, Math.min(50, prefs.getInt("random.speed_percent", 10)));
        checkBox.setText("速度随机浮动 ±" + percent + "%");
        String varied = "基准速度 m/s（±" + percent + "%）";
        checkBox.setChecked(prefs.getBoolean("random.speed_on", false));
        if (speed != null) speed.setHint(checkBox.isChecked() ? varied : "速度 m/s");
        checkBox.setOnCheckedChangeListener((button, on) -> {
            prefs.edit().putBoolean("random.speed_on", on).apply();
            if (speed != null) speed.setHint(on ? varied : "速度 m/s");
        });
    }

    public static void fitFloating(Service service, View view, WindowManager.LayoutParams params) {
        DisplayMetrics metrics = service.getResources().getDisplayMetrics();
        view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST));
        params.width = Math.min(view.getMeasuredWidth(), metrics.widthPixels * 9 / 10);
        params.x = Math.max(0, Math.min(params.x, metrics.widthPixels - params.width));
        params.y = Math.max(0, Math.min(params.y, metrics.heightPixels - view.getMeasuredHeight()));
        if (view.isAttachedToWindow()) ((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(view, params);
    }
}
