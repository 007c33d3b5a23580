package com.ixtaren.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixtaren.android.R;
import com.ixtaren.android.TestServer;
import com.ixtaren.android.tab.HomeActivity;

/** Weekly ads: the ad and department filters, text search, paging, and a store with no ads. */
@RunWith(RobolectricTestRunner.class)
public class AdsHomeActivityTest
{
	private final List<ActivityController<?>> mStarted = new ArrayList<>();
	private AdsHomeActivity mAds;
	private ListView mList;

	@Before
	public void setUp() throws Exception
	{
		TestServer.start();
		deviceSpinners(true);
	}

	/**
	 * On a device a spinner reports a pick once, from its next layout; Robolectric's
	 * setSelection(int) also reports it at once unless told to act as a device does. (Twice would
	 * start two loads of the same page.)
	 */
	static void deviceSpinners(boolean on)
	{
		System.setProperty("robolectric.useRealSpinnerSelection", String.valueOf(on));
	}

	@After
	public void tearDown()
	{
		deviceSpinners(false);
		for (ActivityController<?> c : mStarted)
		{
			c.get().finish();
			c.pause().stop().destroy();
		}
	}

	/** Chooses the store as the store locator does, then taps home's Weekly Ads button. */
	static Intent adsIntentFromHome(String storeCode, String storeName, List<ActivityController<?>> started)
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("store_code", storeCode).putString("store_name", storeName).commit();
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		started.add(home);
		TestServer.click(home.get(), "Weekly Ads");
		return shadowOf(home.get()).getNextStartedActivity();
	}

	/** The products the list holds. */
	static int count(ListView list)
	{
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The product names of the rows on screen. */
	static List<String> rows(ListView list)
	{
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			TextView name = (TextView)list.getChildAt(i).findViewById(R.id.ad_name);
			if (name != null)
			{
				names.add(name.getText().toString());
			}
		}
		return names;
	}

	private List<String> prices()
	{
		List<String> prices = new ArrayList<>();
		for (int i = mList.getHeaderViewsCount(); i < mList.getChildCount(); i++)
		{
			TextView price = (TextView)mList.getChildAt(i).findViewById(R.id.ad_price);
			if (price != null)
			{
				prices.add(price.getText().toString());
			}
		}
		return prices;
	}

	static List<String> items(Spinner spinner)
	{
		List<String> items = new ArrayList<>();
		for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++)
		{
			items.add(spinner.getAdapter().getItem(i).toString());
		}
		return items;
	}

	private void openStore101()
	{
		Intent intent = adsIntentFromHome("101", "GroceryCo Springfield", mStarted);
		assertEquals(AdsHomeActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<AdsHomeActivity> c = Robolectric.buildActivity(AdsHomeActivity.class, intent).setup();
		mStarted.add(c);
		mAds = c.get();
		mList = (ListView)mAds.findViewById(android.R.id.list);
		TestServer.idleUntil(() -> count(mList) == 10 && !rows(mList).isEmpty());
	}

	private void waitForRows(int count, String first)
	{
		TestServer.idleUntil(() -> count(mList) == count && !rows(mList).isEmpty() && rows(mList).get(0).equals(first));
	}

	@Test
	public void filtersSearchAndPaging()
	{
		openStore101();
		Spinner ads = (Spinner)mAds.findViewById(R.id.ads_list_options);
		Spinner departments = (Spinner)mAds.findViewById(R.id.ads_dept_list_options);
		assertEquals("GroceryCo Springfield", ((TextView)mAds.findViewById(R.id.header_title)).getText().toString());
		assertEquals(Arrays.asList("All", "Weekly Ad", "Holiday Savings"), items(ads));
		assertEquals(Arrays.asList("All Dept", "Bakery", "Dairy", "Deli", "Meat", "Produce", "Seafood"), items(departments));
		assertEquals("Store Special Apples", rows(mList).get(0));
		View first = mList.getChildAt(mList.getHeaderViewsCount());
		assertEquals("Valid: 05/01/2024 - 05/07/2024", ((TextView)first.findViewById(R.id.valid_date)).getText().toString());
		assertEquals("$0.99", ((TextView)first.findViewById(R.id.ad_price)).getText().toString());

		// Scrolling to the end loads page 2 (the last 6 products); at its end the empty page 3
		// ends paging.
		mList.setSelection(mList.getHeaderViewsCount() + 9);
		TestServer.idleUntil(() -> count(mList) == 16);
		mList.setSelection(mList.getHeaderViewsCount() + 15);
		TestServer.idleUntil(() -> mList.getFooterViewsCount() == 0);
		assertEquals(16, count(mList));
		assertTrue(rows(mList).contains("Eggnog"));

		// A retail quantity above 1 shows "N for $x".
		((EditText)mAds.findViewById(R.id.search_text)).setText("straw");
		mAds.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitForRows(1, "Strawberries 1 lb");
		TestServer.idleUntil(() -> mList.getFooterViewsCount() == 0);
		assertEquals(Arrays.asList(" 2 for $5.00"), prices());
		((EditText)mAds.findViewById(R.id.search_text)).setText("");

		// Back at the top, department Seafood; then ad Holiday Savings, whose departments lack
		// Seafood, so all of its departments show.
		mList.setSelection(0);
		TestServer.idleUntil(departments::isShown);
		departments.setSelection(items(departments).indexOf("Seafood"));
		waitForRows(2, "Atlantic Salmon Fillet");
		assertEquals(Arrays.asList("$8.99 lb.", "$12.99"), prices());
		ads.setSelection(2);
		waitForRows(4, "Spiral Ham");
		assertEquals(Arrays.asList("All Dept", "Bakery", "Dairy", "Meat"), items(departments));
		assertEquals("All Dept", departments.getSelectedItem());

		// Department Meat, then back to all ads: the department stays chosen.
		departments.setSelection(3);
		waitForRows(1, "Spiral Ham");
		ads.setSelection(0);
		waitForRows(4, "Ground Beef");
		assertEquals("Meat", departments.getSelectedItem());

		// Text and Enter search within the chosen ad and department; no match says so.
		((EditText)mAds.findViewById(R.id.search_text)).setText("chops");
		mAds.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitForRows(1, "Pork Chops");
		TestServer.idleUntil(() -> mList.getFooterViewsCount() == 0);
		((EditText)mAds.findViewById(R.id.search_text)).setText("caviar");
		mAds.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		TestServer.idleUntil(() -> count(mList) == 1 && mList.findViewById(R.id.ads_not_found_text_message) != null);
		assertEquals("No products found", ((TextView)mList.findViewById(R.id.ads_not_found_text_message)).getText().toString());
	}

	@Test
	public void searchWhileTheNextPageLoadsShowsOnlyTheSearch()
	{
		openStore101();
		// Scrolling to the end asks for page 2; a search is made before it arrives.
		mList.setSelection(mList.getHeaderViewsCount() + 9);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText)mAds.findViewById(R.id.search_text)).setText("straw");
		mAds.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitForRows(1, "Strawberries 1 lb");
		long end = System.currentTimeMillis() + 500;
		TestServer.idleUntil(() -> System.currentTimeMillis() > end);
		assertEquals(1, count(mList));
	}

	@Test
	public void storeWithoutAdsSaysSoAndCloses()
	{
		Intent intent = adsIntentFromHome("102", "GroceryCo Shelbyville", mStarted);
		ActivityController<AdsHomeActivity> c = Robolectric.buildActivity(AdsHomeActivity.class, intent).setup();
		mStarted.add(c);
		Activity ads = c.get();
		TestServer.idleUntil(ads::isFinishing);
		assertEquals("No Ads found for this store.", ShadowToast.getTextOfLatestToast());
	}
}
