package com.alronia.gogogo;

import android.view.View;

/**
 * Click listener bound to one SettingsActivity that calls applyNightMode with 2 on any click;
 * siblings in this package pass -1 and 1.
 */
public final /* synthetic */ class SettingsActivity$$ExternalSyntheticLambda64 implements View.OnClickListener {
    public final /* synthetic */ SettingsActivity f$0;

    public /* synthetic */ SettingsActivity$$ExternalSyntheticLambda64(SettingsActivity settingsActivity) {
        this.f$0 = settingsActivity;
    }

    @Override
    public void onClick(View view) {
        f$0.applyNightMode(2);
    }
}
