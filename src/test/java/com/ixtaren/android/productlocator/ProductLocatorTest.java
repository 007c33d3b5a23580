/*
 * Drives the product locator screens end to end under Robolectric: each test opens the locator
 * home for a store, types or speaks a query, waits for the result list, then checks rows, dialogs,
 * started intents and saved list items. The private helpers form the usual path: home writes the
 * chosen store to default preferences and taps into the locator, search submits the query field
 * with the Done action, and list waits on the connection view before returning the ListView. row
 * idles the main looper before reading a child, so posted adapter work is visible. Tests that read
 * static fields on the map and ad-details screens set them back to null at the end.
 */
package com.ixtaren.android.productlocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixtaren.android.R;
import com.ixtaren.android.Screens;
import com.ixtaren.android.TestServer;
import com.ixtaren.android.app.WebViewActivity;
import com.ixtaren.android.model.ShoppingList;
import com.ixtaren.android.model.ShoppingListItem;
import com.ixtaren.android.store.AdsDetailsActivity;
import com.ixtaren.android.tab.HomeActivity;
import com.ixtaren.android.widget.ConnectionView;

/** Product locator: text and voice search, results, add to list, banner, Map It. */
@RunWith(RobolectricTestRunner.class)
public class ProductLocatorTest
{
	/**
	 * Screens is a JUnit rule: start opens a screen, and next(from, type) is used to get the
	 * screen that the given activity launched, typed as the expected class.
	 */
	@Rule
	public final Screens mScreens = new Screens();

	@Before
	public void setUp() throws Exception
	{
		// Runs before each test; the expected rows below, such as two milk products for store 101,
		// come from the data it serves.
		TestServer.start();
	}

	@Test
	public void textSearchListsMatchesWithAisleAndSection()
	{
		// With real matches the message line is hidden (GONE), unlike the typo and similar-item
		// cases below where it carries text.
		ListView list = search(home("101"), "milk");
		assertEquals(2, list.getAdapter().getCount());
		View first = row(list, 0);
		assertEquals("Skim Milk 1 gal", text(first, R.id.product_locator_name));
		assertEquals("Aisle 1", text(first, R.id.product_locator_aisle));
		assertEquals("Dairy", text(first, R.id.product_locator_section));
		assertEquals("Whole Milk 1 gal", text(row(list, 1), R.id.product_locator_name));
		assertEquals(View.GONE, activity(list).findViewById(R.id.list_message).getVisibility());
	}

	@Test
	public void searchOpenedWithoutALevelListsItsMatches()
	{
		// Opens the list screen directly with store and query extras only, skipping the home
		// screen, to check the list still loads.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ProductLocatorListActivity.class)
				.putExtra("storeCode", "101").putExtra("storeName", "GroceryCo 101").putExtra("query", "milk");
		assertEquals(2, list(mScreens.start(ProductLocatorListActivity.class, open)).getAdapter().getCount());
	}

	@Test
	public void misspeltWordShowsTyposAndTappingOneSearchesIt()
	{
		// A misspelling fills the list with suggested words instead of products, with a header
		// message naming the query.
		ListView list = search(home("101"), "mlik");
		assertEquals("No result for 'mlik'. Did you mean...", text(activity(list), R.id.list_message));
		View typo = row(list, 0);
		assertEquals("Milk", text(typo, R.id.product_locator_name));
		// Clicking a typo row starts a new list screen searching that word, which here gives the
		// same two milk products as a direct search.
		list.performItemClick(typo, 0, 0);
		ListView corrected = list(mScreens.next(activity(list), ProductLocatorListActivity.class));
		assertEquals(2, corrected.getAdapter().getCount());
		assertEquals("Skim Milk 1 gal", text(row(corrected, 0), R.id.product_locator_name));
	}

	@Test
	public void wordWithOnlySimilarItemsShowsSuggestions()
	{
		// No exact match for yogurt, so the two rows are similar items, which still carry their
		// aisle.
		ListView list = search(home("101"), "yogurt");
		assertEquals("No results found for 'yogurt'. Here are some similar items", text(activity(list), R.id.list_message));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Whole Milk 1 gal", text(row(list, 1), R.id.product_locator_name));
		assertEquals("Aisle 1", text(row(list, 1), R.id.product_locator_aisle));
	}

	@Test
	public void emptyFieldAsksForASearchTerm()
	{
		// Submitting the field without typing anything must show an alert and launch nothing;
		// assertNull checks no list screen was started.
		ProductLocatorHomeAcitvity home = home("101");
		((EditText)home.findViewById(R.id.query)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("You have to type a search term before finding a product.", dialogMessage());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void resultIsAddedToTheChosenListWithItsQuantity()
	{
		// A plain activity serves as the database context for saving a second list, Party.
		Activity context = mScreens.start(Activity.class, null);
		ShoppingList.getAllShoppingLists(context);
		ShoppingList party = new ShoppingList();
		party.setName("Party");
		assertTrue(party.save(context));

		ListView list = search(home("101"), "milk");
		View row = row(list, 1);
		// Tapping add reveals that row's quantity panel, and the list spinner there chooses the
		// target list.
		row.findViewById(R.id.add_product).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.select_qtd_add_qtd).getVisibility());
		((Spinner)row.findViewById(R.id.select_qtd_ads_list_options)).setSelection(1);
		// The count starts at 1; two plus taps give 1 + 2 = 3, which must be saved as the item's
		// quantity.
		row.findViewById(R.id.select_qtd_plus_btn).performClick();
		row.findViewById(R.id.select_qtd_plus_btn).performClick();
		assertEquals("3", text(row, R.id.select_qtd_ad_count));
		row.findViewById(R.id.select_qtd_ok_btn).performClick();

		assertEquals("Success! Product added to shopping list", dialogMessage());
		// Exactly one item ends up in Party, the second row's product with quantity 3.
		List<ShoppingListItem> items = ShoppingListItem.getAllItemsByList(party.getId(), context);
		assertEquals(1, items.size());
		assertEquals("Whole Milk 1 gal", items.get(0).getName());
		assertEquals(3, items.get(0).getQuantity());
	}

	@Test
	public void openingAnotherRowsQuantityShowsTheResetCount()
	{
		ListView list = search(home("101"), "milk");
		View first = row(list, 0), second = row(list, 1);
		// The second row's count is raised to 2 first; opening the first row's panel must still
		// show 1, so counts are not carried from row to row.
		second.findViewById(R.id.add_product).performClick();
		second.findViewById(R.id.select_qtd_plus_btn).performClick();
		first.findViewById(R.id.add_product).performClick();
		assertEquals("1", text(first, R.id.select_qtd_ad_count));
	}

	@Test
	public void mapItOpensTheMapWithThatItem()
	{
		ListView list = search(home("101"), "coffee");
		// The store code and name travel as extras, while the product reaches the map screen
		// through the static field ProductLocatorMapActivity.product.
		row(list, 0).findViewById(R.id.button_mapIt).performClick();
		Intent map = shadowOf(activity(list)).getNextStartedActivity();
		assertEquals(ProductLocatorMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("101", map.getStringExtra("storeCode"));
		assertEquals("GroceryCo 101", map.getStringExtra("storeName"));
		assertEquals("Ground Coffee", ProductLocatorMapActivity.product.getName());
		assertEquals("14", ProductLocatorMapActivity.product.getSubLocationId());
		assertEquals("4", ProductLocatorMapActivity.product.getLocationId());
		// The indoor map opens with the host's own setup, in any run.
		ViewGroup container = (ViewGroup)mScreens.start(ProductLocatorMapActivity.class, map).findViewById(R.id.container);
		// Waits until the container holds at least two children, then clears the static product so
		// later tests start without it.
		TestServer.idleUntil(() -> container.getChildCount() > 1);
		ProductLocatorMapActivity.product = null;
	}

	@Test
	public void searchWithNothingFoundShowsErrorAndRetrySearchesAgain()
	{
		// zzzz gives neither products nor typos, so the connection view is left in ERROR with its
		// message.
		ListView list = search(home("101"), "zzzz");
		ConnectionView connection = (ConnectionView)activity(list).findViewById(R.id.connection_view);
		assertEquals(ConnectionView.State.ERROR, connection.getState());
		assertEquals("Error loading products for selected store", text(connection, R.id.message));
		// Retry switches to PROCESSING at once, then back to ERROR once the repeated search fails,
		// and the list stays empty.
		connection.findViewById(R.id.button).performClick();
		assertEquals(ConnectionView.State.PROCESSING, connection.getState());
		TestServer.idleUntil(() -> connection.getState() == ConnectionView.State.ERROR);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void voiceSearchListsThePhrasesAndTappingOneSearchesIt()
	{
		ProductLocatorHomeAcitvity home = home("101");
		View mic = home.findViewById(R.id.button_mic);
		TextView record = (TextView)home.findViewById(R.id.button_record);
		// The mic tap selects the mic and creates the recognizer that getLatestSpeechRecognizer
		// returns.
		mic.performClick();
		assertTrue(mic.isSelected());
		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
		// Recognizer callbacks post work to the main looper, so idling is needed before checking
		// the record button.
		idle();
		assertEquals(View.VISIBLE, record.getVisibility());
		assertEquals(home.getString(R.string.productlocator_record_on), record.getText().toString());
		record.performClick();
		idle();
		assertEquals(View.VISIBLE, home.findViewById(R.id.progress_box).getVisibility());
		Bundle heard = new Bundle();
		// Two recognized phrases are delivered in order; the phrases screen lists them in that
		// order, swim milk second.
		heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("skim milk", "swim milk")));
		shadowOf(recognizer).triggerOnResults(heard);
		idle();

		ProductLocatorSpeechResultsActivity phrases = mScreens.next(home, ProductLocatorSpeechResultsActivity.class);
		assertEquals("GroceryCo 101", text(phrases, R.id.header_title));
		ListView list = (ListView)phrases.findViewById(android.R.id.list);
		assertEquals("swim milk", text(row(list, 1), R.id.product_locator_name));
		// Tapping the first phrase searches skim milk, which finds one product, not the two that
		// milk finds.
		list.performItemClick(row(list, 0), 0, 0);
		ListView found = list(mScreens.next(phrases, ProductLocatorListActivity.class));
		assertEquals(1, found.getAdapter().getCount());
		assertEquals("Skim Milk 1 gal", text(row(found, 0), R.id.product_locator_name));
	}

	@Test
	public void speechErrorShowsAnAlertWhileTheMicIsOn()
	{
		ProductLocatorHomeAcitvity home = home("101");
		View mic = home.findViewById(R.id.button_mic);
		mic.performClick();
		// ERROR_NO_MATCH while the mic is on shows an alert and leaves the record button on its
		// off label.
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		idle();
		assertEquals("No results where found. Please try again.", dialogMessage());
		assertEquals(home.getString(R.string.productlocator_record_off), text(home, R.id.button_record));
		// A second mic tap turns it off and hides the record button.
		mic.performClick();
		assertEquals(View.GONE, home.findViewById(R.id.button_record).getVisibility());
	}

	@Test
	public void leavingWhileRecordingStopsTheRecordingPoll()
	{
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ProductLocatorHomeAcitvity.class).putExtra("storeCode", "101");
		// Built with its own controller rather than the rule so the test can finish and destroy
		// the screen while recording.
		ActivityController<ProductLocatorHomeAcitvity> home = Robolectric.buildActivity(ProductLocatorHomeAcitvity.class, open).setup();
		home.get().findViewById(R.id.button_mic).performClick();
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnReadyForSpeech(new Bundle());
		idle();
		home.get().finish();
		home.pause().stop().destroy();
		// After a second of idling, a next task time of zero means nothing is left scheduled on
		// the main looper, so destroying the screen stopped its repeating poll.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void urlBannerOpensItsAddressInTheWebView()
	{
		// Store 101 gets a banner with a URL, store 102 one with a product; the banner only shows
		// once loaded, hence the wait.
		ProductLocatorHomeAcitvity home = home("101");
		View banner = home.findViewById(R.id.product_locator_banner);
		TestServer.idleUntil(() -> banner.getVisibility() == View.VISIBLE);
		banner.performClick();
		WebViewActivity web = mScreens.next(home, WebViewActivity.class);
		assertEquals("http://www.grocer.example/promo/summer", shadowOf((WebView)web.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void productBannerOpensTheAdDetailsWithItsName()
	{
		ProductLocatorHomeAcitvity home = home("102");
		View banner = home.findViewById(R.id.product_locator_banner);
		TestServer.idleUntil(() -> banner.getVisibility() == View.VISIBLE);
		banner.performClick();
		Intent details = shadowOf(home).getNextStartedActivity();
		assertEquals(AdsDetailsActivity.class.getName(), details.getComponent().getClassName());
		// Only the form of the level extra is checked, that it is all digits.
		assertTrue(details.getStringExtra("level").matches("\\d+"));
		assertEquals("Skim Milk 1 gal", AdsDetailsActivity.product.getName());
		assertEquals("102", AdsDetailsActivity.storeCode);
		assertEquals("GroceryCo 102", AdsDetailsActivity.storeName);
		AdsDetailsActivity.product = null;
		// The static product, store code and name are cleared so later tests do not see them.
		AdsDetailsActivity.storeCode = AdsDetailsActivity.storeName = null;
	}

	/** Opens home with the store chosen and taps its Product Locator button. */
	private ProductLocatorHomeAcitvity home(String code)
	{
		Activity base = mScreens.start(HomeActivity.class, null);
		// commit writes synchronously, so the store is stored before the locator screen opens and
		// reads it.
		PreferenceManager.getDefaultSharedPreferences(base).edit().putString("store_code", code)
				.putString("store_name", "GroceryCo " + code).commit();
		TestServer.click(base, "Product Locator");
		return mScreens.next(base, ProductLocatorHomeAcitvity.class);
	}

	private ListView search(ProductLocatorHomeAcitvity home, String query)
	{
		EditText field = (EditText)home.findViewById(R.id.query);
		field.setText(query);
		// The Done action submits the query as the keyboard would.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		return list(mScreens.next(home, ProductLocatorListActivity.class));
	}

	private static ListView list(ProductLocatorListActivity screen)
	{
		ConnectionView connection = (ConnectionView)screen.findViewById(R.id.connection_view);
		// Stops waiting either when the connection view is gone after a load or when it shows
		// ERROR, so failed searches return a list too.
		TestServer.idleUntil(() -> connection.getVisibility() == View.GONE || connection.getState() == ConnectionView.State.ERROR);
		return (ListView)screen.findViewById(android.R.id.list);
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String dialogMessage()
	{
		// Reads the most recent alert; this fails with an exception if no alert was ever shown.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static View row(ListView list, int position)
	{
		idle();
		// getChildAt counts only laid-out rows, so the adapter position is shifted by the first
		// visible position; position 0 with first visible 0 gives child 0.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static Activity activity(View view)
	{
		return (Activity)view.getContext();
	}

	private static String text(Activity screen, int id)
	{
		// Searches the whole window, so views outside the content area are found as well.
		return text(screen.getWindow().getDecorView(), id);
	}

	private static String text(View parent, int id)
	{
		return ((TextView)parent.findViewById(id)).getText().toString();
	}
}
