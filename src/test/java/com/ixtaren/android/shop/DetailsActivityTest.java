/*
 * These Robolectric tests drive DetailsActivity the way a user reaches it. seed() starts the stub
 * server and takes the first stored list's id, add() saves items into that list, and open()
 * launches ListActivity and follows its tap into DetailsActivity. open() records both controllers
 * so close() can tear them down. Helpers idle the main looper and read rows through the list's
 * adapter. Results are checked on screen, in the stored ShoppingListItem rows, in the stub
 * server's SocialArea records and in the intents the screen starts. Each test adds its items
 * before open(), so the screen shows them when it is set up.
 */
package com.ixtaren.android.shop;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtaren.android.R;
import com.ixtaren.android.TestServer;
import com.ixtaren.android.model.ShoppingList;
import com.ixtaren.android.model.ShoppingListItem;
import com.ixtaren.android.productlocator.ProductLocatorListActivity;
import com.ixtaren.android.store.StoreLocatorHomeActivity;
import com.ixtaren.android.tab.ListActivity;
import com.ixtaren.stubserver.SocialArea;

/** Jobs 2, 4 and 5: a list's items, sharing an item, out of stock and Map It. */
@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest
{
	/**
	 * The same application context backs both the model calls and the default shared preferences
	 * that setStore writes.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Controllers in start order: open() adds the list screen first, so the rotation test reaches
	 * DetailsActivity's controller at index 1.
	 */
	private final List<ActivityController<?>> started = new ArrayList<>();
	/**
	 * Reassigned after each recreate(), because the controller then holds a new activity instance.
	 */
	private DetailsActivity screen;
	private long listId;

	@Before
	public void seed() throws Exception
	{
		TestServer.start();
		// The first stored list is the one the screen titles "Default List", and it is the row
		// that open() taps.
		listId = ShoppingList.getAllShoppingLists(context).get(0).getId();
	}

	@After
	public void close()
	{
		// The out-of-stock path sets this static (see outOfStockAndMapItAskForAStoreFirst), and a
		// static outlives a test, so it is cleared here.
		StoreLocatorHomeActivity.mReturnToClassName = null;
		for (ActivityController<?> c : started)
		{
			// Each activity is finished before its lifecycle is run down to destroyed.
			c.get().finish();
			c.pause().stop().destroy();
		}
	}

	private void add(String... names)
	{
		for (String name : names)
		{
			ShoppingListItem item = new ShoppingListItem();
			item.setName(name);
			item.setListId(listId);
			// Items are saved one by one, and the screen lists the newest first: add("Milk",
			// "Bread", "Eggs") shows Eggs, Bread, Milk.
			item.save(context);
		}
	}

	/** Opens the lists screen and taps the default list. */
	private void open()
	{
		// setup() runs create, start and resume, so the list rows exist before the tap.
		ActivityController<ListActivity> lists = Robolectric.buildActivity(ListActivity.class).setup();
		started.add(lists);
		ListView rows = (ListView)lists.get().findViewById(android.R.id.list);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		ActivityController<DetailsActivity> details = Robolectric.buildActivity(DetailsActivity.class,
				shadowOf(lists.get()).getNextStartedActivity()).setup();
		started.add(details);
		screen = details.get();
	}

	private View row(int position)
	{
		// Running pending main-looper work first makes the adapter reflect the latest check,
		// uncheck or remove.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView)screen.findViewById(android.R.id.list);
		// A fresh view with no convertView is built, so any position can be read whatever is laid
		// out on screen.
		return list.getAdapter().getView(position, null, list);
	}

	private String title(int position)
	{
		return ((TextView)row(position).findViewById(R.id.title_label)).getText().toString();
	}

	private List<String> titles()
	{
		List<String> titles = new ArrayList<>();
		ListView list = (ListView)screen.findViewById(android.R.id.list);
		// The last two adapter entries are the action rows. With 3 items the count is 5, so
		// indices 0 to 2 are items, while 3 is "uncheck all items" and 4 is "email list".
		for (int i = 0; i < list.getAdapter().getCount() - 2; i++)
		{
			titles.add(title(i));
		}
		return titles;
	}

	private ShoppingListItem stored(String name)
	{
		// This reads storage, not the screen. It returns the first item with the name, or null
		// once it is removed.
		for (ShoppingListItem item : ShoppingListItem.getAllItemsByList(listId, context))
		{
			if (item.getName().equals(name))
			{
				return item;
			}
		}
		return null;
	}

	/** Taps the item's row: its edit popup. */
	private Dialog popup(int position)
	{
		row(position).performClick();
		// The shadow records each dialog shown, so the latest one is the popup the tap just
		// opened.
		return ShadowDialog.getLatestDialog();
	}

	private Dialog sharePopup(int position)
	{
		// The edit popup's Share button opens a second dialog, which becomes the latest.
		popup(position).findViewById(R.id.btn_share).performClick();
		return ShadowDialog.getLatestDialog();
	}

	private static void waitToast(String text)
	{
		// The toast appears only after the stub server answers, so this idles until the latest
		// toast text matches.
		TestServer.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static String alert()
	{
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// It returns null when no alert has been shown, which lets tests assert that no
		// confirmation was asked.
		return alert == null ? null : shadowOf(alert).getMessage().toString();
	}

	private void setStore()
	{
		// commit() writes these keys at once, so the screen opened afterwards sees a chosen store.
		// Map It passes them on as storeCode and storeName.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("store_code", "101")
				.putString("store_name", "GroceryCo Springfield").commit();
	}

	@Test
	public void checksUnchecksNotesAndRemovesItems()
	{
		add("Milk", "Bread", "Eggs");
		open();
		assertEquals("Default List", ((TextView)screen.findViewById(R.id.header_title)).getText().toString());
		assertEquals(List.of("Eggs", "Bread", "Milk"), titles());
		assertEquals("uncheck all items", ((TextView)row(3).findViewById(R.id.text)).getText().toString());
		assertEquals("email list", ((TextView)row(4).findViewById(R.id.text)).getText().toString());

		// Checking an item moves it to the bottom and strikes it through: Eggs goes from position
		// 0 to 2.
		row(0).findViewById(R.id.item_added).performClick();
		assertEquals(List.of("Bread", "Milk", "Eggs"), titles());
		TextView eggs = (TextView)row(2).findViewById(R.id.title_label);
		assertTrue((eggs.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertTrue(stored("Eggs").getChecked());

		row(3).performClick();
		// Confirming "uncheck all" restores the newest-first order and clears the strike-through.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(List.of("Eggs", "Bread", "Milk"), titles());
		assertEquals(0, ((TextView)row(0).findViewById(R.id.title_label)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
		assertFalse(stored("Eggs").getChecked());

		Dialog popup = popup(1);
		EditText note = (EditText)popup.findViewById(R.id.note);
		assertEquals("", note.getText().toString());
		note.setText("whole grain");
		popup.findViewById(R.id.btn_ok).performClick();
		assertFalse(popup.isShowing());
		assertEquals("whole grain", stored("Bread").getNote());
		// Reopening the popup on the same item shows the saved note.
		assertEquals("whole grain", ((EditText)popup(1).findViewById(R.id.note)).getText().toString());

		popup.findViewById(R.id.btn_remove).performClick();
		assertEquals(List.of("Eggs", "Milk"), titles());
		assertNull(stored("Bread"));
	}

	/**
	 * A note saved and closed is not carried by a rotation into another item's dialog, nor is one
	 * typed in an open dialog that a rotation reopened and Back then closed.
	 */
	@Test
	public void rotationCarriesNoClosedNote()
	{
		add("Milk", "Bread");
		open();
		Dialog popup = popup(0);
		((EditText)popup.findViewById(R.id.note)).setText("whole grain");
		popup.findViewById(R.id.btn_ok).performClick();
		// recreate() stands in for a rotation of the details screen.
		started.get(1).recreate();
		screen = (DetailsActivity)started.get(1).get();
		popup = popup(1);
		assertEquals("", ((EditText)popup.findViewById(R.id.note)).getText().toString());

		((EditText)popup.findViewById(R.id.note)).setText("skim");
		started.get(1).recreate();
		screen = (DetailsActivity)started.get(1).get();
		// The popup that was open at recreation comes back as the latest dialog, with the unsaved
		// "skim" still typed.
		popup = ShadowDialog.getLatestDialog();
		assertEquals("skim", ((EditText)popup.findViewById(R.id.note)).getText().toString());
		popup.onBackPressed();
		assertFalse(popup.isShowing());
		// Back discards "skim", so item 0 keeps the note saved before the first rotation.
		assertEquals("whole grain", ((EditText)popup(0).findViewById(R.id.note)).getText().toString());
	}

	@Test
	public void sharesAnItemAndEmailsTheList()
	{
		add("Smoked Gouda", "Rye Bread");
		open();

		sharePopup(1).findViewById(R.id.btn_facebook).performClick();
		// A Facebook share reports its result as an alert. The post itself is the last FEED_POSTS
		// entry.
		TestServer.idleUntil(() -> "Item shared in your Facebook wall!".equals(alert()));
		assertEquals("Look what I found on my GroceryCo Mobile App: Smoked Gouda",
				SocialArea.FEED_POSTS.get(SocialArea.FEED_POSTS.size() - 1).get("message"));

		Dialog share = sharePopup(0);
		share.findViewById(R.id.btn_twitter).performClick();
		waitToast("Tweet sent.");
		String status = "Look what I found on my GroceryCo Mobile App: Rye Bread";
		assertEquals(status, SocialArea.STATUSES.get(SocialArea.STATUSES.size() - 1));
		// The same share dialog is tapped again. The server refuses the duplicate, and the count
		// of 1 shows that no second status was stored.
		share.findViewById(R.id.btn_twitter).performClick();
		waitToast("You have already shared this tweet.");
		assertEquals(1, SocialArea.STATUSES.stream().filter(status::equals).count());

		share.findViewById(R.id.btn_email).performClick();
		// Email starts a chooser, and the ACTION_SEND intent is wrapped in its EXTRA_INTENT. Its
		// text reads "Look at", unlike the social posts' "Look what".
		Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Look at what I found on my GroceryCo Mobile App: Rye Bread", send.getStringExtra(Intent.EXTRA_TEXT));
		share.findViewById(R.id.btn_cancel).performClick();
		assertFalse(share.isShowing());

		// With two items, index 2 is "uncheck all items" and index 3 is "email list". The body
		// lists the items in the order the screen shows them.
		row(3).performClick();
		send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Here's my GroceryCo Shopping List:\n\nDefault List\n\n- Rye Bread\n- Smoked Gouda\n\n",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void outOfStockAndMapItAskForAStoreFirst()
	{
		add("Tomato Soup");
		open();
		// With no store chosen, out of stock opens the store locator with message "1" and records
		// DetailsActivity as the return target, without asking for confirmation.
		row(0).findViewById(R.id.btn_out_of_stock).performClick();
		Intent locator = shadowOf(screen).getNextStartedActivity();
		assertEquals(StoreLocatorHomeActivity.class.getName(), locator.getComponent().getClassName());
		assertEquals("1", locator.getStringExtra("message"));
		assertEquals(DetailsActivity.class.getName(), StoreLocatorHomeActivity.mReturnToClassName);
		assertNull(alert());

		row(0).findViewById(R.id.btn_map_it).performClick();
		assertEquals(StoreLocatorHomeActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void reportsOutOfStockAndMapsTheItem()
	{
		// The store is chosen first, so out of stock asks for confirmation and tweets the store's
		// name.
		setStore();
		add("Chicken Noodle Soup");
		open();
		TextView report = (TextView)row(0).findViewById(R.id.btn_out_of_stock);
		assertEquals("report out of stock", report.getText().toString());
		report.performClick();
		assertEquals("Are you sure to report this out of stock?", alert());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("Tweet sent.");
		assertEquals("@GroceryCoHelp Product 'Chicken Noodle Soup' was out of stock at GroceryCo Springfield #HVOOS",
				SocialArea.STATUSES.get(SocialArea.STATUSES.size() - 1));
		assertEquals("out of stock", ((TextView)row(0).findViewById(R.id.btn_out_of_stock)).getText().toString());
		assertTrue(stored("Chicken Noodle Soup").getOutOfStock());

		// an item already reported asks nothing more
		ShadowAlertDialog.reset();
		row(0).findViewById(R.id.btn_out_of_stock).performClick();
		assertNull(alert());

		row(0).findViewById(R.id.btn_map_it).performClick();
		Intent map = shadowOf(screen).getNextStartedActivity();
		assertEquals(ProductLocatorListActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("101", map.getStringExtra("storeCode"));
		assertEquals("GroceryCo Springfield", map.getStringExtra("storeName"));
		assertEquals("Chicken Noodle Soup", map.getStringExtra("query"));
		// Only a non-negative level is required here.
		assertTrue(Integer.parseInt(map.getStringExtra("level")) >= 0);
	}

	@Test
	public void longNamesFitTheTweetLimit()
	{
		setStore();
		// The name alone pushes both messages past 140 characters.
		String name = "Extra Large Family Size Organic Whole Grain Honey Oat Breakfast Cereal With Almonds And Dried Cranberries";
		add(name);
		open();
		sharePopup(0).findViewById(R.id.btn_twitter).performClick();
		// An item share over the limit is refused with an alert. The out-of-stock tweet below is
		// instead cut to exactly 140 characters, ending "... #HVOOS".
		assertEquals("Your tweet cannot have more than 140 characters.", alert());

		row(0).findViewById(R.id.btn_out_of_stock).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("Tweet sent.");
		String status = SocialArea.STATUSES.get(SocialArea.STATUSES.size() - 1);
		assertEquals(140, status.length());
		assertTrue(status.startsWith("@GroceryCoHelp Product 'Extra Large"));
		assertTrue(status.endsWith("... #HVOOS"));
	}

	@Test
	public void missingListIsReportedAndClosed()
	{
		// Id 99 is not a stored list.
		Intent intent = new Intent(context, DetailsActivity.class).putExtra("list_id", 99L).putExtra("list_name", "Gone");
		// Only create() runs, and the screen reports the missing list from there.
		ActivityController<DetailsActivity> details = Robolectric.buildActivity(DetailsActivity.class, intent).create();
		started.add(details);
		assertEquals("Unable to find shopping list.", alert());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the finish posted by the alert's button.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(details.get().isFinishing());
	}
}
