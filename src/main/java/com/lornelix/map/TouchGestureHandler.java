/*
 * Turns touches on a RotateZoomImageView into pan, zoom and fling calls on a ZoomController. Each
 * event first goes unchanged to the scale detector, whose callbacks switch the state to ZOOM and
 * back. The event is then mapped through the view's projection matrix and tracked for velocity. A
 * drag becomes PAN once it leaves the touch slop, and a vertical drag in ZOOM state zooms while no
 * pinch is running. Lifting the finger flings with the tracked velocity.
 */
package com.lornelix.map;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

class TouchGestureHandler implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {
    private final ScaleGestureDetector scaleDetector;
    /**
     * Starts as UNDEFINED and becomes PAN when a drag passes the slop or ZOOM when a pinch begins.
     * It is reset on up and on every action the switch does not name.
     */
    private GestureState state = GestureState.UNDEFINED;

    private int viewWidth;
    private int viewHeight;
    private float downX, downY;    //Position on ACTION_DOWN
    private float lastX, lastY;    //Previous position (on last MotionEvent)
    private final int touchSlop;
    private VelocityTracker velocityTracker;
    private final int maxFlingVelocity;

    private ZoomController zoomController;

    private enum GestureState {
        UNDEFINED, PAN, ZOOM
    }

    public TouchGestureHandler(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        scaleDetector = new ScaleGestureDetector(context, this);
        zoomController = new ZoomController();
    }

    public void setZoomController(ZoomController zoomController) {
        this.zoomController = zoomController;
    }

    public boolean onTouch(final View vv, final MotionEvent e) {
        // Saved so that onScale, which receives no view, can turn its focus point into view
        // fractions.
        viewWidth = vv.getWidth();
        viewHeight = vv.getHeight();

        scaleDetector.onTouchEvent(e);
        // y is negated before and after mapping through the projection matrix, so the code below
        // sees coordinates in the matrix's frame instead of raw screen pixels.
        float[] pt = new float[]{e.getX(), -e.getY()};
        Matrix mat = ((RotateZoomImageView) vv).getProjection().getMatrix();
        mat.mapPoints(pt);
        e.setLocation(pt[0], -pt[1]);


        final int action = e.getAction();
        final float x = e.getX();
        final float y = e.getY();

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(e);

        // A second pointer puts the view into interactive mode; an up with a single pointer turns
        // it off again.
        if (e.getPointerCount() > 1) {
            ((RotateZoomImageView) vv).setInteractive(true);
        }

        switch (action) {
        case MotionEvent.ACTION_MOVE: {
            // Movement since the previous event, as a fraction of the view size.
            final float dX = (x - lastX) / vv.getWidth();
            final float dY = (y - lastY) / vv.getHeight();

            if (state == GestureState.ZOOM) {
                // Moving up one full view height (dY = -1) zooms in 20x, and moving down zooms
                // out. The zoom is anchored at the down point. Example: dY = -0.1 gives about
                // 1.35x. While a pinch runs, onScale alone zooms.
                if (!scaleDetector.isInProgress()) {
                    final float z = (float) Math.pow(20, -dY);
                    zoomController.zoomAt(z, downX / vv.getWidth(), downY / vv.getHeight());
                }
            } else if (state == GestureState.PAN) {
                // Negated so the content follows the finger.
                zoomController.panBy(-dX, -dY);
            } else {
                final float dx = downX - x;
                final float dy = downY - y;
                final float distance = (float) Math.sqrt(dx * dx + dy * dy);

                // The move that crosses the slop only switches to PAN; panning starts with the
                // next move. Example: a 10 px by 13 px drag is about 16.4 px, enough for a 16 px
                // slop.
                if (distance >= touchSlop) {
                    state = GestureState.PAN;
                }
            }
            lastX = x;
            lastY = y;

            break;
        }
        case MotionEvent.ACTION_DOWN: {
            // Halts any fling still running so the finger takes over.
            zoomController.stopAnimation();

            downX = x;
            downY = y;
            lastX = x;
            lastY = y;
        }
        break;
        case MotionEvent.ACTION_UP: {
            if (e.getPointerCount() == 1) {
                ((RotateZoomImageView) vv).setInteractive(false);    //in case of scaling
            }
            if (state == GestureState.PAN) {
                // Velocity is measured in pixels per second, capped at the platform's maximum
                // fling velocity, then turned into view fractions per second and negated like
                // panBy.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);

                final float vX = -velocityTracker.getXVelocity() / vv.getWidth();
                final float vY = -velocityTracker.getYVelocity() / vv.getHeight();
                zoomController.fling(vX, vY);
            } else {
                // Taps and zoom gestures still start the animators, with zero velocity.
                zoomController.fling(0, 0);
            }
            velocityTracker.recycle();
            velocityTracker = null;
            state = GestureState.UNDEFINED;
        }
        break;
        // getAction is not masked, so cancel and secondary-pointer down and up land here; each
        // drops the tracker and resets the state.
        default: {
            velocityTracker.recycle();
            velocityTracker = null;
            state = GestureState.UNDEFINED;
        }
        break;
        }
        return true;
    }

    public boolean onScale(final ScaleGestureDetector detector) {
        // The focus point is turned into view fractions using the size saved by the latest
        // onTouch.
        zoomController.zoomAt(detector.getScaleFactor(),
                detector.getFocusX() / viewWidth,
                detector.getFocusY() / viewHeight);
        return true;
    }

    public boolean onScaleBegin(final ScaleGestureDetector detector) {
        state = GestureState.ZOOM;
        return true;
    }

    public void onScaleEnd(final ScaleGestureDetector detector) {
        state = GestureState.UNDEFINED;
    }
}
