/*
 * Converts between screen pixels and GeoPoint coordinates through a settable transformation
 * Matrix.
 */
package com.lornelix.map;

import android.graphics.Matrix;
import android.graphics.Point;

interface Projection {

	public void setMatrix(Matrix matrix);
	public GeoPoint toGeoPoint(int x, int y);
	public Point toScreenPoint(GeoPoint gp, Point screenPoint);
	public Matrix getMatrix();
	
}
