/*
 * Runnable carrying a RouteRunActivity and an int step: step 1 runs speedTestDone, and any other
 * value runs speedTestRestore, so one class serves both scheduled steps.
 */
package com.alronia.gogogo;

public final class RouteSpeedTestStep implements Runnable {
    public final RouteRunActivity activity;
    public final int step;

    public RouteSpeedTestStep(RouteRunActivity routeRunActivity, int step) {
        this.activity = routeRunActivity;
        this.step = step;
    }

    @Override
    public final void run() {
        if (this.step == 1) {
            this.activity.speedTestDone();
            return;
        }
        this.activity.speedTestRestore();
    }
}
