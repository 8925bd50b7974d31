package com.alronia.gogogo;

import android.view.View;

/**
 * Click listener bound to one SettingsActivity that calls applyNightMode with 1 on any click,
 * ignoring which view was tapped or its state.
 */
public final /* synthetic */ class SettingsActivity$$ExternalSyntheticLambda63 implements View.OnClickListener {
    public final /* synthetic */ SettingsActivity f$0;

    public /* synthetic */ SettingsActivity$$ExternalSyntheticLambda63(SettingsActivity settingsActivity) {
        this.f$0 = settingsActivity;
    }

    @Override
    public void onClick(View view) {
        f$0.applyNightMode(1);
    }
}
