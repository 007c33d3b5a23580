package com.ixtaren.android.event;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtaren.android.R;
import com.ixtaren.android.app.MainActivity;
import com.ixtaren.android.model.Event;
import com.ixtaren.android.model.Events;
import com.ixtaren.android.util.GoogleAnalyticsSessionManager;
import com.ixtaren.android.util.ResourceParser;
import com.ixtaren.android.util.ResourceParser.ResourceParserHandler;
import com.ixtaren.android.util.Utils;
import com.ixtaren.android.widget.ApplicationTextView;
import com.ixtaren.android.widget.CalendarComponent;
import com.ixtaren.android.widget.CalendarComponent.CalendarComponentListener;
import com.ixtaren.android.widget.ConnectionView;
import com.ixtaren.android.widget.ConnectionView.ConnectionViewListener;
import com.ixtaren.android.widget.ConnectionView.State;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.stream.NodeException;

/**
 * Month calendar of a store's events with the selected day's events listed below it. Calendar view
 * and event data are static so they survive rotation, and are cleared only on final exit.
 */
@SuppressLint("DefaultLocale")
public class EventCalendarActivity extends MainActivity implements ConnectionViewListener, OnItemClickListener
{
	private ConnectionView mConnectionView;
	private ListView mListView;
	private static CalendarComponent calendarComponent;
	private EventCalendarListAdapter mAdapter;
	private int monthLastRequest, yearLastRequest;
	private static List<Event> events;
	private static HashMap<String, List<Event>> dateEvents;
	private static List<GregorianCalendar> dates;
	private static Calendar selectedDate;
	private static final String dateTemplate = "yyyy-MM-dd";
	private String storeId, storeName;
	  
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_calendar);
		
		// Get the extras
		Bundle extras = getIntent().getExtras();
	    // storeId and storeName stay null when the extras lack them.
	    if(extras != null) 
	    {
	    	if(extras.containsKey("storeId"))
	    		storeId = extras.getString("storeId");
	    	
	    	if(extras.containsKey("storeName"))
	    		storeName = extras.getString("storeName");
	   	}
		
		// Set header text to title of this page
		((TextView)findViewById(R.id.header_title)).setText(storeName);
	
		// Setup the connection view
        mConnectionView = (ConnectionView)findViewById(R.id.connection_view);
        mConnectionView.setConnectionViewListener(this);
        
        // Create this static object once so it doesn't reset when rotating device
        if(calendarComponent == null)
        {
        	selectedDate = Calendar.getInstance();
			
			// Create and add the calendarComponent object
			calendarComponent = (CalendarComponent)getLayoutInflater().inflate(R.layout.event_calendar_component, null);
        }
		
			// Each instance, a rotated one too, takes the calendar's callbacks, so they reach its own list
			calendarComponent.setListener(new CalendarComponentListener()
			{
				@Override
				public void didSelectPreviousMonth(int month, int year)
				{
					// Fetch only when stepping back exactly one month from the last request, with
					// January (0) wrapping to December (11). The year is not compared.
					if((monthLastRequest > 0 && month == monthLastRequest - 1) ||
					   (monthLastRequest == Calendar.JANUARY && month == Calendar.DECEMBER))
					getEvents(month, year);
				}
				
				
				@Override
				public void didSelectNextMonth(int month, int year)
				{
				}
				
				
				@Override
				public void didSelectDate(Calendar date)
				{
					// Time fields are dropped so the selected date matches the day keys.
					selectedDate = new GregorianCalendar(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
					
					// Notify list adapter of data change so it redraws content
					mAdapter.notifyDataSetChanged();
					
					// Make sure selected date is within current month
					int currentMonth = calendarComponent.getCurrentMonth();
					// If the tapped day lies in another month, the calendar moves to that month.
					if(currentMonth != date.get(Calendar.MONTH))
						calendarComponent.setSelectedMonth(date.get(Calendar.MONTH), date.get(Calendar.YEAR));
				}
			});
			
			// Show the month on the calendar: the current one at first, the one it shows after a rotation
			getEvents(calendarComponent.getCurrentMonth(), calendarComponent.getCurrentYear());
		
		// Setup the list adapter
		mListView = (ListView)findViewById(android.R.id.list);
		// The header takes list position 0, so event rows start at 1.
		mListView.addHeaderView(calendarComponent);
		mAdapter = new EventCalendarListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		
        // Analytics counts only a fresh start, not recreation; onDestroy decrements only on final
        // exit, keeping the count balanced.
        if (savedInstanceState == null) 
        {
           GoogleAnalyticsSessionManager.getInstance().incrementActivityCount();
           GoogleAnalyticsTracker.getInstance().trackPageView("/Store Events Calendar Screen");
        }
	}
	
	
	@Override
    protected void onDestroy()
    {
    	// isFinishing is false on rotation, so static state is kept then and cleared only when the
    	// screen truly closes.
    	if (this.isFinishing())
    	{
    		// Nullify all static objects on final exit of this activity
    		events = null;
    		dates = null;
    		dateEvents = null;
    		selectedDate = null;
    		calendarComponent = null;
    		
    		GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
    	}
    	
    	super.onDestroy();
    }
	
	
	/**
	 * Records month and year for retry and the previous-month check. Month is zero-based as in
	 * Calendar; month 11 gives a date string ending 1201, the first of that month.
	 */
	protected void getEvents(int month, int year)
	{
		monthLastRequest = month;
		yearLastRequest = year;
    	// Build date string request parameter
		String date = String.format("%04d%02d01", year, month + 1);
		
		RequestParams params = new RequestParams();
		// The first-of-month date string is sent under the name year.
		params.put("year", date);
		params.put("storeId", storeId);
		
		mConnectionView.setVisibility(View.VISIBLE);
		mConnectionView.setState(State.PROCESSING);
		
		ResourceParser resourceParser = new ResourceParser();
		resourceParser.getResource("events/getAllEventsByStore", params, Events.class, new ResourceParserHandler()
		{
			@Override
			public void onSuccess(Object resource)
    		{
				// Store the retrieved events
				// Each response replaces all earlier data, so the maps hold only the latest month
				// fetched.
				events = ((Events)resource).getEvents();
				
				// Index the dates and events
				final HashMap<String, List<Event>> eventsByDate = new HashMap<String, List<Event>>();
				dates = new ArrayList<GregorianCalendar>();
				
				// Events whose date does not parse are skipped and never appear.
				for(Event ev : events)
				{
					Date date = Utils.parseDateFromISO8601(ev.getDate());
					if(date != null)
					{
						GregorianCalendar cal = new GregorianCalendar();
						cal.setTime(date);
						dates.add(cal);
						
						// Add event to correct hashmap list
						String dateKey = DateFormat.format(dateTemplate, cal).toString();
						List<Event> list = eventsByDate.get(dateKey);
						if(list == null)
						{
							list = new ArrayList<Event>();
							eventsByDate.put(dateKey, list);
						}
						
						list.add(ev);
					}
				}
				
				// Run on UI thread or crash will occur
				runOnUiThread(new Runnable()
				{
	                public void run()
	                {
	                	// The screen may have been left, and the calendar cleared, while the events loaded
	                	if(isFinishing() || calendarComponent == null)
	                		return;
	                	calendarComponent.setHighlightedDatesList(dates);
	                	mConnectionView.setVisibility(View.GONE);
	                	// The calendar has the dates now; the list reads only dateEvents.
	                	dates = null;
	    				
	                	// Swapped in here, where the list is notified, so no layout reads it before
	                	dateEvents = eventsByDate;
	                	// Notify list adapter of data change for final redraw
	    				mAdapter.notifyDataSetChanged();
	                }
	            });
    		}
    		
    		
    		@Override
    		public void onFailure(Throwable e)
    		{
    			// This test runs the reverse of instanceof: it matches NodeException and any of
    			// its superclasses, such as Exception, but not its subclasses.
    			if(e.getClass().isAssignableFrom(NodeException.class))
    			{
    				// No events found
    				runOnUiThread(new Runnable()
					{
		                @Override
		                public void run()
		                {
		                	// A screen already left can show no dialog
		                	if(isFinishing())
		                		return;
		                	AlertDialog.Builder builder = new AlertDialog.Builder(EventCalendarActivity.this);
		        			builder.setMessage("No events found for this store.")
		        			       .setCancelable(true)
		        			       .setPositiveButton("OK", new DialogInterface.OnClickListener() 
		        			       {
		        			           public void onClick(DialogInterface dialog, int id)
		        			           {
		        			        	   // Confirming closes the calendar screen; cancelling
		        			        	   // only dismisses the dialog.
		        			        	   finish();
		        			           }
		        			       });
		        			   
		        			AlertDialog alert = builder.create();
		        			alert.show();
		                }
		            });
    			}
    			else
    			{
    				// Run on UI thread or crash will occur
    				runOnUiThread(new Runnable()
    				{
    	                public void run()
    	                {
    	                	showErrorMessage();
    	                }
    	            });
    			}
    		}
		});
	}
	
	
	protected void showErrorMessage() 
	{
		// Show error message
		mConnectionView.setMessage("Error while retrieving events");
		mConnectionView.setVisibility(View.VISIBLE);
		mConnectionView.setState(State.ERROR);
	}
	
	
	private class EventCalendarListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// Count the events on the selected date
			if(selectedDate != null && dateEvents != null)
			{
				String dateKey = DateFormat.format(dateTemplate, selectedDate).toString();
				List<Event> list = dateEvents.get(dateKey);
				if(list == null)
					return 0;
				else
					return list.size();
			}
			
			return 0;
		}
		
		
		@Override
		public Object getItem(int position)
		{
			// Returns the position, not the event; getView and onItemClick look the event up by
			// date themselves.
			return position;
		}
		
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if(convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.event_calendar_list_item, parent, false);
			
			if(selectedDate != null)
			{
				String dateKey = DateFormat.format(dateTemplate, selectedDate).toString();
				List<Event> list = dateEvents.get(dateKey);
				if(list != null)
				{
					Event ev = list.get(position);
					
					// Update title
					ApplicationTextView title = (ApplicationTextView)convertView.findViewById(R.id.event_title);
					title.setText(ev.getTitle());
				}
			}

			return convertView;
		}
	}
	
	
	@Override
	public void onRetryButtonClick(ConnectionView connectionView)
	{
		// Repeats the last request, including a month recorded by a failed fetch.
		getEvents(monthLastRequest, yearLastRequest);
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Build date key of the selected date
		String dateKey = DateFormat.format(dateTemplate, selectedDate).toString();
		// The calendar header (position 0) is no event, and before the events are in there are none
		List<Event> list = dateEvents == null ? null : dateEvents.get(dateKey);
		if(list != null && position > 0)
		{
			// Position is offset by the calendar header view
			Event ev = list.get(position - 1);

			// Launch event details activity
			Intent i = new Intent(this, EventDetailsActivity.class);
			// The event is handed over through a static field, not the intent; the details screen
			// clears it when it finishes.
			EventDetailsActivity.event = ev;
			startActivity(i);
		}
	}
	

	public void buttonTodayClicked(View v)
	{
		// Go to today's date
		calendarComponent.setSelectedDate(Calendar.getInstance());
	}
	
	
	public void buttonListClicked(View v)
	{
		// Use static events hashmap with list view
		Intent i = new Intent(this, EventListActvity.class);
		// Shares the same map instance, not a copy.
		EventListActvity.dateEvents = dateEvents;
		startActivity(i);
	}


	public void buttonMonthClicked(View v)
	{
		// Set to this month
		int month = Calendar.getInstance().get(Calendar.MONTH);
		int year = Calendar.getInstance().get(Calendar.YEAR);
		calendarComponent.setSelectedMonth(month, year);
	}
}
