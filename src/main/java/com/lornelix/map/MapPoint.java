/*
 * Holds one routing point of a floor: its type, entrance and exit flags, floor number, and the ids
 * of its locations, sub-locations, siblings and counterparts. Sibling ids are kept until
 * linkSiblings turns them into references; equality and hashing use the id alone.
 */
package com.lornelix.map;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MapPoint extends GeoPoint {
	
	private int id;
	private PointType pointType;
	private List<Integer> sublocations;
	private List<Integer> locations;
	private List<Integer> siblingIds;
	private List<Integer> counterparts;
	
	/**
	 * Null until linkSiblings runs; the parser runs it for every point after all floors are read.
	 */
	private Set<MapPoint> siblings;
	
	private boolean entrance;
	private boolean exit;
    private int level;
	
    MapPoint() {
        super(0.0f, 0.0f);
    }
    
	/**
	 * The lists are stored as given, not copied, so later changes by the caller show through the
	 * getters.
	 */
	MapPoint(float x, float y, int id, PointType type,
			List<Integer> sublocations,
			List<Integer> locations, List<Integer> siblings,
			List<Integer> counterparts, boolean entrance, boolean exit, int level) {
		super(x, y);
		
		this.id = id;
		this.pointType = type;
		this.sublocations = sublocations;
		this.locations = locations;
		this.siblingIds = siblings;
		this.counterparts = counterparts;
		this.entrance = entrance;
		this.exit = exit;
		this.level = level;
	}

	public int getId() {
		return id;
	}
	
	public boolean hasSublocation(int sublocation){
		return sublocations.contains(sublocation);
	}
	
	public boolean hasLocation(int location){
		return locations.contains(location);
	}
	
	public PointType getPointType() {
		return pointType;
	}

	public boolean isEntrance() {
		return entrance;
	}

	public boolean isExit() {
		return exit;
	}
	
	public int getLevel() {
		return level;
	}

	public List<Integer> getCounterparts() {
		return counterparts;
	}
	
	public List<Integer> getSublocations() {
		return sublocations;
	}
	
	public List<Integer> getLocations() {
		return locations;
	}
	
	/**
	 * Rebuilds the set on each call from siblingIds through the bundle's lookup; repeated ids
	 * collapse into one entry because points compare by id.
	 */
	void linkSiblings(MapBundle bundle) {
		siblings = new HashSet<MapPoint>(siblingIds.size());
		for (int i : siblingIds) {
			MapPoint sibling = bundle.findById(i);
			siblings.add(sibling);
		}
	}
	
	public Set<MapPoint> getSiblings() {
		return siblings;
	}
	
	public enum PointType {
		SUBLOC_ENTRANCE,
		MID_POINT,
		MALL_ENTRANCE,
		STAIR,
		ONE_WAY,
		UNKNOWN
	}
	
	@Override
	public String toString() {
		return id + " " + super.toString();
	}
	
	/**
	 * Points with the same id are equal and hash alike whatever their coordinates or floor, so a
	 * set keeps only one of them.
	 */
	@Override
	public int hashCode() {
		return id;
	}
	
	@Override
	public boolean equals(Object o) {
		return o instanceof MapPoint && ((MapPoint)o).id == id;
	}
}
