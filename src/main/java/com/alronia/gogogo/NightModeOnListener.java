package com.alronia.gogogo;

import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Click listener bound to one SettingsActivity that calls applyNightMode with MODE_NIGHT_YES on any click;
 * siblings in this package pass MODE_NIGHT_FOLLOW_SYSTEM and MODE_NIGHT_NO.
 */
public final class NightModeOnListener implements View.OnClickListener {
    public final SettingsActivity activity;

    public NightModeOnListener(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }

    @Override
    public void onClick(View view) {
        activity.applyNightMode(AppCompatDelegate.MODE_NIGHT_YES);
    }
}
