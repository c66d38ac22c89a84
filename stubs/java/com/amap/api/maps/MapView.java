// Stand-in for AMap's com.amap.api.maps.MapView: a plain FrameLayout with no map tiles. It draws the
// circles and markers of its AMap on a plain background (Web-Mercator around the camera centre),
// keeps its child views (e.g. a bubble the code adds), pans on drag, and turns taps into marker
// clicks or map clicks. The camera survives onSaveInstanceState/onCreate.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.List;

public class MapView extends FrameLayout {
    private static final String KEY_LAT = "amap.camera.lat";
    private static final String KEY_LNG = "amap.camera.lng";
    private static final String KEY_ZOOM = "amap.camera.zoom";

    private final AMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        MapsInitializer.initialize(context);
        map = new AMap(this);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(0xF2, 0xEF, 0xE9));
    }

    /**
     * The map already exists from the constructor, so getMap works before onCreate. Here onCreate
     * only restores a camera saved by onSaveInstanceState, whereas AMap's MapView needs onCreate
     * called before its map is used.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ZOOM)) {
            map.setCamera(new CameraPosition(new LatLng(savedInstanceState.getDouble(KEY_LAT),
                    savedInstanceState.getDouble(KEY_LNG)), savedInstanceState.getFloat(KEY_ZOOM)));
        }
    }

    public AMap getMap() {
        return map;
    }

    /**
     * This only repaints, while AMap's MapView resumes its map rendering here.
     */
    public void onResume() {
        invalidate();
    }

    /** Nothing runs in the background while paused: the stand-in only draws when asked. */
    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition c = map.getCameraPosition();
        outState.putDouble(KEY_LAT, c.target.latitude);
        outState.putDouble(KEY_LNG, c.target.longitude);
        outState.putFloat(KEY_ZOOM, c.zoom);
    }

    /**
     * This only drops camera-change posts not yet delivered, and markers, circles and listeners
     * are kept. AMap's MapView releases its map here.
     */
    public void onDestroy() {
        map.cancelPending();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Projection projection = map.getProjection();
        double metresPerPixel = projection.metresPerPixel();
        for (Circle circle : map.circles) {
            if (circle.getCenter() == null) {
                continue;
            }
            Point p = projection.toScreenLocation(circle.getCenter());
            float r = (float) (circle.getRadius() / metresPerPixel);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circle.getFillColor());
            canvas.drawCircle(p.x, p.y, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(circle.getStrokeWidth());
            paint.setColor(circle.getStrokeColor());
            canvas.drawCircle(p.x, p.y, r, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : map.markers) {
            RectF r = markerBounds(marker);
            Bitmap icon = marker.getOptions().getIcon() == null ? null : marker.getOptions().getIcon().getBitmap();
            if (r != null && icon != null) {
                canvas.drawBitmap(icon, null, r, paint);
            }
        }
    }

    /** Where a visible marker's icon is drawn, from its position and anchor; null if not shown. */
    private RectF markerBounds(Marker marker) {
        MarkerOptions o = marker.getOptions();
        if (!marker.isVisible() || o.getPosition() == null) {
            return null;
        }
        Point p = map.getProjection().toScreenLocation(o.getPosition());
        int w = o.getIcon() == null ? 0 : o.getIcon().getWidth();
        int h = o.getIcon() == null ? 0 : o.getIcon().getHeight();
        float left = p.x - o.getAnchorU() * w;
        float top = p.y - o.getAnchorV() * h;
        return new RectF(left, top, left + w, top + h);
    }

    /**
     * A one-finger drag pans and a tap clicks, and getX/getY read the first pointer, so extra
     * pointers add nothing. AMap's map also zooms with a pinch or a double tap.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map.mapTouchListener != null) {
            map.mapTouchListener.onTouch(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // The point under the finger stays under it: the centre moves the other way.
                    Point centre = new Point((int) (getWidth() / 2f - (event.getX() - lastX)),
                            (int) (getHeight() / 2f - (event.getY() - lastY)));
                    map.apply(CameraUpdateFactory.changeLatLng(map.getProjection().fromScreenLocation(centre)));
                    lastX = event.getX();
                    lastY = event.getY();
                    if (map.cameraChangeListener != null) {
                        map.cameraChangeListener.onCameraChange(map.getCameraPosition());
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    if (map.cameraChangeListener != null) {
                        map.cameraChangeListener.onCameraChangeFinish(map.getCameraPosition());
                    }
                } else {
                    tap(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    /** A tap on a marker (topmost first) goes to the marker listener, anywhere else to the map listener. */
    private void tap(float x, float y) {
        List<Marker> markers = map.getMapScreenMarkers();
        for (int i = markers.size() - 1; i >= 0; i--) {
            RectF r = markerBounds(markers.get(i));
            if (r != null && r.contains(x, y)) {
                if (map.markerClickListener != null) {
                    map.markerClickListener.onMarkerClick(markers.get(i));
                }
                return;
            }
        }
        if (map.mapClickListener != null) {
            map.mapClickListener.onMapClick(map.getProjection().fromScreenLocation(new Point((int) x, (int) y)));
        }
    }
}
