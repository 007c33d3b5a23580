/*
 * Maps a typo entry of a locator result, carrying only an optional name string.
 */
package com.ixtaren.android.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Productlocatortypo
{
    @Element(required=false) private String name;

    public String getName() {
        return name;
    }
}
