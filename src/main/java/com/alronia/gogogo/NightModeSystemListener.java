package com.alronia.gogogo;

import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Click listener bound to one SettingsActivity that calls its applyNightMode with
 * MODE_NIGHT_FOLLOW_SYSTEM on any click; the two sibling listeners pass MODE_NIGHT_NO and MODE_NIGHT_YES.
 */
public final class NightModeSystemListener implements View.OnClickListener {
    public final SettingsActivity activity;

    public NightModeSystemListener(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }

    @Override
    public void onClick(View view) {
        activity.applyNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }
}
