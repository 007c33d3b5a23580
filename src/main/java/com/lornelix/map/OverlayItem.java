/*
 * Describes one marked map point with its title and icon.
 */
package com.lornelix.map;

import android.graphics.drawable.Drawable;

public interface OverlayItem {

	MapPoint getPoint();
	
	CharSequence getTitle();
	
	Drawable getDrawable();
}
