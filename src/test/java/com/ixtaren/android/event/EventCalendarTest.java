/*
 * Tests a store's event screens on a 360x640dp phone, with a stub server that places store 101's
 * events on days of the current month. Each test opens the calendar through an intent carrying a
 * store id and store name. Most tests wait for connection_view to go GONE, which is the sign that
 * events are in. The helpers re-run layout before reading grid or list children, because clicks
 * and data changes reach the views only through posted work. Grid cells are found by their text's
 * tag, whose first two dash-separated parts are the day and the 0-based month. Event rows are read
 * by their event_title text.
 */
package com.ixtaren.android.event;

import static com.ixtaren.android.TestServer.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtaren.android.R;
import com.ixtaren.android.Screens;
import com.ixtaren.android.TestServer;
import com.ixtaren.android.widget.CalendarComponent;

/**
 * A store's events: the month calendar, a day's events, the list of all events and an event's
 * details, on a phone of 360x640dp. The server dates store 101's events relative to the current
 * month.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class EventCalendarTest
{
	@Rule
	public final Screens mScreens = new Screens();
	/**
	 * Captured when the test instance is made, and used for every expected day, month and year. A
	 * run that crosses midnight at the end of a month could therefore look at the wrong month.
	 */
	private final Calendar mToday = Calendar.getInstance();

	@Before
	public void setUp() throws Exception
	{
		// Each test starts the stub server first, because each one opens a screen that fetches
		// events when it is created.
		TestServer.start();
	}

	@Test
	public void monthDaysListAndDetails()
	{
		EventCalendarActivity calendar = openCalendar("101");
		Set<Integer> marked = new TreeSet<>(List.of(10, 20));
		// Today's day is dropped from the expected set, so when the test runs on the 10th only
		// {20} is expected. The assertion expects today's cell not to report the event background.
		marked.remove(mToday.get(Calendar.DAY_OF_MONTH));
		assertEquals(marked, markedDays(calendar, mToday.get(Calendar.MONTH)));

		// Tapping day 10 fills the list under the calendar with that day's events.
		cell(calendar, 10, mToday.get(Calendar.MONTH)).performClick();
		ListView list = (ListView)calendar.findViewById(android.R.id.list);
		// Reading starts at row 1 because row 0 of this list is the calendar itself.
		assertEquals(List.of("Kids Cooking Class", "Wine Tasting"), titles(list, 1));

		layout(calendar);
		// The calendar above the rows is no event.
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Tapping row 0, the calendar, must start nothing.
		assertEquals(null, shadowOf(calendar).getNextStartedActivity());
		// Position 2 is the second event of the day, because row 0 is the calendar and row 1 is
		// the first event.
		list.performItemClick(list.getChildAt(2), 2, 2);
		EventDetailsActivity details = mScreens.next(calendar, EventDetailsActivity.class);
		// Calendar.MONTH is 0-based, so 1 is added: month 4 gives "05", as in "05/10/" followed by
		// the year.
		assertEquals(String.format("%02d/10/%d", mToday.get(Calendar.MONTH) + 1, mToday.get(Calendar.YEAR)),
				text(details, R.id.event_details_date_value));
		assertEquals("Wine aisle", text(details, R.id.event_details_location_value));
		assertEquals("06:00 pm", text(details, R.id.event_details_time_start_value));
		assertEquals("08:30 pm", text(details, R.id.event_details_time_end_value));

		click(calendar, "List");
		EventListActvity all = mScreens.next(calendar, EventListActvity.class);
		ListView rows = (ListView)all.findViewById(android.R.id.list);
		// The List screen has no calendar row, so reading starts at row 0. It holds all four of
		// the store's events, with both day-10 events first.
		assertEquals(List.of("Kids Cooking Class", "Wine Tasting", "Flu Shot Clinic", "Chili Cook-off"), titles(rows, 0));
		String tenth = String.format("%d-%02d-10", mToday.get(Calendar.YEAR), mToday.get(Calendar.MONTH) + 1);
		assertEquals(tenth, ((TextView)rows.getChildAt(0).findViewById(R.id.event_date)).getText().toString());
		// Row 1 is also on the 10th. Its date is GONE, so the date shows only on the first row of
		// each day.
		assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.event_date).getVisibility());
		rows.performItemClick(rows.getChildAt(2), 2, 2);
		assertEquals("Flu Shot Clinic", text(mScreens.next(all, EventDetailsActivity.class), R.id.event_details_title));
	}

	@Test
	public void previousMonthIsFetchedAndAllDayEventShowsNoTimes()
	{
		EventCalendarActivity calendar = openCalendar("101");
		// The clone is set to day 1 before going back a month, so a day such as the 31st cannot
		// spill over. On the 31st of March, this gives 1 February rather than a day in early
		// March.
		Calendar previous = (Calendar)mToday.clone();
		previous.set(Calendar.DAY_OF_MONTH, 1);
		previous.add(Calendar.MONTH, -1);
		calendar.findViewById(R.id.calendar_component_prevMonth).performClick();
		// Tapping the previous-month arrow fetches that month from the server. The wait ends once
		// day 15 of that month carries the event background.
		TestServer.idleUntil(() -> markedDays(calendar, previous.get(Calendar.MONTH)).contains(15));
		assertEquals(Set.of(15), markedDays(calendar, previous.get(Calendar.MONTH)));

		cell(calendar, 15, previous.get(Calendar.MONTH)).performClick();
		ListView list = (ListView)calendar.findViewById(android.R.id.list);
		assertEquals(List.of("Farmers Market"), titles(list, 1));
		layout(calendar);
		// Row 0 is the calendar, so the day's only event is at position 1.
		list.performItemClick(list.getChildAt(1), 1, 1);
		EventDetailsActivity details = mScreens.next(calendar, EventDetailsActivity.class);
		assertEquals("Parking lot", text(details, R.id.event_details_location_value));
		// Both time rows are GONE for this event, which the server gives no start or end time.
		assertEquals(View.GONE, details.findViewById(R.id.event_details_time_start).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.event_details_time_end).getVisibility());
	}

	@Test
	public void storeWithoutEventsSaysSoAndCloses()
	{
		EventCalendarActivity calendar = mScreens.start(EventCalendarActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				EventCalendarActivity.class).putExtra("storeId", "102").putExtra("storeName", "GroceryCo Shelbyville"));
		// Store 102 has no events, so the screen answers with a dialog once the fetch returns. The
		// test polls until that dialog exists.
		TestServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("No events found for this store.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button's work is posted to the main looper. Idling runs it, and after that
		// the screen is finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(calendar.isFinishing());
	}

	@Test
	public void tapsBeforeAnyEventsAndAnAnswerAfterLeaving()
	{
		// The answer comes once the calendar is left.
		ActivityController<EventCalendarActivity> left = Robolectric.buildActivity(EventCalendarActivity.class, intent("101")).create();
		// Only create() has run before finish and destroy, so the fetch started on create is still
		// in flight.
		left.get().finish();
		left.destroy();
		long end = System.currentTimeMillis() + 3000;
		// The test waits three seconds of wall time, idling all the while, so the answer for the
		// destroyed screen is handled. The test passes if handling that answer does not throw.
		TestServer.idleUntil(() -> System.currentTimeMillis() > end);

		// Store 102 has no events, so none are ever in: the calendar row and List have nothing to show.
		EventCalendarActivity calendar = mScreens.start(EventCalendarActivity.class, intent("102"));
		// A fresh layout is needed so that list child 0 exists before the tap on the row that has
		// no event.
		layout(calendar);
		ListView list = (ListView)calendar.findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		click(calendar, "List");
		// With no events loaded, the List screen is started but finishes straight away.
		assertTrue(mScreens.next(calendar, EventListActvity.class).isFinishing());
	}

	@Test
	public void rotatedCalendarListsTheDaysEvents()
	{
		// The first instance must finish loading before it is recreated, so the new instance
		// starts after a completed fetch.
		EventCalendarActivity first = mScreens.start(EventCalendarActivity.class, intent("101"));
		TestServer.idleUntil(() -> first.findViewById(R.id.connection_view).getVisibility() == View.GONE);
		EventCalendarActivity calendar = mScreens.recreate(first);
		// The recreated screen is checked for a finished load of its own before the day cell is
		// tapped.
		TestServer.idleUntil(() -> calendar.findViewById(R.id.connection_view).getVisibility() == View.GONE);
		cell(calendar, 10, mToday.get(Calendar.MONTH)).performClick();
		assertEquals(List.of("Kids Cooking Class", "Wine Tasting"), titles((ListView)calendar.findViewById(android.R.id.list), 1));
	}

	@Test
	public void marchOfALeapYearFollowsTheLeapDay()
	{
		// The component is built on its own, with no activity or server, so only its month grid is
		// under test.
		CalendarComponent component = new CalendarComponent(RuntimeEnvironment.getApplication());
		component.setSelectedMonth(Calendar.MARCH, 2024);
		Adapter days = ((GridView)component.findViewById(R.id.calendar_component_calendar)).getAdapter();
		// 1 March 2024 is a Friday, so the grid opens on February's last five days.
		assertEquals(new GregorianCalendar(2024, Calendar.FEBRUARY, 25), days.getItem(0));
		// Item 4 is 29 February, which exists only in a leap year. Item 5 then follows it with 1
		// March.
		assertEquals(new GregorianCalendar(2024, Calendar.FEBRUARY, 29), days.getItem(4));
		assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 1), days.getItem(5));
	}

	// ---- helpers ----

	/** How a store's Events button opens the calendar. */
	private static Intent intent(String storeId)
	{
		// The same extras as openCalendar, but the screen's events have not been waited for.
		return new Intent(RuntimeEnvironment.getApplication(), EventCalendarActivity.class).putExtra("storeId", storeId)
				.putExtra("storeName", "GroceryCo Springfield");
	}

	/** The calendar as a store's Events button opens it, once its events are in. */
	private EventCalendarActivity openCalendar(String storeId)
	{
		EventCalendarActivity calendar = mScreens.start(EventCalendarActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				EventCalendarActivity.class).putExtra("storeId", storeId).putExtra("storeName", "GroceryCo Springfield"));
		// The header title shows the storeName extra, and it is set before any server answer
		// arrives.
		assertEquals("GroceryCo Springfield", text(calendar, R.id.header_title));
		TestServer.idleUntil(() -> calendar.findViewById(R.id.connection_view).getVisibility() == View.GONE);
		return calendar;
	}

	/** Lays the screen out again, as the next frame would. */
	private static void layout(Activity activity)
	{
		// Idling first runs the work posted by the last click or data change, so the layout below
		// sees the adapter's current contents.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		// The decor is re-measured at its own current size, with EXACTLY in both directions. After
		// that, the grid and list add children for the new data, which getChildAt then finds.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
	}

	/** The day cell of the shown grid for this day of this month (0-based). */
	private static View cell(Activity calendar, int day, int month)
	{
		layout(calendar);
		GridView grid = (GridView)calendar.findViewById(R.id.calendar_component_calendar);
		for (int i = 0; i < grid.getChildCount(); i++)
		{
			View text = grid.getChildAt(i).findViewById(R.id.calendar_component_day_gridcell_text);
			// The trailing dash matters when months differ by a digit. For day 10 in month 1 the
			// prefix is "10-1-", which does not match a tag such as "10-11-…". The grid also shows
			// days from the months on either side, so the month part picks the right cell.
			if (((String)text.getTag()).startsWith(day + "-" + month + "-"))
			{
				return text;
			}
		}
		// Reached when none of the laid-out cells carries that day and month, for example when the
		// shown month has changed.
		throw new AssertionError("no cell for day " + day);
	}

	/** The days of this month (0-based) the grid marks as having events (red). */
	private static Set<Integer> markedDays(Activity calendar, int month)
	{
		layout(calendar);
		GridView grid = (GridView)calendar.findViewById(R.id.calendar_component_calendar);
		Set<Integer> days = new TreeSet<>();
		for (int i = 0; i < grid.getChildCount(); i++)
		{
			View cell = grid.getChildAt(i);
			// A tag such as "20-4-…" splits into day 20 and month 4, which is May.
			String[] tag = ((String)cell.findViewById(R.id.calendar_component_day_gridcell_text).getTag()).split("-");
			// Only cells of the wanted month count. A cell is marked when its background drawable
			// was created from the red cell resource, so days from the months on either side never
			// enter the set.
			if (Integer.parseInt(tag[1]) == month && shadowOf(cell.findViewById(R.id.calendar_component_day_gridcell_bkg)
					.getBackground()).getCreatedFromResId() == R.drawable.calendar_component_bkg_cell_red)
			{
				days.add(Integer.parseInt(tag[0]));
			}
		}
		return days;
	}

	/** The event titles the list shows, from this row on. */
	private static List<String> titles(ListView list, int first)
	{
		// The list's context is taken to be the activity, so this cast fails for a list built on
		// any other context.
		layout((Activity)list.getContext());
		List<String> titles = new ArrayList<>();
		// Reading starts at row first, and only laid-out rows are returned. Rows that are scrolled
		// off screen are not part of the result.
		for (int i = first; i < list.getChildCount(); i++)
		{
			titles.add(((TextView)list.getChildAt(i).findViewById(R.id.event_title)).getText().toString());
		}
		return titles;
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}
}
