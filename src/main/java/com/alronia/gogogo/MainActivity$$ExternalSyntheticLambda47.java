/*
 * Dialog click listener that passes the index of the tapped quick-menu item to
 * MainActivity.handleHomeQuickMenu and ignores the dialog itself.
 */
package com.alronia.gogogo;

import android.content.DialogInterface;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda47 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda47(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.f$0.handleHomeQuickMenu(i);
    }
}
