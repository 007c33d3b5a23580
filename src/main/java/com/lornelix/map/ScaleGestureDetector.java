/*
 * Detects two-finger pinches from MotionEvents and reports them to an OnScaleGestureListener. A
 * second pointer going down starts a gesture at once unless a finger is within the edge slop of
 * the screen; then the start stays pending and each move re-checks until both fingers are clear.
 * While a gesture runs, each move recomputes span and focus from the first two pointers and calls
 * onScale when combined pressure is above 0.67 of the baseline; when onScale returns true the
 * event becomes the new baseline, so the scale factor is relative to the last accepted event. A
 * pointer up or cancel ends the gesture and recycles the stored event copies.
 */
package com.lornelix.map;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

class ScaleGestureDetector {
	/**
	 * Extract the pointer index from the action, e.g. action 0x0106 (pointer 1 up) gives 0x0100 >>
	 * 8 = 1.
	 */
	private static final int pointerIndexMask = 0xff00;
	private static final int pointerIndexShift = 8;

	/**
	 * Fingers closer than this to any screen edge count as out of bounds.
	 */
	private final float edgeSlop;
	private float bottomBound;
	private float rightBound;
	private float currentPressure;
	private float startPressure;
	private boolean inProgress;
	private MotionEvent startEvent;
	private MotionEvent previousEvent;
	private float startSpanX;
	private float startSpanY;
	private float spanX;
	private float spanY;
	private float focusX;
	private float focusY;
	/**
	 * -1 marks a cached value as stale; updateSpans resets all three.
	 */
	private float cachedCurrentSpan;
	private float cachedPreviousSpan;
	private long timeDelta;
	private final OnScaleGestureListener listener;
	private boolean pendingStart;
	private float cachedScaleFactor;
	private final Context context;

	private static final float scaleThreshold = 0.67f;

	public ScaleGestureDetector(Context context, OnScaleGestureListener listener) {
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		this.context = context;
		this.listener = listener;
		edgeSlop = configuration.getScaledEdgeSlop();
	}

	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		if (inProgress) { // we're already in scaling
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_POINTER_UP:
				updateSpans(event);
				final int index = (action & pointerIndexMask) >> pointerIndexShift;
				// Focus moves to the finger still down: pointer 1 if pointer 0 lifted, else
				// pointer 0.
				focusX = event.getX(index == 0 ? 1 : 0);
				focusY = event.getY(index == 0 ? 1 : 0);
				if (!pendingStart) {
					listener.onScaleEnd(this);
				}
				reset();
				break;
			case MotionEvent.ACTION_CANCEL:
				if (!pendingStart) {
					listener.onScaleEnd(this);
				}
				reset();
				break;
			case MotionEvent.ACTION_MOVE:
				updateSpans(event);
				// Moves with lighter pressure are skipped: start pressure 1.0 and current 0.6 give
				// a ratio of 0.6, not above 0.67.
				if (currentPressure / startPressure > scaleThreshold) {
					if (listener.onScale(this)) {
						// The old baseline is recycled before a copy of this event replaces it.
						startEvent.recycle();
						startEvent = MotionEvent.obtain(event);
					}
				}
				break;
			}
		} else {
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_POINTER_DOWN:
				DisplayMetrics metrics = context.getResources().getDisplayMetrics();
				rightBound = (float) metrics.widthPixels - edgeSlop;
				bottomBound = (float) metrics.heightPixels - edgeSlop;
				// reset must run before the new baseline is stored, since it recycles startEvent.
				reset();
				startEvent = MotionEvent.obtain(event);
				timeDelta = 0;
				updateSpans(event);

				final float x0 = event.getRawX();
				final float y0 = event.getRawY();
				// Raw coordinates exist only for the first pointer, so the second is derived.
				final float x1 = ScaleGestureDetector.getAdjustedX(event, 1);
				final float y1 = ScaleGestureDetector.getAdjustedY(event, 1);
				final boolean p0outOfBounds = x0 < edgeSlop || y0 < edgeSlop || x0 > rightBound
						|| y0 > bottomBound;
				final boolean p1outOfBounds = x1 < edgeSlop || y1 < edgeSlop || x1 > rightBound
						|| y1 > bottomBound;
				if (p0outOfBounds && p1outOfBounds) {
					focusX = focusY = -1;
					pendingStart = true;
				} else if (p0outOfBounds) {
					focusX = event.getX(1);
					focusY = event.getY(1);
					pendingStart = true;
				} else if (p1outOfBounds) {
					focusX = event.getX(0);
					focusY = event.getY(0);
					pendingStart = true;
				} else {
					// If onScaleBegin returns false the detector stays idle until the next pointer
					// down.
					inProgress = listener.onScaleBegin(this);
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				if (pendingStart) {
					final int index = (action & pointerIndexMask) >> pointerIndexShift;
					focusX = event.getX(index == 0 ? 1 : 0);
					focusY = event.getY(index == 0 ? 1 : 0);
					// One finger is left, so the pending pinch is dropped.
					reset();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				reset();
				break;
			case MotionEvent.ACTION_MOVE:
				if (pendingStart) {
					boolean go = false;

					final float sx = ScaleGestureDetector.getAdjustedX(event, 1);
					final float sy = ScaleGestureDetector.getAdjustedY(event, 1);
					final boolean s0outOfBounds = event.getRawX() < edgeSlop
							|| event.getRawY() < edgeSlop || event.getRawX() > rightBound
							|| event.getRawY() > bottomBound;
					final boolean s1outOfBounds = sx < edgeSlop || sy < edgeSlop || sx > rightBound
							|| sy > bottomBound;
					if (s0outOfBounds && s1outOfBounds) {
						focusX = focusY = -1;
					} else if (s0outOfBounds) {
						focusX = event.getX(1);
						focusY = event.getY(1);
					} else if (s1outOfBounds) {
						focusX = event.getX(0);
						focusY = event.getY(0);
					} else {
						go = true;
					}
					if (go) {
						pendingStart = false;
						inProgress = listener.onScaleBegin(this);
					}
				}
				break;
			}
		}
		// Every event is reported as handled.
		return true;
	}

	/**
	 * Adds the event's raw-minus-view offset to a pointer's view coordinate, e.g. a view 50 px
	 * from the screen edge and pointer 1 at 100 gives 150.
	 */
	private static float getAdjustedX(MotionEvent event, int index) {
		final float currentScreenX = event.getX();
		final float rawx = event.getRawX();
		final float currentPointerX = event.getX(index);
		return currentPointerX + (rawx - currentScreenX);
	}

	private static float getAdjustedY(MotionEvent event, int index) {
		final float currentScreenY = event.getY();
		final float rawy = event.getRawY();
		final float currentPointerY = event.getY(index);
		return currentPointerY + (rawy - currentScreenY);
	}

	/**
	 * Needs a stored startEvent and an event with at least two pointers. Spans run from pointer 0
	 * to pointer 1 and focus is their midpoint, e.g. x 100 and 300 give span 200 and focus 200;
	 * the start spans come from the baseline.
	 */
	private void updateSpans(MotionEvent event) {
		if (previousEvent != null) {
			previousEvent.recycle();
		}
		previousEvent = MotionEvent.obtain(event);
		cachedCurrentSpan = cachedPreviousSpan = cachedScaleFactor = -1;
		MotionEvent preStart = startEvent;
		float px0 = preStart.getX(0);
		float py0 = preStart.getY(0);
		float px1 = preStart.getX(1);
		float py1 = preStart.getY(1);
		float cx0 = event.getX(0);
		float cy0 = event.getY(0);
		float cx1 = event.getX(1);
		float cy1 = event.getY(1);
		float spanX = cx1 - cx0;
		float spanY = cy1 - cy0;
		startSpanX = px1 - px0;
		startSpanY = py1 - py0;
		this.spanX = spanX;
		this.spanY = spanY;
		focusX = spanX * 0.5f + cx0;
		focusY = spanY * 0.5f + cy0;
		timeDelta = event.getEventTime() - preStart.getEventTime();
		currentPressure = event.getPressure(0) + event.getPressure(1);
		startPressure = preStart.getPressure(0) + preStart.getPressure(1);
	}

	/**
	 * Recycles and drops both stored events and clears the pending and in-progress flags.
	 */
	private void reset() {
		if (startEvent != null) {
			startEvent.recycle();
			startEvent = null;
		}
		if (previousEvent != null) {
			previousEvent.recycle();
			previousEvent = null;
		}
		pendingStart = false;
		inProgress = false;
	}

	public boolean isInProgress() {
		return inProgress;
	}

	public float getFocusX() {
		return focusX;
	}

	public float getFocusY() {
		return focusY;
	}

	public float getCurrentSpan() {
		if (cachedCurrentSpan == -1) {
			final float spanX = this.spanX;
			final float spanY = this.spanY;
			cachedCurrentSpan = FloatMath.sqrt(spanX * spanX + spanY * spanY);
		}
		return cachedCurrentSpan;
	}

	public float getPreviousSpan() {
		if (cachedPreviousSpan == -1) {
			final float spanX = startSpanX;
			final float spanY = startSpanY;
			cachedPreviousSpan = FloatMath.sqrt(spanX * spanX + spanY * spanY);
		}
		return cachedPreviousSpan;
	}

	/**
	 * Current span over baseline span, e.g. 150 over 100 gives 1.5, growing as the fingers spread.
	 */
	public float getScaleFactor() {
		if (cachedScaleFactor == -1) {
			final float prevSpan = getPreviousSpan();
			final float currSpan = getCurrentSpan();
			cachedScaleFactor = currSpan / prevSpan;
		}
		return cachedScaleFactor;
	}

	public long getTimeDelta() {
		return timeDelta;
	}

	/**
	 * Valid only while an event is stored, between updateSpans and reset.
	 */
	public long getEventTime() {
		return previousEvent.getEventTime();
	}

	public static interface OnScaleGestureListener {
		public boolean onScale(ScaleGestureDetector detector);

		public boolean onScaleBegin(ScaleGestureDetector detector);

		public void onScaleEnd(ScaleGestureDetector detector);
	}

	/**
	 * Default listener: accepts every begin, and onScale returns false so the baseline never
	 * advances.
	 */
	public static class SimpleOnScaleGestureListener implements OnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			return false;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
		}
	}
}
