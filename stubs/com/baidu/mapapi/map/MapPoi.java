/*
 * Stand-in for the Baidu map SDK (not served to this build): a point of interest on the map. The
 * stand-in map shows no POIs, so only the SDK hands these out.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapPoi {
    private final LatLng position;

    MapPoi(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }
}
