/*
 * Turns a SeekBar's progress into a speed for RouteRunActivity: each step adds 0.1 to a floor of
 * 0.5, so progress 0 gives 0.5 and progress 25 gives 3.0. User drags update the activity live, and
 * the final value goes to the service once, when the drag ends.
 */
package com.alronia.gogogo;

import android.widget.SeekBar;

public final /* synthetic */ class RouteRunActivity$$ExternalSyntheticLambdaSb implements SeekBar.OnSeekBarChangeListener {
    public final /* synthetic */ RouteRunActivity f$0;

    public /* synthetic */ RouteRunActivity$$ExternalSyntheticLambdaSb(RouteRunActivity routeRunActivity) {
        this.f$0 = routeRunActivity;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        // Changes made through setProgress in code report fromUser as false and are skipped here.
        if (z) {
            this.f$0.applySpeedFromBar(i * 0.1 + 0.5);
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStopTrackingTouch(SeekBar seekBar) {
        double speed = seekBar.getProgress() * 0.1 + 0.5;
        this.f$0.pushSpeedToService(speed);
    }
}
