/*
 * An activity that lets the user pick a point on a Baidu map and send it to ServiceGo as the
 * device position, and optionally start a floating joystick from that point. Map taps and POI taps
 * go through selectPoint, which stores the point in BD-09 and draws a single marker. Pressing
 * teleport runs teleportSelectedPoint, which converts the point to WGS-84 and sends it by intent
 * and, once bound, through the ServiceGo binder. The map view follows the activity lifecycle, and
 * the service binding is released in onDestroy.
 */
package com.alronia.gogogo;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.alronia.service.FloatingJoystickService;
import com.alronia.service.ServiceGo;
import com.alronia.utils.GoUtils;
import com.alronia.utils.MapUtils;

public class JoystickTeleportActivity extends BaseActivity {
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private TextView mTvSelected;
    /**
     * Stays null until selectPoint accepts a point, and teleportSelectedPoint refuses to act while
     * it is null.
     */
    private LatLng mSelectedBdPoint;
    private boolean mSatelliteMode = false;
    private ServiceGo.ServiceGoBinder mServiceBinder;
    /**
     * Set only by mConnection, so it stays false until the binding finishes connecting.
     */
    private boolean isBound = false;
    // True from a successful bindService until unbindService, connected or not.
    private boolean mBindRequested = false;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes ServiceGo's onBind returns a ServiceGoBinder.
            mServiceBinder = (ServiceGo.ServiceGoBinder) service;
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBinder = null;
            isBound = false;
        }
    };

    private void bindGoService() {
        Intent intent = new Intent(this, ServiceGo.class);
        // The service is started before it is bound, so it keeps running after unbindService in
        // onDestroy.
        startService(intent);
        mBindRequested = bindService(intent, mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(getResources().getColor(R.color.ui_background, getTheme()));
        setContentView(R.layout.activity_joystick_control);
        findViewById(R.id.btnJoystickBack).setOnClickListener(v -> finish());
        mTvSelected = findViewById(R.id.tvJoystickSelected);
        Button btnTeleport = findViewById(R.id.btnJoystickTeleport);
        Button btnOpenJoystick = findViewById(R.id.btnJoystickOpen);
        TextView btnSatellite = findViewById(R.id.btnJoystickSatellite);
        initMap();
        bindGoService();
        if (btnTeleport != null) {
            btnTeleport.setOnClickListener(v -> teleportSelectedPoint(false));
        }
        if (btnOpenJoystick != null) {
            btnOpenJoystick.setOnClickListener(v -> teleportSelectedPoint(true));
        }
        if (btnSatellite != null) {
            btnSatellite.setOnClickListener(v -> toggleSatelliteMap());
        }
    }

    private void initMap() {
        mMapView = findViewById(R.id.map_joystick_select);
        // Without a map view, mBaiduMap stays null, so selectPoint and toggleSatelliteMap do
        // nothing.
        if (mMapView == null) {
            return;
        }
        mMapView.showZoomControls(false);
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        LatLng initialPoint = readInitialPoint();
        // The camera is not animated here because the next line sets the position and zoom 17 in
        // one step.
        selectPoint(initialPoint, false);
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(initialPoint, 17));
        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                selectPoint(latLng, true);
            }

            @Override
            public void onMapPoiClick(MapPoi mapPoi) {
                if (mapPoi != null && mapPoi.getPosition() != null) {
                    selectPoint(mapPoi.getPosition(), true);
                }
            }
        });
    }

    private LatLng readInitialPoint() {
        Intent intent = getIntent();
        if (intent != null) {
            double lat = intent.getDoubleExtra("lat", 0.0d);
            double lng = intent.getDoubleExtra("lng", 0.0d);
            // Both values must exceed 0.1 in magnitude. Missing extras read as 0.0 and fall
            // through, and so does a point such as lat 0.05 with lng 120.
            if (Math.abs(lat) > 0.1d && Math.abs(lng) > 0.1d) {
                // The extras are used as map coordinates without conversion, so callers must pass
                // BD-09 values.
                return new LatLng(lat, lng);
            }
        }
        // 默认坐标 (WGS-84)，转换为 BD-09
        double[] bd09 = MapUtils.wgs2bd09(117.027707,36.667662);
        // wgs2bd09 takes longitude then latitude and returns them in that order, so the indices
        // are swapped to build LatLng(lat, lng).
        return new LatLng(bd09[1], bd09[0]);
    }

    private void selectPoint(LatLng latLng, boolean moveCamera) {
        if (latLng == null || mBaiduMap == null) {
            return;
        }
        mSelectedBdPoint = latLng;
        // Clearing all overlays first keeps exactly one marker on the map.
        mBaiduMap.clear();
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding);
        OverlayOptions option = new MarkerOptions().position(latLng).icon(bitmap);
        mBaiduMap.addOverlay(option);
        if (mTvSelected != null) {
            // The format string receives longitude first, then latitude.
            mTvSelected.setText(getString(R.string.ui_joystick_selected_format, latLng.longitude, latLng.latitude));
        }
        if (moveCamera) {
            mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(latLng));
        }
    }

    /**
     * Checks run in this order: a point must be chosen, developer options must be on, and overlay
     * permission is checked only when a floating window is asked for. A failed check shows a
     * message and sends nothing.
     */
    private void teleportSelectedPoint(boolean openFloatingWindow) {
        if (mSelectedBdPoint == null) {
            GoUtils.DisplayToast(this, getString(R.string.ui_joystick_pick_first));
            return;
        }

        if (!GoUtils.isDeveloperOptionsEnabled(this)) {
            GoUtils.DisplayToast(this, getResources().getString(R.string.app_error_dev));
            return;
        }

        if (openFloatingWindow && !Settings.canDrawOverlays(this)) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.ui_float_permission_title))
                    .setMessage(getString(R.string.ui_joystick_float_permission_message))
                    .setPositiveButton(getString(R.string.ui_float_permission_go), (dialog, which) -> {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            // Granting the permission in settings does not resume the teleport, so the user has to
            // press the button again.
            return;
        }

        // The map works in BD-09, but the services receive WGS-84, so the point is converted back
        // here.
        double[] wgs84 = MapUtils.bd2wgs(mSelectedBdPoint.longitude, mSelectedBdPoint.latitude);
        double lng = wgs84[0];
        double lat = wgs84[1];
        // Altitude is always the fixed 55.0 for every teleport.
        double alt = 55.0d;

        Intent intent = new Intent(this, ServiceGo.class);
        intent.putExtra("LNG_VALUE", lng);
        intent.putExtra("LAT_VALUE", lat);
        intent.putExtra("ALT_VALUE", alt);
        // The intent carries the coordinates even when the binder is not connected yet, because
        // binding finishes asynchronously after onCreate.
        startService(intent);

        if (isBound && mServiceBinder != null) {
            // When bound, the position is also pushed directly through the binder.
            mServiceBinder.setPosition(lng, lat, alt);
        }

        if (openFloatingWindow) {
            Intent floatingIntent = new Intent(this, FloatingJoystickService.class);
            // The floating joystick gets the same converted start point and altitude as ServiceGo.
            floatingIntent.putExtra("joystick_start_lng", lng);
            floatingIntent.putExtra("joystick_start_lat", lat);
            floatingIntent.putExtra("joystick_start_alt", alt);
            startService(floatingIntent);
            GoUtils.DisplayToast(this, getString(R.string.ui_joystick_teleport_open_success));
        } else {
            GoUtils.DisplayToast(this, getString(R.string.ui_joystick_teleport_now_success));
        }
    }

    private void toggleSatelliteMap() {
        if (mBaiduMap == null) {
            return;
        }
        // The flag is tracked locally and starts false, which matches the normal map type set in
        // initMap.
        mSatelliteMode = !mSatelliteMode;
        mBaiduMap.setMapType(mSatelliteMode ? BaiduMap.MAP_TYPE_SATELLITE : BaiduMap.MAP_TYPE_NORMAL);
        GoUtils.DisplayToast(this, getString(mSatelliteMode
                ? R.string.ui_joystick_satellite_on
                : R.string.ui_joystick_satellite_off));
    }

    @Override
    protected void onDestroy() {
        if (mMapView != null) {
            // The MapView must be told about each lifecycle event. Here it is destroyed before the
            // service is unbound.
            mMapView.onDestroy();
        }
        // The binding is released whenever bindService succeeded, even if it has not connected
        // yet or was disconnected.
        if (mBindRequested) {
            unbindService(mConnection);
            mBindRequested = false;
            isBound = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (mMapView != null) {
            // The map is paused before super.onPause, while onResume resumes it after
            // super.onResume.
            mMapView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
        }
    }
}
