/*
 * Click listener that ignores the clicked view and calls MainActivity.onHomeChipFloat on the
 * activity captured at construction.
 */
package com.alronia.gogogo;

import android.view.View;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda49 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda49(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.f$0.onHomeChipFloat();
    }
}
