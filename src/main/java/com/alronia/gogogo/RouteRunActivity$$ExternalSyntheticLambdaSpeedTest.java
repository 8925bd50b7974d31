/*
 * Runnable carrying a RouteRunActivity and an int flag: flag 1 runs speedTestDone, and any other
 * value runs speedTestRestore, so one class serves both scheduled steps.
 */
package com.alronia.gogogo;

public final /* synthetic */ class RouteRunActivity$$ExternalSyntheticLambdaSpeedTest implements Runnable {
    public final /* synthetic */ RouteRunActivity f$0;
    public final /* synthetic */ int f$1;

    public /* synthetic */ RouteRunActivity$$ExternalSyntheticLambdaSpeedTest(RouteRunActivity routeRunActivity, int i) {
        this.f$0 = routeRunActivity;
        this.f$1 = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        RouteRunActivity activity = this.f$0;
        if (this.f$1 == 1) {
            activity.speedTestDone();
            return;
        }
        activity.speedTestRestore();
    }
}
