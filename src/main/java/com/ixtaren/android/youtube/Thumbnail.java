package com.ixtaren.android.youtube;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Models thumbnail data for the YouTube feeds API
 */
@Root(name = "thumbnail", strict = false)
@Namespace(prefix="media", reference="http://search.yahoo.com/mrss/")
public class Thumbnail 
{
	// Names
    public static final String DEFAULT = "default";
    /**
     * Expected values of the yt:name attribute; getThumbnailUrl matches only DEFAULT.
     */
    public static final String HQ_DEFAULT = "hqdefault";
    public static final String MIDDLE = "middle";
    public static final String START = "start";
    public static final String END = "end";
    
	// URL to the thumbnail image
	@Attribute(required = false)
    private String url;
    
	// Indicates name of the thumbnail type
	@Attribute(required = false)
	@Namespace(prefix="yt", reference="http://gdata.youtube.com/schemas/2007")
    private String name;
    
    // Inspectors
    public String getUrl()
    {
    	// Null when the url attribute is absent.
    	return this.url;
    }
    
    public String getName()
    {
    	// Null when the yt:name attribute is absent.
    	return this.name;
    }
}
