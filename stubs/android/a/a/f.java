// Stand-in for the indoor-map library's ProGuard-renamed "a.a.f" (its embedded JGraphT's
// DijkstraShortestPath), handed on to JGraphT 1.5.3's DijkstraShortestPath: the shortest path's
// edges from a source to a target vertex.
package a.a;

import org.jgrapht.Graph;
import org.jgrapht.GraphPath;
import org.jgrapht.alg.shortestpath.DijkstraShortestPath;

import java.util.ArrayList;
import java.util.List;

public class f<V, E> {

    private final List<E> edges;

    /** Finds the shortest path from source to target at once. */
    public f(Graph<V, E> graph, V source, V target) {
        this.edges = pathEdges(graph, source, target);
    }

    /** The path's edges in order (empty when source is target), or null when target cannot be reached. */
    public List<E> a() {
        return edges;
    }

    /** The edges of the shortest path from source to target; an empty list when there is none. */
    public static <V, E> List<E> a(Graph<V, E> graph, V source, V target) {
        List<E> path = pathEdges(graph, source, target);
        return path != null ? path : new ArrayList<E>();
    }

    private static <V, E> List<E> pathEdges(Graph<V, E> graph, V source, V target) {
        if (graph == null || !graph.containsVertex(source) || !graph.containsVertex(target)) {
            return null;
        }
        GraphPath<V, E> path = DijkstraShortestPath.findPathBetween(graph, source, target);
        return path == null ? null : new ArrayList<E>(path.getEdgeList());
    }
}
