package com.lornelix.map;

/**
 * Represents a point on the map.
 *
 */
@Deprecated
public class GeoPoint {
    private float x;
    private float y;
    
    /**
     * Leaves both coordinates at 0.
     */
    @Deprecated
    public GeoPoint() {
    }
    public GeoPoint(float x, float y) {
        set(x, y);
    }

    /**
     * Sets the coordinates.
     * 
     * @param x x coordinate
     * @param y y coordinate
     * @return a reference to this GeoPoint to make it possible to chain calls together
     */
    public GeoPoint set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
    @Override
    public String toString() {
        return "("+x+", "+y+")";
    }
}
