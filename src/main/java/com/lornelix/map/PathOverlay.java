/*
 * Draws a route of map points on the canvas. Points on the current level are projected to screen
 * and joined into a path; a point on any other level ends the run, so each stretch on this level
 * is drawn separately with no line across the gap. Each run is stroked twice, first with a wide
 * translucent border and then with a thin white line stamped with arrows. Start and end drawables,
 * when set, are centred on the first and last route points if those lie on the current level.
 */
package com.lornelix.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.List;

public class PathOverlay extends Overlay {
	private static final float borderStrokeWidth = 11f;
	private static final int borderColor = 0xc0388cc3;
	private static final int routeColor = Color.WHITE;
	private static final float routeStrokeWidth = 3f;
	private static final float dashPhase = 12f;
	private static final float defaultScale = 1f;
    static final float cornerRadius = 7f;
	private static final float dashGap = 4f;
	private static final float dashWidth = 4f;
    /**
     * The arrow shape is stamped every dashAdvance pixels along the route, with the first stamp
     * shifted by dashOffset as the effect's phase.
     */
    private static final float dashAdvance = 80;
    private static final float dashOffset = 40;
	private Paint routePaint;
	private Paint borderPaint;
	private List<MapPoint> route;

    private Drawable startPointDrawable;
    private Drawable endPointDrawable;

    public PathOverlay() {
        super();
        // One corner effect is shared by both paints, so the border and the arrowed line bend with
        // the same radius.
        CornerPathEffect cornerEffect = new CornerPathEffect(cornerRadius);
        Path path = createArrowPath();
        // MORPH bends each arrow stamp to follow curves in the path.
        PathDashPathEffect arrowEffect = new PathDashPathEffect(path,
                dashAdvance,dashOffset, PathDashPathEffect.Style.MORPH);
        // ComposePathEffect applies the inner corner effect first, so arrows are stamped along the
        // already rounded path.
        ComposePathEffect pathEffect = new ComposePathEffect(arrowEffect, cornerEffect);
        routePaint = new Paint();
        routePaint.setColor(routeColor);
        routePaint.setStyle(Paint.Style.STROKE);
        routePaint.setStrokeWidth(routeStrokeWidth);
        routePaint.setAntiAlias(true);
        routePaint.setPathEffect(pathEffect);

        borderPaint = new Paint();
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderStrokeWidth);
        borderPaint.setAntiAlias(true);
        borderPaint.setPathEffect(cornerEffect);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    void setRoutePaint(Paint routePaint) {
        this.routePaint = routePaint;
    }

    void setBorderPaint(Paint borderPaint) {
        this.borderPaint = borderPaint;
    }

    /**
     * Builds the arrow stamp pointing along +x: a 1 px thick shaft from x=0 to x=8, then a head 4
     * px tall whose tip is at x=12, centred on y=0 so it rides the stroke line.
     */
    private Path createArrowPath() {
        Path path = new Path();
        path.moveTo(0, 0.5f);
        path.lineTo(8, 0.5f);
        path.lineTo(8, 2);
        path.lineTo(12, 0);
        path.lineTo(8, -2);
        path.lineTo(8, -0.5f);
        path.lineTo(0, -0.5f);
        return path;
    }

    /**
     * A null or empty list makes draw do nothing.
     */
    public void setRoute(List<MapPoint> route) {
        this.route = route;
    }

    @Override
    void draw(Canvas canvas, int currentLevel, MapView mapView) {
        if (route != null && !route.isEmpty()) {
            Point point = new Point();
            Projection projection = mapView.getTransformer();
            Path path = null;
            for (int i = 0; i < route.size(); i++) {
                MapPoint geoPoint = route.get(i);
                if (geoPoint.getLevel() == currentLevel) {
                    projection.toScreenPoint(geoPoint, point);
                    if (path == null) {
                        path = new Path();
                        path.moveTo(point.x, point.y);
                    }
                    path.lineTo(point.x, point.y);
                } else if (path != null) {
                    // Border first, so the white arrows lie on top of the wider band.
                    canvas.drawPath(path, borderPaint);
                    canvas.drawPath(path, routePaint);
                    path = null;
                }
            }
            if (path != null) {
                // Only the last run reaches onSegmentEnd, and before it is drawn, so an override
                // can still change the path.
                onSegmentEnd(currentLevel, projection, path);
                canvas.drawPath(path,  borderPaint);
                canvas.drawPath(path, routePaint);
            }
            // Markers are drawn after the route so they sit on top; drawMarker skips a point that
            // is not on this level.
            if (startPointDrawable != null) {
                MapPoint geoPoint = route.get(0);
                drawMarker(canvas, currentLevel, projection, startPointDrawable, geoPoint);
            }
            if (endPointDrawable != null) {
                MapPoint geoPoint = route.get(route.size() - 1);
                drawMarker(canvas, currentLevel, projection, endPointDrawable, geoPoint);
            }
        }
    }

    private void drawMarker(Canvas canvas, int currentLevel, Projection projection,
            Drawable drawable, MapPoint point) {
        if (point.getLevel() == currentLevel) {
            // Half sizes centre the drawable on the point; an odd size loses a pixel, e.g. width
            // 25 gives 12 each side, 24 wide.
            int sx = drawable.getIntrinsicWidth()/2;
            int sy = drawable.getIntrinsicHeight()/2;
            Point screenPoint = projection.toScreenPoint(point, null);
            int cx = screenPoint.x;
            int cy = screenPoint.y;
            drawable.setBounds(cx - sx, cy - sy, cx + sx, cy + sy);
            drawable.draw(canvas);
        }
    }

    void onSegmentEnd(int currentLevel, Projection projection, Path path) {
        // nothing to do in base class
    }

    public void setStartPointDrawable(Drawable startPointDrawable) {
        this.startPointDrawable = startPointDrawable;
    }

    public void setEndPointDrawable(Drawable endPointDrawable) {
        this.endPointDrawable = endPointDrawable;
    }

    Paint getRoutePaint() {
        return routePaint;
    }

    Paint getBorderPaint() {
        return borderPaint;
    }
}
