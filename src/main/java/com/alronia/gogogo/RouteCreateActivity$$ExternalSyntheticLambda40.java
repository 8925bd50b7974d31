/*
 * Dialog click listener that reads the captured EditText's text when the button is clicked, not
 * when the listener is created, and hands it to RouteCreateActivity.yxApplyImported. The dialog
 * and the button index are ignored.
 */
package com.alronia.gogogo;

import android.content.DialogInterface;
import android.widget.EditText;

public final /* synthetic */ class RouteCreateActivity$$ExternalSyntheticLambda40 implements DialogInterface.OnClickListener {
    public final /* synthetic */ RouteCreateActivity f$0;
    public final /* synthetic */ EditText f$1;

    public /* synthetic */ RouteCreateActivity$$ExternalSyntheticLambda40(RouteCreateActivity routeCreateActivity, EditText editText) {
        this.f$0 = routeCreateActivity;
        this.f$1 = editText;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        String text = this.f$1.getText().toString();
        this.f$0.yxApplyImported(text);
    }
}
