/*
 * Long-click listener for route list rows. It opens RouteActivity's action menu for the pressed
 * position and returns true, so the press counts as consumed and no ordinary item click follows.
 */
package com.alronia.gogogo;

import android.view.View;
import android.widget.AdapterView;

public final /* synthetic */ class RouteActivity$$ExternalSyntheticLambda60 implements AdapterView.OnItemLongClickListener {
    public final /* synthetic */ RouteActivity f$0;

    public /* synthetic */ RouteActivity$$ExternalSyntheticLambda60(RouteActivity routeActivity) {
        this.f$0 = routeActivity;
    }

    @Override // android.widget.AdapterView.OnItemLongClickListener
    public final boolean onItemLongClick(AdapterView adapterView, View view, int i, long j) {
        this.f$0.openRouteMenu(i);
        return true;
    }
}
