/*
 * Holds one product's id, name, type, coupon link and the store sections where it can be found;
 * ProductJsonParser fills it, the overlays group it by map point and ShoppingList tracks it.
 */
package com.lornelix.shopping;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * There is no equals or hashCode override, so sets of products compare them by identity, and
 * parsing the same JSON twice gives two distinct products.
 */
public class Product {
    public enum ProductType {
        GENERIC,
        FEATURED,
        UNFOUND;
    }

    private int id;
    private String name;
    private ProductType type;
    /**
     * Starts empty, and getSections returns this same set rather than a copy.
     */
    private Set<Section> sections = new HashSet<Section>();
    private String couponUrl;


    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setType(ProductType type) {
        this.type = type;
    }

    public ProductType getType() {
        return type;
    }

    public Set<Section> getSections() {
        return sections;
    }

    public void addSection(Section section) {
        sections.add(section);
    }

    public String getCouponUrl() {
        return couponUrl;
    }

    public void setCouponUrl(String couponUrl) {
        this.couponUrl = couponUrl;
    }

    /**
     * False when couponUrl is null or empty.
     */
    public boolean hasCouponUrl() {
        return !TextUtils.isEmpty(couponUrl);
    }

    @Override
    public String toString() {
        return name;
    }
}
