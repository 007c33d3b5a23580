package com.ixtaren.android.youtube;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Models statistics data for the YouTube feeds API
 */
@Root(name = "statistics", strict = false)
public class Statistics 
{
	// View count
	@Attribute(required = false)
	private int viewCount;
	
    // Favorite count
	@Attribute(required = false)
    private int favoriteCount;
    
    // Inspectors
    public Integer getViewCount()
    {
    	// Autoboxes the int field, so it reads 0, never null, when the attribute is absent.
    	return this.viewCount;
    }
    
    public Integer getFavoriteCount()
    {
    	// Same rule: 0 when absent.
    	return this.favoriteCount;
    }
}
