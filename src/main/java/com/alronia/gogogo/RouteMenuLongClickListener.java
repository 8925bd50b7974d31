/*
 * Long-click listener for route list rows. It opens RouteActivity's action menu for the pressed
 * position and returns true, so the press counts as consumed and no ordinary item click follows.
 */
package com.alronia.gogogo;

import android.view.View;
import android.widget.AdapterView;

public final class RouteMenuLongClickListener implements AdapterView.OnItemLongClickListener {
    public final RouteActivity activity;

    public RouteMenuLongClickListener(RouteActivity routeActivity) {
        this.activity = routeActivity;
    }

    @Override
    public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        this.activity.openRouteMenu(position);
        return true;
    }
}
