/*
 * These tests reach AdsDetailsActivity in one of two ways. One is from AdsHomeActivity's list with
 * a real tap, using AdsHomeActivityTest's helpers to choose a store and wait for rows. The other
 * is details(), which parses product XML into the static AdsDetailsActivity.product before the
 * launch. Started controllers are kept in mStarted and torn down in reverse order. tearDown also
 * turns device-like spinners back off. share() picks an entry from the share menu dialog, and
 * dialogAfter waits for a different dialog so that a result is never read from the menu itself.
 */
package com.ixtaren.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.stream.HyphenStyle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixtaren.android.R;
import com.ixtaren.android.TestServer;
import com.ixtaren.android.model.Product;
import com.ixtaren.android.model.ShoppingList;
import com.ixtaren.android.model.ShoppingListItem;
import com.ixtaren.android.productlocator.ProductLocatorListActivity;
import com.ixtaren.stubserver.SocialArea;

/** An ad product: its details, adding it to a list, sharing it and Map It. */
@RunWith(RobolectricTestRunner.class)
public class AdsDetailsActivityTest
{
	/**
	 * details() uses the current size as the level extra.
	 */
	private final List<ActivityController<?>> mStarted = new ArrayList<>();

	@After
	public void tearDown()
	{
		// The spinner switch is a JVM-wide system property, so it is reset here to keep it from
		// reaching other tests.
		AdsHomeActivityTest.deviceSpinners(false);
		// Reverse order finishes later screens before the screens that started them.
		for (int i = mStarted.size() - 1; i >= 0; i--)
		{
			mStarted.get(i).get().finish();
			mStarted.get(i).pause().stop().destroy();
		}
	}

	/** Shows the screen's share menu and picks the item, as a user taps it in the dialog. */
	public static void share(View shareButton, int item)
	{
		shareButton.performClick();
		// Idling lets the menu dialog show before it is read as the latest.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	static String dialogAfter(AlertDialog previous)
	{
		// This compares by identity with the previous dialog, so it waits for a new dialog that is
		// showing.
		TestServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	public static String shareAndWait(View shareButton, int item)
	{
		share(shareButton, item);
		// The dialog that is latest right after the pick is passed as previous, so only one shown
		// after it counts as the share's result.
		return dialogAfter(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void detailsAddToListShareAndMapIt() throws Exception
	{
		TestServer.start();
		// Spinners report a pick once, as on a device, including the list picker in the
		// add-to-list panel.
		AdsHomeActivityTest.deviceSpinners(true);
		ShoppingList party = new ShoppingList();
		party.setName("Party");
		ShoppingList.getAllShoppingLists(RuntimeEnvironment.getApplication());
		party.create(RuntimeEnvironment.getApplication());

		ActivityController<AdsHomeActivity> home = Robolectric.buildActivity(AdsHomeActivity.class,
				AdsHomeActivityTest.adsIntentFromHome("101", "GroceryCo Springfield", mStarted)).setup();
		mStarted.add(home);
		ListView list = (ListView)home.get().findViewById(android.R.id.list);
		TestServer.idleUntil(() -> !AdsHomeActivityTest.rows(list).isEmpty());
		// The first row after the headers is the first product, and tapping it starts the details
		// intent.
		list.getChildAt(list.getHeaderViewsCount()).performClick();
		Intent intent = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(AdsDetailsActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<AdsDetailsActivity> c = Robolectric.buildActivity(AdsDetailsActivity.class, intent).setup();
		mStarted.add(c);
		AdsDetailsActivity details = c.get();

		assertEquals("GroceryCo Springfield", text(details, R.id.header_title));
		assertEquals("Store Special Apples", text(details, R.id.product_name));
		assertEquals("Gala, Washington grown", text(details, R.id.product_line2));
		assertEquals("size(s): lb.", text(details, R.id.product_size));
		assertEquals("$0.99", text(details, R.id.white_box_price));
		assertEquals("Valid: 05/01/2024 - 05/07/2024", text(details, R.id.white_box_valid_date));

		// Add to list: quantity 3 to the list "Party".
		details.findViewById(R.id.add_product).performClick();
		assertEquals(View.VISIBLE, details.findViewById(R.id.select_qtd_add_qtd).getVisibility());
		// The count starts at 1 and goes 1 → 2 → 3 → 2 → 3.
		details.findViewById(R.id.select_qtd_plus_btn).performClick();
		details.findViewById(R.id.select_qtd_plus_btn).performClick();
		details.findViewById(R.id.select_qtd_minus_btn).performClick();
		details.findViewById(R.id.select_qtd_plus_btn).performClick();
		assertEquals("3", text(details, R.id.select_qtd_ad_count));
		((Spinner)details.findViewById(R.id.select_qtd_ads_list_options)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		details.findViewById(R.id.select_qtd_ok_btn).performClick();
		assertEquals("Success! Product added to shopping list",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		List<ShoppingListItem> items = ShoppingListItem.getAllItemsByList(party.getId(), details);
		assertEquals(1, items.size());
		assertEquals("Store Special Apples", items.get(0).getName());
		assertEquals(3, items.get(0).getQuantity());
		assertTrue(items.get(0).isAd());

		// Share: Facebook, Twitter (a second time is refused as a duplicate) and email.
		View share = TestServer.find(details.getWindow().getDecorView(), "Share");
		String text = "Look what I found on my Shopwell Mobile App: Store Special Apples";
		// Menu entries are 0 Facebook, 1 Twitter and 2 email. The tweet and the email append the
		// site link to the text.
		assertEquals("Ad shared in your Facebook wall!", shareAndWait(share, 0));
		assertEquals(text, SocialArea.FEED_POSTS.get(SocialArea.FEED_POSTS.size() - 1).get("message"));
		assertEquals("Tweet sent", shareAndWait(share, 1));
		assertTrue(SocialArea.STATUSES.contains(text + " - http://www.shopwell.example"));
		assertEquals("You can't tweet the same post twice!", shareAndWait(share, 1));
		// share() is used rather than shareAndWait, because email starts an activity instead of
		// showing an alert.
		share(share, 2);
		Intent chooser = shadowOf(details).getNextStartedActivity();
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(text + " - http://www.shopwell.example", email.getStringExtra(Intent.EXTRA_TEXT));

		// Map It opens the product locator's list for this product at this store.
		details.findViewById(R.id.btn_map_it).performClick();
		Intent map = shadowOf(details).getNextStartedActivity();
		assertEquals(ProductLocatorListActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("101", map.getStringExtra("storeCode"));
		assertEquals("GroceryCo Springfield", map.getStringExtra("storeName"));
		assertEquals("Store Special Apples", map.getStringExtra("query"));
	}

	@Test
	public void detailsWithoutAdPriceOrDepartment() throws Exception
	{
		// A price with no ad shows the price without dates.
		AdsDetailsActivity noAd = details("<product><name>Rolls</name><price>2.99</price></product>");
		assertEquals("$2.99", text(noAd, R.id.white_box_price));
		assertEquals("", text(noAd, R.id.white_box_valid_date));
		// An ad with no price shows the dates without a price.
		AdsDetailsActivity noPrice = details("<product><name>Rolls</name><ad><ad-id>1</ad-id>"
				+ "<begin-date>2024-05-01</begin-date><end-date>2024-05-07</end-date></ad></product>");
		assertEquals("", text(noPrice, R.id.white_box_price));
		assertEquals("Valid: 05/01/2024 - 05/07/2024", text(noPrice, R.id.white_box_valid_date));
		// Sold by the pound with no department: the size shows.
		AdsDetailsActivity noDepartment = details("<product><name>Rolls</name><size>lb.</size></product>");
		assertEquals("size(s): lb.", text(noDepartment, R.id.product_size));
	}

	@Test
	public void detailsRestoredInANewProcessFinish() throws Exception
	{
		details("<product><name>Rolls</name></product>");
		// It is removed from mStarted so that tearDown does not finish and destroy it a second
		// time.
		ActivityController<?> killed = mStarted.remove(0);
		Bundle saved = new Bundle();
		// State is saved before the teardown, as the system does before a process is killed.
		killed.saveInstanceState(saved);
		// Finishing it clears the statics, as a new process starts without them.
		killed.get().finish();
		killed.pause().stop().destroy();
		ActivityController<AdsDetailsActivity> restored = Robolectric.buildActivity(AdsDetailsActivity.class,
				killed.get().getIntent()).create(saved);
		assertTrue(restored.get().isFinishing());
		restored.destroy();
	}

	private AdsDetailsActivity details(String product) throws Exception
	{
		// HyphenStyle maps hyphenated XML elements such as ad-id and begin-date onto Product's
		// fields. The static is set before setup because the screen reads it then.
		AdsDetailsActivity.product = new Persister(new Format(new HyphenStyle())).read(Product.class, product);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdsDetailsActivity.class)
				.putExtra("level", String.valueOf(mStarted.size()));
		ActivityController<AdsDetailsActivity> c = Robolectric.buildActivity(AdsDetailsActivity.class, intent).setup();
		mStarted.add(c);
		return c.get();
	}

	static String text(Activity activity, int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}
}
