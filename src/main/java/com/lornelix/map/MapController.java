/*
 * Relays map commands to a MapView and the ZoomController it shares with it: it tracks the current
 * floor and turns map points into pan requests expressed as fractions of the view size. attachView
 * must come before attachBundle, since attaching a bundle with levels shows a level through the
 * view.
 */
package com.lornelix.map;

import android.graphics.Matrix;
import android.graphics.Point;

public class MapController {
	private MapBundle bundle;
	private ZoomController viewport;
	private MapView view;
	private int currentLevel;
	
	/**
	 * Selects floor number 1, not a list index, when the bundle has any level; the view looks the
	 * floor up by id.
	 */
	void attachBundle(MapBundle mapBundle) {
		bundle = mapBundle;
		
		if (bundle.getLevelCount() > 0) {
			setCurrentLevel(1);
		}
	}
	
	void attachViewport(ZoomController mapViewport) {
		viewport = mapViewport;
	}

	void attachView(MapView mapView) {
		view = mapView;
	}

	/**
	 * Pans by the point's screen offset from the view centre as a fraction of view size: in an
	 * 800-pixel-wide view a point at x 600 gives dx = (600 - 400) / 800 = 0.25.
	 */
	public void setCenter(MapPoint point) {
		Projection projection = view.getTransformer();
		
		Point p = projection.toScreenPoint(point, null);
		
		float viewWidth = view.getWidth();
		float viewHeight = view.getHeight();
		
		float dx = (p.x - viewWidth/2) / viewWidth;
		float dy = (p.y - viewHeight/2) / viewHeight;
		
		viewport.panBy(dx, dy);
	}
	
	public void setZoom(float zoom) {
		
	}

	public MapController() {
		super();
	}

	public void setCompassEnabled(boolean enabled) {
		view.enableCompass(enabled);
	}
	
	public boolean isCompassEnabled() {
		return view.isCompassActive();
	}
	
	public void animateTo(MapPoint point) {
		
		Projection projection = view.getTransformer();
		
		Point p = projection.toScreenPoint(point, null);
		
		float viewWidth = view.getWidth();
		float viewHeight = view.getHeight();
		
		// The point and the target spot, half the width across and 70 percent down, both go
		// through the projection matrix with y negated, and their difference goes to smoothPanBy
		// as fractions of view width and height.
		Matrix m = projection.getMatrix();

		float[] src = new float[] { p.x, -p.y };
		m.mapPoints(src);

		float[] dst = new float[] { viewWidth*0.5f , -viewHeight * 0.7f };
		m.mapPoints(dst);
		
		float fromX = src[0] - dst[0];
		float fromY = -src[1]+ dst[1];
		
		viewport.smoothPanBy(fromX / viewWidth, fromY / viewHeight);
		
	}

	public int getCurrentLevel() {
		return currentLevel;
	}

	public void setCurrentLevel(int currentLevel) {
		this.currentLevel = currentLevel;
		view.showLevel(this.currentLevel);
		view.invalidate();
	}

	public int getLevelCount() {
		return bundle.getLevelCount();
	}

	public boolean hasCompass() {
		return view.hasCompass();
	}
	
}
