package com.alronia.gogogo;

import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Click listener bound to one SettingsActivity that calls applyNightMode with MODE_NIGHT_NO on any click,
 * ignoring which view was tapped or its state.
 */
public final class NightModeOffListener implements View.OnClickListener {
    public final SettingsActivity activity;

    public NightModeOffListener(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }

    @Override
    public void onClick(View view) {
        activity.applyNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }
}
