/*
 * Dialog click listener that passes the index of the tapped quick-menu item to
 * MainActivity.handleHomeQuickMenu and ignores the dialog itself.
 */
package com.alronia.gogogo;

import android.content.DialogInterface;

public final class HomeQuickMenuItemListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public HomeQuickMenuItemListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.handleHomeQuickMenu(which);
    }
}
