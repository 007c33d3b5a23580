/*
 * Drives the store locator screens under Robolectric with the TestServer started before each test.
 * Each test starts real activities and follows the intents they fire: start builds and records a
 * controller, next takes the intent a screen fired and starts it, and close finishes and destroys
 * a recorded screen. The mStarted list is shared by these helpers and tearDown, which closes
 * whatever a test left open, newest first. Dialogs are read from ShadowAlertDialog's latest
 * dialog, background loads are awaited with TestServer.idleUntil, and device positions come in
 * through the shadow LocationManager.
 */
package com.ixtaren.android.store;

import static com.ixtaren.android.TestServer.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.ixtaren.android.R;
import com.ixtaren.android.TestServer;
import com.ixtaren.android.event.EventCalendarActivity;
import com.ixtaren.android.model.ShoppingList;
import com.ixtaren.android.model.ShoppingListItem;
import com.ixtaren.android.more.StoreLocatorActivity;
import com.ixtaren.android.productlocator.ProductLocatorHomeAcitvity;
import com.ixtaren.android.tab.HomeActivity;
import com.ixtaren.android.widget.ConnectionView;
import com.ixtaren.android.widget.NoDefaultSpinner;

/** Finding stores, store details, department hours and the stores map. */
@RunWith(RobolectricTestRunner.class)
public class StoreLocatorTest
{
	/**
	 * Application context used to build the intents and to reach the default preferences and the
	 * location service.
	 */
	private final Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * Every controller started through start, plus those a test adds by hand, in start order;
	 * tearDown and close both scan it.
	 */
	private final List<ActivityController<?>> mStarted = new ArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		// Started before each test, ahead of any screen that loads data from it.
		TestServer.start();
	}

	@After
	public void tearDown()
	{
		// Walks backwards so a screen opened from another is closed before the one that opened it;
		// close skips screens a test already destroyed.
		for (int i = mStarted.size() - 1; i >= 0; i--)
		{
			close(mStarted.get(i).get());
		}
	}

	@Test
	public void findsStoresByCityZipAndPharmacy()
	{
		// The "message" extra of "1" makes the locator open with the select-a-store dialog checked
		// on the next line.
		StoreLocatorActivity prompt = start(StoreLocatorActivity.class,
				new Intent(mContext, StoreLocatorActivity.class).putExtra("message", "1"));
		assertEquals("Please, select yout favorite Example Market store before proceeding", dialogMessage());
		click(prompt, "Zip Code or City");
		// next consumes the intent the click fired, checks its target and starts that screen with
		// the same extras.
		StoreLocatorZipCityActivity search = next(prompt, StoreLocatorZipCityActivity.class);
		NoDefaultSpinner state = (NoDefaultSpinner)search.findViewById(R.id.spinner_state);
		NoDefaultSpinner city = (NoDefaultSpinner)search.findViewById(R.id.spinner_city);
		// The scroll view turns visible once the states have loaded; before that the spinners are
		// empty.
		TestServer.idleUntil(() -> search.findViewById(R.id.scroll).getVisibility() == View.VISIBLE);
		assertEquals(1, state.getAdapter().getCount());
		assertEquals("IL", state.getAdapter().getItem(0));

		// Selecting IL fills the city spinner with three cities, Chicago first; position 2 is the
		// one whose search finds the Springfield store.
		state.setSelection(0);
		assertEquals(3, city.getAdapter().getCount());
		assertEquals("Chicago", city.getAdapter().getItem(0));
		city.setSelection(2);
		click(search, "Locate");
		// rows opens the listing the Locate click started, reads its rows and closes it, so the
		// search screen is on top again.
		assertEquals(List.of("GroceryCo Springfield / 100 Main St / Springfield / 2175550101"), rows(search));

		((TextView)search.findViewById(R.id.zipcode_input)).setText("62565");
		// Typing a zip code clears the city choice, position -1, so the next search goes by zip
		// only.
		assertEquals(-1, city.getSelectedItemPosition());
		click(search, "Locate");
		assertEquals(List.of("GroceryCo Shelbyville / 200 Oak Ave / Shelbyville / 2175550102"), rows(search));

		// Turning on check_option, the pharmacy option of the test's name, makes the same zip
		// search find no store.
		search.findViewById(R.id.check_option).performClick();
		click(search, "Locate");
		// The listing opens first and shows the no-store dialog only after its search answers, so
		// awaitDialog waits for that exact message.
		StoreLocatorListingActivity none = next(search, StoreLocatorListingActivity.class);
		awaitDialog("Sorry, we could not find any store for your location.");
		press(AlertDialog.BUTTON_POSITIVE);
		close(none);

		((TextView)search.findViewById(R.id.zipcode_input)).setText("");
		state.setSelection(0);
		city.setSelection(2);
		click(search, "Locate");
		assertEquals(List.of("GroceryCo Springfield / 100 Main St / Springfield / 2175550101"), rows(search));
	}

	@Test
	public void weeklyAdsWithNoStoreOpensTheLocatorWithThePrompt()
	{
		// No store_code is saved here, so Weekly Ads goes to the locator instead of the ads.
		HomeActivity home = start(HomeActivity.class, new Intent(mContext, HomeActivity.class));
		click(home, "Weekly Ads");
		next(home, StoreLocatorHomeActivity.class);
		assertEquals("Please, select yout favorite Example Market store before proceeding", dialogMessage());
		// The static mReturnToClassName holds the ads screen's name after the Weekly Ads path.
		assertEquals(AdsHomeActivity.class.getName(), StoreLocatorHomeActivity.mReturnToClassName);
	}

	@Test
	public void searchWithoutZipOrCityOrWithUnknownZipExplains()
	{
		StoreLocatorZipCityActivity search = start(StoreLocatorZipCityActivity.class, new Intent(mContext, StoreLocatorZipCityActivity.class));
		TestServer.idleUntil(() -> search.findViewById(R.id.scroll).getVisibility() == View.VISIBLE);
		// With neither zip nor city, Locate only shows a dialog; no activity is started, as the
		// null next intent shows.
		click(search, "Locate");
		assertEquals("Enter a valid zipcode or city and try again.", dialogMessage());
		assertNull(shadowOf(search).getNextStartedActivity());

		((TextView)search.findViewById(R.id.zipcode_input)).setText("99999");
		// An unknown zip still opens a listing, which reports no store and finishes on the
		// dialog's positive button.
		click(search, "Locate");
		StoreLocatorListingActivity listing = next(search, StoreLocatorListingActivity.class);
		awaitDialog("Sorry, we could not find any store for your location.");
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(listing.isFinishing());
	}

	@Test
	public void leavingBeforeTheStatesArriveLoadsThemOnTheNextVisit()
	{
		// Only created, never resumed, then finished and destroyed before the states request can
		// answer.
		ActivityController<StoreLocatorZipCityActivity> left = Robolectric.buildActivity(StoreLocatorZipCityActivity.class,
				new Intent(mContext, StoreLocatorZipCityActivity.class)).create();
		left.get().finish();
		left.destroy();
		// Time for the states to arrive, after the screen is gone.
		long end = System.currentTimeMillis() + 2000;
		// Idles for two seconds of wall time so a late answer reaches the destroyed screen before
		// the new one opens.
		TestServer.idleUntil(() -> System.currentTimeMillis() > end);
		// The new screen must still fill its state spinner, with IL first.
		StoreLocatorZipCityActivity search = start(StoreLocatorZipCityActivity.class, new Intent(mContext, StoreLocatorZipCityActivity.class));
		TestServer.idleUntil(() -> search.findViewById(R.id.scroll).getVisibility() == View.VISIBLE);
		assertEquals("IL", ((NoDefaultSpinner)search.findViewById(R.id.spinner_state)).getAdapter().getItem(0));
	}

	@Test
	public void listingRestoredInANewProcessLoadsItsStoresAgain()
	{
		Intent intent = new Intent(mContext, StoreLocatorListingActivity.class).putExtra("city", "Springfield");
		ActivityController<StoreLocatorListingActivity> killed = Robolectric.buildActivity(StoreLocatorListingActivity.class, intent).setup();
		mStarted.add(killed);
		// Waits for rows, so the listing has its stores before its state is saved.
		TestServer.idleUntil(() -> ((ListView)killed.get().findViewById(android.R.id.list)).getChildCount() > 0);
		Bundle saved = new Bundle();
		killed.saveInstanceState(saved);
		// Finishing it clears the statics, as a new process starts without them.
		close(killed.get());
		// setup(saved) restores from the bundle alone; the listing must fetch its stores again
		// rather than expect them in memory.
		ActivityController<StoreLocatorListingActivity> restored = Robolectric.buildActivity(StoreLocatorListingActivity.class, intent).setup(saved);
		mStarted.add(restored);
		ListView list = (ListView)restored.get().findViewById(android.R.id.list);
		TestServer.idleUntil(() -> list.getChildCount() > 0);
		assertEquals("GroceryCo Springfield", text(list.getChildAt(0), R.id.store_name));
	}

	@Test
	public void storeDetailsFavouriteCallAndLinks()
	{
		// details opens row 0 of the Springfield listing, which is store 101.
		StoreLocatorDetailsActivity details = details("Springfield", 0);
		assertEquals("GroceryCo Springfield", text(details, R.id.store_name));
		assertEquals("100 Main St", text(details, R.id.store_address));
		assertEquals("Springfield IL", text(details, R.id.store_city));
		assertEquals("62701", text(details, R.id.store_zipcode));
		// The label reads "use this store" until this store is the favourite, then "my store".
		assertEquals("use this store", text(details, R.id.my_store));

		// The phone button fires ACTION_CALL with a tel: URI of the shown number.
		details.findViewById(R.id.store_phone).performClick();
		Intent call = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:2175550101", call.getDataString());
		// Each link carries code 101 and the store name; Events uses the "storeId" extra, the
		// other two "storeCode".
		click(details, "Weekly Ads");
		assertStoreIntent(details, AdsHomeActivity.class, "storeCode");
		click(details, "Events");
		assertStoreIntent(details, EventCalendarActivity.class, "storeId");
		click(details, "Product Locator");
		assertStoreIntent(details, ProductLocatorHomeAcitvity.class, "storeCode");

		// Choosing the favourite confirms it in a dialog and switches the label.
		details.findViewById(R.id.my_store).performClick();
		assertEquals("GroceryCo Springfield was selected as your favorite store.", dialogMessage());
		assertEquals("my store", text(details, R.id.my_store));
		// The saved favourite must now drive the home screen and the locator's my-store button.
		close(details);

		HomeActivity home = start(HomeActivity.class, new Intent(mContext, HomeActivity.class));
		// The gallery turns visible once the offers for the saved store have loaded.
		TestServer.idleUntil(() -> home.findViewById(R.id.gallery).getVisibility() == View.VISIBLE);
		click(home, "Weekly Ads");
		// With a store saved, Weekly Ads goes straight to the ads for store 101 instead of the
		// locator.
		assertStoreIntent(home, AdsHomeActivity.class, "storeCode");

		click(home, "Store Locator");
		StoreLocatorHomeActivity locator = next(home, StoreLocatorHomeActivity.class);
		// button_mystore opens the saved store's details; its scroll view shows once those details
		// arrive.
		locator.findViewById(R.id.button_mystore).performClick();
		StoreLocatorDetailsActivity again = next(locator, StoreLocatorDetailsActivity.class);
		TestServer.idleUntil(() -> again.findViewById(R.id.scroll).getVisibility() == View.VISIBLE);
		assertEquals("GroceryCo Springfield", text(again, R.id.store_name));
		assertEquals("my store", text(again, R.id.my_store));
	}

	@Test
	public void changingFavouriteStoreAsksBeforeRemovingAdItems()
	{
		// Store 102 saved and an ad item in the first list: switching to 101 must warn before
		// removing ad items.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("store_code", "102").commit();
		ShoppingListItem adItem = new ShoppingListItem();
		adItem.setName("Weekly ad milk");
		adItem.setIsAd(true);
		adItem.setListId(ShoppingList.getAllShoppingLists(mContext).get(0).getId());
		adItem.save(mContext);

		StoreLocatorDetailsActivity details = details("Springfield", 0);
		details.findViewById(R.id.my_store).performClick();
		assertTrue(dialogMessage().startsWith("Changing your default store may remove ad items"));
		// Negative keeps store 102 and leaves the ad item in place.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("102", PreferenceManager.getDefaultSharedPreferences(mContext).getString("store_code", null));
		assertTrue(ShoppingList.checkForStoreSpecificItems(mContext));

		details.findViewById(R.id.my_store).performClick();
		// Positive saves 101, shows the usual confirmation and removes the store-specific items.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("GroceryCo Springfield was selected as your favorite store.", dialogMessage());
		assertEquals("101", PreferenceManager.getDefaultSharedPreferences(mContext).getString("store_code", null));
		assertFalse(ShoppingList.checkForStoreSpecificItems(mContext));
	}

	@Test
	public void departmentHoursOrNoDepartments()
	{
		StoreLocatorDetailsActivity springfield = details("Springfield", 0);
		click(springfield, "Department Hours");
		StoreLocatorDepartmentHoursActivity hours = next(springfield, StoreLocatorDepartmentHoursActivity.class);
		ListView list = (ListView)hours.findViewById(android.R.id.list);
		// Springfield has four departments, Bakery first with its hours.
		assertEquals(4, list.getAdapter().getCount());
		View bakery = list.getChildAt(0);
		assertEquals("Bakery", text(bakery, R.id.department_name));
		assertEquals("Mon-Sun 6am-9pm", text(bakery, R.id.department_hours));
		// The no-departments text stays hidden while the list has rows; Shelbyville has none, so
		// the text shows and the list is hidden.
		assertEquals(View.GONE, hours.findViewById(R.id.text_no_departments).getVisibility());
		close(hours);
		close(springfield);

		StoreLocatorDetailsActivity shelbyville = details("Shelbyville", 0);
		click(shelbyville, "Department Hours");
		StoreLocatorDepartmentHoursActivity none = next(shelbyville, StoreLocatorDepartmentHoursActivity.class);
		assertEquals(View.VISIBLE, none.findViewById(R.id.text_no_departments).getVisibility());
		assertEquals(View.GONE, none.findViewById(android.R.id.list).getVisibility());
	}

	@Test
	public void storesNearMeArePinnedAndOpenTheirDetails()
	{
		StoreLocatorHomeActivity locator = start(StoreLocatorHomeActivity.class, new Intent(mContext, StoreLocatorHomeActivity.class));
		// Hidden because no favourite store is saved.
		assertEquals(View.GONE, locator.findViewById(R.id.button_mystore).getVisibility());
		click(locator, "My Current Location");
		StoreLocatorCurrentActivity map = next(locator, StoreLocatorCurrentActivity.class);
		MapView mapView = (MapView)map.findViewById(R.id.mapview);
		// A GPS fix near Springfield brings one pin overlay per store, Springfield at index 0 and
		// Shelbyville at 1.
		fix(39.80, -89.64);
		TestServer.idleUntil(() -> mapView.getOverlays().size() == 2);
		assertEquals("GroceryCo Springfield", pin(mapView, 0).getItem(0).getTitle());
		assertEquals("GroceryCo Shelbyville", pin(mapView, 1).getItem(0).getTitle());
		// connection_view is hidden once stores are on the map.
		assertEquals(View.GONE, map.findViewById(R.id.connection_view).getVisibility());

		Overlay shelbyville = mapView.getOverlays().get(1);
		// Tapping the overlay at its own item's point is handled, returns true, and opens that
		// store's details.
		assertTrue(shelbyville.onTap(pin(mapView, 1).getItem(0).getPoint(), mapView));
		StoreLocatorDetailsActivity details = next(map, StoreLocatorDetailsActivity.class);
		assertEquals("GroceryCo Shelbyville", text(details, R.id.store_name));
	}

	@Test
	public void drivingDirectionsShowTheStoreAndSendTheRoute()
	{
		StoreLocatorDetailsActivity details = details("Springfield", 0);
		click(details, "Driving Directions");
		StoreLocatorCurrentActivity map = next(details, StoreLocatorCurrentActivity.class);
		MapView mapView = (MapView)map.findViewById(R.id.mapview);
		// From details the map shows only the chosen store's pin, centred on it, with the route
		// button hidden until the device's position is known.
		assertEquals(1, mapView.getOverlays().size());
		assertEquals("GroceryCo Springfield", pin(mapView, 0).getItem(0).getTitle());
		assertEquals(pin(mapView, 0).getItem(0).getPoint(), mapView.getMapCenter());
		assertEquals(View.GONE, map.findViewById(R.id.map_button).getVisibility());

		// Once a fix arrives the button shows; the route intent has saddr as the device's position
		// and daddr as the store's, each with six decimals, so 39.80 becomes 39.800000.
		fix(39.80, -89.64);
		TestServer.idleUntil(() -> map.findViewById(R.id.map_button).getVisibility() == View.VISIBLE);
		map.findViewById(R.id.map_button).performClick();
		Intent route = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, route.getAction());
		assertEquals("http://maps.google.com/maps?saddr=39.800000,-89.640000&daddr=39.781700,-89.650101", route.getDataString());

		close(map);
		// Closing the map clears the static mStore.
		assertNull(StoreLocatorCurrentActivity.mStore);
	}

	@Test
	public void mapExplainsLocationOffAndNoStoresNear()
	{
		ShadowLocationManager locations = shadowOf((LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE));
		// With both providers off the ConnectionView shows its error state and the location-off
		// message.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		StoreLocatorCurrentActivity map = start(StoreLocatorCurrentActivity.class, new Intent(mContext, StoreLocatorCurrentActivity.class));
		ConnectionView connection = (ConnectionView)map.findViewById(R.id.connection_view);
		assertEquals(ConnectionView.State.ERROR, connection.getState());
		assertEquals("Location services are off. Turn them on and retry.", text(connection, R.id.message));

		// After GPS is enabled, the retry button and a fix at 0,0, where no store is near, bring
		// the EMPTY state and no overlays.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		connection.findViewById(R.id.button).performClick();
		fix(0, 0);
		TestServer.idleUntil(() -> connection.getState() == ConnectionView.State.EMPTY);
		assertEquals("No stores near your location.", text(connection, R.id.message));
		assertEquals(0, ((MapView)map.findViewById(R.id.mapview)).getOverlays().size());
	}

	// ---- helpers ----

	private <T extends Activity> T start(Class<T> type, Intent intent)
	{
		// setup takes the activity through create, start and resume; the controller is recorded
		// for close and tearDown.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		mStarted.add(controller);
		return controller.get();
	}

	/** Starts the screen the activity just opened, checking it is of the type. */
	private <T extends Activity> T next(Activity from, Class<T> type)
	{
		// Consumes the screen's next started intent; the new activity gets this same intent, so
		// its extras pass through.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return start(type, intent);
	}

	/** Goes back from the activity: finishes and destroys it. */
	private void close(Activity activity)
	{
		// Checks every recorded controller and acts only on one holding this activity that is not
		// yet destroyed, so closing twice does nothing.
		for (ActivityController<?> controller : mStarted)
		{
			if (controller.get() == activity && !activity.isDestroyed())
			{
				// finish comes before the lifecycle steps so the screen is finishing while it
				// pauses, stops and is destroyed.
				activity.finish();
				controller.pause().stop().destroy();
			}
		}
	}

	/** The details of a listed store, as the listing of a city search opens them. */
	private StoreLocatorDetailsActivity details(String city, int row)
	{
		StoreLocatorListingActivity listing = start(StoreLocatorListingActivity.class,
				new Intent(mContext, StoreLocatorListingActivity.class).putExtra("city", city).putExtra("pharmacy", false));
		ListView list = (ListView)listing.findViewById(android.R.id.list);
		// Waits until the row exists, then clicks it with its index as both position and id.
		TestServer.idleUntil(() -> list.getChildCount() > row);
		list.performItemClick(list.getChildAt(row), row, row);
		return next(listing, StoreLocatorDetailsActivity.class);
	}

	/** The rows of the listing the search screen opened; then goes back to the search. */
	private List<String> rows(Activity search)
	{
		StoreLocatorListingActivity listing = next(search, StoreLocatorListingActivity.class);
		ListView list = (ListView)listing.findViewById(android.R.id.list);
		TestServer.idleUntil(() -> list.getChildCount() > 0);
		List<String> rows = new ArrayList<>();
		// Each row becomes "name / address / city / phone", the form the tests compare.
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View row = list.getChildAt(i);
			rows.add(text(row, R.id.store_name) + " / " + text(row, R.id.store_address) + " / "
					+ text(row, R.id.store_city) + " / " + text(row, R.id.store_phone));
		}
		close(listing);
		return rows;
	}

	private void assertStoreIntent(Activity from, Class<?> type, String idExtra)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Every store link in these tests points to store 101, GroceryCo Springfield.
		assertEquals("101", intent.getStringExtra(idExtra));
		assertEquals("GroceryCo Springfield", intent.getStringExtra("storeName"));
	}

	/** The device's position, as its GPS would report it. */
	private void fix(double latitude, double longitude)
	{
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// An accuracy of 20 and the current time give the simulated fix a fresh timestamp.
		location.setAccuracy(20);
		location.setTime(System.currentTimeMillis());
		// The shadow delivers the location to the listeners registered with the location manager.
		shadowOf((LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	@SuppressWarnings("unchecked")
	private static ItemizedOverlay<com.google.android.maps.OverlayItem> pin(MapView mapView, int index)
	{
		// Assumes the overlay at the index is an ItemizedOverlay of OverlayItem.
		return (ItemizedOverlay<com.google.android.maps.OverlayItem>)mapView.getOverlays().get(index);
	}

	private static void awaitDialog(String message)
	{
		// Waits for a dialog with this exact message, since an earlier dialog may still be the
		// latest one.
		TestServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && message.equals(dialogMessage()));
	}

	/** Presses a button of the dialog on screen. */
	private static void press(int button)
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idles the main looper so work the button posted runs before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String dialogMessage()
	{
		// Message of the latest alert dialog, whether or not it is still shown.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String text(Activity activity, int id)
	{
		// Searches the whole window from its decor view, so any id on the screen is found.
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id)
	{
		return ((TextView)root.findViewById(id)).getText().toString();
	}
}
