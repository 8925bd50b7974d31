/*
 * View click listener that captures a RouteCreateActivity, an EditText and a platform AlertDialog
 * when it is created. On each click it passes that same field and dialog to yxConfirmSaveName; the
 * clicked view itself is ignored.
 */
package com.alronia.gogogo;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

public final /* synthetic */ class RouteCreateActivity$$ExternalSyntheticLambda5 implements View.OnClickListener {
    public final /* synthetic */ RouteCreateActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ AlertDialog f$2;

    public /* synthetic */ RouteCreateActivity$$ExternalSyntheticLambda5(RouteCreateActivity routeCreateActivity, EditText editText, AlertDialog alertDialog) {
        this.f$0 = routeCreateActivity;
        this.f$1 = editText;
        this.f$2 = alertDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.f$0.yxConfirmSaveName(this.f$1, this.f$2);
    }
}
