/*
 * Shows a fixed product set on the map. setProducts replaces all items with one per point, each
 * callout lists that point's products as options, and the selection methods highlight items by
 * section.
 */
package com.lornelix.shopping;

import android.graphics.drawable.Drawable;

import com.lornelix.map.CalloutOptionOverlay;

import java.util.List;
import java.util.Set;

/**
 * Overlay for a fixed set of products, grouped by map point, with selectable sections.
 */
public class ProductSetOverlay extends CalloutOptionOverlay<ProductOverlayItem> {
    public void setProducts(Set<Product> products) {
        clear();
        Set<ProductOverlayItem> productOverlayItems = ProductOverlayItem.groupByPoint(products);
        for (ProductOverlayItem item : productOverlayItems) {
            add(item);
        }
    }

    @Override
    protected int getOptionCount(int itemNo) {
        // Option numbers index the item's getProducts list, whose order is fixed when the item is
        // built.
        return get(itemNo).getProducts().size();
    }

    @Override
    protected CharSequence getOptionText(int itemNo, int optionNo) {
        return get(itemNo).getProducts().get(optionNo).getName();
    }

    public void setSelectedSection(Section section, Drawable drawable) {
        // Resets every item, so only the items holding the section keep a drawable.
        for (int i = 0; i < size(); i++) {
            ProductOverlayItem item = get(i);
            if (item.getSections().contains(section))
                item.setDrawable(drawable);
            else
                item.setDrawable(null);
        }
    }

    protected List<Product> getProducts(int itemNo) {
        return get(itemNo).getProducts();
    }

    protected Set<Section> getSections(int itemNo) {
        return get(itemNo).getSections();
    }


    /**
     * Prefers the item's section whose title matches the item title, ignoring case, if the product
     * also lies in it. Otherwise it returns the first shared section, or null if there is none;
     * the break leaves only the first loop.
     */
    protected Section getSection(int itemNo, Product item) {
        ProductOverlayItem pi = get(itemNo);
        for (Section s : pi.getSections()) {
            if (s.getTitle().equalsIgnoreCase(pi.getTitle().toString())) {
                if (item.getSections().contains(s))
                    return s;
                else
                    break;
            }
        }
        for (Section s : pi.getSections()) {
            if (item.getSections().contains(s))
                return s;
        }
        return null;
    }
}
