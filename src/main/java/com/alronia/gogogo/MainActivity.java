/*
 * Home screen: a Baidu map centred on the device location, three chips (last route, floating
 * joystick, draw route) and a quick menu on a long press of the map that leads to every screen.
 * initMapLocation runs from onCreate when location is already granted, and EnhancedRuntime calls
 * it by reflection after a late grant. The map shows BD-09, while mCurrentWgs keeps the WGS-84
 * point that the floating joystick starts from.
 */
package com.alronia.gogogo;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.alronia.service.FloatingJoystickService;
import com.alronia.utils.FeatureStore;
import com.alronia.utils.GoUtils;
import com.alronia.utils.MapUtils;
import com.alronia.utils.ThemeColorUtils;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;

public class MainActivity extends BaseActivity {
    // 长按菜单，顺序与 handleHomeQuickMenu 的分支一致
    private static final String[] QUICK_MENU = {"路线库", "绘制路线", "运行路线", "摇杆传送", "NFC 跳转",
            "实用工具", "设置", "使用教程", "反馈日志", "关于"};
    private static final Class<?>[] QUICK_TARGETS = {RouteActivity.class, RouteCreateActivity.class,
            RouteRunActivity.class, JoystickTeleportActivity.class, NfcJumpActivity.class, UtilityCenterActivity.class,
            SettingsActivity.class, TutorialActivity.class, FeedbackLogActivity.class, AboutActivity.class};

    private MapView mMapView;
    private BaiduMap mBaiduMap;
    // 默认坐标 (WGS-84)，定位成功后替换为设备位置
    private double[] mCurrentWgs = {117.027707, 36.667662};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeColorUtils.applyWindow(this);
        setContentView(R.layout.activity_main);
        mMapView = findViewById(R.id.bdMapView);
        mMapView.showZoomControls(false);
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(currentBd(), 17));
        mMapView.setOnLongClickListener(new HomeQuickMenuLongClickListener(this));
        findViewById(R.id.homeChipLastRoute).setOnClickListener(new HomeChipLastRouteListener(this));
        findViewById(R.id.homeChipFloat).setOnClickListener(new HomeChipFloatListener(this));
        findViewById(R.id.homeChipDraw).setOnClickListener(new HomeChipDrawListener(this));
        ThemeColorUtils.applyViewTree(this, findViewById(android.R.id.content));
        // Without the grant EnhancedRuntime asks for it and calls initMapLocation afterwards.
        initMapLocation();
    }

    boolean showHomeQuickMenu() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.ui_home_long_title))
                .setItems(QUICK_MENU, new HomeQuickMenuItemListener(this))
                .show();
        return true;
    }

    void handleHomeQuickMenu(int which) {
        if (which >= 0 && which < QUICK_TARGETS.length) {
            startActivity(new Intent(this, QUICK_TARGETS[which]));
        }
    }

    void onHomeChipLastRoute() {
        String recent = FeatureStore.getRecent(this);
        if (TextUtils.isEmpty(recent)) {
            GoUtils.DisplayToast(this, "还没有最近使用的路线");
            return;
        }
        Intent intent = new Intent(this, RouteRunActivity.class);
        intent.putExtra("route_name", recent);
        startActivity(intent);
    }

    /** Opens the floating joystick at the current position; the overlay permission comes first. */
    void onHomeChipFloat() {
        if (!Settings.canDrawOverlays(this)) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.ui_float_permission_title))
                    .setMessage(getString(R.string.ui_float_permission_message))
                    .setPositiveButton(getString(R.string.ui_float_permission_go), (dialog, which) ->
                            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return;
        }
        Intent intent = new Intent(this, FloatingJoystickService.class);
        intent.putExtra("joystick_start_lng", mCurrentWgs[0]);
        intent.putExtra("joystick_start_lat", mCurrentWgs[1]);
        intent.putExtra("joystick_start_alt", 55.0d);
        startService(intent);
    }

    void onHomeChipDraw() {
        startActivity(new Intent(this, RouteCreateActivity.class));
    }

    /**
     * Centres the map on the newest last-known fix of the enabled providers, or on the first fix
     * to come when there is none yet. Does nothing while location is not granted.
     */
    private void initMapLocation() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location last = manager.getLastKnownLocation(provider);
            if (last != null && (best == null || last.getTime() > best.getTime())) best = last;
        }
        // The passive provider makes no fix of its own: GPS is asked, else the network.
        String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        if (best != null) {
            onLocation(best);
        } else if (manager.isProviderEnabled(provider)) {
            // All four callbacks are written out: before Android 11 they have no default bodies.
            manager.requestSingleUpdate(provider, new LocationListener() {
                @Override public void onLocationChanged(Location location) { onLocation(location); }
                @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
                @Override public void onProviderEnabled(String provider) {}
                @Override public void onProviderDisabled(String provider) {}
            }, getMainLooper());
        }
    }

    private void onLocation(Location location) {
        mCurrentWgs = new double[]{location.getLongitude(), location.getLatitude()};
        LatLng point = currentBd();
        mBaiduMap.clear();
        mBaiduMap.addOverlay(new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding)));
        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(point, 17));
    }

    // 地图使用 BD-09，定位结果为 WGS-84
    private LatLng currentBd() {
        double[] bd = MapUtils.wgs2bd09(mCurrentWgs[0], mCurrentWgs[1]);
        return new LatLng(bd[1], bd[0]);
    }

    @Override
    protected void onResume() {
        super.onResume();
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
