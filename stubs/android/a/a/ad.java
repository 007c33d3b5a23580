// Stand-in for the indoor-map library's ProGuard-renamed weighted edge "a.a.ad" (its embedded
// JGraphT's DefaultWeightedEdge), handed on to JGraphT 1.5.3's DefaultWeightedEdge. c() is the
// edge's weight, which a subclass may override; graph "a.a.t" reads the weight through it.
package a.a;

import org.jgrapht.graph.DefaultWeightedEdge;

public class ad extends DefaultWeightedEdge {

    private static final long serialVersionUID = 1L;

    /** The edge's weight: by default the one set with t.a(edge, weight). */
    public double c() {
        return getWeight();
    }
}
