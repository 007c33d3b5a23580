/*
 * Tracks which products are still to buy and which are bought, moving each product between the two
 * sets, and gives the router a helper built from what remains to buy. The helper works on a
 * snapshot of the to-buy set and shrinks that copy as points are accepted, so its answers depend
 * on the points it was asked about before.
 */
package com.lornelix.shopping;

import com.lornelix.map.MapPoint;
import com.lornelix.map.RouterHelper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ShoppingList {
    private final Set<Product> productsToBuy = new HashSet<Product>();
    private final Set<Product> productsBought = new HashSet<Product>();

    public void add(Product item) {
        productsToBuy.add(item);
    }

    public boolean isProductsBought(Product item) {
        return productsBought.contains(item);
    }

    /**
     * Also works for a product not yet on the list, which simply lands in the bought set.
     */
    public void buyProduct(Product item) {
        productsToBuy.remove(item);
        productsBought.add(item);
    }

    public void returnProduct(Product item) {
        productsBought.remove(item);
        productsToBuy.add(item);
    }

    public RouterHelper getCurrentRouterHelper() {
        return new RouterHelper() {
            // A private copy, so removals below never touch productsToBuy, and later buy or return
            // calls don't reach this helper.
            private final Set<Product> remainingProducts = copyOfProductsToBuy();

            @Override
            public boolean includePointToRoute(MapPoint point) {
                boolean included = false;
                for (Iterator<Product> iter = remainingProducts.iterator(); iter.hasNext(); ) {
                    Product remainingProduct = iter.next();
                    Set<Section> sect = remainingProduct.getSections();
                    for (final Section section : sect) {
                        // A point counts when it has any section's location or sublocation, and
                        // the matching products leave remainingProducts, so a later point serving
                        // only them is not included. The break is needed because iter.remove may
                        // be called only once per next.
                        if (point.hasLocation(section.getLocation()) || point.hasSublocation(section.getSublocation())) {
                            iter.remove();
                            included = true;
                            break;
                        }
                    }
                }
                return included;
            }

            @Override
            public Set<MapPoint> getPointsCloud() {
                Set<MapPoint> result = new HashSet<MapPoint>();
                for (Iterator<Product> iter = remainingProducts.iterator(); iter.hasNext(); ) {
                    Product remainingProduct = iter.next();
                    Set<Section> sect = remainingProduct.getSections();
                    for (Section section : sect) {
                        result.addAll(section.getPoints());
                    }
                }
                return result;
            }
        };
    }

    public Set<Product> getProductsToBuy() {
        return copyOfProductsToBuy();
    }

    public Set<Product> getProductsBought() {
        // Returns the live set, unlike getProductsToBuy, which returns a copy.
        return productsBought;
    }

    private HashSet<Product> copyOfProductsToBuy() {
        return new HashSet<Product>(productsToBuy);
    }


    public Set<Product> getAllProducts() {
        HashSet<Product> result = new HashSet<Product>();
        result.addAll(productsBought);
        result.addAll(productsToBuy);
        return result;
    }
}
