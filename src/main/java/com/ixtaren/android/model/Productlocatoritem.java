/*
 * Maps one located product entry, giving its location, sub-location, aisle and section as optional
 * strings that are null when missing. Productlocatorsuggestion inherits these fields, so
 * suggestions are read with the same layout.
 */
package com.ixtaren.android.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Productlocatoritem
{
    @Element(required=false) private String locationId;
    @Element(required=false) private String subLocationId;
    @Element(required=false) private String aisle;
    @Element(required=false) private String section;
    @Element(required=false) private String name;

    public String getName() {
        return name;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getSubLocationId() {
        return subLocationId;
    }

    public String getAisle() {
        return aisle;
    }

    public String getSection() {
        return section;
    }
}
