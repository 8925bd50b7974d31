/*
 * Stand-in for the Baidu map SDK (not served to this build): a plain View that draws its BaiduMap's
 * state (a flat background per map type and a dot per marker, Web Mercator around the centre) and
 * turns a tap into OnMapClickListener.onMapClick at the tapped point. Long presses stay the
 * View's own, so View.OnLongClickListener works on it.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class MapView extends View {
    private final BaiduMap map = new BaiduMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float touchX = Float.NaN;
    private float touchY = Float.NaN;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void showZoomControls(boolean show) {
        // The stand-in draws no zoom controls.
    }

    public void onResume() {
        invalidate();
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.setOnMapClickListener(null);
        map.clear();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
            touchY = event.getY();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (map.clickListener == null) return handled;
        // A click without a touch (keyboard, accessibility) picks the centre.
        float x = Float.isNaN(touchX) ? getWidth() / 2f : touchX;
        float y = Float.isNaN(touchY) ? getHeight() / 2f : touchY;
        touchX = touchY = Float.NaN;
        map.clickListener.onMapClick(pointAt(x, y));
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(map.mapType == BaiduMap.MAP_TYPE_SATELLITE ? Color.rgb(46, 74, 58) : Color.rgb(236, 233, 224));
        paint.setColor(Color.rgb(220, 50, 47));
        float radius = 6 * getResources().getDisplayMetrics().density;
        for (OverlayOptions options : map.overlays) {
            if (!(options instanceof MarkerOptions) || ((MarkerOptions) options).position == null) continue;
            double[] centre = worldPixel(map.target);
            double[] p = worldPixel(((MarkerOptions) options).position);
            canvas.drawCircle((float) (p[0] - centre[0] + getWidth() / 2.0), (float) (p[1] - centre[1] + getHeight() / 2.0), radius, paint);
        }
    }

    private double worldSize() {
        return 256 * Math.pow(2, map.zoom);
    }

    private double[] worldPixel(LatLng point) {
        double sin = Math.sin(Math.toRadians(point.latitude));
        return new double[]{(point.longitude + 180) / 360 * worldSize(),
                (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize()};
    }

    private LatLng pointAt(float x, float y) {
        double[] centre = worldPixel(map.target);
        double wx = centre[0] + x - getWidth() / 2.0;
        double wy = centre[1] + y - getHeight() / 2.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2 * Math.PI * wy / worldSize())));
        return new LatLng(lat, wx / worldSize() * 360 - 180);
    }
}
