// Stand-in for Google Maps v1's ItemizedOverlay: a list of OverlayItem pins read from the subclass
// by populate() (size() and createItem(i)), drawn as markers on the stand-in MapView; a tap on the
// map goes to onTap(index) of the nearest item whose marker (plus a touch margin) was hit.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    /** Extra hit margin around a marker, and the hit radius of an item without a marker, in dp. */
    private static final float TOUCH_MARGIN_DP = 12f;

    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /** Sets the marker's bounds so that its bottom centre sits on the item's point; returns it. */
    protected static Drawable boundCenterBottom(Drawable marker) {
        if (marker != null) {
            int width = Math.max(marker.getIntrinsicWidth(), 0);
            int height = Math.max(marker.getIntrinsicHeight(), 0);
            marker.setBounds(-width / 2, -height, width - width / 2, 0);
        }
        return marker;
    }

    /** The item at index i, for i from 0 to size() - 1; called by populate(). */
    protected abstract Item createItem(int i);

    /** How many items populate() reads. */
    public abstract int size();

    /** Rereads the items from size() and createItem(i); call after every change to them. */
    protected final void populate() {
        items.clear();
        int count = size();
        for (int i = 0; i < count; i++) {
            items.add(createItem(i));
        }
    }

    /** The item populate() read at this position. */
    public final Item getItem(int position) {
        return items.get(position);
    }

    /** Called when the item at index is tapped; true if handled. */
    protected boolean onTap(int index) {
        return false;
    }

    /** Finds the nearest item whose marker area holds the tapped point and hands on to onTap(index). */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        if (p == null || mapView == null || items.isEmpty()) {
            return false;
        }
        Point tap = mapView.toPixels(p);
        int margin = Math.round(TOUCH_MARGIN_DP * mapView.getResources().getDisplayMetrics().density);
        int nearest = -1;
        long nearestDistance = Long.MAX_VALUE;
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            if (item == null || item.getPoint() == null) {
                continue;
            }
            Point at = mapView.toPixels(item.getPoint());
            int dx = tap.x - at.x;
            int dy = tap.y - at.y;
            Drawable marker = markerOf(item);
            Rect area = marker == null ? new Rect() : new Rect(marker.getBounds());
            boolean hit;
            if (area.isEmpty()) {
                hit = (long) dx * dx + (long) dy * dy <= (long) margin * margin;
            } else {
                area.inset(-margin, -margin);
                hit = area.contains(dx, dy);
            }
            long distance = (long) dx * dx + (long) dy * dy;
            if (hit && distance < nearestDistance) {
                nearest = i;
                nearestDistance = distance;
            }
        }
        return nearest >= 0 && onTap(nearest);
    }

    @Override
    void drawOnMap(Canvas canvas, MapView mapView) {
        for (Item item : items) {
            if (item == null || item.getPoint() == null) {
                continue;
            }
            Drawable marker = markerOf(item);
            if (marker == null) {
                continue;
            }
            if (marker.getBounds().isEmpty()) {
                boundCenterBottom(marker);
            }
            Point at = mapView.toPixels(item.getPoint());
            int save = canvas.save();
            canvas.translate(at.x, at.y);
            marker.draw(canvas);
            canvas.restoreToCount(save);
        }
    }

    private Drawable markerOf(Item item) {
        Drawable own = item.getMarker(0);
        return own != null ? own : defaultMarker;
    }
}
