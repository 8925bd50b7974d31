/*
 * Long-click listener that forwards the long press to MainActivity.showHomeQuickMenu and returns
 * its result, which tells Android whether the press was consumed.
 */
package com.alronia.gogogo;

import android.view.View;

public final class HomeQuickMenuLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;

    public HomeQuickMenuLongClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final boolean onLongClick(View view) {
        return this.activity.showHomeQuickMenu();
    }
}
