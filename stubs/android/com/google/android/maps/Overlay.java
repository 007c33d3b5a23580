// Stand-in for Google Maps v1's Overlay: something laid over the (stand-in) MapView that may draw
// and may handle taps on the map.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

    /** Called when the map is tapped at p (topmost overlay first); true if handled. */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }

    /** Draws this overlay over the map view; nothing by default. */
    void drawOnMap(Canvas canvas, MapView mapView) {
    }
}
