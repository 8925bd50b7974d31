/*
 * Dialog click listener for the batch-delete confirmation: it runs
 * RouteActivity.performMultiDelete whatever button index is reported.
 */
package com.alronia.gogogo;

import android.content.DialogInterface;

public final class RouteMultiDeleteListener implements DialogInterface.OnClickListener {
    public final RouteActivity activity;

    public RouteMultiDeleteListener(RouteActivity routeActivity) {
        this.activity = routeActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.performMultiDelete();
    }
}
