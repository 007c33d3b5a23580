/*
 * Holds a MapRouter and a GraphHelper bound to the same bundle; calculate routes through the graph
 * helper, loaded with the given RouterHelper, or with no helper when that is null.
 */
package com.lornelix.map;

import java.util.List;

public class Router {
	private MapRouter router = new MapRouter();
	private GraphHelper graphHelper;

	Router(MapBundle bundle) {
		router.setMapBundle(bundle);
		graphHelper = new GraphHelper();
		graphHelper.setBundle(bundle);
	}

	public List<MapPoint> calculate(MapPoint from, MapPoint to, RouterHelper helper) {
		List<MapPoint> path = null;
		if (helper != null) {
			graphHelper.setHelper(helper);
			path = router.findRoute(from, to, graphHelper);
		} else {
			path = router.findRoute(from, to, null);
		}
		return path;
	}
}
