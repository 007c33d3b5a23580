/*
 * Shows the shopping list on the map as checkable callouts: each item lists the products grouped
 * at a point, and a checked option means that product is bought. Toggling an option moves the
 * product in the ShoppingList and then redraws every item. An item's drawable shows either
 * completion or selection, whichever method ran last, because both set every item's drawable.
 */
package com.lornelix.shopping;

import android.graphics.drawable.Drawable;

import com.lornelix.map.CalloutCheckableOptionOverlay;
import com.lornelix.map.MapPoint;

import java.util.List;
import java.util.Set;

public class ShoppingListOverlay extends CalloutCheckableOptionOverlay<ProductOverlayItem> {
    private ShoppingList shoppingList;
    private Drawable completedSectionDrawable;

    public void setShoppingList(ShoppingList shoppingList, List<MapPoint> nearPoints) {
        this.shoppingList = shoppingList;
        // getProductsToBuy returns a copy, so adding the bought products here builds one combined
        // set without changing the list.
        Set<Product> allProducts = shoppingList.getProductsToBuy();
        allProducts.addAll(shoppingList.getProductsBought());
        Set<ProductOverlayItem> sectionOverlayItems = ProductOverlayItem.groupByNearbyPoint(allProducts, nearPoints);
        for (ProductOverlayItem item : sectionOverlayItems) {
            add(item);
        }
    }

    @Override
    protected int getOptionCount(int itemNo) {
        // Options index the item's getProducts list, so count, text, checked state and changes all
        // refer to the same product order.
        return get(itemNo).getProducts().size();
    }

    @Override
    protected CharSequence getOptionText(int itemNo, int optionNo) {
        return get(itemNo).getProducts().get(optionNo).getName();
    }

    @Override
    protected boolean isOptionChecked(int itemNo, int optionNo) {
        Product product = get(itemNo).getProducts().get(optionNo);
        return shoppingList.isProductsBought(product);
    }

    @Override
    protected void onOptionChanged(int itemNo, int optionNo, boolean checked) {
        Product product = get(itemNo).getProducts().get(optionNo);
        if(checked) {
            shoppingList.buyProduct(product);
        }
        else {
            shoppingList.returnProduct(product);
        }
        // Every item is rechecked because, when grouping falls back to groupByPoint, one product
        // can sit in several items.
        updateSectionCompeltionState();
    }

    public List<Product> getProducts(int itemNo) {
        return get(itemNo).getProducts();
    }

    protected CharSequence getTitle(int itemNo) {
        return get(itemNo).getTitle();
    }

    private void updateSectionDrawable(ProductOverlayItem item) {
        // An item is complete only when every product in it is bought, and an item with no
        // products also counts as complete. Example: with A bought and B not, the loop stops at B
        // and the drawable is cleared.
        boolean completed = true;
        for (Product product : item.getProducts()) {
            if(!shoppingList.isProductsBought(product)) {
                completed = false;
                break;
            }
        }
        item.setDrawable(completed ? completedSectionDrawable : null);
    }

    public void setCompletedSectionDrawable(Drawable drawable) {
        completedSectionDrawable = drawable;
    }

    public void updateSectionCompeltionState() {
        for (int i = 0; i < size(); i++) {
            updateSectionDrawable(get(i));
        }
    }

    /**
     * Picks the section whose title matches the item title if the product has it, otherwise the
     * first shared section, or null if none.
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

    public void setSelectedSection(Section section, Drawable drawable) {
        for (int i = 0; i < size(); i++) {
            ProductOverlayItem item = get(i);
            if (item.getSections().contains(section))
                item.setDrawable(drawable);
            else
                item.setDrawable(null);
        }
    }

    /**
     * Highlights by position rather than by section, and clears every other item's drawable.
     */
    public void setSelectedSection(int itemNo, Drawable drawable) {
        for (int i = 0; i < size(); i++) {
            ProductOverlayItem item = get(i);
            if (itemNo == i)
                item.setDrawable(drawable);
            else
                item.setDrawable(null);
        }
    }
}
