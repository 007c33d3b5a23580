/*
 * An overlay whose drawable and point setters accept values but store nothing.
 */
package com.lornelix.map;

import android.graphics.drawable.Drawable;

public class DirectionOverlay extends Overlay {
    
    public void setDrawable(Drawable defaultDrawable) { }
    public void setPoint(MapPoint point) { }
    
}
