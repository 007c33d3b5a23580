/*
 * Router callback: admits points to a route and supplies a point set.
 */
package com.lornelix.map;

import java.util.Set;

public interface RouterHelper {
    boolean includePointToRoute(MapPoint point);
    Set<MapPoint> getPointsCloud();
}
