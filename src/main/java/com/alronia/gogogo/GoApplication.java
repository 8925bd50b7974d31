/*
 * The application object named in the manifest. It installs CrashLogger as the default uncaught
 * exception handler, chaining whatever handler was there before, then starts EnhancedRuntime
 * (which puts Maintenance's handler in front and hooks every activity), and applies the night mode
 * kept by SettingsActivity. Memory pressure is handed to EnhancedRuntime.trim.
 */
package com.alronia.gogogo;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import com.alronia.enhanced.EnhancedRuntime;

public class GoApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogger(this, Thread.getDefaultUncaughtExceptionHandler()));
        EnhancedRuntime.init(this);
        AppCompatDelegate.setDefaultNightMode(getSharedPreferences("yx_settings_sections", MODE_PRIVATE)
                .getInt(SettingsActivity.KEY_NIGHT_MODE, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM));
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        EnhancedRuntime.trim(this, level);
    }
}
