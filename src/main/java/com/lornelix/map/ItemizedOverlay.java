package com.lornelix.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.lornelix.logging.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This object handles both drawing the {@link OverlayItem}s, and handling
 * touch events that occur on the items.
 * 
 *
 */
public class ItemizedOverlay<T extends OverlayItem> extends Overlay implements Iterable<T> {
    /**
     * Created on the first add; until then get, size, iterator and draw treat the list as empty.
     */
    private List<T> items;
    private Drawable defaultDrawable;
    static private float hitSlop = 40;
    private boolean clickable = true;

    /**
     * Sets the default drawable to be used when drawing the items managed
     * by this overlay, unless the item has its own drawable set.
     * 
     * @param defaultDrawable
     */
    public void setDrawable(Drawable defaultDrawable) {
        this.defaultDrawable = defaultDrawable;
    }

    /**
     * Adds a {@link OverlayItem} to this overlay to be drawn by this overlay.
     * 
     * @param marker the marker to be added
     */
    public void add(T marker) {
        if(this.items == null) {
            this.items = new LinkedList<T>();
        }
        this.items.add(marker);
    }
    
    /**
     * @return Returns the item at the given location
     * @param index
     */
    public T get(int index) {
        // Returns null before the first add. After that, an out-of-range index throws.
        return this.items != null ? items.get(index) : null;
    }
    
    /**
     * Removes a {@link OverlayItem} from this overlay.
     * 
     * @param marker The item to be removed.
     */
    public void remove(T marker) {
        if(this.items != null) {
            this.items.remove(marker);
        }
    }
    
    /**
     * Removes all {@link OverlayItem}s from this overlay.
     */
    public void clear() {
        if(this.items != null) {
            this.items.clear();
        }
    }
    
    /**
     * @return the number of items in this {@link ItemizedOverlay}
     */
    public int size() {
        return this.items != null ? this.items.size() : 0;
    }
    
    /**
     * Called with the tapped item's list index. Return true when the tap is handled.
     */
    protected boolean onTap(int index) {
        return false;
    }

    @Override
    public Iterator<T> iterator() {
        // An empty iterator before the first add.
        return this.items != null ? this.items.iterator() : new LinkedList<T>().iterator();
    }

    @Override
    void draw(Canvas canvas, int level, MapView mapView) {
        if (items == null) return;
        
        Projection projection = mapView.getTransformer();
        
        for(T item: items) {
            // Only items on the level being drawn are shown.
            if(item.getPoint().getLevel() != level) {
                continue;
            }
            Rect bounds = markerBounds(projection, item);
            // Either the item's drawable or the default must be set, or this throws.
            Drawable drawable = item.getDrawable() != null ? item.getDrawable() : defaultDrawable;
            drawable.setBounds(bounds);
            drawable.draw(canvas);
        }
    }

    private Rect markerBounds(Projection projection, OverlayItem mark) {
        Drawable drawable = drawableFor(mark);
        Point xy = projection.toScreenPoint(mark.getPoint(), null);
        // Bounds are centred on the projected point. Odd sizes lose a pixel: a width of 25 gives
        // halfWidth 12 and bounds 24 wide.
        int halfWidth = drawable.getIntrinsicWidth() / 2;
        int halfHeight = drawable.getIntrinsicHeight() / 2;
        Rect bounds = new Rect(xy.x-halfWidth, xy.y-halfHeight,
                xy.x+halfWidth, xy.y+halfHeight);
        return bounds;
    }

    private Drawable drawableFor(OverlayItem item) {
        return item.getDrawable() != null ? item.getDrawable() : defaultDrawable;
    }
    
    Rect paddedBounds(Projection transformer, OverlayItem item) {
        Rect original = markerBounds(transformer, item);
        Drawable drawable = drawableFor(item);
        Rect padding = new Rect();
        // Padding insets shrink the tappable area. Without them the full marker bounds are used
        // and a warning is logged.
        if (drawable.getPadding(padding)) {
            original.left += padding.left;
            original.right -= padding.right;
            original.top += padding.top;
            original.bottom -= padding.bottom;
        } else {
            Log.w("Map", "Cleint code does not use insets padding in provided drawable, we use original Rect from drawable");
        }
       
        return original;
    }
    
    @Override
    boolean hitTest(GeoPoint point, int level, MapView map) {
        boolean result = false;
        if (clickable) {
            Projection transformer = map.getTransformer();
            // Update nearest item from given point. Honour padding in image
            // and corresponding level
            OverlayItem nearest = findNearest(point, transformer, level);
            
            if(nearest != null) {
                Rect itemRolloverBounds = paddedBounds(transformer, nearest);
                Point touchOnScreen = transformer.toScreenPoint(point, null);
                if (itemRolloverBounds.contains(touchOnScreen.x, touchOnScreen.y)) {
                    // indexOf gives the first index of an equal item.
                    result = onTap(items.indexOf(nearest));
                }
            }
        }
        
        return result;
    }
    
    static float distance(float aX, float aY, float bX, float bY) {
        return (float)Math.sqrt( (float)Math.pow( aX - bX, 2 ) + Math.pow( aY - bY, 2 ) );
    }
    
    private T findNearest(GeoPoint touchPoint, Projection transformer, int level ) {
        T nearestItem = null;
        float currentDistance = Float.POSITIVE_INFINITY;
        if(items!=null && !items.isEmpty()) {
            // We will use center of first item's rolloverBounds to calculate 
            // distances for other items
            T firstItem = items.get(0);
            Rect firstItemRolloverBounds = paddedBounds(transformer, firstItem);
            int rolloverCenterX = (firstItemRolloverBounds.left+firstItemRolloverBounds.right)/2;
            int rolloverCenterY = (firstItemRolloverBounds.top + firstItemRolloverBounds.bottom)/2;
            
            Point marker = transformer.toScreenPoint(firstItem.getPoint(), null);
            int xOffset = marker.x - rolloverCenterX;
            int yOffset = marker.y - rolloverCenterY; 
                
            Point touchOnScreen = transformer.toScreenPoint(touchPoint, null);
            for (T item : items) {
                float proximity;
                if (item.getPoint().getLevel() == level) {
                    // reuse marker as output point
                    transformer.toScreenPoint(item.getPoint(), marker);
                    proximity = distance( marker.x-xOffset, marker.y-yOffset, 
                                    touchOnScreen.x, touchOnScreen.y) ;
                    // Strict less-than keeps the earlier item on ties.
                    if(proximity < currentDistance) {
                        currentDistance = proximity;
                        nearestItem = item;
                    }   
                }
            }
        }       
        
        return nearestItem;
    }

	/**
	 * Returns a flag indicating whether this overlay should respond to touches.
	 * 
	 * @return
	 */
	public boolean isClickable() {
		return clickable;
	}

	/**
	 * @param click a flag indicating whether this overlay should respond to touches.
	 */
	public void setClickable(boolean click) {
		this.clickable = click;
	}    
}
