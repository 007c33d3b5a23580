/*
 * Reads a document with the fixed root name, holding an optional wrapped list of Product entries
 * returned by getList.
 */
package com.ixtaren.android.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="hy-vee", strict=false)
public class Products
{
    @ElementList(required=false)
    private List<Product> products;

    public List<Product> getList() {
        return products;
    }
}
