/*
 * Maps one product element read from XML; every element is optional, so most fields stay null when
 * missing. Identifiers such as storeCode, departmentId and itemId are kept as strings. price is a
 * nullable Float, while retailQtd is an int that reads as 0 when absent. setName is the only
 * setter, so the name can be replaced after reading.
 */
package com.ixtaren.android.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Product
{
    @Element(required=false) private String name;
    @Element(required=false) private String desc;
    @Element(required=false) private Float price;
    @Element(required=false) private String image;
    /**
     * A nested ad element must itself carry adId, since Ad requires it, or the whole product fails
     * to read.
     */
    @Element(required=false) private Ad ad;
    @Element(required=false) private String adInternalId;
    @Element(required=false) private String storeCode;
    @Element(required=false) private String imageUrlOriginal;
    @Element(required=false) private String type;
    @Element(required=false) private String departmentId;
    @Element(required=false) private String size;
    @Element(required=false) private String itemId;
    @Element(required=false) private String variable;
    @Element(required=false) private String feature;
    @Element(required=false) private int retailQtd;


    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public Float getPrice() {
        return price;
    }

    public String getImage() {
        return image;
    }

    public Ad getAd() {
        return ad;
    }

    public String getAdInternalId() {
        return adInternalId;
    }

    public String getStoreCode() {
        return storeCode;
    }

    public String getImageUrlOriginal() {
        return imageUrlOriginal;
    }

    public String getType() {
        return type;
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public String getSize() {
        return size;
    }

    public String getItemId() { return this.itemId; }

    public String getVariable() { return this.variable; }

    public String getFeature() { return this.feature; }

    public int getRetailQtd() { return this.retailQtd; }

    public void setName(String name) { this.name = name; }
}
