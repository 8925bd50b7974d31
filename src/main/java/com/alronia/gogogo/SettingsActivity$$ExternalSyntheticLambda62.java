package com.alronia.gogogo;

import android.view.View;

/**
 * Click listener bound to one SettingsActivity that calls its applyNightMode with -1 on any click;
 * the two sibling listeners pass 1 and 2.
 */
public final /* synthetic */ class SettingsActivity$$ExternalSyntheticLambda62 implements View.OnClickListener {
    public final /* synthetic */ SettingsActivity f$0;

    public /* synthetic */ SettingsActivity$$ExternalSyntheticLambda62(SettingsActivity settingsActivity) {
        this.f$0 = settingsActivity;
    }

    @Override
    public void onClick(View view) {
        f$0.applyNightMode(-1);
    }
}
