/*
 * STAND-IN for Google Maps' GoogleMap (see SupportMapFragment). It keeps the camera, the markers
 * and the long-press listener, and shows them on a plain view: the markers as dots with their
 * titles, placed by the Web Mercator projection from the camera's target and zoom. A long press
 * reports the point under the finger the same way.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    private final MapView view;
    private final List<Marker> markers = new ArrayList<Marker>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private int paddingTop;
    private OnMapLongClickListener longClickListener;

    GoogleMap(Context context) {
        view = new MapView(context);
    }

    View getView() {
        return view;
    }

    /**
     * Does nothing here, as do the traffic and indoor switches below; in Google Maps these turn on
     * the my-location, traffic and indoor layers.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setTrafficEnabled(boolean enabled) {
    }

    public void setIndoorEnabled(boolean enabled) {
    }

    /**
     * Only the background colour changes here, while Google Maps switches the map tiles.
     */
    public void setMapType(int type) {
        view.setBackgroundColor(type == MAP_TYPE_HYBRID ? Color.rgb(60, 90, 60) : Color.rgb(230, 230, 220));
    }

    /**
     * Only the top padding is kept, to move the drawn centre down; Google Maps applies all four
     * sides.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        paddingTop = top;
        view.invalidate();
    }

    /**
     * The camera jumps at once, unlike Google Maps, which animates the move.
     */
    public void animateCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
        view.invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, new Runnable() {
            @Override
            public void run() {
                view.invalidate();
            }
        });
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    /** Size of the world in pixels at the current zoom, 256 dp at zoom 0. */
    private double worldSize() {
        return 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    private double centerY() {
        return paddingTop + (view.getHeight() - paddingTop) / 2.0;
    }

    private double[] toWorld(LatLng point) {
        double sin = Math.sin(Math.toRadians(point.latitude));
        return new double[] { (point.longitude + 180) / 360 * worldSize(),
                (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize() };
    }

    private LatLng fromScreen(float x, float y) {
        double[] center = toWorld(target);
        double worldX = center[0] + x - view.getWidth() / 2.0;
        double worldY = center[1] + y - centerY();
        double longitude = worldX / worldSize() * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / worldSize()))));
        return new LatLng(latitude, longitude);
    }

    private class MapView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float touchX;
        private float touchY;

        MapView(Context context) {
            super(context);
            setLongClickable(true);
            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (longClickListener == null) {
                        return false;
                    }
                    longClickListener.onMapLongClick(fromScreen(touchX, touchY));
                    return true;
                }
            });
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchX = event.getX();
                touchY = event.getY();
            }
            return super.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            double[] center = toWorld(target);
            paint.setTextSize(14 * getResources().getDisplayMetrics().density);
            for (Marker marker : markers) {
                double[] point = toWorld(marker.getPosition());
                float x = (float) (point[0] - center[0] + getWidth() / 2.0);
                float y = (float) (point[1] - center[1] + centerY());
                paint.setColor(Color.rgb(30, 100, 230));
                canvas.drawCircle(x, y, 8 * getResources().getDisplayMetrics().density, paint);
                if (marker.getTitle() != null) {
                    paint.setColor(Color.WHITE);
                    canvas.drawText(marker.getTitle(), x + 12 * getResources().getDisplayMetrics().density, y, paint);
                }
            }
        }
    }
}
