/*
 * Runnable that calls statTick and then statPost on the captured RouteRunActivity, always in that
 * order, on every run.
 */
package com.alronia.gogogo;

public final class RouteStatTick implements Runnable {
    public final RouteRunActivity activity;

    public RouteStatTick(RouteRunActivity routeRunActivity) {
        this.activity = routeRunActivity;
    }

    @Override
    public final void run() {
        this.activity.statTick();
        this.activity.statPost();
    }
}
