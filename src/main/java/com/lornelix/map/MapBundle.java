package com.lornelix.map;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Holds the levels of a map and can be used to seek
 * for any data regarding a map.
 * 
 *
 */
public class MapBundle {
    
    /**
     * Kept in insertion order. getLevel takes a list position; findLevelById takes a floor number.
     */
    private List<MapLevel> levels = new LinkedList<MapLevel>();
    private float version;
    private int id;
    private boolean routable;
    
    MapBundle() {
    }
    
    public int getId() {
        return id;
    }
    
    void setId(int id) {
        this.id = id;
    }
    
    MapLevel getLevel(int level) {
        return levels.get(level);
    }
    
    /**
     * Matches the floor number and returns the first such level, or null.
     */
    MapLevel findLevelById(int id) {
        for (MapLevel level : levels) {
            if (level.getFloor() == id) {
                return level;
            }
        }
        
        return null;
    }
    
    /**
     * Adds a level to this map, appending it to the end.
     * 
     * @param level
     */
    void addLevel(MapLevel level) {
        levels.add(level);
    }
    
    /**
     * @return the number of levels in this map
     */
    public int getLevelCount() {
        return levels.size();
    }
    
    public void recycle() {
        
    }
    
    /**
     * Returns the first match in level order, or null.
     */
    public MapPoint findById(int id) {
        MapPoint point;
        for(MapLevel level: levels) {
            for(Iterator<MapPoint> i = level.iterator(); i.hasNext();) {
                point = i.next();
                if(point.getId() == id) {
                    return point;
                }
            }
        }
        return null;
    }

    /*
     * Finds the first point containing the given sub location id.
     */
    public MapPoint findBySublocationId(int id) {
        MapPoint point;
        for(MapLevel level: levels) {
            for(Iterator<MapPoint> i = level.iterator(); i.hasNext();) {
                point = i.next();
                if(point.getSublocations().contains(id)) {
                    return point;
                }
            }
        }
        return null;
    }
    
    /**
     * Finds the first point containing the given location id.
     * 
     * @param id
     * @return
     */
    public MapPoint findByLocationId(int id) {
        MapPoint point;
        for(MapLevel level: levels) {
            for(Iterator<MapPoint> i = level.iterator(); i.hasNext();) {
                point = i.next();
                if(point.getLocations().contains(id)) {
                    return point;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns a list of points on a given level.
     * 
     * @param level
     * @return
     */
    public List<MapPoint> getControlPoints(int level) {
        // Throws NullPointerException if no level has that floor. The copy keeps caller changes
        // out of the level.
        MapLevel l = findLevelById(level);
        
        return new ArrayList<MapPoint>(l.getPoints());
    }

    /**
     * Returns all points in this bundle.
     * 
     * @return
     */
    public Set<MapPoint> getAllPoints() {
        // The set drops equal points and keeps no order.
        Set<MapPoint> allPoints = new HashSet<MapPoint>();
        
        for (int i = 0; i < this.getLevelCount(); i++) {
            allPoints.addAll(this.getLevel(i).getPoints());
        }
        return allPoints;
    }
    
    /** Get all points of type ENTRANCE
    * 
    * @return All entrances in building.
    */
    public List<MapPoint> getAllEntrances() {
        // Entrances are joined in level order.
        List<MapPoint> result = new LinkedList<MapPoint>();
        for (MapLevel mapLevel : levels) {
            result.addAll( mapLevel.getEntrances() );                
        }
        return result;
    }
    
    /** Get all points of type EXIT */
    public List<MapPoint> getAllExits() {
       List<MapPoint> result = new LinkedList<MapPoint>();
       for (MapLevel mapLevel : levels) {
           result.addAll( mapLevel.getExits() );                
       }
       return result;
   }

    public float getVersion() {
        return version;
    }
    
    /**
     * Sets the version of the map bundle.
     * @param version
     */
    void setVersion(float version) {
        this.version = version;
    }
    
    /**
     * Indicates whether you can route through this map bundle
     * @return {@code true} if this map is routable
     */
    public boolean isRoutable() {
        return routable;
    }
    
    void setRoutable(boolean routable) {
        this.routable = routable;
    }
}
