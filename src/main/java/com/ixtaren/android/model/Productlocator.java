/*
 * Groups one product locator result: matched items, typo entries and suggestions, each read inline
 * from the same parent element. Each list is optional, so any of the three getters may return null
 * when that kind of entry is absent.
 */
package com.ixtaren.android.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Productlocator
{
    @ElementList(required=false, inline=true) private List<Productlocatoritem>productlocatoritem;
    @ElementList(required=false, inline=true) private List<Productlocatortypo>productlocatortypo;
    @ElementList(required=false, inline=true) private List<Productlocatorsuggestion>productlocatorsuggestion;

    public List<Productlocatoritem> getProductlocatoritem() { return this.productlocatoritem; }
    public List<Productlocatorsuggestion> getProductlocatorsuggestion() { return this.productlocatorsuggestion; }
    public List<Productlocatortypo> getProductlocatortypo() { return this.productlocatortypo; }
}
