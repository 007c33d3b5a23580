/*
 * Base for map layers shown per floor; by default it draws nothing and accepts no hits or touches.
 */
package com.lornelix.map;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {
	
	protected Overlay() {}

	void draw(Canvas canvas, int currentLevel, MapView view) {
	};

	boolean hitTest(GeoPoint point, int currentLevel, MapView view) {
		return false;
	}
	
	boolean onTouchEvent(MotionEvent event, int currentLevel, MapView view) {
		return false;
	}


}
