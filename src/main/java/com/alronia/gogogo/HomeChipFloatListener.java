/*
 * Click listener that ignores the clicked view and calls MainActivity.onHomeChipFloat on the
 * activity captured at construction.
 */
package com.alronia.gogogo;

import android.view.View;

public final class HomeChipFloatListener implements View.OnClickListener {
    public final MainActivity activity;

    public HomeChipFloatListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onHomeChipFloat();
    }
}
