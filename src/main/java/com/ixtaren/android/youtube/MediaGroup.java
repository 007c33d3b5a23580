/*
 * Holds the media:group part of a feed entry as Simple XML binds it: an optional description and
 * duration, plus inline lists of thumbnails and content items. The getters return the bound fields
 * unchanged, and the YouTubeVideo getters build on them. Unknown child elements are skipped
 * because the root is not strict.
 */
package com.ixtaren.android.youtube;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Models Media RSS (MRSS) feed data for the YouTube feeds API
 */
@Root(name = "group", strict = false)
@Namespace(prefix="media", reference="http://search.yahoo.com/mrss/")
public class MediaGroup 
{
	// Description
	@Element(required = false)
	@Namespace(prefix="media", reference="http://search.yahoo.com/mrss/")
    private String description;
	
	// Thumbnail
	@ElementList(inline = true)
	@Namespace(prefix = "media", reference="media=http://search.yahoo.com/mrss/")
	private List<Thumbnail> thumbnails;
    
	// Duration
	@Element(required = false)
	@Namespace(prefix="yt", reference="http://gdata.youtube.com/schemas/2007")
    private Duration duration;

	// Content
	@ElementList(inline = true)
	@Namespace(prefix = "media", reference="media=http://search.yahoo.com/mrss/")
	private List<Content> content;

	// Construction
    public MediaGroup()
    {
    	
    }
    
    // Inspectors
    public String getDescription()
    {
    	return this.description;
    }
    
    public List<Thumbnail> getThumbnails()
    {
    	return this.thumbnails;
    }
    
    /**
     * Null when the entry has no yt:duration element, because the element is optional.
     */
    public Duration getDuration()
    {
    	return this.duration;
    }
    
    public List<Content> getContent()
    {
    	return this.content;
    }
}
