/*
 * Describes one store section: its sublocation and location ids, a title, and the map points that
 * mark it.
 */
package com.lornelix.shopping;

import com.lornelix.map.MapPoint;

import java.util.Set;

public class Section {
    private int sublocation;
    private int location;
    private String title;
    private Set<MapPoint> points;

    public void setSublocation(int sublocation) {
        this.sublocation = sublocation;
    }

    public int getSublocation() {
        return sublocation;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public int getLocation() {
        return location;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setPoints(Set<MapPoint> points) {
        this.points = points;
    }

    public Set<MapPoint> getPoints() {
        return points;
    }


    @Override
    public int hashCode() {
        // Equality and hashing use only sublocation XOR location, so title and points play no
        // part. Sections from ProductJsonParser keep location 0, which makes the hash just the
        // sublocation id, for example 12 ^ 0 = 12.
        return sublocation ^ location;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Section && ((Section)o).hashCode() == hashCode();
    }



    @Override
    public String toString() {
        return String.format("%s (subloc=%s)", title, sublocation);
    }
}
