/*
 * Holds the Recipe entries found directly under the root element; the list is optional, so getList
 * may return null.
 */
package com.ixtaren.android.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Recipes
{
    @ElementList(required=false, inline = true)
    private List<Recipe> recipes;

    public List<Recipe> getList() {
        return this.recipes;
    }
}
