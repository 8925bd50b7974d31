/*
 * Stand-in for the Baidu map SDK (not served to this build): the map controller of a MapView. It
 * keeps what it is given (map type, centre and zoom, overlays, click listener) and asks its view
 * to redraw; animated camera changes apply at once.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);

        void onMapPoiClick(MapPoi mapPoi);
    }

    private final MapView view;
    int mapType = MAP_TYPE_NORMAL;
    // The SDK opens on Beijing at zoom 12 until a status is set.
    LatLng target = new LatLng(39.914935, 116.403119);
    float zoom = 12f;
    final List<OverlayOptions> overlays = new ArrayList<>();
    OnMapClickListener clickListener;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        view.invalidate();
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (update == null) return;
        if (update.target != null) target = update.target;
        if (!Float.isNaN(update.zoom)) zoom = Math.max(3f, Math.min(21f, update.zoom));
        view.invalidate();
    }

    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    public void addOverlay(OverlayOptions options) {
        overlays.add(options);
        view.invalidate();
    }

    public void clear() {
        overlays.clear();
        view.invalidate();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }
}
