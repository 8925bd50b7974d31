/*
 * Long-click listener holding one SettingsActivity that passes it to AppShare.copyId, returning
 * true so the long press is consumed and no click follows.
 */
package com.alronia.gogogo;

import android.view.View;

public final /* synthetic */ class SettingsActivity$$ExternalSyntheticLambda60 implements View.OnLongClickListener {
    public final /* synthetic */ SettingsActivity f$0;

    public /* synthetic */ SettingsActivity$$ExternalSyntheticLambda60(SettingsActivity settingsActivity) {
        this.f$0 = settingsActivity;
    }

    @Override
    public final boolean onLongClick(View view) {
        AppShare.copyId(f$0);
        return true;
    }
}
