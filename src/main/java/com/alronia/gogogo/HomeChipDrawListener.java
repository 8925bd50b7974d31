/*
 * Click listener that ignores the clicked view and calls MainActivity.onHomeChipDraw on the
 * activity captured at construction.
 */
package com.alronia.gogogo;

import android.view.View;

public final class HomeChipDrawListener implements View.OnClickListener {
    public final MainActivity activity;

    public HomeChipDrawListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onHomeChipDraw();
    }
}
