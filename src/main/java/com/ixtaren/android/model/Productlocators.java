/*
 * Reads a document whose root element carries the fixed name given in @Root, holding a wrapped
 * list of Productlocator entries.
 */
package com.ixtaren.android.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="hy-vee", strict=false)
public class Productlocators
{
    @ElementList private List<Productlocator> productlocators;

    public List<Productlocator> getProductlocators() {
        return productlocators;
    }
}
