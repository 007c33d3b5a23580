// Stand-in for Google Maps v1's MapView: a plain View that keeps its overlays, a controller, the
// centre and the zoom level. It draws no map (no tiles, no API key), only the overlays' markers on
// the view's own background, and routes a tap to the overlays' onTap(GeoPoint, MapView).
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;
    /** Width in pixels of the whole world (360 degrees) at zoom level 1. */
    private static final double WORLD_PIXELS_AT_ZOOM_1 = 256.0;

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoomLevel = MIN_ZOOM;

    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean tapping;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
    }

    /** The overlays, drawn and offered taps in list order (taps go to the last one first). */
    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    /** The stand-in shows no zoom buttons. */
    public void setBuiltInZoomControls(boolean on) {
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    void setMapCenter(GeoPoint point) {
        if (point != null) {
            center = point;
            invalidate();
        }
    }

    int setZoomLevel(int level) {
        zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
        invalidate();
        return zoomLevel;
    }

    // ---- a simple equirectangular projection around the centre ----

    private double pixelsPerDegree() {
        return WORLD_PIXELS_AT_ZOOM_1 * Math.pow(2, zoomLevel - 1) / 360.0;
    }

    /** The view pixel at which a point lies. */
    Point toPixels(GeoPoint point) {
        double ppd = pixelsPerDegree();
        double x = getWidth() / 2.0 + (point.getLongitudeE6() - center.getLongitudeE6()) / 1E6 * ppd;
        double y = getHeight() / 2.0 - (point.getLatitudeE6() - center.getLatitudeE6()) / 1E6 * ppd;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    /** The point shown at a view pixel. */
    GeoPoint fromPixels(float x, float y) {
        double ppd = pixelsPerDegree();
        double lon = center.getLongitudeE6() / 1E6 + (x - getWidth() / 2.0) / ppd;
        double lat = center.getLatitudeE6() / 1E6 - (y - getHeight() / 2.0) / ppd;
        return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
    }

    /** The largest zoom level at which both spans fit in the view (or the screen, before layout). */
    int zoomLevelForSpan(int latSpanE6, int lonSpanE6) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = getWidth() > 0 ? getWidth() : metrics.widthPixels;
        int height = getHeight() > 0 ? getHeight() : metrics.heightPixels;
        double latSpan = Math.abs(latSpanE6) / 1E6;
        double lonSpan = Math.abs(lonSpanE6) / 1E6;
        int level = MAX_ZOOM;
        while (level > MIN_ZOOM) {
            double ppd = WORLD_PIXELS_AT_ZOOM_1 * Math.pow(2, level - 1) / 360.0;
            if (lonSpan * ppd <= width && latSpan * ppd <= height) {
                break;
            }
            level--;
        }
        return level;
    }

    // ---- drawing and taps ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.drawOnMap(canvas, this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tapping = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                    tapping = false;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (tapping) {
                    tapping = false;
                    if (!dispatchTap(event.getX(), event.getY())) {
                        performClick();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                tapping = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Offers a tap to the overlays, the topmost (last added) first; true once one handles it. */
    private boolean dispatchTap(float x, float y) {
        GeoPoint point = fromPixels(x, y);
        List<Overlay> snapshot = new ArrayList<Overlay>(overlays);
        for (int i = snapshot.size() - 1; i >= 0; i--) {
            if (snapshot.get(i).onTap(point, this)) {
                return true;
            }
        }
        return false;
    }
}
