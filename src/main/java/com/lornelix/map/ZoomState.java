package com.lornelix.map;

import java.util.Observable;

/**
 * Viewport zoom and offsets. Setters only mark the object changed, so observers hear of it only
 * when the caller then calls notifyObservers().
 */
class ZoomState extends Observable {
	private float zoom;
	private float offsetX;
	private float offsetY;

	/**
	 * @return Current offset x
	 */
	public float getOffsetX() {
		return offsetX;
	}

	/**
	 * @return Current offset y
	 */
	public float getOffsetY() {
		return offsetY;
	}
	
	/**
	 * @return Current zoom
	 */
	public float getZoom() {
		return zoom;
	}
	
	/**
	 * Calculates fitted x zoom value. Draws map to fit geo viewport
	 * @param targetRatio Current map ratio (width / height)
	 * @return Fitted x zoom value
	 */
	public float getFittedX(float targetRatio) {
		// The longer side of the map keeps the full zoom. Example: zoom 4 with ratio 2 gives
		// fitted x 4 and fitted y 2; with ratio 0.5 they swap.
		return Math.min(zoom, zoom * targetRatio);
	}
	
	/**
	 * Calculates fitted y zoom value. Draws map to fit geo viewport
	 * @param targetRatio Current map ratio (width / height)
	 * @return Fitted y zoom value
	 */
	public float getFittedY(float targetRatio) {
		return Math.min(zoom, zoom / targetRatio);
	}
	
	/**
	 * Set new offset X.
	 * If changed, notify observers.
	 * @param offsetX New offset x
	 */
	public void setOffsetX(float offsetX) {
		if (offsetX != this.offsetX) {
			this.offsetX = offsetX;			
			setChanged();
		}
	}

	/**
	 * Set new offset Y.
	 * If changed, notify observers.
	 * @param offsetY New offset y
	 */
	public void setOffsetY(float offsetY) {
		if (offsetY != this.offsetY) {
			this.offsetY = offsetY;
			setChanged();
		}
	}
	
	/**
	 * Set new zoom level (Not the fitted one)
	 * If changed, notify observers.
	 * @param zoom New zoom level
	 */
	public void setZoom(float zoom) {
		if (zoom != this.zoom) {
			this.zoom = zoom;
			setChanged();
		}
	}
}
