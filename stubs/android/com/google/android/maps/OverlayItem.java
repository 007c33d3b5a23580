// Stand-in for Google Maps v1's OverlayItem: one pin of an ItemizedOverlay (point, title, snippet,
// optional marker of its own).
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

    protected final GeoPoint mPoint;
    protected final String mTitle;
    protected final String mSnippet;
    protected Drawable mMarker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.mPoint = point;
        this.mTitle = title;
        this.mSnippet = snippet;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    public String getTitle() {
        return mTitle;
    }

    /** The item's own marker, or null; stateBitset is ignored. */
    public Drawable getMarker(int stateBitset) {
        return mMarker;
    }
}
