package com.ixtaren.android.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtaren.android.R;
import com.ixtaren.android.TestServer;
import com.ixtaren.android.store.AdsHomeActivityTest;

/** The recipe list: search, no result, paging. */
@RunWith(RobolectricTestRunner.class)
public class RecipeActivityTest
{
	private final List<ActivityController<?>> mStarted = new ArrayList<>();

	@After
	public void tearDown()
	{
		for (int i = mStarted.size() - 1; i >= 0; i--)
		{
			mStarted.get(i).get().finish();
			mStarted.get(i).pause().stop().destroy();
		}
	}

	/** Opens the recipe tab from home's menu, as a user does, and waits for the first page. */
	public static RecipeActivity openRecipes(List<ActivityController<?>> started) throws Exception
	{
		TestServer.start();
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		started.add(home);
		shadowOf(home.get()).clickMenuItem(R.id.menu_recipe);
		Intent intent = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(RecipeActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<RecipeActivity> c = Robolectric.buildActivity(RecipeActivity.class, intent).setup();
		started.add(c);
		ListView list = (ListView)c.get().findViewById(android.R.id.list);
		TestServer.idleUntil(() -> count(list) == 10 && !titles(list).isEmpty());
		return c.get();
	}

	public static int count(ListView list)
	{
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The titles of the recipe rows on screen. */
	public static List<String> titles(ListView list)
	{
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			TextView title = (TextView)list.getChildAt(i).findViewById(R.id.recipe_title);
			if (title != null)
			{
				titles.add(title.getText().toString());
			}
		}
		return titles;
	}

	private static void search(Activity activity, String text)
	{
		((EditText)activity.findViewById(R.id.search_text)).setText(text);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	@Test
	public void searchNoResultAndPaging() throws Exception
	{
		RecipeActivity recipes = openRecipes(mStarted);
		ListView list = (ListView)recipes.findViewById(android.R.id.list);
		assertEquals(Arrays.asList("Beef Chili", "Chicken Noodle Soup"), titles(list).subList(0, 2));

		// Scrolling to the end loads page 2 (4 more); at its end the empty page 3 ends paging.
		list.setSelection(list.getHeaderViewsCount() + 9);
		TestServer.idleUntil(() -> count(list) == 14);
		list.setSelection(list.getHeaderViewsCount() + 13);
		TestServer.idleUntil(() -> list.getFooterViewsCount() == 0 && titles(list).contains("Pumpkin Pie"));

		// A search matches titles and ingredients (chicken broth in the stir fry).
		search(recipes, "chicken");
		TestServer.idleUntil(() -> count(list) == 4 && list.getFooterViewsCount() == 0);
		list.setSelection(0);
		TestServer.idleUntil(() -> titles(list).size() == 4);
		assertEquals(Arrays.asList("Chicken Noodle Soup", "Chicken Fajitas", "Vegetable Stir Fry", "Lemon Chicken"),
				titles(list));

		// No result shows the message row; the next search shows recipes in its place.
		search(recipes, "caviar");
		TestServer.idleUntil(() -> list.findViewById(R.id.recipes_not_found_text_message) != null);
		assertEquals("No recipes found.",
				((TextView)list.findViewById(R.id.recipes_not_found_text_message)).getText().toString());
		assertEquals(1, count(list));
		search(recipes, "salad");
		TestServer.idleUntil(() -> titles(list).size() == 1);
		assertEquals("Garden Salad", titles(list).get(0));
	}

	/** The header and message rows open nothing; a page answering after a new search is dropped. */
	@Test
	public void headerMessageRowsAndLatePage() throws Exception
	{
		RecipeActivity recipes = openRecipes(mStarted);
		ListView list = (ListView)recipes.findViewById(android.R.id.list);
		list.performItemClick(null, 0, 0);

		// Binding the last row asks for page 2; a search made before it answers replaces the list.
		list.getAdapter().getView(list.getHeaderViewsCount() + 9, null, list);
		search(recipes, "chicken");
		TestServer.idleUntil(() -> count(list) == 4 && list.getFooterViewsCount() == 0);

		// So does Cancel, taken while page 2's answer already waits on the UI thread.
		search(recipes, "");
		TestServer.idleUntil(() -> count(list) == 10);
		list.getAdapter().getView(list.getHeaderViewsCount() + 9, null, list);
		long end = System.currentTimeMillis() + 30000;
		for (Message head; (head = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages")) == null
				|| head.getCallback() == null || !head.getCallback().getClass().getName().startsWith(RecipeActivity.class.getName());)
		{
			assertTrue(System.currentTimeMillis() < end);
			if (head == null) Thread.sleep(20);
			else shadowOf(Looper.getMainLooper()).runOneTask();
		}
		recipes.findViewById(R.id.cancel_btn).performClick();
		TestServer.idleUntil(() -> count(list) == 10 && list.getFooterViewsCount() == 1);
		assertEquals(Arrays.asList("Beef Chili", "Chicken Noodle Soup"), titles(list).subList(0, 2));

		search(recipes, "caviar");
		TestServer.idleUntil(() -> list.findViewById(R.id.recipes_not_found_text_message) != null);
		list.performItemClick(null, 1, 1);
		assertNull(shadowOf(recipes).getNextStartedActivity());
	}
}
