// Stand-in for Google Maps v1's MapController: moves and zooms the stand-in MapView at once
// (no animation, no tiles).
package com.google.android.maps;

public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView.setMapCenter(point);
    }

    /** Sets the zoom level (clamped to 1..21) and returns the level set. */
    public int setZoom(int zoomLevel) {
        return mapView.setZoomLevel(zoomLevel);
    }

    /** Zooms as far in as still shows the given spans (in microdegrees) around the centre. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mapView.setZoomLevel(mapView.zoomLevelForSpan(latSpanE6, lonSpanE6));
    }
}
