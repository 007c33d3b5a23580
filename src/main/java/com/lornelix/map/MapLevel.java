/*
 * Describes one map level: its points, floor number, tile source, size and scale. addPoint keeps
 * every point in one list. As points arrive, it also sorts stairs and mall entrances or exits into
 * their own lists, so those lists are filled only through addPoint. Iteration walks the full list
 * in insertion order.
 */
package com.lornelix.map;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class MapLevel implements Iterable<MapPoint> {

    private List<MapPoint> points;

    private String name;
    private int    floor;
    private MapContainer tileSource;

    private float  width;
    private float  height;
    private float  scale;
    
    private List<MapPoint> stairs;
    private List<MapPoint> entrances;
    private List<MapPoint> exits;

    public MapLevel() {
        points = new LinkedList<MapPoint>();
        // -1 marks a level whose floor has not been set yet.
        floor = -1;
        
        stairs = new LinkedList<MapPoint>();
        entrances = new LinkedList<MapPoint>();
        exits = new LinkedList<MapPoint>();
    }

    public int getFloor() {
        return floor;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    public MapContainer getTileSource() {
		return tileSource;
	}

	public void setTileSource(MapContainer tileSource) {
		this.tileSource = tileSource;
	}

	public void setName(String name) {
        this.name = name;
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /**
     * A point can land in several lists: every point goes into points, and a MALL_ENTRANCE flagged
     * as both entrance and exit goes into both entrances and exits. Points of any other type go
     * only into points.
     */
    public void addPoint(MapPoint point) {
        points.add(point);
        if (point.getPointType() == MapPoint.PointType.STAIR){
        	stairs.add(point);
        }

        if (point.getPointType() == MapPoint.PointType.MALL_ENTRANCE){
        	if (point.isEntrance()){
        		entrances.add(point);
        	}
        	if (point.isExit()){
        		exits.add(point);
        	}
        }
    }

    public Iterator<MapPoint> iterator() {
        return points.iterator();
    }

    /**
     * Returns the internal list itself, so points added to it directly do not reach the stair,
     * entrance or exit lists.
     */
    public List<MapPoint> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
    
    public List<MapPoint> getStairs() {
		return stairs;
	}
    
    public List<MapPoint> getEntrances() {
		return entrances;
	}
    
    public List<MapPoint> getExits() {
		return exits;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}
}
