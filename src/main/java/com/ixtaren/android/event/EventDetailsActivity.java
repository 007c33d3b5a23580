/*
 * Shows one event handed over through the static event field: its date, location, title,
 * description, and start and end times in 12-hour form. The caller sets event before starting this
 * screen. onDestroy clears it once the screen finishes, so the field holds a value only while the
 * details screen is in use. Analytics counts the screen once for each fresh creation, not on
 * recreation.
 */
package com.ixtaren.android.event;

import android.os.Bundle;
import android.view.View;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtaren.android.R;
import com.ixtaren.android.app.MainActivity;
import com.ixtaren.android.model.Event;
import com.ixtaren.android.util.GoogleAnalyticsSessionManager;
import com.ixtaren.android.util.Utils;
import com.ixtaren.android.widget.ApplicationTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EventDetailsActivity extends MainActivity
{
	/**
	 * Set by the caller just before startActivity, since the Event is passed without being put
	 * into the intent.
	 */
	public static Event event;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
	private Date startDate, endDate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_details);
		
		// The event is gone if the process was killed since it was handed over
		if(event == null)
		{
			finish();
			return;
		}
		
		// Setup content
		Utils.setViewText((ApplicationTextView)findViewById(R.id.event_details_date_value), mDateFormat.format(Utils.parseDateFromISO8601(event.getDate())));
		Utils.setViewText((ApplicationTextView)findViewById(R.id.event_details_location_value), event.getLocation());
		Utils.setViewText((ApplicationTextView)findViewById(R.id.event_details_title), event.getTitle());
		Utils.setViewText((ApplicationTextView)findViewById(R.id.event_details_desc), event.getDesc());
		
		startDate = Utils.parseDateFromISO8601(event.getDate());
		endDate = Utils.parseDateFromISO8601(event.getEndDate());
		
		// A time is shown only when its hour is not zero, so a midnight time counts as no time
		// given. getHours reads the hour in the device's default time zone.
		if(endDate != null && endDate.getHours() != 0)
		{
			String timeString;
			// Hours map to 12-hour text: 15:05 gives 03:05 pm, 12:30 gives 12:30 pm and 9:00 gives
			// 09:00 am. Hour 0 never reaches this point.
			if(endDate.getHours() > 12)
				timeString = String.format("%02d:%02d pm", (endDate.getHours() - 12), endDate.getMinutes());
			else if(endDate.getHours() == 12)
				timeString = String.format("%02d:%02d pm", endDate.getHours(), endDate.getMinutes());
			else
				timeString = String.format("%02d:%02d am", endDate.getHours(), endDate.getMinutes());
			
			// Display end time
			Utils.setViewText((ApplicationTextView)findViewById(R.id.event_details_time_end_value), timeString);
		}
		else
			findViewById(R.id.event_details_time_end).setVisibility(View.GONE);
	    
		// Without a start time both time rows are hidden, even if an end time was filled in above.
		if(startDate != null && startDate.getHours() != 0)
		{
			String timeString;
			if(startDate.getHours() > 12)
				timeString = String.format("%02d:%02d pm", (startDate.getHours() - 12), startDate.getMinutes());
			else if(startDate.getHours() == 12)
				timeString = String.format("%02d:%02d pm", startDate.getHours(), startDate.getMinutes());
			else
				timeString = String.format("%02d:%02d am", startDate.getHours(), startDate.getMinutes());
			
			// Display start time
			Utils.setViewText((ApplicationTextView)findViewById(R.id.event_details_time_start_value), timeString);
		}
		else
		{
			findViewById(R.id.event_details_time_start).setVisibility(View.GONE);
			findViewById(R.id.event_details_time_end).setVisibility(View.GONE);
		}
		
		if (savedInstanceState == null) 
        {
           GoogleAnalyticsSessionManager.getInstance().incrementActivityCount();
           GoogleAnalyticsTracker.getInstance().trackPageView("/Store Events Detail Screen");
        }
	}
	
	
	@Override
    protected void onDestroy()
    {
    	// This check means a rotation, which destroys the activity without finishing it, keeps the
    	// event and the analytics count.
    	if (this.isFinishing())
    	{
    		// Nullify all static objects on final exit of this activity
    		event = null;
    		
    		GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
    	}
    	
    	super.onDestroy();
    }
}
