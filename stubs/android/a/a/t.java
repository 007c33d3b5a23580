// Stand-in for the indoor-map library's ProGuard-renamed graph "a.a.t" (its embedded JGraphT's
// directed weighted graph), handed on to JGraphT 1.5.3's DefaultDirectedWeightedGraph (loops
// allowed, one edge per direction between two vertices).
package a.a;

import org.jgrapht.graph.DefaultDirectedWeightedGraph;

import java.util.Set;

public class t<V, E> extends DefaultDirectedWeightedGraph<V, E> {

    private static final long serialVersionUID = 1L;

    public t(Class<? extends E> edgeClass) {
        super(edgeClass);
    }

    /** vertexSet() */
    public Set<V> c() {
        return vertexSet();
    }

    /** containsVertex(v) */
    public boolean g(V vertex) {
        return containsVertex(vertex);
    }

    /** addVertex(v): false if it was there already. */
    public boolean e(V vertex) {
        return addVertex(vertex);
    }

    /** addEdge(source, target, edge): false if that edge, or an edge from source to target, is there already. */
    public boolean a(V source, V target, E edge) {
        return addEdge(source, target, edge);
    }

    /** setEdgeWeight(edge, weight); an edge that is not in the graph (addEdge refused it) is left alone. */
    public void a(E edge, double weight) {
        if (containsEdge(edge)) {
            setEdgeWeight(edge, weight);
        }
    }

    /** edgeSet() */
    public Set<E> b() {
        return edgeSet();
    }

    /** An a.a.ad edge weighs what its c() says, as the renamed library's graph read it; other edges as JGraphT says. */
    @Override
    public double getEdgeWeight(E edge) {
        if (edge instanceof ad) {
            return ((ad) edge).c();
        }
        return super.getEdgeWeight(edge);
    }
}
