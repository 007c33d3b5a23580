/*
 * Groups products into map overlay items keyed by map point, each keeping the point, a title from
 * the section that first reached it, the products shown there and the sections they came through.
 * Only the two static factories fill an item; after that, the overlays change only its drawable.
 */
package com.lornelix.shopping;

import android.graphics.drawable.Drawable;

import com.lornelix.map.MapPoint;
import com.lornelix.map.OverlayItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Overlay item showing the products and sections grouped at one map point.
 */
class ProductOverlayItem implements OverlayItem{
	private MapPoint point;
	private CharSequence title;
	private Drawable drawable;
	/**
	 * Insertion-ordered so that getProducts gives a stable order, and the overlays use positions
	 * in that list as option numbers.
	 */
	private LinkedHashSet<Product> products = new LinkedHashSet<Product>();
	private Set<Section> sections = new HashSet<Section>();

	public ProductOverlayItem() {
	}

	public MapPoint getPoint() {
		return point;
	}

	/**
	 * Section title
	 */
	public CharSequence getTitle() {
		return title;
	}

	/**
	 * Returns a new list on each call, so callers can't change the item's products.
	 */
	public List<Product> getProducts() {
		return new ArrayList<Product>(products);
	}

	public Set<Section> getSections() {
		return sections;
	}

	/**
	 * Groups products by point
	 */
	public static Set<ProductOverlayItem> groupByPoint(Set<Product> products) {
		// Points are matched by MapPoint's equals and hashCode, so a point shared by several
		// sections or products gets one item. Example: product A in section S1 with points p1 and
		// p2, and product B in S2 with only p2, give item p1 holding A and item p2 holding A and
		// B.
		Map<MapPoint, ProductOverlayItem> items = new HashMap<MapPoint, ProductOverlayItem>();
		for (Product product : products) {
			for (Section section : product.getSections()) {
				// add a separate overlay item for each of product sections
				for (MapPoint point : section.getPoints()) {
					ProductOverlayItem item = items.get(point);
					if(item == null) {
                        item = new ProductOverlayItem();
                        item.title = section.getTitle();
                        item.point = point;
                        items.put(point, item);
                    }
					item.products.add(product);
                    item.sections.add(section);
				}
			}
		}
		return new HashSet<ProductOverlayItem>(items.values());
	}

    /**
     * Groups products by _nearby_ point
     */
    public static Set<ProductOverlayItem> groupByNearbyPoint(Set<Product> products, List<MapPoint> nearPoints) {
        if(nearPoints == null) {    // no nearby points given: group by the section points themselves
            return groupByPoint(products);
        }
        Map<MapPoint, ProductOverlayItem> items = new HashMap<MapPoint, ProductOverlayItem>();
        // The labeled continue places each product at most once, at its first match, checking near
        // points in list order, then sections, then points. Products with no point among any near
        // point's siblings are left out, and an empty list gives no items.
        productsLoop: for (Product product : products) {
            for (MapPoint nearPoint : nearPoints) {
                for (Section section : product.getSections()) {
                    for (MapPoint point : section.getPoints()) {
                        if (nearPoint.getSiblings().contains(point)) {
                            // add a separate overlay item for each of product sections
                            ProductOverlayItem item = items.get(point);
                            if (item == null) {
                                item = new ProductOverlayItem();
                                item.title = section.getTitle();
                                item.point = point;
                                items.put(point, item);
                            }
                            item.products.add(product);
                            item.sections.add(section);
                            continue productsLoop;
                        }
                    }
                }
            }
        }
        return new HashSet<ProductOverlayItem>(items.values());
    }

    public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}

	@Override
	public Drawable getDrawable() {
		return drawable;
	}
}
