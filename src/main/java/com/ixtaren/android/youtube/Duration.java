package com.ixtaren.android.youtube;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Models duration data for the YouTube feeds API
 */
@Root(name = "duration", strict = false)
public class Duration 
{
	// Duration in seconds
	@Attribute(required = false)
	private int seconds;
    
    // Inspectors
    public int getSeconds()
    {
    	// Reads 0 when the seconds attribute is absent, as the field keeps its default.
    	return this.seconds;
    }
}
