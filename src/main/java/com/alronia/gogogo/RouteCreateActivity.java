/*
 * Draw screen: each map tap adds a route point, and the point count and length follow every
 * change. Undo drops the last point, clear drops them all, and import replaces them with points
 * text checked by RouteParser. Save needs at least two points and a name; the route goes to
 * DataBaseRoute in the stored form, a JSON array of {"lat","lng"} in the map's BD-09 (RouteRunActivity
 * converts them to WGS-84 for ServiceGo).
 */
package com.alronia.gogogo;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.alronia.database.DataBaseRoute;
import com.alronia.enhanced.RouteParser;
import com.alronia.sync.Names;
import com.alronia.sync.SyncReporter;
import com.alronia.utils.GoUtils;
import com.alronia.utils.MapUtils;
import com.alronia.utils.ThemeColorUtils;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Every point is kept and drawn in BD-09 as {lng, lat}, the reverse of LatLng's (lat, lng) order,
 * so each use swaps the indices.
 */
public class RouteCreateActivity extends BaseActivity {
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private TextView mTvPointCount;
    private TextView mTvLength;
    // 路线点 (BD-09, {lng, lat})
    private final List<double[]> mPoints = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeColorUtils.applyWindow(this);
        setContentView(R.layout.activity_route_create);
        mTvPointCount = findViewById(R.id.tv_create_point_count);
        mTvLength = findViewById(R.id.tv_create_length);
        mMapView = findViewById(R.id.map_create);
        mMapView.showZoomControls(false);
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        // startPoint already returns BD-09 {lng, lat}, so only the index swap is needed here.
        double[] start = startPoint();
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(start[1], start[0]), 17));
        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                mPoints.add(new double[]{latLng.longitude, latLng.latitude});
                refreshRoute();
            }

            @Override
            public void onMapPoiClick(MapPoi mapPoi) {
                // A tap on a point of interest adds that point's position, just as a tap on an
                // empty spot of the map would.
                if (mapPoi != null && mapPoi.getPosition() != null) {
                    onMapClick(mapPoi.getPosition());
                }
            }
        });
        findViewById(R.id.btnCreateBack).setOnClickListener(v -> finish());
        findViewById(R.id.btn_create_undo).setOnClickListener(v -> undoPoint());
        findViewById(R.id.btn_create_clear).setOnClickListener(v -> {
            mPoints.clear();
            refreshRoute();
            GoUtils.DisplayToast(this, getString(R.string.ui_route_create_cleared));
        });
        findViewById(R.id.btn_create_import).setOnClickListener(v -> showImportDialog());
        findViewById(R.id.btn_create_save).setOnClickListener(v -> showSaveDialog());
        ThemeColorUtils.applyViewTree(this, findViewById(android.R.id.content));
        // The first call sets the count and length labels for an empty route before any tap.
        refreshRoute();
    }

    // 起始视野：最近一次定位，没有时用默认坐标 (WGS-84)，转换为 BD-09
    private double[] startPoint() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location last = ((LocationManager) getSystemService(LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) return MapUtils.wgs2bd09(last.getLongitude(), last.getLatitude());
        }
        // Falls back to the same default as the home screen when the fine location permission is
        // missing or no GPS fix exists.
        return MapUtils.wgs2bd09(117.027707, 36.667662);
    }

    /** Redraws one marker per point and shows the count and the length in km. */
    private void refreshRoute() {
        // Clearing first removes all old markers, so undo and clear leave none behind.
        mBaiduMap.clear();
        double km = 0;
        for (int i = 0; i < mPoints.size(); i++) {
            double[] p = mPoints.get(i);
            mBaiduMap.addOverlay(new MarkerOptions().position(new LatLng(p[1], p[0])).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding)));
            // The length is the sum of the straight legs between consecutive points; for example,
            // legs of 0.4 km and 0.6 km give 1.0.
            if (i > 0) km += GeoStat.distKm(mPoints.get(i - 1)[1], mPoints.get(i - 1)[0], p[1], p[0]);
        }
        mTvPointCount.setText(getString(R.string.ui_route_create_point_count, mPoints.size()));
        mTvLength.setText(getString(R.string.ui_draw_length, km));
    }

    private void undoPoint() {
        if (mPoints.isEmpty()) {
            GoUtils.DisplayToast(this, getString(R.string.ui_route_create_no_points));
            return;
        }
        // Removes only the most recently added point, so repeated undos step back in tap order.
        mPoints.remove(mPoints.size() - 1);
        refreshRoute();
    }

    private void showImportDialog() {
        EditText input = new EditText(this);
        input.setHint("[{\"lat\":36.667662,\"lng\":117.027707}, …]");
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.ui_route_import_title))
                .setView(input)
                .setPositiveButton(android.R.string.ok, new RouteImportListener(this, input))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Replaces the points with the imported ones; text RouteParser refuses changes nothing. */
    void yxApplyImported(String text) {
        List<double[]> points;
        try {
            points = RouteParser.parse(text);
        } catch (Exception e) {
            GoUtils.DisplayToast(this, "坐标文本无效，格式为 [{\"lat\":…,\"lng\":…}, …]");
            return;
        }
        // The old points are dropped only after parsing succeeds, so a refused import keeps the
        // current route.
        mPoints.clear();
        mPoints.addAll(points);
        refreshRoute();
        // Moves the view to the first imported point without changing the zoom.
        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(points.get(0)[1], points.get(0)[0])));
        GoUtils.DisplayToast(this, getString(R.string.ui_route_import_success));
    }

    private void showSaveDialog() {
        // A route needs at least two points, so there is at least one leg.
        if (mPoints.size() < 2) {
            GoUtils.DisplayToast(this, getString(R.string.ui_route_create_need_points));
            return;
        }
        EditText input = new EditText(this);
        input.setHint(getString(R.string.ui_route_create_save_hint));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.ui_route_create_save_title))
                .setView(input)
                .setPositiveButton(getString(R.string.ui_route_create_save), null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // Set after show so that a refused name leaves the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new RouteSaveNameListener(this, input, dialog));
    }

    void yxConfirmSaveName(EditText input, AlertDialog dialog) {
        String name = input.getText().toString().trim();
        if (name.isEmpty()) {
            input.setError(getString(R.string.ui_route_create_name_empty));
            return;
        }
        // A name refused by Names.validate returns without dismissing the dialog, so the user can
        // edit it.
        if (!Names.validate(this, name)) return;
        long id;
        try {
            JSONArray json = new JSONArray();
            // The stored form writes lat before lng, matching the import hint, although the list
            // keeps lng first.
            for (double[] p : mPoints) json.put(new JSONObject().put("lat", p[1]).put("lng", p[0]));
            DataBaseRoute db = new DataBaseRoute(this);
            id = db.saveRoute(name, json.toString());
            db.close();
        } catch (JSONException e) {
            // A JSON failure takes the same path as a negative ID from saveRoute: a failure toast,
            // with the dialog left open.
            id = -1;
        }
        if (id < 0) {
            GoUtils.DisplayToast(this, getString(R.string.ui_route_create_save_failed));
            return;
        }
        // The route sync starts only after a successful save, and the dialog closes only then.
        SyncReporter.triggerRouteSync();
        dialog.dismiss();
        GoUtils.DisplayToast(this, getString(R.string.ui_route_create_save_success));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The map view follows the activity lifecycle: it resumes after the activity and pauses
        // and is destroyed before it.
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mMapView.onDestroy();
        super.onDestroy();
    }
}
