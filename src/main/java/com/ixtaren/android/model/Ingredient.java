/*
 * Maps one recipe ingredient element with every field optional. quantity is a float that reads as
 * 0 when absent. order is an Integer, so it stays null instead, which lets callers tell a missing
 * position from a zero one.
 */
package com.ixtaren.android.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Ingredient
{
    @Element(required=false)
    private String _id;

    @Element(required=false)
    private String name;

    @Element(required=false)
    private String unit;

    @Element(required=false)
    private float quantity;
    
    @Element(required=false)
    private Integer order;
    
    @Element(required=false)
    private String recipe;
    
    public String get_id() { return this._id; }
    public float getQuantity() {return this.quantity; }
    public String getName() { return this.name; }
    public String getUnit() { return this.unit; }
    public Integer getOrder() { return order; }
    public String getRecipe() { return this.recipe; }
}
