/*
 * Turns a SeekBar's progress into a speed for RouteRunActivity: each step adds 0.1 to a floor of
 * 0.5, so progress 0 gives 0.5 and progress 25 gives 3.0. User drags update the activity live, and
 * the final value goes to the service once, when the drag ends.
 */
package com.alronia.gogogo;

import android.widget.SeekBar;

public final class RouteSpeedBarListener implements SeekBar.OnSeekBarChangeListener {
    public final RouteRunActivity activity;

    public RouteSpeedBarListener(RouteRunActivity routeRunActivity) {
        this.activity = routeRunActivity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made through setProgress in code report fromUser as false and are skipped here.
        if (fromUser) {
            this.activity.applySpeedFromBar(progress * 0.1 + 0.5);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        this.activity.pushSpeedToService(seekBar.getProgress() * 0.1 + 0.5);
    }
}
