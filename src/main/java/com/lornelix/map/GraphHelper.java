package com.lornelix.map;

import java.util.HashSet;
import java.util.Set;

/**
 * Router's wrapper around a caller's RouterHelper. Callers name products by their sub-location
 * entrances, which have no routing vertex; this helper stands each entrance in by the nearest
 * routable point on its floor linked to it (in either direction), and asks the caller about a
 * routable point and every entrance linked to it.
 */
class GraphHelper implements RouterHelper {
    private MapBundle bundle;
    private RouterHelper helper;

    void setBundle(MapBundle bundle) {
        this.bundle = bundle;
    }

    void setHelper(RouterHelper helper) {
        this.helper = helper;
    }

    /**
     * A fresh set: the router adds the origin to it.
     */
    public Set<MapPoint> getPointsCloud() {
        Set<MapPoint> cloud = new HashSet<MapPoint>();
        for (MapPoint point : helper.getPointsCloud()) {
            if (isRoutable(point)) {
                cloud.add(point);
                continue;
            }
            MapPoint nearest = null;
            float nearestDistance = Float.POSITIVE_INFINITY;
            for (MapPoint candidate : bundle.getAllPoints()) {
                if (isRoutable(candidate) && linked(candidate, point)) {
                    float distance = DepracatedGraphProcessor.distance(candidate.getX(), candidate.getY(), point.getX(), point.getY());
                    if (distance < nearestDistance) {
                        nearestDistance = distance;
                        nearest = candidate;
                    }
                }
            }
            if (nearest != null) {
                cloud.add(nearest);
            }
        }
        return cloud;
    }

    /**
     * Every call is made (no short-circuit): each one takes the matched products off the caller's
     * list.
     */
    public boolean includePointToRoute(MapPoint point) {
        boolean included = helper.includePointToRoute(point);
        for (MapPoint entrance : bundle.getAllPoints()) {
            if (entrance.getPointType() == MapPoint.PointType.SUBLOC_ENTRANCE && linked(point, entrance)) {
                included |= helper.includePointToRoute(entrance);
            }
        }
        return included;
    }

    private static boolean isRoutable(MapPoint point) {
        return point.getPointType() != MapPoint.PointType.SUBLOC_ENTRANCE && point.getId() != 0;
    }

    private static boolean linked(MapPoint a, MapPoint b) {
        return a.getLevel() == b.getLevel()
                && (a.getSiblings().contains(b) || b.getSiblings().contains(a));
    }
}
