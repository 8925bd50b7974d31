/*
 * Runnable that calls statTick and then statPost on the captured RouteRunActivity, always in that
 * order, on every run.
 */
package com.alronia.gogogo;

public final /* synthetic */ class RouteRunActivity$$ExternalSyntheticLambdaStat implements Runnable {
    public final /* synthetic */ RouteRunActivity f$0;

    public /* synthetic */ RouteRunActivity$$ExternalSyntheticLambdaStat(RouteRunActivity routeRunActivity) {
        this.f$0 = routeRunActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        RouteRunActivity activity = this.f$0;
        activity.statTick();
        activity.statPost();
    }
}
