/*
 * Dialog click listener that reads the captured EditText's text when the button is clicked, not
 * when the listener is created, and hands it to RouteCreateActivity.yxApplyImported. The dialog
 * and the button index are ignored.
 */
package com.alronia.gogogo;

import android.content.DialogInterface;
import android.widget.EditText;

public final class RouteImportListener implements DialogInterface.OnClickListener {
    public final RouteCreateActivity activity;
    public final EditText input;

    public RouteImportListener(RouteCreateActivity routeCreateActivity, EditText input) {
        this.activity = routeCreateActivity;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.yxApplyImported(this.input.getText().toString());
    }
}
