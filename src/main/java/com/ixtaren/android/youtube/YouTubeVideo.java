/*
 * Binds one Atom entry and derives display values from its media group: the description, the
 * duration, the URL of the thumbnail named "default" and the URL of the embed-format content.
 * Every derived getter reads mediaGroup, which stays null when the entry has no group element.
 */
package com.ixtaren.android.youtube;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Models video data for the YouTube feeds API
 */
@Root(name = "entry", strict = false)
public class YouTubeVideo 
{
	// Title
	@Element(required = false)
	private String title;

    // Media group
	@Element(name="group", required = false)
	@Namespace(prefix="media", reference="http://search.yahoo.com/mrss/")
    private MediaGroup mediaGroup;
	
    // Statistics
	@Element(name="statistics", required = false)
	@Namespace(prefix="yt", reference="http://gdata.youtube.com/schemas/2007")
    private Statistics statistics;
	
	// Construction
    public YouTubeVideo()
    {
    	
    }
    
    // Inspectors
    public String getTitle()
    {
    	return this.title;
    }
    
    public String getDescription()
    {
    	return this.mediaGroup.getDescription();
    }
    
    public String getThumbnailUrl()
    {
    	// An empty string is returned when no thumbnail is named "default".
    	String thumbUrl = "";
    	
    	// Get specific thumbnail URL
    	List<Thumbnail> thumbnails = this.mediaGroup.getThumbnails();
    	for (Thumbnail t : thumbnails)
    	{
    		// Exact equality; a thumbnail without a name never matches. The first match wins.
    		if (Thumbnail.DEFAULT.equals(t.getName()))
    		{
    			thumbUrl = t.getUrl();
    			break;
    		}
    	}
    	
    	return thumbUrl;
    }
    
    public Statistics getStatistics()
    {
    	return this.statistics;
    }
    
    public Integer getDuration()
    {
    	// The int seconds value is boxed into an Integer; a duration element without a seconds
    	// attribute yields 0.
    	return this.mediaGroup.getDuration().getSeconds();
    }
    
    public String getVideoUrl()
    {
    	String videoUrl = "";
    	
    	// Get specific video URL
    	List<Content> content = this.mediaGroup.getContent();
    	for (Content c : content)
    	{
    		// Only format 5 is chosen and the other declared formats, 1 and 6, are passed over;
    		// the first embed entry wins, and an empty string is returned if none matches.
    		if (c.getFormat() == Content.FORMAT_URL_EMBED)
    		{
    			videoUrl = c.getUrl();
    			break;
    		}
    	}
    	
    	return videoUrl;
    }
}
