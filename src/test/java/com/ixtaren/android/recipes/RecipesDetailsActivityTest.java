/*
 * Walks a recipe from the recipe list into its details screen and checks the three tabs, adding
 * and removing one ingredient, adding every ingredient to a chosen list, and the three share
 * targets. Activities are built with ActivityController and collected in mStarted, which is also
 * handed to RecipeActivityTest.openRecipes, so tearDown can close them. Sharing goes through
 * helpers from AdsDetailsActivityTest, and the Facebook and Twitter results are read back from the
 * SocialArea stub server.
 */
package com.ixtaren.android.recipes;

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

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixtaren.android.R;
import com.ixtaren.android.TestServer;
import com.ixtaren.android.model.ShoppingList;
import com.ixtaren.android.model.ShoppingListItem;
import com.ixtaren.android.store.AdsDetailsActivityTest;
import com.ixtaren.android.tab.RecipeActivity;
import com.ixtaren.android.tab.RecipeActivityTest;
import com.ixtaren.stubserver.SocialArea;

/** A recipe's tabs, adding and removing ingredients, the target list, and sharing. */
@RunWith(RobolectricTestRunner.class)
public class RecipesDetailsActivityTest
{
	/**
	 * Controllers of screens opened by the test, in start order.
	 */
	private final List<ActivityController<?>> mStarted = new ArrayList<>();

	@After
	public void tearDown()
	{
		// Closes the newest screen first, finishing each and then moving it through pause, stop
		// and destroy.
		for (int i = mStarted.size() - 1; i >= 0; i--)
		{
			mStarted.get(i).get().finish();
			mStarted.get(i).pause().stop().destroy();
		}
	}

	private static String text(View root, int id)
	{
		return ((TextView)root.findViewById(id)).getText().toString();
	}

	private static List<String> names(List<ShoppingListItem> items)
	{
		// Keeps the items' order, so a list of names can be compared with List.of.
		List<String> names = new ArrayList<>();
		for (ShoppingListItem item : items)
		{
			names.add(item.getName());
		}
		return names;
	}

	@Test
	public void tabsIngredientsListsAndShare() throws Exception
	{
		ShoppingList party = new ShoppingList();
		party.setName("Party");
		// The first list returned is the default target for single adds; Party is created
		// afterwards and later chosen at spinner position 1.
		long defaultList = ShoppingList.getAllShoppingLists(RuntimeEnvironment.getApplication()).get(0).getId();
		party.create(RuntimeEnvironment.getApplication());

		RecipeActivity recipes = RecipeActivityTest.openRecipes(mStarted);
		ListView list = (ListView)recipes.findViewById(android.R.id.list);
		// The first row after the headers is the first recipe, and the click position counts
		// headers too.
		View row = list.getChildAt(list.getHeaderViewsCount());
		list.performItemClick(row, list.getHeaderViewsCount(), 0);
		Intent intent = shadowOf(recipes).getNextStartedActivity();
		assertEquals(RecipesDetailsActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<RecipesDetailsActivity> c = Robolectric.buildActivity(RecipesDetailsActivity.class, intent).setup();
		mStarted.add(c);
		RecipesDetailsActivity details = c.get();
		ListView ingredients = (ListView)details.findViewById(R.id.recipes_ingredients);
		// Child 0 of the ingredients list is the recipe header; ingredient rows start at child 1.
		View header = ingredients.getChildAt(0);
		assertEquals("Beef Chili", text(header, R.id.recipe_title));
		assertEquals("GroceryCo Test Kitchen", text(header, R.id.recipe_source));
		assertEquals("6", text(header, R.id.recipe_serves));
		View beef = ingredients.getChildAt(1);
		assertEquals("1.5 lb - ground beef", text(beef, R.id.ingredient_name));
		assertEquals("2 cans - kidney beans", text(ingredients.getChildAt(2), R.id.ingredient_name));

		// The preparation and nutrition tabs.
		ViewGroup segments = (ViewGroup)details.findViewById(R.id.segmented_control);
		// Segment 1 is preparation, 2 nutrition and 0 ingredients; each tap hides the other
		// panels.
		segments.getChildAt(1).performClick();
		assertEquals(View.GONE, ingredients.getVisibility());
		assertEquals(View.VISIBLE, details.findViewById(R.id.recipes_preparation).getVisibility());
		assertEquals("15 min", text(details.getWindow().getDecorView(), R.id.recipe_prep_time));
		assertEquals("1 hr", text(details.getWindow().getDecorView(), R.id.recipe_cook_time));
		// A fraction, whole numbers, no unit (the name only) and quantity 0 (no number).
		assertEquals("1.5 lb - ground beef \n2 cans - kidney beans \n1 can - diced tomatoes \n2 tbsp - chili powder \n"
				+ "onion \nto taste - salt \n", text(details.getWindow().getDecorView(), R.id.recipe_preparation_ingredients));
		// Only the start of the instructions is checked.
		assertTrue(text(details.getWindow().getDecorView(), R.id.recipe_preparation_instructions).startsWith("Brown the beef"));
		segments.getChildAt(2).performClick();
		assertEquals(View.GONE, details.findViewById(R.id.recipes_preparation).getVisibility());
		// Every nutrition type and value is followed by a space and a newline, so three entries
		// end in three newlines.
		assertEquals("Calories \nFat \nProtein \n", text(details.getWindow().getDecorView(), R.id.recipe_nutrition_types));
		assertEquals("380 \n16 g \n29 g \n", text(details.getWindow().getDecorView(), R.id.recipe_nutrition_values));
		segments.getChildAt(0).performClick();
		assertEquals(View.VISIBLE, ingredients.getVisibility());

		// Add one ingredient to the first list, then remove it again.
		beef.findViewById(R.id.add_item_button).performClick();
		// With the spinner unchanged, a single add goes to the default list, and the row swaps its
		// add button for remove.
		assertEquals("'ground beef' added to your shopping list",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(View.VISIBLE, beef.findViewById(R.id.remove_item_button).getVisibility());
		assertEquals(List.of("ground beef"), names(ShoppingListItem.getAllItemsByList(defaultList, details)));
		beef.findViewById(R.id.remove_item_button).performClick();
		assertEquals("Product removed from your shopping list",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(View.VISIBLE, beef.findViewById(R.id.add_item_button).getVisibility());
		// Removing the ingredient empties the default list again and brings back the add button.
		assertEquals(0, ShoppingListItem.getAllItemsByList(defaultList, details).size());

		// Choose the list "Party", then add all ingredients to it.
		((Spinner)details.findViewById(R.id.recipes_shop_lists)).setSelection(1);
		// With Party chosen, add all puts all six ingredients, in recipe order, into Party, and
		// none into the default list.
		details.findViewById(R.id.add_all_button).performClick();
		assertEquals("You added all ingredients to your shopping list",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(List.of("ground beef", "kidney beans", "diced tomatoes", "chili powder", "onion", "salt"),
				names(ShoppingListItem.getAllItemsByList(party.getId(), details)));
		assertEquals(0, ShoppingListItem.getAllItemsByList(defaultList, details).size());
		// The row buttons are updated through posted work, so the looper is idled before checking
		// that the first ingredient now offers remove.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, ingredients.getChildAt(1).findViewById(R.id.remove_item_button).getVisibility());

		// Share by Facebook (with the recipe's link), Twitter and email.
		View share = TestServer.find(details.getWindow().getDecorView(), "Share");
		// The same text is expected on Twitter and in the email; the Facebook post carries the
		// recipe link separately.
		String message = "Look what I found on my Maple Grocers Mobile App: Beef Chili - http://recipes.grocer.example/1";
		assertEquals("Recipe shared into your Facebook wall!", AdsDetailsActivityTest.shareAndWait(share, 0));
		// The last feed post recorded is the one just made.
		assertEquals("http://recipes.grocer.example/1", SocialArea.FEED_POSTS.get(SocialArea.FEED_POSTS.size() - 1).get("link"));
		assertEquals("Recipe posted into your twitter account", AdsDetailsActivityTest.shareAndWait(share, 1));
		assertTrue(SocialArea.STATUSES.contains(message));
		// Index 2 is email, which only starts an activity, so nothing is awaited.
		AdsDetailsActivityTest.share(share, 2);
		// The started intent wraps the email intent in EXTRA_INTENT, as a chooser does.
		Intent email = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(message, email.getStringExtra(Intent.EXTRA_TEXT));
	}
}
