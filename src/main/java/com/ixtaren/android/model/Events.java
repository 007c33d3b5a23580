/*
 * Collects Event entries sitting directly under the root; since the list is optional, getEvents
 * may return null when none are present.
 */
package com.ixtaren.android.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Events
{
    @ElementList(required=false, inline = true, name = "Events")
    private List<Event> events;

    public List<Event> getEvents()
    {
        return this.events;
    }
}
