/*
 * Stand-in for the Baidu map SDK (not served to this build): a camera change, a new centre and,
 * when set, a new zoom level (NaN keeps the current one).
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate {
    final LatLng target;
    final float zoom;

    MapStatusUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
