/*
 * Dialog click listener for the batch-delete confirmation: it runs
 * RouteActivity.performMultiDelete whatever button index is reported.
 */
package com.alronia.gogogo;

import android.content.DialogInterface;

public final /* synthetic */ class RouteActivity$$ExternalSyntheticLambda61 implements DialogInterface.OnClickListener {
    public final /* synthetic */ RouteActivity f$0;

    public /* synthetic */ RouteActivity$$ExternalSyntheticLambda61(RouteActivity routeActivity) {
        this.f$0 = routeActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.f$0.performMultiDelete();
    }
}
