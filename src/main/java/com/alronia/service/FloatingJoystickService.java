/*
 * The floating joystick: an overlay window (window_joystick_control) with eight direction buttons,
 * a speed field and the random-speed switch. It starts from the WGS-84 point in the
 * joystick_start_lng / _lat / _alt extras; each press moves that point by one second at the
 * current speed (MotionEngine.routeSpeed of ServiceGo's route speed) in the button's direction and
 * sends it through the ServiceGo binder. EnhancedRuntime.bindFloatingSpeed binds the speed field
 * to the binder and sizes the window through MotionSettings.fitFloating. The handle drags the
 * window, and the hide button closes the service.
 */
package com.alronia.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alronia.enhanced.EnhancedRuntime;
import com.alronia.enhanced.MotionEngine;
import com.alronia.gogogo.R;
import com.alronia.utils.GoUtils;

public class FloatingJoystickService extends Service {
    private static final int[] DIRECTIONS = {R.id.btn_north, R.id.btn_north_east, R.id.btn_east, R.id.btn_south_east,
            R.id.btn_south, R.id.btn_south_west, R.id.btn_west, R.id.btn_north_west};
    private WindowManager windowManager;
    private View floatingView;
    private WindowManager.LayoutParams layoutParams;
    private EditText etSpeed;
    private CheckBox cbSpeedFloat;
    private TextView tvStatus;
    private ServiceGo.ServiceGoBinder serviceBinder;
    /** Current WGS-84 point; NaN until a start point arrives. */
    private double lng = Double.NaN, lat = Double.NaN, alt = 55.0d;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceBinder = (ServiceGo.ServiceGoBinder) service;
            // The field shows the speed the service already uses.
            etSpeed.setText(String.valueOf(serviceBinder.getRouteSpeed()));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBinder = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        floatingView = LayoutInflater.from(this).inflate(R.layout.window_joystick_control, null);
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.y = 200;
        etSpeed = floatingView.findViewById(R.id.etFloatSpeed);
        cbSpeedFloat = floatingView.findViewById(R.id.cbFloatSpeed);
        tvStatus = floatingView.findViewById(R.id.tvJoystickStatus);
        for (int i = 0; i < DIRECTIONS.length; i++) {
            // Buttons run clockwise from north, 45° apart.
            double bearing = Math.toRadians(45 * i);
            floatingView.findViewById(DIRECTIONS[i]).setOnClickListener(v -> move(bearing));
        }
        floatingView.findViewById(R.id.btnJoystickHide).setOnClickListener(v -> stopSelf());
        floatingView.findViewById(R.id.joystickDragHandle).setOnTouchListener(new View.OnTouchListener() {
            private float downX, downY;
            private int startX, startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startX = layoutParams.x;
                    startY = layoutParams.y;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    layoutParams.x = startX + (int) (event.getRawX() - downX);
                    layoutParams.y = startY + (int) (event.getRawY() - downY);
                    windowManager.updateViewLayout(floatingView, layoutParams);
                }
                return true;
            }
        });
        EnhancedRuntime.bindFloatingSpeed(this);
        windowManager.addView(floatingView, layoutParams);
        bindService(new Intent(this, ServiceGo.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("joystick_start_lng") && intent.hasExtra("joystick_start_lat")) {
            lng = intent.getDoubleExtra("joystick_start_lng", 0);
            lat = intent.getDoubleExtra("joystick_start_lat", 0);
            alt = intent.getDoubleExtra("joystick_start_alt", 55.0d);
            tvStatus.setText(R.string.ui_joystick_float_ready);
        }
        return START_NOT_STICKY;
    }

    /** Moves the point by one second at the current speed towards bearing (radians from north). */
    private void move(double bearing) {
        if (serviceBinder == null) {
            GoUtils.DisplayToast(this, getString(R.string.ui_joystick_float_service_wait));
            return;
        }
        if (Double.isNaN(lng)) {
            GoUtils.DisplayToast(this, getString(R.string.ui_joystick_float_hint));
            return;
        }
        double metres = MotionEngine.routeSpeed(this, serviceBinder.getRouteSpeed(), false);
        lat += metres * Math.cos(bearing) / 111320.0;
        lng += metres * Math.sin(bearing) / (111320.0 * Math.cos(Math.toRadians(lat)));
        serviceBinder.setPosition(lng, lat, alt);
        tvStatus.setText(getString(R.string.ui_joystick_float_moving, lng, lat));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        windowManager.removeView(floatingView);
        unbindService(connection);
        GoUtils.DisplayToast(this, getString(R.string.ui_joystick_float_closed));
        super.onDestroy();
    }
}
