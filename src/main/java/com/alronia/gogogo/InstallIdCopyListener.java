/*
 * Long-click listener holding one SettingsActivity that passes it to AppShare.copyId, returning
 * true so the long press is consumed and no click follows.
 */
package com.alronia.gogogo;

import android.view.View;

public final class InstallIdCopyListener implements View.OnLongClickListener {
    public final SettingsActivity activity;

    public InstallIdCopyListener(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }

    @Override
    public final boolean onLongClick(View view) {
        AppShare.copyId(activity);
        return true;
    }
}
