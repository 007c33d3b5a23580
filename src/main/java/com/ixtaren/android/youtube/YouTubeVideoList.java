package com.ixtaren.android.youtube;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Models a list of videos for the YouTube feeds API
 */
@Namespace(reference="http://www.w3.org/2005/Atom")
@Root(name = "feed", strict = false)
public class YouTubeVideoList
{
    /**
     * Inline, so each Atom entry element maps straight to a YouTubeVideo with no wrapping element.
     */
    @ElementList(inline=true, required=false)
    private List<YouTubeVideo> entries;	// List of entries
    
    /**
     * Returns a list of YouTube video objects.
     */
    public List<YouTubeVideo> getVideos()
    {
    	// Entries in feed order.
    	return this.entries;
    }
}
