/*
 * Finds a route between two map points and returns it as MapPoints. A DepracatedGraphProcessor is
 * built from the map bundle on the first findRoute and then reused. Without a RouterHelper, the
 * graph gives the direct path. With one, the route runs through the helper's point cloud and ends
 * at the exit nearest the last visited point. Route vertex ids are mapped back to MapPoints
 * through the bundle. setMapBundle must be called before the first findRoute, since that call
 * builds the graph from it.
 */
package com.lornelix.map;

import com.lornelix.map.DepracatedGraphProcessor.CVertex;
import com.lornelix.map.DepracatedGraphProcessor.CWayPoint;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Provides plain route and routes with given points cloud
 */
class MapRouter {
    private MapBundle mapBundle;
    private DepracatedGraphProcessor graphProcessor;

    public void setMapBundle(MapBundle mapBundle) {
        this.mapBundle = mapBundle;
    }

    public List<MapPoint> findRoute(final MapPoint origin, final MapPoint destination, final RouterHelper routerHelper) {
        final DepracatedGraphProcessor graphProcessor = getGraphProcessor();
        graphProcessor.setRouter(routerHelper);

        final List<CWayPoint> route;

        if (routerHelper != null){
        	route = findRouteWithHelper(origin, destination, routerHelper, graphProcessor);
        }
        else{
        	route = findPlainRoute(origin, destination, graphProcessor);
        }

        // Each way point id is looked up in the bundle, so the result keeps the route's order and
        // length.
        List<MapPoint> result = new ArrayList<MapPoint>(route.size());

        for (CWayPoint p : route) {
            result.add(mapBundle.findById(p.id));
        }

        return result;
	}

	private List<CWayPoint> findPlainRoute(final MapPoint origin, final MapPoint destination, final DepracatedGraphProcessor graphProcessor) {
        final CWayPoint from = getWayPoint(origin.getId());
        final CWayPoint to = getWayPoint(destination.getId());

        final LinkedList<Integer> ids = new LinkedList<Integer>();
        graphProcessor.appendRouteIds(from.id, to.id, ids);

        return toWayPoints(ids);
    }

    private List<CWayPoint> findRouteWithHelper(final MapPoint origin, final MapPoint destination, final RouterHelper routerHelper, final DepracatedGraphProcessor graphProcessor) {
        final Set<MapPoint> points = routerHelper.getPointsCloud();
        // Origin is added to the cloud set so the subgraph contains the starting vertex that
        // computeRoute begins from.
        points.add(origin);
        final DepracatedGraphProcessor subgraph = graphProcessor.subgraph(points);
        final List<Integer> ids = subgraph.computeRoute(origin.getId());

        // With no computed ids, the route is just the destination. Otherwise the destination is
        // replaced by the exit nearest the last computed point.
        int lastId = destination.getId();
        if (ids.size() > 0) {
            lastId = nearestExit(ids.get(ids.size() - 1), lastId);
        }
        ids.add(lastId);
        return graphProcessor.toWayPoints(ids);
    }

    /**
     * Returns the id of the exit with the shortest graph path from originId. Ties keep the first
     * exit found, and defaultExit is returned when the bundle has no exits. The method reads the
     * graphProcessor field directly, so findRoute must have built the graph first.
     */
    public int nearestExit(int originId, int defaultExit) {
        float minLength = Float.POSITIVE_INFINITY;
        int exit = defaultExit;

        for (MapPoint mp : mapBundle.getAllExits()) {
            final CVertex v1 = graphProcessor.findVertex(originId);
            final CVertex v2 = graphProcessor.findVertex(mp.getId());

            float length = (float) graphProcessor.pathLength(v1, v2);

            if (length < minLength) {
                minLength = length;
                exit = mp.getId();
            }
        }

        return exit;
    }

    public CWayPoint getWayPoint(int id) {
        CVertex v = graphProcessor.findVertex(id);
        // An id with no vertex gives null instead of a way point.
        return v != null ? graphProcessor.new CWayPoint(v) : null;
    }

    /**
     * Ids without a vertex are skipped, so the result can be shorter than the input list.
     */
    public List<CWayPoint> toWayPoints(final List<Integer> route) {    
        final List<CWayPoint> result = new LinkedList<CWayPoint>();

        for (final Integer id : route) {
            final CVertex v = graphProcessor.findVertex(id);
            if (v != null) {
                result.add(graphProcessor.new CWayPoint(v));
            }
        }

        return result;

    }
        
    private DepracatedGraphProcessor getGraphProcessor() {
        if (graphProcessor == null) {
            this.graphProcessor = new DepracatedGraphProcessor();
            this.graphProcessor.buildGraph(this.mapBundle);
        }
        return this.graphProcessor;
    }
}
