/*
 * Long-click listener that forwards the long press to MainActivity.showHomeQuickMenu and returns
 * its result, which tells Android whether the press was consumed.
 */
package com.alronia.gogogo;

import android.view.View;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda46 implements View.OnLongClickListener {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda46(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        return this.f$0.showHomeQuickMenu();
    }
}
