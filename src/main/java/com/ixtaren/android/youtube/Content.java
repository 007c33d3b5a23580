package com.ixtaren.android.youtube;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Models content data for the YouTube feeds API
 */
@Root(name = "content", strict = false)
@Namespace(prefix="media", reference="http://search.yahoo.com/mrss/")
public class Content 
{
	// Format constants
    public static final int FORMAT_RSTP_H264 = 1;
    /**
     * Values matched against the yt:format attribute; getVideoUrl looks only for FORMAT_URL_EMBED.
     */
    public static final int FORMAT_RSTP_MPEG4 = 6;
    public static final int FORMAT_URL_EMBED = 5;
     
	// URL to a media file
	@Attribute(required = false)
	@Namespace(prefix="media", reference="http://search.yahoo.com/mrss/")
    private String url;
    
    // Indicates transport and container format of the video stream
	@Attribute(required = false)
	@Namespace(prefix="yt", reference="http://gdata.youtube.com/schemas/2007")
    private int format;
    
    // Inspectors
    public String getUrl()
    {
    	return this.url;
    }
    
    /**
     * Returns 0 when the format attribute is absent, which matches none of these constants.
     */
    public int getFormat()
    {
    	return this.format;
    }
}
