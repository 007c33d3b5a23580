package com.lornelix.map;

import java.util.Observable;

/**
 * The content's aspect ratio over the view's: 1 when the map fits the view exactly, above 1 when
 * the map is wider than the view. It is the ratio ZoomState.getFittedX/Y take, read here under
 * three names. Sizes of 0 or less (a view not laid out yet) are ignored.
 */
class ViewportState extends Observable {
    private float ratio = 1f;

    /**
     * Marks the state changed only when the ratio changes; the caller notifies the observers.
     */
    public void updateSizes(int viewWidth, int viewHeight, int contentWidth, int contentHeight) {
        if (viewWidth <= 0 || viewHeight <= 0 || contentWidth <= 0 || contentHeight <= 0) {
            return;
        }
        float value = ((float) contentWidth / contentHeight) / ((float) viewWidth / viewHeight);
        if (value != ratio) {
            ratio = value;
            setChanged();
        }
    }

    public float getZoom() {
        return ratio;
    }

    public float getZoomLevel() {
        return ratio;
    }

    public float getViewportScale() {
        return ratio;
    }
}
