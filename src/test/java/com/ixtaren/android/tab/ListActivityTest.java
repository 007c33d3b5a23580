/*
 * Tests the shopping lists screen, started the way the menu starts it: open takes the intent
 * MoreActivity fires for menu_list and builds ListActivity from it. Both tests begin with only
 * "Default List". create drives the add popup and returns the alert it caused, rows reads each
 * name from its label or edit field by mode, and delete uses a row's two-step delete. Results are
 * checked on screen and through ShoppingList's stored lists.
 */
package com.ixtaren.android.tab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtaren.android.R;
import com.ixtaren.android.TestServer;
import com.ixtaren.android.model.ShoppingList;
import com.ixtaren.android.shop.DetailsActivity;

/** Job 1: the shopping lists screen, opened from the menu's List item. */
@RunWith(RobolectricTestRunner.class)
public class ListActivityTest
{
	private ActivityController<ListActivity> controller;
	private ListActivity screen;

	@Before
	public void open() throws Exception
	{
		TestServer.start();
		// MoreActivity is built only to obtain the intent its List menu item fires.
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		shadowOf(more).clickMenuItem(R.id.menu_list);
		Intent next = shadowOf(more).getNextStartedActivity();
		more.finish();
		controller = Robolectric.buildActivity(ListActivity.class, next).setup();
		screen = controller.get();
	}

	@After
	public void close()
	{
		// Finished before the lifecycle steps so the screen is finishing while it is torn down.
		screen.finish();
		controller.pause().stop().destroy();
	}

	private ListView list()
	{
		// Idles the main looper so pending list updates are laid out before rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView)screen.findViewById(android.R.id.list);
	}

	/** The names the rows show (the name label, or the name field in edit mode). */
	private List<String> rows()
	{
		ListView list = list();
		List<String> names = new ArrayList<>();
		// Footer views are left out of the count.
		for (int i = 0; i < list.getChildCount() - list.getFooterViewsCount(); i++)
		{
			View row = list.getChildAt(i);
			// In edit mode the name label is hidden and the name input shows instead.
			TextView name = (TextView)row.findViewById(row.findViewById(R.id.shop_list_name).getVisibility() == View.VISIBLE
					? R.id.shop_list_name : R.id.shop_list_name_input);
			names.add(name.getText().toString());
		}
		return names;
	}

	private String create(String name)
	{
		// Reset so an earlier alert is not taken for this one's; null then means the list was
		// created without complaint.
		ShadowAlertDialog.reset();
		screen.findViewById(R.id.shop_list_add_list_btn).performClick();
		// The latest dialog is the add-list popup the button just opened.
		Dialog popup = ShadowDialog.getLatestDialog();
		((EditText)popup.findViewById(R.id.shop_list_name_input)).setText(name);
		popup.findViewById(R.id.shop_list_create).performClick();
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void firstVisitShowsDefaultListAndCreatesLists()
	{
		assertEquals(List.of("Default List"), rows());
		// The name gets " List" appended, so "Party" is stored as "Party List"; both "Party" and
		// "Party List" then count as duplicates, and an empty name is refused.
		assertEquals(null, create("Party"));
		assertEquals(List.of("Default List", "Party List"), rows());
		assertEquals("Shopping list name already in use", create("Party"));
		assertEquals("Shopping list name already in use", create("Party List"));
		assertEquals("Invalid name for shopping list", create(""));
		assertEquals(2, ShoppingList.getAllShoppingLists(screen).size());

		// a list opens its items
		list().performItemClick(list().getChildAt(1), 1, 1);
		Intent details = shadowOf(screen).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("Party List", details.getStringExtra("list_name"));
		assertEquals(ShoppingList.getAllShoppingLists(screen).get(1).getId(), details.getLongExtra("list_id", 0));
	}

	@Test
	public void renamesAndDeletesLists()
	{
		create("Party");
		TextView edit = (TextView)screen.findViewById(R.id.shop_list_edit_btn);
		// The edit button toggles edit mode, reading "Done" inside it and "edit shopping lists"
		// outside.
		edit.performClick();
		assertEquals("Done", edit.getText().toString());
		EditText name = (EditText)list().getChildAt(0).findViewById(R.id.shop_list_name_input);
		// The field takes focus before typing, as a user's edit would.
		name.requestFocus();
		name.setText("Weekly List");
		// Leaving edit mode keeps the typed name on screen and in storage.
		edit.performClick();
		assertEquals("edit shopping lists", edit.getText().toString());
		assertEquals(List.of("Weekly List", "Party List"), rows());
		assertEquals(List.of("Weekly List", "Party List"), ShoppingList.getAllShoppingListsNames(screen));

		edit.performClick();
		delete(1);
		assertEquals(List.of("Weekly List"), rows());
		// Deleting the last list leaves a single "Default List", both in edit mode and after
		// leaving it.
		delete(0);
		assertEquals(List.of("Default List"), rows());
		edit.performClick();
		assertEquals(List.of("Default List"), rows());
		assertEquals(List.of("Default List"), ShoppingList.getAllShoppingListsNames(screen));
	}

	/** In edit mode: the row's delete symbol shows its delete button, which deletes the list. */
	private void delete(int position)
	{
		View row = list().getChildAt(position);
		// The delete symbol only shows the delete button; the button itself removes the list.
		row.findViewById(R.id.delete_symbol).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.delete_button).getVisibility());
		row.findViewById(R.id.delete_button).performClick();
	}
}
