package com.lornelix.map;

import android.util.Pair;

import org.jgrapht.GraphPath;
import org.jgrapht.alg.shortestpath.DijkstraShortestPath;
import org.jgrapht.graph.DefaultDirectedWeightedGraph;
import org.jgrapht.graph.DefaultWeightedEdge;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Builds a routing graph from a MapBundle. Each point except SUBLOC_ENTRANCE gets a vertex,
 * sibling links become edges weighted by scaled distance, and stair counterparts are joined by
 * ROUTE_WEIGHT edges. computeRoute orders stops, and toWayPoints expands that order into
 * waypoints.
 */
@Deprecated
final class DepracatedGraphProcessor {
    
    private DefaultDirectedWeightedGraph<CVertex, Edge> graph;
    private MapBundle bundle;
    private RouterHelper router;
    
    /**
     * Fixed cost of every edge added by connectCounterparts, however many floors the link spans.
     */
    final private static float ROUTE_WEIGHT = 100.0f;
 
    public DepracatedGraphProcessor() {
        super();
        graph = new DefaultDirectedWeightedGraph<CVertex, Edge>(Edge.class);
    }
    
    public void buildGraph(MapBundle bundle) {
        this.bundle = bundle;
        
        if (null != this.bundle) {
            // First step is creating vertices
            for (int i = 0; i < bundle.getLevelCount(); i++) {
                MapLevel level = bundle.getLevel(i);
                for (MapPoint point : level.getPoints()) {
                    // These points get no vertex, so findVertex returns null for them and their
                    // sibling links are dropped below.
                    if (point.getPointType() != MapPoint.PointType.SUBLOC_ENTRANCE) {
                        addVertex(point.getX(), point.getY(), point.getId(), point.getLevel());
                    }
                }
            }
            
            // Then compute edges from connections
            for (int i = 0; i < bundle.getLevelCount(); i++) {
                MapLevel level = bundle.getLevel(i);
                // scalar is the smaller side. With width 800 and height 400, scalar is 400, so
                // scaleX = 2 and scaleY = 1, and x differences count twice as much as y
                // differences.
                float scalar = 1;
                {
                    if (level.getWidth() < level.getHeight()) {
                        scalar = level.getWidth();
                    } else {
                        scalar = level.getHeight();
                    }
                }
                for (MapPoint point : level.getPoints()) {
                    for (MapPoint sibling : point.getSiblings()) {
                        // Each lookup scans every vertex, so this loop costs points × siblings ×
                        // vertices.
                        CVertex vertexOne = findVertex(point.getId());
                        CVertex vertexTwo = findVertex(sibling.getId());
                        
                        {
                            float scaleX = level.getWidth() / scalar;
                            float scaleY = level.getHeight() / scalar;
                            // A link is dropped when either end has no vertex, for example id 0 or
                            // SUBLOC_ENTRANCE.
                            if (vertexOne != null && vertexTwo != null) {
                                addEdge(vertexOne, vertexTwo, distance( vertexOne.x*scaleX,  vertexOne.y*scaleY, vertexTwo.x*scaleX, vertexTwo.y*scaleY ) );
                            }
                        }                                            
                    }    
                }
            }
            
            // Connect stairs/elevators with their counterparts on other floors.
            connectCounterparts(bundle);
        }
    }
    
    public CVertex findVertex(int id) {
        // Only the id is compared. Returns the first vertex with that id, or null.
        CVertex needle = new CVertex(0, 0, id, 0);
        
        Set<CVertex> vertices = graph.vertexSet();
        CVertex resultVertex = null;
        for (CVertex vertex : vertices) {
            if (vertex.sameId(needle)) {
                resultVertex = vertex;
                break;
            }
        }
        
        return resultVertex;
    }
    
    public static float distance(float aX, float aY, float bX, float bY) {
        return (float)Math.sqrt( (float)Math.pow( aX - bX, 2 ) + Math.pow( aY - bY, 2 ) );
    }
    
    /** Adds new vertex to graph.
     * @param x X coordinate of point (vertex)
     * @param y Y coordinate of point (vertex)
     * @param id ID of vertex. 0 is reserved as invalid ID.
     * @param level number of level
     */
    public void addVertex(float x, float y, int id, int level) {
        // Id 0 never becomes a vertex. A repeated id keeps the first vertex and its coordinates.
        if (id != 0) {
            CVertex vertex = new CVertex(x, y, id, level);
            if (false == graph.containsVertex(vertex)) {
                graph.addVertex(vertex);
            }
        }
    }
    
    /** Adds an edge from src to dst vertex with the given weight.
     * @param src source vertex
     * @param dst destination vertex
     * @param weight weight of the edge
     */
    public void addEdge(CVertex src, CVertex dst, float weight) {
        if (src != null && dst != null) {
            // from and to keep the direction given here; findEdge and appendRouteIds rely on it.
            Edge edge = new Edge(src.id, dst.id, weight);
            graph.addEdge(src, dst, edge);
            graph.setEdgeWeight(edge, weight);
        }
    }

    /** Connects all stairs/elevators with their counterparts on other floors.
     * @param bundle - MapBundle containing whole map
     */
    void connectCounterparts(MapBundle bundle) {
        Integer currentFloor;
        int levelCount = bundle.getLevelCount();
        
        // Iterate throught all level and find stairs/elevators on maps
        for (int i = 0; i < levelCount; ++i) {
            MapLevel level = bundle.getLevel(i);
            List<MapPoint> stairs = level.getStairs();
            
            // For each stairs compute path to counterparts (links to next/prev floor)
            for (MapPoint currentPoint : stairs) {
                // Find in upper floors
                // Start at current floor
                currentFloor = level.getFloor();
                // Follows the counterpart chain upward. Each step searches only floors above the
                // last match, so the floor rises strictly and the loop ends. Every match is joined
                // to currentPoint directly, so one hop reaches any floor in the chain.
                for (MapPoint nextPoint = currentPoint; nextPoint != null;) {
                    Pair<MapPoint, Integer> stairAtNextFloor = findCounterpartAbove(nextPoint, bundle, currentFloor);
                    nextPoint = stairAtNextFloor.first;
                    currentFloor = stairAtNextFloor.second;
                    if (nextPoint != null) {
                        addEdge(
                        findVertex(currentPoint.getId()), 
                        findVertex(nextPoint.getId()), 
                        ROUTE_WEIGHT);
                    }
                }
                
                // Find in lower floors
                currentFloor = level.getFloor();
                // Same walk downward, with the floor strictly falling.
                for (MapPoint nextPoint = currentPoint; nextPoint != null;) {
                    Pair<MapPoint, Integer> stairAtPrevFloor = findCounterpartBelow(nextPoint, bundle, currentFloor);
                    nextPoint = stairAtPrevFloor.first;
                    currentFloor = stairAtPrevFloor.second;
                    if (nextPoint != null) {
                        addEdge(
                            findVertex(currentPoint.getId()), 
                                  findVertex(nextPoint.getId()), 
                                             ROUTE_WEIGHT);
                    }
                }
            }
        }
    }
    
    /* Get upper counterpart for given point.
     * Scans stairs of all levels for the first counterpart of given point on a higher floor.
     * @return pair of the counterpart (or null if none is found) and its floor
     */
    private Pair<MapPoint, Integer> findCounterpartAbove(MapPoint currentPoint, MapBundle bundle, Integer currentFloor) {
        // The result is the first match in counterpart and level order on a higher floor, not
        // necessarily the nearest floor.
        for (Integer shouldNextPointId : currentPoint.getCounterparts()) {
        	// scan all levels
            for (int i = 0; i < bundle.getLevelCount(); ++i) {
                MapLevel currentLevel = bundle.getLevel(i);

                // For each point, check if it's the match
                for (MapPoint point : currentLevel.getStairs()) {
                    // shouldNextPointId unboxes, so ids compare by value.
                    if (   point.getId() == shouldNextPointId && 
                           currentLevel.getFloor() > currentFloor) {
                        return new Pair<MapPoint, Integer>(point, currentLevel.getFloor());
                    }                    
                }                
            }
        }
        
        // We can't find exact match
        return new Pair<MapPoint, Integer>(null, currentFloor);
    }
    
    /* Get lower counterpart for given point.
     * Scans stairs of all levels for the first counterpart of given point on a lower floor.
     * @return pair of the counterpart (or null if none is found) and its floor
     */    
    private Pair<MapPoint, Integer> findCounterpartBelow(MapPoint currentPoint, MapBundle bundle, Integer currentFloor) {
        for (Integer shouldNextPointId : currentPoint.getCounterparts()) {
        	// scan all levels
            for (int i = 0; i < bundle.getLevelCount(); ++i) {
                MapLevel currentLevel = bundle.getLevel(i);

                // For each point, check if it's the match
                for (MapPoint point : currentLevel.getStairs()) {
                    if (   point.getId() == shouldNextPointId && 
                           currentLevel.getFloor() < currentFloor) {
                        return new Pair<MapPoint, Integer>(point, currentLevel.getFloor());
                    }                    
                }                
            }
        }
        
        // We can't find exact match
        return new Pair<MapPoint, Integer>(null, currentFloor);
    }
    
    /**
     * Builds a complete graph over the given points, weighted by shortest-path length in this
     * graph. Every point must have a vertex here, or v.x throws NullPointerException. router and
     * bundle are shared so computeRoute works on the result.
     */
    public DepracatedGraphProcessor subgraph(Set<MapPoint> from) {
        DepracatedGraphProcessor result = new DepracatedGraphProcessor();
        result.router = this.router;
        result.bundle = this.bundle;
        for (MapPoint point : from) {
            CVertex v = findVertex(Integer.valueOf(point.getId()));
            result.addVertex(v.x, v.y, v.id, v.level);
        }
        
        Set<CVertex> vertices = result.graph.vertexSet();
        for (CVertex v1 : vertices) {
            for (CVertex v2 : vertices) {
                if (v1 != v2) {
                    // v1 and v2 belong to the result graph, so this graph's own vertices are
                    // looked up before searching its paths.
                    double weight = pathLength(findVertex(v1.id), findVertex(v2.id));
                    // A sum of 0 means no edges were found, so no edge is added for that pair.
                    if (weight == 0 || weight == Double.POSITIVE_INFINITY) continue;
                    result.addEdge(v1, v2, (float)weight);
                }
            }
        }
        
        return result;
    }
    
    /** Get path length between src and dst.
     * @param src source vertex
     * @param dst destination vertex
     * @return length of path
     */
    public double pathLength(CVertex src, CVertex dst) {
        // Sums edge weights along the path; 0 when no edges are returned.
        GraphPath<CVertex, Edge> path = graph.containsVertex(src) && graph.containsVertex(dst)
                ? DijkstraShortestPath.findPathBetween(graph, src, dst) : null;
        double result = 0;
        if (path != null) {
            for(Edge edge : path.getEdgeList()) {
                result += edge.weight;
            }    
        }
        
        return result; 
    }
    
    /** Method compute sorted subpath starting from specified vertex.
     * @param startVertex Id of starting vertex.
     * @return sorted path. First element is startVertex, each next one is the nearest not yet visited vertex.
     */
    public List<Integer> computeRoute(int startVertex) {
        List<Integer> route = new LinkedList<Integer>();
        Set<CVertex> vertices = graph.vertexSet();
        
        // 1. Populate 'not touched' vertices in notVisitedIds list
        List<Integer> notVisitedIds = new LinkedList<Integer>();    
        // startVertex goes first so it becomes the first source, even if no vertex has that id.
        notVisitedIds.add(startVertex);
        for(CVertex vertex : vertices) {
            if (vertex.id != startVertex) {
                notVisitedIds.add(vertex.id);
            }
        }
        
        int srcId = notVisitedIds.get(0);
        route.add(srcId);
        while(notVisitedIds.size() > 0) {
            int nearestId = -1;
            float shortestEdgeLen = Float.POSITIVE_INFINITY;
            for(CVertex vertex : vertices) {
                if (vertex.id == srcId) continue;
                if (notVisitedIds.indexOf(vertex.id) != -1) {
                    // The subgraph has no edge to a stop that cannot be reached from srcId.
                    Edge edge = findEdge(srcId, vertex.id);
                    float edgeLen = edge != null ? edge.weight : Float.POSITIVE_INFINITY;
                    if (edgeLen < shortestEdgeLen) {
                        nearestId = vertex.id;
                        shortestEdgeLen = edgeLen;
                    }
                }
            }
            
            // A point the router rejects is left out of the route but still becomes the next
            // source.
            if (nearestId != -1 && router.includePointToRoute(bundle.findById(nearestId))) {
                route.add(nearestId);
            }
            
            // Prepare next iteration of loop/
            notVisitedIds.remove(new Integer(srcId));
            // indexOf yields a position, which the else branch turns back into an id. Each pass
            // removes one id, so the loop ends.
            srcId = notVisitedIds.indexOf(new Integer(nearestId));
            if (srcId == -1) {
                // Notvisitedids doesn't contain given item. Try to continue
                // using other item if possible
                if (notVisitedIds.size() > 0) {
                    // Get first
                    srcId = notVisitedIds.iterator().next(); 
                }                
            } else {                
                srcId = notVisitedIds.get(srcId);
            }    
        }    
        
        return route;
    }
    
    public Edge findEdge(int fromId, int toId) {
        // Linear scan. Returns the first edge from fromId to toId, or null.
        Set<Edge> edges = graph.edgeSet();
        
        if (edges != null) {
            for (Edge edge : edges) {
                if ( edge.from == fromId && edge.to == toId) {
                    return edge;
                }
            }    
        }
        
        return null;
    }
    
    /*
     * Method converts list of point ids to waypoints, expanding each segment to its path in graph
     * @param routeIds List of point's ids
     * @return List of waypoints 
     */
    public List<CWayPoint> toWayPoints(List<Integer> routeIds) {
        // routeIds must not be null, because the loop below reads its size.
        List<CWayPoint> wayPoints = new LinkedList<CWayPoint>();
        
        if (routeIds != null && routeIds.size() > 0) {
            CVertex firstSegmentSrc = findVertex(routeIds.get(0));
            if (firstSegmentSrc != null) {
                wayPoints.add( new CWayPoint(firstSegmentSrc) );
            }
        }
        
        // Each consecutive pair is expanded to its graph path. Segment ends become control points.
        for (int i = 0; i < routeIds.size()-1; ++i) {
            final Integer srcId = routeIds.get(i);
            final Integer dstId = routeIds.get(i+1);
            appendWayPoints(srcId, dstId, wayPoints);
        }
        
        return wayPoints;
    }
    /**
     * Appends the waypoints of the path from startId to endId. result must be non-empty, since its
     * last element is retyped. Returns false and leaves result untouched when either id has no
     * vertex.
     */
    public boolean appendWayPoints(int startId, int endId, List<CWayPoint> result) {
        boolean success = false;
        GraphPath<CVertex, Edge> path = null;
        CVertex start = findVertex(startId);
        CVertex end = findVertex(endId);
        
        
        if (start != null && end != null) {
            path = DijkstraShortestPath.findPathBetween(graph, start, end);
            success = true;
        }
        
        if (success) {
            Iterator<Edge> iter = path != null ? path.getEdgeList().iterator() : Collections.<Edge>emptyIterator();

            // The last waypoint so far is this segment's start.
            result.get( result.size() - 1 ).type = CWayPointType.kWayPointTypeControlPoint;
            while (iter.hasNext()) {
               Edge edge = iter.next();
               CVertex nextSegmentdDst = findVertex(edge.to);
               
               CVertex nextSegmentdSrc = findVertex(edge.from);
               // On a level change, both ends of the edge are marked as stairs.
               if (nextSegmentdSrc.level != nextSegmentdDst.level) {
                   result.get( result.size() - 1 ).type = CWayPointType.kWayPointTypeStair;    
               }
               result.add( new CWayPoint(nextSegmentdDst) );            
               if (nextSegmentdSrc.level != nextSegmentdDst.level) {
                   result.get( result.size() - 1 ).type = CWayPointType.kWayPointTypeStair;
               }
            }
            
            // The segment end is a control point unless it was already marked as a stair.
            CWayPoint lastpoint = result.get(result.size()-1);
            if (   lastpoint.type != CWayPointType.kWayPointTypeStair) {
                lastpoint.type = CWayPointType.kWayPointTypeControlPoint;
            }     
        }        
        
        
        
        return success;
    }
    
    public boolean appendRouteIds(int startId, int endId, List<Integer> result) {
        boolean success = false;
        GraphPath<CVertex, Edge> path = null;
        CVertex start = findVertex(startId);
        CVertex end = findVertex(endId);
        
        if (start != null && end != null) {
            path = DijkstraShortestPath.findPathBetween(graph, start, end);
            success = true;
        }
        
        if (success) {
            Iterator<Edge> iter = path != null ? path.getEdgeList().iterator() : Collections.<Edge>emptyIterator();
            while (iter.hasNext()) {
               Edge nextEdge = iter.next();
               result.add( nextEdge.from );
               // We need to add last node manually
               if (iter.hasNext() == false) {
                   result.add( nextEdge.to );
               }            
            }
        }        
        
        return success;
    }
    
    
    /** Setter for router */
    public void setRouter(RouterHelper router) {
        this.router = router;
    }
    
    /**
     * Inner class, so every instance needs an enclosing processor. sameId compares only id.
     */
    public class CVertex {
        public float x = 0; ///< X coord in map space
        public float y = 0; ///< Y coord in map space
        public int id = 0;  ///< unique Id.
        public int level = 0; ///< number of level.
        
        boolean sameId(CVertex otherVertex) {
            return otherVertex.id == this.id;
        }
        
        CVertex(float x, float y, int id, int level) {
            this.x = x;
            this.y = y;
            this.level = level;
            this.id = id;
        }
    }
    
    final private class Edge extends DefaultWeightedEdge {
        public int from;
        public int to;
        public float weight;
        
        Edge(int from, int to, float weight) {
            this.from = from;
            this.to = to;
            this.weight = weight;
        }

        /**
         * Exposes weight as a double.
         */
        @Override
        public double getWeight() {
            return weight;
        }
    }
    
    public enum CWayPointType {
        kWayPointTypeGenericPoint, ///< Generic point to pass
        kWayPointTypeControlPoint, ///< Point that indicate change a direction. Close object.
        kWayPointTypeEntrance,    ///< Location entrance
        kWayPointTypeExit,         ///< Location exit
        kWayPointTypeStair,      ///< point for stairs and elevators
        kWayPointTypeUnknown      ///< Unknown point
    };
    
    /**
     * Copies the vertex fields, so changing a waypoint leaves the graph vertex as it was.
     */
    final public class CWayPoint extends CVertex {
        public CWayPointType type = CWayPointType.kWayPointTypeGenericPoint; ///< kind of waypoint
        public boolean visited = false;
        
        public CWayPoint(CVertex vertex) {
            super(vertex.x, vertex.y, vertex.id, vertex.level);
        }
        
        @Override
        public String toString() {
            return "CWayPoint id: " + this.id + " type: " + this.type;
        }
    }
}
