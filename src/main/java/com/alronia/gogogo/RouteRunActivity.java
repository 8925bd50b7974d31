/*
 * Runs a saved route as mock location through ServiceGo. The route named by the route_name extra
 * is loaded from DataBaseRoute (an unknown name ends the screen with a toast); without the extra,
 * or from the choose button, the user picks one from the library. Its stored BD-09 points go to
 * the service as WGS-84. The speed starts at the route's FeatureStore preset (else 1.5 m/s); the
 * bar (RouteSpeedBarListener, 0.5–3.0 m/s) sets it live and pushes it to the service on release, and the speed
 * field with the random-speed box is bound live by EnhancedRuntime through mEtSpeed,
 * mCbSpeedFloat and mServiceBinder. The speed test (RouteSpeedTestStep) runs three seconds at
 * 3.0 m/s, reports the metres covered and restores the speed it replaced. While the route runs,
 * RouteStatTick shows time and distance every second. Starting marks the route as recent.
 */
package com.alronia.gogogo;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alronia.database.DataBaseRoute;
import com.alronia.enhanced.RouteParser;
import com.alronia.service.ServiceGo;
import com.alronia.utils.FeatureStore;
import com.alronia.utils.GoUtils;
import com.alronia.utils.MapUtils;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RouteRunActivity extends BaseActivity {
    private static final double TEST_SPEED = 3.0;
    private EditText mEtSpeed;
    private CheckBox mCbSpeedFloat;
    private ServiceGo.ServiceGoBinder mServiceBinder;
    private boolean mBound;
    private SeekBar mSbSpeed;
    private Button mBtnToggle;
    private TextView mTvRoute;
    private TextView mTvStat;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mStat = new RouteStatTick(this);
    private String mRouteName;
    /** WGS-84 {lng, lat} points of the loaded route; null until one is loaded. */
    private List<double[]> mPoints;
    /** Speed set by the bar or the route's preset, in m/s. */
    private double mSpeed = 1.5;
    private double mSpeedBeforeTest;
    private double mDistanceBeforeTest;
    private long mStartTime;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mServiceBinder = (ServiceGo.ServiceGoBinder) service;
            // A route still running from an earlier visit keeps its stats going from now.
            mStartTime = SystemClock.elapsedRealtime();
            statPost();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBinder = null;
            updateToggle();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_run);
        mTvRoute = findViewById(R.id.tv_current_route);
        mTvStat = findViewById(R.id.tv_run_stat);
        mEtSpeed = findViewById(R.id.et_run_speed);
        mCbSpeedFloat = findViewById(R.id.cb_speed_float);
        mSbSpeed = findViewById(R.id.sb_run_speed);
        mSbSpeed.setMax(25);
        mSbSpeed.setOnSeekBarChangeListener(new RouteSpeedBarListener(this));
        mBtnToggle = findViewById(R.id.btn_run_toggle);
        mBtnToggle.setOnClickListener(v -> toggleRun());
        findViewById(R.id.btn_speed_test).setOnClickListener(v -> startSpeedTest());
        findViewById(R.id.btn_run_load).setOnClickListener(v -> chooseRoute());
        findViewById(R.id.btnRunBack).setOnClickListener(v -> finish());
        showSpeed();

        String name = getIntent().getStringExtra("route_name");
        if (name == null) {
            chooseRoute();
        } else if (!loadRoute(name)) {
            finish();
            return;
        }
        Intent intent = new Intent(this, ServiceGo.class);
        // Started as well as bound, so the route keeps running after this screen closes.
        startService(intent);
        mBound = bindService(intent, mConnection, BIND_AUTO_CREATE);
    }

    /** Loads the named route; false (after a toast) when it is missing or its points are unreadable. */
    private boolean loadRoute(String name) {
        DataBaseRoute db = new DataBaseRoute(this);
        DataBaseRoute.RouteInfo route = null;
        for (DataBaseRoute.RouteInfo info : db.getAllRoutes()) {
            if (name.equals(info.name)) {
                route = info;
                break;
            }
        }
        db.close();
        if (route == null) {
            GoUtils.DisplayToast(this, getString(R.string.ui_route_run_none));
            return false;
        }
        List<double[]> points = new ArrayList<>();
        try {
            // 路线按百度地图 BD-09 保存，模拟位置要 WGS-84
            for (double[] point : RouteParser.parse(route.pointsJson)) points.add(MapUtils.bd2wgs(point[0], point[1]));
        } catch (JSONException e) {
            GoUtils.DisplayToast(this, getString(R.string.ui_route_run_parse_failed));
            return false;
        }
        mRouteName = route.name;
        mPoints = points;
        String preset = FeatureStore.getSpeed(this, route);
        if (!preset.isEmpty()) mSpeed = Double.parseDouble(preset);
        mTvRoute.setText(getString(R.string.ui_route_run_current, route.name, points.size()));
        showSpeed();
        return true;
    }

    /** Lists the library; an empty library, or cancelling the first choice, closes the screen. */
    private void chooseRoute() {
        DataBaseRoute db = new DataBaseRoute(this);
        List<DataBaseRoute.RouteInfo> routes = db.getAllRoutes();
        db.close();
        if (routes.isEmpty()) {
            GoUtils.DisplayToast(this, getString(R.string.ui_route_run_empty));
            if (mPoints == null) finish();
            return;
        }
        String[] names = new String[routes.size()];
        for (int i = 0; i < names.length; i++) names[i] = routes.get(i).name;
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.ui_route_run_choose_title))
                .setItems(names, (dialog, which) -> loadRoute(names[which]))
                .setOnCancelListener(dialog -> {
                    if (mPoints == null) finish();
                })
                .show();
    }

    private void showSpeed() {
        mEtSpeed.setText(String.format(Locale.US, "%.1f", mSpeed));
        mSbSpeed.setProgress((int) Math.round((Math.max(0.5, Math.min(3.0, mSpeed)) - 0.5) * 10));
    }

    private void toggleRun() {
        if (mServiceBinder == null) {
            GoUtils.DisplayToast(this, getString(R.string.ui_route_run_service_lost));
            return;
        }
        if (mServiceBinder.isRunning()) {
            mServiceBinder.stopRoute();
            mHandler.removeCallbacks(mStat);
            statTick();
        } else if (mPoints == null) {
            GoUtils.DisplayToast(this, getString(R.string.ui_route_run_need_route));
        } else {
            double speed;
            try {
                speed = Double.parseDouble(mEtSpeed.getText().toString().trim());
                // EnhancedRuntime's rule: 0 < v <= 100
                if (!(speed > 0 && speed <= 100)) speed = mSpeed;
            } catch (NumberFormatException e) {
                speed = mSpeed;
            }
            mServiceBinder.startRoute(mPoints, speed);
            FeatureStore.setRecent(this, mRouteName);
            mStartTime = SystemClock.elapsedRealtime();
            GoUtils.DisplayToast(this, getString(R.string.ui_route_run_started));
            statPost();
        }
        updateToggle();
    }

    private void updateToggle() {
        boolean running = mServiceBinder != null && mServiceBinder.isRunning();
        mBtnToggle.setText(running ? R.string.ui_route_run_stop : R.string.ui_route_run_start);
    }

    void applySpeedFromBar(double speed) {
        mSpeed = speed;
        mEtSpeed.setText(String.format(Locale.US, "%.1f", speed));
    }

    void pushSpeedToService(double speed) {
        if (mServiceBinder != null) mServiceBinder.updateRouteSpeed(speed);
    }

    private void startSpeedTest() {
        if (mServiceBinder == null || !mServiceBinder.isRunning()) {
            GoUtils.DisplayToast(this, "请先开始运行路线，再测速");
            return;
        }
        mSpeedBeforeTest = mServiceBinder.getRouteSpeed();
        mDistanceBeforeTest = mServiceBinder.getDistance();
        mServiceBinder.updateRouteSpeed(TEST_SPEED);
        GoUtils.DisplayToast(this, "测速中：以 3.0 m/s 运行 3 秒");
        mHandler.postDelayed(new RouteSpeedTestStep(this, 1), 3000);
        mHandler.postDelayed(new RouteSpeedTestStep(this, 0), 3000);
    }

    void speedTestDone() {
        if (mServiceBinder == null) return;
        double moved = mServiceBinder.getDistance() - mDistanceBeforeTest;
        GoUtils.DisplayToast(this, String.format(Locale.US, "测速完成：3 秒前进 %.1f m", moved));
    }

    void speedTestRestore() {
        pushSpeedToService(mSpeedBeforeTest);
    }

    void statTick() {
        if (mServiceBinder == null) return;
        long seconds = (SystemClock.elapsedRealtime() - mStartTime) / 1000;
        mTvStat.setText(String.format(Locale.US, "已运行 %02d:%02d · 累计 %.1f m · %.1f m/s",
                seconds / 60, seconds % 60, mServiceBinder.getDistance(), mServiceBinder.getRouteSpeed()));
    }

    /** Schedules the next tick while the route runs; the button follows, so it reads start again once the route ends. */
    void statPost() {
        updateToggle();
        if (mServiceBinder != null && mServiceBinder.isRunning()) mHandler.postDelayed(mStat, 1000);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mStat);
        if (mBound) unbindService(mConnection);
        super.onDestroy();
    }
}
