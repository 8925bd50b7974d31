/*
 * The mock-location service. It owns a LocationManager test provider on GPS_PROVIDER and, once a
 * position is known, re-sends it every second so that other apps keep getting fresh fixes. A
 * position comes from the LNG_VALUE / LAT_VALUE / ALT_VALUE extras (WGS-84) or from the binder.
 * While a route runs, each tick of the same loop calls processRouteStep, which walks the WGS-84
 * points {lng, lat} by speed × 1 s (the speed passing MotionEngine.routeSpeed on every step) and
 * stops at the last point. Every fix passes CoordinateOutput.apply. Route events go to
 * TelroVioRoute.log (the file FeedbackLogActivity reads) with the 判定= / 累计= / 坐标= fields its
 * verdict looks for, and the milestones to Trace.
 */
package com.alronia.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.alronia.enhanced.CoordinateOutput;
import com.alronia.enhanced.MotionEngine;
import com.alronia.gogogo.GeoStat;
import com.alronia.gogogo.R;
import com.alronia.gogogo.Trace;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ServiceGo extends Service {
    private static final String PROVIDER = LocationManager.GPS_PROVIDER;
    private final ServiceGoBinder mBinder = new ServiceGoBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private LocationManager mLocationManager;
    /**
     * Current WGS-84 position; NaN until the first position arrives, and the loop sends nothing
     * before that.
     */
    private double mLng = Double.NaN, mLat = Double.NaN, mAlt = 55.0d;
    /** Route speed in m/s as set by the screens; each step passes it through MotionEngine. */
    private double mSpeed = 1.5d;
    private List<double[]> mRoute;
    private boolean mRunning = false;
    /** Index of the segment being walked and the metres already covered on it. */
    private int mSegment;
    private double mSegmentOffset;
    /** Metres covered since startRoute. */
    private double mDistance;
    /** Whether this route's first step has been written to Trace yet. */
    private boolean mStepTraced;

    private final Runnable mLoop = new Runnable() {
        @Override
        public void run() {
            if (mRunning) {
                processRouteStep();
            } else if (!Double.isNaN(mLng)) {
                pushLocation(0);
            }
            mHandler.postDelayed(this, 1000);
        }
    };

    public class ServiceGoBinder extends Binder {
        public void setPosition(double lng, double lat, double alt) {
            ServiceGo.this.setPosition(lng, lat, alt);
        }

        /** Called live by the speed fields (EnhancedRuntime, by reflection) and the speed bar. */
        public void updateRouteSpeed(double speed) {
            mSpeed = speed;
        }

        public double getRouteSpeed() {
            return mSpeed;
        }

        /** Starts walking the WGS-84 points {lng, lat} from the first one at the given speed. */
        public void startRoute(List<double[]> points, double speed) {
            mRoute = new ArrayList<>(points);
            mSpeed = speed;
            mSegment = 0;
            mSegmentOffset = 0;
            mDistance = 0;
            mStepTraced = false;
            mRunning = true;
            double[] first = mRoute.get(0);
            setPosition(first[0], first[1], mAlt);
            log("startRoute done 点数=" + mRoute.size() + " 速度=" + speed);
            Trace.w(ServiceGo.this, "route", "startRoute done");
        }

        public void stopRoute() {
            ServiceGo.this.stopRoute();
        }

        public boolean isRunning() {
            return mRunning;
        }

        /** Metres covered by the current (or last) route. */
        public double getDistance() {
            return mDistance;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 前台服务，切到其他应用后模拟位置也不会被系统停掉
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("service_go", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(1, new NotificationCompat.Builder(this, "service_go")
                .setSmallIcon(R.drawable.icon_gcoding)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.app_service_tips))
                .build());
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            mLocationManager.addTestProvider(PROVIDER, false, false, false, false, true, true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
            mLocationManager.setTestProviderEnabled(PROVIDER, true);
        } catch (SecurityException | IllegalArgumentException e) {
            log("setTestProviderLocation failed: addTestProvider " + e);
        }
        mHandler.postDelayed(mLoop, 1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("LNG_VALUE") && intent.hasExtra("LAT_VALUE")) {
            setPosition(intent.getDoubleExtra("LNG_VALUE", 0), intent.getDoubleExtra("LAT_VALUE", 0), intent.getDoubleExtra("ALT_VALUE", 55.0d));
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mLoop);
        if (mRunning) stopRoute();
        try {
            mLocationManager.removeTestProvider(PROVIDER);
        } catch (SecurityException | IllegalArgumentException ignored) {
        }
        super.onDestroy();
    }

    private void setPosition(double lng, double lat, double alt) {
        mLng = lng;
        mLat = lat;
        mAlt = alt;
        pushLocation(0);
    }

    private void stopRoute() {
        mRunning = false;
        log("stopRoute 判定=未在模拟 累计=" + String.format(Locale.US, "%.1fm", mDistance));
    }

    /** Moves along the route by one second at the current speed and sends the new fix. */
    private void processRouteStep() {
        if (!mStepTraced) Trace.w(this, "loop", "processRouteStep");
        mStepTraced = true;
        double speed = MotionEngine.routeSpeed(this, mSpeed, false);
        double lng = mLng, lat = mLat;
        double left = speed;
        while (left > 0 && mSegment < mRoute.size() - 1) {
            double length = segmentLength(mSegment);
            if (mSegmentOffset + left < length) {
                mSegmentOffset += left;
                left = 0;
            } else {
                left -= length - mSegmentOffset;
                mSegment++;
                mSegmentOffset = 0;
            }
        }
        mDistance += speed - left;
        double[] a = mRoute.get(mSegment);
        if (mSegment < mRoute.size() - 1) {
            double[] b = mRoute.get(mSegment + 1);
            double length = segmentLength(mSegment);
            // A repeated point makes a segment of length 0; it is left at its start.
            double f = length > 0 ? mSegmentOffset / length : 0;
            mLng = a[0] + (b[0] - a[0]) * f;
            mLat = a[1] + (b[1] - a[1]) * f;
        } else {
            mLng = a[0];
            mLat = a[1];
        }
        String verdict = speed <= 0 ? "速度为0" : (mLng == lng && mLat == lat ? "位置没有推进" : "推进正常");
        pushLocation(speed);
        log(String.format(Locale.US, "[loop] processRouteStep 判定=%s 速度=%.2f 累计=%.1fm 坐标=%.6f,%.6f", verdict, speed, mDistance, mLng, mLat));
        if (mSegment >= mRoute.size() - 1) {
            // 到达终点
            stopRoute();
        }
    }

    private double segmentLength(int index) {
        double[] a = mRoute.get(index);
        double[] b = mRoute.get(index + 1);
        return GeoStat.distKm(a[1], a[0], b[1], b[0]) * 1000;
    }

    private void pushLocation(double speed) {
        Location location = new Location(PROVIDER);
        location.setLongitude(mLng);
        location.setLatitude(mLat);
        location.setAltitude(mAlt);
        location.setAccuracy(1.0f);
        location.setSpeed((float) speed);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        CoordinateOutput.apply(this, location);
        try {
            mLocationManager.setTestProviderLocation(PROVIDER, location);
        } catch (SecurityException | IllegalArgumentException e) {
            log("setTestProviderLocation failed: " + e);
        }
    }

    /** Appends one line to TelroVioRoute.log; past 2 MB the file starts over (the report reads only its tail). */
    private void log(String text) {
        File dir = getExternalFilesDir("Logs");
        if (dir == null) dir = getFilesDir();
        File file = new File(dir, "TelroVioRoute.log");
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + text + "\n";
        try (FileOutputStream out = new FileOutputStream(file, file.length() < 2 * 1024 * 1024)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }
}
