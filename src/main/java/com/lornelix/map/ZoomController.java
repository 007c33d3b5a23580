/*
 * Holds the viewport's zoom and offset in a ZoomState and changes them for zoom, pan and animated
 * moves. zoomAt and panBy edit the state directly and notify its observers. fling and smoothPanBy
 * start two SmoothValue animators and post an AnimationRunnable on the handler, which
 * stopAnimation cancels. Offset bounds are recomputed after each zoom and whenever the attached
 * ViewportState notifies. Any method that reads the viewport scale needs attach to have been
 * called first.
 */
package com.lornelix.map;

import android.os.Handler;
import android.os.SystemClock;

import com.lornelix.logging.Log;

import java.util.Observable;
import java.util.Observer;

/**
 * Controls state of geo-viewport
 *
 */
class ZoomController implements Observer {
	private final static float MIN_ZOOM = 1.f;
	private final static float PAN_FRICTION = 0.004f;
    private final static float ZOOM_FRICTION = 0.01f;
    private final static int FLING_DURATION = 50;
    private final static float EDGE_DAMPING = 0.4f;

    /**
     * Upper zoom limit applied by clampZoom; the lower limit is MIN_ZOOM.
     */
    public float maxZoom = 16;

	/**
	 * Allowed offset range in map fractions, with 0.5 at the centre; set by updateBounds.
	 */
	private float minX, maxX; 
	private float minY, maxY;
	private ViewportState zoomable;

	final ZoomState zoomState = new ZoomState();
    final SmoothValue horizontalAnimator = new SmoothValue();
	final SmoothValue verticalAnimator = new SmoothValue();
    final Handler handler = new Handler();
    final Runnable updater = new AnimationRunnable(this);

	public ZoomController() {
        horizontalAnimator.setResponse(2);
        verticalAnimator.setResponse(2);

        // ZOOM_FRICTION * 5000 is 50.
        horizontalAnimator.setLimits(ZOOM_FRICTION * 5000, MIN_ZOOM);
        verticalAnimator.setLimits(ZOOM_FRICTION * 5000, MIN_ZOOM);

	}

	/**
	 * Bind {@link ViewportState} object to control it's state
	 * @param z - Controllable object
	 */
	public void attach(ViewportState z) {
		// Unhooks from the previous viewport so that only one viewport triggers update.
		if (zoomable != null) {
			zoomable.deleteObserver(this);
		}
		zoomable = z;
		zoomable.addObserver(this);
	}

	/**
	 * @return Current zoom state
	 */
	public ZoomState getZoomState() {
		return zoomState;
	}
	
	/**
	 * Call this to zoom at specific point
	 * @param f Zoom factor. f > 1 - zoom in, f < 1 - zoom out
	 * @param x Relative input point x ratio. 0 <= x <= 1
	 * @param y Relative input point y ratio. 0 <= y <= 1
	 */
	public void zoomAt(float f, float x, float y) {
		Log.d("DynamicZoomControl","zoom entered, f:" + f +",x:" + x + ",y:" + y);
		
		final float ratio = zoomable.getViewportScale();
		
		final float oldFittedX = zoomState.getFittedX(ratio);
        final float oldFittedY = zoomState.getFittedY(ratio);

		// Zoom is clamped before the new fit is computed, so the offset shift matches the zoom
		// actually applied.
		zoomState.setZoom(zoomState.getZoom() * f);
		clampZoom();

		final float newFittedX = zoomState.getFittedX(ratio);
		final float newFittedY = zoomState.getFittedY(ratio);

		// Shifts the offset so the point at x stays in place. Example with ratio 1 and x = 1:
		// zooming from 1 to 2 adds (1 - 0.5) * 0.5 = 0.25, moving the offset from 0.5 to 0.75, so
		// the visible range 0.5..1 keeps its right edge at 1.
		zoomState.setOffsetX(zoomState.getOffsetX() + (1.f/oldFittedX-1.f/newFittedX) * (x-.5f));
        zoomState.setOffsetY(zoomState.getOffsetY() + (1.f/oldFittedY-1.f/newFittedY) * (y-.5f));
		
        updateBounds();
		// Observers are notified only if a setter actually changed a value, through Observable's
		// changed flag.
		zoomState.notifyObservers();
	}

	
	/**
	 * Pan by specific value
	 * @param x offset by x
	 * @param y offset by y
	 */
	public void panBy(float x, float y) {
		final float ratio = zoomable.getViewportScale();
		
		// Converts view fractions to map fractions; at fit 2, a pan of 0.1 of the view moves the
		// offset by 0.05.
		final float offsetX = x / zoomState.getFittedX(ratio);
		final float offsetY = y / zoomState.getFittedY(ratio);

        

		float srcOffsetX = offsetX;
		float srcOffsetY = offsetY;
		// Past a bound and moving further out, only 40% of the move is applied; the check uses the
		// offset from before this move.
		if (zoomState.getOffsetX() > maxX && offsetX > 0 || zoomState.getOffsetX() < minX && offsetX < 0) {
			srcOffsetX *= EDGE_DAMPING;
		}
		if (zoomState.getOffsetY() > maxY && offsetY > 0 || zoomState.getOffsetY() < minY && offsetY < 0) {
			srcOffsetY *= EDGE_DAMPING;
		}

		float newOffsetX = zoomState.getOffsetX() + srcOffsetX;
		float newOffsetY = zoomState.getOffsetY() + srcOffsetY;
		
		zoomState.setOffsetX(newOffsetX);
		zoomState.setOffsetY(newOffsetY);
		
		zoomState.notifyObservers();
	}

	public void fling(float x, float y) {
        final float ratio = zoomable.getViewportScale();

        final long now = SystemClock.uptimeMillis();
        // Velocity is converted to map fractions as in panBy. The limits sit EDGE_DAMPING / fit
        // beyond the bounds, for example 0.2 past each bound at fit 2.
        horizontalAnimator.start(zoomState.getOffsetX(), x / zoomState.getFittedX(ratio), now);
        verticalAnimator.start(zoomState.getOffsetY(), y / zoomState.getFittedY(ratio), now);
        horizontalAnimator.setMin(minX - EDGE_DAMPING / zoomState.getFittedX(ratio));
        horizontalAnimator.setMax(maxX + EDGE_DAMPING / zoomState.getFittedX(ratio));

        verticalAnimator.setMin(minY - EDGE_DAMPING / zoomState.getFittedY(ratio));
        verticalAnimator.setMax(maxY + EDGE_DAMPING / zoomState.getFittedY(ratio));

        handler.post(updater);
	}

    public void smoothPanBy(final float x, final float y) {
        final float ratio = zoomable.getViewportScale();
        
        final float fittedX = x / zoomState.getFittedX(ratio);
        final float fittedY = y / zoomState.getFittedY(ratio);

        // The destination is the current offset plus the move in map fractions; both limits of
        // each animator are set to it below.
        final float destx = zoomState.getOffsetX() + fittedX;
        final float desty = zoomState.getOffsetY() + fittedY;
        
        final long now = SystemClock.uptimeMillis();
        horizontalAnimator.start(zoomState.getOffsetX(), 0f, now);
        verticalAnimator.start(zoomState.getOffsetY(), 0f, now);
        zoomState.getFittedX(ratio);
        zoomState.getFittedY(ratio);
        horizontalAnimator.setMin(destx);
        horizontalAnimator.setMax(destx);

        verticalAnimator.setMin(desty);
        verticalAnimator.setMax(desty);

        handler.post(updater);
    }

    public void stopAnimation() {
        // Removes any pending run of updater from the handler.
        handler.removeCallbacks(updater);
    }
    
	private float getEdgeMargin(final float fit) {
		// Bounds become 0.5 ± margin, which is [0.5/fit, 1 - 0.5/fit], so offset ± 0.5/fit stays
		// inside 0..1. Example: fit 2 gives 0.25..0.75, and a fit of 1 or less pins the offset
		// range to 0.5.
		return Math.max(0, 0.5f * ((fit - 1)/fit));
	}
	
	private void clampZoom() {
		if (zoomState.getZoom() < MIN_ZOOM) {
			zoomState.setZoom(MIN_ZOOM);
		} else if (zoomState.getZoom() > maxZoom) {
			zoomState.setZoom(maxZoom);
		}
	}

	private void updateBounds() {
        final float ratio = zoomable.getViewportScale();
		final float fittedX = zoomState.getFittedX(ratio);
		final float fittedY = zoomState.getFittedY(ratio);
		
	    minX =  0.5f-getEdgeMargin(fittedX);
		maxX = +0.5f+getEdgeMargin(fittedX);
		minY =  0.5f-getEdgeMargin(fittedY);
		maxY = +0.5f+getEdgeMargin(fittedY);
	}

    /**
     * Runs when the attached viewport notifies; it re-clamps the zoom and recomputes the bounds
     * without notifying ZoomState observers.
     */
    public void update(Observable observable, Object data) {
        clampZoom();
        updateBounds();
    }
}
