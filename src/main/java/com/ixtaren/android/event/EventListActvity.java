/*
 * Lists events under date headers, using the static dateEvents map, which must be set before this
 * screen starts. onCreate sorts the map's date keys once into orderedSections. The adapter and
 * getEventFromPosition both walk those keys in order to turn a flat row index into a section or an
 * event, so the two static fields must describe the same data. A tapped row's event reaches the
 * details screen through that screen's static field, and both static fields here are cleared only
 * when this screen finishes.
 */
package com.ixtaren.android.event;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtaren.android.R;
import com.ixtaren.android.app.MainActivity;
import com.ixtaren.android.model.Event;
import com.ixtaren.android.util.GoogleAnalyticsSessionManager;
import com.ixtaren.android.widget.ApplicationTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class EventListActvity extends MainActivity implements AdapterView.OnItemClickListener
{
    
    private AmazingListView mListView;
    private AmazingAdapter mAdapter;
    
    /**
     * Keys are dates in the yyyy-MM-dd form. When it is null onCreate finishes the screen.
     */
    public static HashMap<String, List<Event>> dateEvents;
    private static final String dateTemplate = "yyyy-MM-dd";
    /**
     * Keys of dateEvents in chronological order; its indices are the section indices used by every
     * lookup below, and each key must exist in dateEvents.
     */
    private static List<String> orderedSections;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_list);
        
        // Nothing was handed over (List tapped before the events were in, or the process was
        // killed since), so there is nothing to list.
        if (dateEvents == null) {
            finish();
            return;
        }
        
        // Sorted only when absent, so a recreated instance keeps the order built earlier.
        if (orderedSections == null) {
            orderedSections = new ArrayList<String>(dateEvents.keySet());
            final SimpleDateFormat sdf = new SimpleDateFormat(dateTemplate);
            Collections.sort(orderedSections, new Comparator<String>()
                    {
                public int compare(String o1, String o2)
                {
                    // If either key fails to parse, the exception is printed and retval stays 0,
                    // so the pair compares as equal and the sort gives no order between them.
                    int retval = 0;
                    try {
                        Date date1 = sdf.parse(o1);
                        Date date2 = sdf.parse(o2);
                        retval = date1.compareTo(date2);                    
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    return retval;
                }
            });
        }
        
        mListView = (AmazingListView) findViewById(android.R.id.list);
        mAdapter = new EventListAdapter(); 
        mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        
        mListView.setOnItemClickListener(this);
        
        // Counted only on first creation, not when restored from saved state, so it pairs with the
        // single decrement made when the screen finishes.
        if (savedInstanceState == null) {
            GoogleAnalyticsSessionManager.getInstance().incrementActivityCount();
            GoogleAnalyticsTracker.getInstance().trackPageView("/Store Events List Screen");
        }
	}	
	
	@Override
	protected void onDestroy()
	{
	    // A destroy that is not finishing, such as a rotation, keeps the static data for the
	    // recreated screen.
	    if (isFinishing()) {
            dateEvents = null;
            orderedSections = null;
            GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
        }
		super.onDestroy();
	}
	
    private class EventListAdapter extends AmazingAdapter
    {

        @Override
        public int getCount()
        {
            if (dateEvents == null) {
                return 0;
            }
            // one row per event across all dates
            int count = 0;
            for (List<Event> events : dateEvents.values()) {
                count += events.size();
            }
            return count;
        }

        @Override
        public Object getItem(int position)
        {
            // Rows are identified by index alone; the event for a row is looked up with
            // getEventFromPosition.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }
        
        @Override
        protected void onNextPageRequested(int page)
        {
               // nothing
        }

        @Override
        protected void bindSectionHeader(View view, int position, boolean displaySectionHeader)
        {
            ApplicationTextView dateView = (ApplicationTextView) view.findViewById(R.id.event_date);
            
            // The header shows the date key of the row's section, found through
            // getSectionForPosition and the matching getSections entry.
            if (displaySectionHeader) {
                dateView.setVisibility(View.VISIBLE);
                dateView.setText(getSections()[getSectionForPosition(position)]);
            } else {
                dateView.setVisibility(View.GONE);                
            }            
        }

        @Override
        public View getAmazingView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.event_list_item, parent, false);
            }
            
            Event ev = getEventFromPosition(position);
            
            ApplicationTextView title = (ApplicationTextView) convertView.findViewById(R.id.event_title);
            
            // A position past the last event yields null, which leaves the title blank rather than
            // failing.
            if (ev != null) {
                title.setText(ev.getTitle());
            } else {
                title.setText("");
            }
            
            return convertView;
        }

        @Override
        public void configurePinnedHeader(View header, int position, int alpha)
        {
         // nothing
        }

        @Override
        public int getPositionForSection(int section)
        {
            // Sums the sizes of all earlier sections: with sections of 2 and 3 events, section 2
            // starts at row 5.
            int position = 0;
            
            for (int i = 0; i < section; i++) {            
                String sectionTitle = orderedSections.get(i);
                List<Event> events = dateEvents.get(sectionTitle);
                position +=  events.size();
            }
             
            return position;
        }

        @Override
        public int getSectionForPosition(int position)
        {
            // Counts rows through the sections in order until the counter reaches position: with
            // sections of 2 and 3 events, position 3 is reached in section 1. A position past the
            // end falls back to section 0.
            int counter = 0;
                for (int i = 0; i < EventListActvity.orderedSections.size(); i++) {
                    List<Event> events = dateEvents.get(EventListActvity.orderedSections.get(i));

                    for (int j = 0; j < events.size(); j++) {
                        if (counter == position) {
                            return i;
                        } else {
                            counter++;
                        }
                    }
                }
                
                return 0;
            }

            @Override
            public String[] getSections()
            {
                // Same order as orderedSections, so index i here is section i in the other
                // lookups.
                return orderedSections.toArray(new String[0]);
            }
        
    }
    
    /**
     * Maps a flat row index to its Event by walking sections in sorted order, as
     * getSectionForPosition does. Returns null for a negative position or one past the last event.
     */
    private Event getEventFromPosition(int position)
    {
        Event ev = null;
        
        int counter = 0;
        for (int i = 0; i < orderedSections.size(); i++) {           
            List<Event> events = dateEvents.get(orderedSections.get(i));
            
            // break leaves only this inner loop; the null check below then ends the outer one.
            for (int j = 0; j < events.size(); j++) {
                if (counter == position) {
                    ev = events.get(j);
                    break;
                }
                counter++;
            }
            
            if (ev != null) {
                return ev;
            }
        }
        
        return ev;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
    {
        Event ev = getEventFromPosition(position);
        
        if (ev != null) {
            Intent intent = new Intent(this, EventDetailsActivity.class);
            // The details screen reads its event from this static field, so it is set before that
            // screen starts.
            EventDetailsActivity.event = ev;
            startActivity(intent);            
        }
    }
}
