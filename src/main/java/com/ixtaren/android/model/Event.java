/*
 * Holds one event as read by the Simple XML framework; each getter returns the element's text
 * exactly as it was read.
 */
package com.ixtaren.android.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A store event; date and endDate are ISO-8601 text.
 */
@Root(strict=false)
public class Event
{
    /**
     * With required=false a missing element leaves the field null instead of failing the read, and
     * strict=false on the class lets unknown elements pass.
     */
    @Element(required=false)
    private String title;

    @Element(required=false)
    private String desc;

    @Element(required=false)
    private String date;

    @Element(required=false)
    private String endDate;

    @Element(required=false)
    private String location;

    public String getTitle()
    {
        return this.title;
    }

    public String getDesc()
    {
        return this.desc;
    }

    public String getDate()
    {
        return this.date;
    }

    public String getEndDate()
    {
        return this.endDate;
    }

    public String getLocation()
    {
        return this.location;
    }
}
