/*
 * View click listener that captures a RouteCreateActivity, an EditText and a platform AlertDialog
 * when it is created. On each click it passes that same field and dialog to yxConfirmSaveName; the
 * clicked view itself is ignored.
 */
package com.alronia.gogogo;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

public final class RouteSaveNameListener implements View.OnClickListener {
    public final RouteCreateActivity activity;
    public final EditText input;
    public final AlertDialog dialog;

    public RouteSaveNameListener(RouteCreateActivity routeCreateActivity, EditText input, AlertDialog dialog) {
        this.activity = routeCreateActivity;
        this.input = input;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.activity.yxConfirmSaveName(this.input, this.dialog);
    }
}
