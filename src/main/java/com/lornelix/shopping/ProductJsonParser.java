/*
 * Builds a Product from one JSON object, then turns each listed section's sublocation id into the
 * entrance points of that sublocation found in the map bundle passed to the constructor.
 * parseProduct drives the work and calls findEntrancePoints once per section, and each call scans
 * every point in the bundle.
 */
package com.lornelix.shopping;

import com.lornelix.map.MapBundle;
import com.lornelix.map.MapPoint;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ProductJsonParser {
    private static final String ITEM_ID_KEY = "item_id";
    private static final String ITEM_NAME_KEY = "item_nm";
    private static final String SYNONYM_ID_KEY = "synonym_id";
    private static final String SYNONYM_NAME_KEY = "synonym_nm";
    private static final String COUPON_URL_KEY = "coupon_url";

    private static final String SECTIONS_KEY = "sections";
    private static final String SUBLOCATION_ID_KEY = "item_sub_location_id";

    private MapBundle mapBundle;

    public ProductJsonParser(MapBundle mapBundle) {
        this.mapBundle = mapBundle;
    }

    public Product parseProduct(JSONObject json) throws JSONException {
        Product product = new Product();

        // An item id takes precedence over a synonym id, and with neither key the id stays 0 and
        // the name null. When an id key is present, its matching name key is required, or
        // getString throws JSONException.
        if(json.has(ITEM_ID_KEY)) {
            product.setId(json.getInt(ITEM_ID_KEY));
            product.setName(json.getString(ITEM_NAME_KEY));
        }
        else if(json.has(SYNONYM_ID_KEY)) {
            product.setId(json.getInt(SYNONYM_ID_KEY));
            product.setName(json.getString(SYNONYM_NAME_KEY));
        }
        product.setCouponUrl(json.optString(COUPON_URL_KEY));

        // The sections array is required, and a missing key throws JSONException. Each section
        // gets only its sublocation and points here, so its title and location stay unset.
        JSONArray jsonSections = json.getJSONArray(SECTIONS_KEY);
        for(int j = 0; j < jsonSections.length(); j++) {
            JSONObject jsonSection = jsonSections.getJSONObject(j);
            int sublocationId = jsonSection.getInt(SUBLOCATION_ID_KEY);
            Section section = new Section();
            section.setSublocation(sublocationId);
            section.setPoints(findEntrancePoints(sublocationId));
            product.addSection(section);
        }
        return product;
    }

    private Set<MapPoint> findEntrancePoints(int sublocationId) {
        Set<MapPoint> locations = new HashSet<MapPoint>();
        for(MapPoint point : mapBundle.getAllPoints()) {
            if(point.getPointType() == MapPoint.PointType.SUBLOC_ENTRANCE && point.hasSublocation(sublocationId)) {
                locations.add(point);
            }
        }
        return locations;
    }
}
