/*
 * Zoomable image view that rotates what it draws about the centre of its padded content area, by
 * the user angle plus a display rotation made of the screen orientation and the current level's
 * value from the parent MapView's bundle. The parent must be a MapView: its overlays are drawn
 * after the rotation is undone and place points through MatrixProjection, which maps normalized
 * map coordinates to view pixels and back with the same angle, the viewport's zoom and the
 * position's fitted scales and pan offsets.
 */
package com.lornelix.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.WindowManager;

class RotateZoomImageView extends ImageZoomView {
	protected float rotation;
	private boolean rotationEnabled;
	private Drawable cornerIcon;
	private Projection projection;
	private boolean interactive = false;

    private class MatrixProjection implements Projection {
        private Matrix matrix;
        private Matrix inverseMatrix;

        /**
         * Keeps the canvas matrix captured in onDraw with its inverse; the point conversions below
         * recompute from view state instead of using them.
         */
        @Override
        public void setMatrix(Matrix matrix) {
            this.matrix = matrix;
            inverseMatrix = new Matrix();
            matrix.invert(inverseMatrix);
        }

        /**
         * Lazily makes identity matrices so a caller before the first draw gets a matrix rather
         * than null.
         */
        @Override
        public Matrix getMatrix() {
            if (matrix == null) {
                matrix = new Matrix();
                inverseMatrix = new Matrix();
            }
            return matrix;
        }

        public Matrix getCurrentMatrix() {
            return matrix;
        }

        @Override
        public Point toScreenPoint(GeoPoint geoPoint, Point point) {
            // Degrees to radians, e.g. a 90 degree display rotation with no user angle gives pi/2.
            float rotation = (float) (Math.PI * (getDisplayRotation() + RotateZoomImageView.this.rotation) / 180f);
            float zoom = viewport.getZoom();
            int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            float zoomX = position.getFittedX(zoom);
            float zoomY = position.getFittedY(zoom);
            float cos = (float) Math.cos(rotation);
            float sin = (float) Math.sin(rotation);
            // Pan offset in pixels relative to the centre: an offset of 0.5 gives 0, and 0.75 on a
            // 400 px width gives 100.
            float oX = (float) (position.getOffsetX() * viewWidth - 0.5 * viewWidth);
            float oY = (float) (position.getOffsetY() * viewHeight - 0.5 * viewHeight);
            float x = (geoPoint.getX() - 0.5f) * viewWidth - oX;
            float y = (geoPoint.getY() - 0.5f) * viewHeight - oY;
            // Scales by the fitted zoom and rotates by minus the angle, matching
            // canvas.rotate(-rotation - displayRotation) in onDraw; the int casts below truncate
            // toward zero.
            float rotatedX = x * zoomX * cos + y * zoomY * sin;
            float rotatedY = y * zoomY * cos - x * zoomX * sin;
            if (point == null) {
                point = new Point();
            }
            point.set((int) (0.5f * viewWidth + rotatedX + getPaddingLeft()),
                    (int) (rotatedY + 0.5f * viewHeight + getPaddingTop()));
            return point;
        }

        @Override
        public GeoPoint toGeoPoint(int screenX, int screenY) {
            float rotation = (float) (Math.PI * (getDisplayRotation() + RotateZoomImageView.this.rotation) / 180f);
            float zoom = viewport.getZoom();
            int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            float zoomX = position.getFittedX(zoom);
            float zoomY = position.getFittedY(zoom);
            float cos = (float) Math.cos(rotation);
            float sin = (float) Math.sin(rotation);
            float oX = (float) (position.getOffsetX() * viewWidth - 0.5 * viewWidth);
            float oY = (float) (position.getOffsetY() * viewHeight - 0.5 * viewHeight);
            float x = screenX - getPaddingLeft() - 0.5f * viewWidth;
            float y = screenY - getPaddingTop() - 0.5f * viewHeight;
            // Inverse of the rotation in toScreenPoint. Example with no rotation, fitted scale 1,
            // offset 0.5, 400 px width and no padding: screen x 300 gives x 100 and geoX 100/400 +
            // 0.5 = 0.75, and toScreenPoint maps 0.75 back to 300.
            float rotatedX = x * cos - y * sin;
            float rotatedY = x * sin + y * cos;
            float geoX = (float) ((rotatedX / zoomX + oX)/ viewWidth + 0.5);
            float geoY = (float) ((rotatedY / zoomY + oY)/ viewHeight + 0.5);
            return new GeoPoint(geoX, geoY);
        }
    }

	public RotateZoomImageView(Context context) {
		super(context);
	}
	
	public RotateZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Enables or disables automatic map rotation depending on the device orientation. 
	 * @param rotation whether rotation is enabled
	 */
	public void setRotationEnabled(boolean rotation) {
		// The angle is cleared before the flag drops, since setRotationAngle ignores calls once
		// rotation is disabled; the other order would keep the old angle.
		if (!rotation) {
			setRotationAngle(0);
		}
		this.rotationEnabled = rotation;
	}
	
	public boolean isRotationEnabled() {
		return rotationEnabled;
	}
	
	public void setRotationAngle(float rotation) {
		if (rotationEnabled) {
			this.rotation = rotation;
			invalidate();
		}
	}
	
	public float getRotationAngle() {
		return rotation;
	}
	
	/**
	 * Zero while rotation is disabled; otherwise the screen orientation in degrees plus the
	 * current level's value, with ROTATION_270 counted as -90 and ROTATION_0 as 0.
	 */
	private float getDisplayRotation() {
		MapView parent = (MapView) getParent();
		float displayRotation = 0;
		if (rotationEnabled) {
	    	float levelAngle = parent.getBundle().findLevelById(parent.getMapContoller().getCurrentLevel()).getScale();
			int orientation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
			int angle = 0;
			// add the display orientation to the level's angle
			switch (orientation) {
			case Surface.ROTATION_90: angle = 90;break;
			case Surface.ROTATION_180: angle = 180;break;
			case Surface.ROTATION_270: angle = -90;break;
			}
			displayRotation = angle + levelAngle;
		}
		return displayRotation;
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
    	canvas.save();
		final MapView mapView = (MapView) getParent();		
		float displayRotation = getDisplayRotation();
		// The pivot is the centre of the padded area, e.g. width 400 with 10 px padding each side
		// gives 190 + 10 = 200.
		canvas.rotate(-rotation - displayRotation, 
				(getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft(), 
				(getHeight() - getPaddingTop() - getPaddingBottom()) / 2 + getPaddingTop());
		super.onDraw(canvas);
        // The matrix is captured while the rotation is still applied, before restore.
        getProjection().setMatrix(canvas.getMatrix());
		canvas.restore();
        // Overlays draw on the unrotated canvas in index order, later ones on top, and rotate
        // their positions themselves through the projection.
        for (int j = 0; j < mapView.getOverlayCount(); j++) {
            final Overlay overlay = mapView.getOverlay(j);
            overlay.draw(canvas, mapView.getMapContoller().getCurrentLevel(), mapView);
        }
		// The icon sits at the bottom-right inside the padding at its intrinsic size, unrotated
		// and drawn last.
		if (cornerIcon != null) {
			int right = getWidth() - getPaddingRight();
			int left = right - cornerIcon.getIntrinsicWidth();
			int bottom = getHeight() - getPaddingBottom();
			int top = bottom - cornerIcon.getIntrinsicHeight();
			cornerIcon.setBounds(left, top, right, bottom);
			cornerIcon.draw(canvas);
		}
    }

    void setCornerIcon(Drawable mapDrawable) {
		cornerIcon = mapDrawable;
	}

    public Projection getProjection() {
        if (projection == null) {
            projection = new MatrixProjection();
        }
        return projection;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }
}
