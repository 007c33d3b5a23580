/*
 * Robolectric tests that walk the pharmacy screens the way a user does, with TestServer answering
 * their requests. setUp starts the server, opens Home, taps Pharmacy and builds the pharmacy home
 * screen from the intent Home recorded. The helpers prescriptions() and generics() repeat that
 * pattern one screen deeper each time: tap, take the next started intent, build that activity with
 * open(), then let TestServer idle until the list has rows. Every activity built through open()
 * goes into mOpened, and tearDown finishes and destroys them in reverse order of opening.
 */
package com.ixtaren.android.pharmacy;

import static com.ixtaren.android.TestServer.click;
import static org.junit.Assert.assertEquals;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixtaren.android.R;
import com.ixtaren.android.TestServer;
import com.ixtaren.android.model.ShoppingList;
import com.ixtaren.android.model.ShoppingListItem;
import com.ixtaren.android.store.StoreLocatorZipCityActivity;
import com.ixtaren.android.tab.HomeActivity;

/** Job: pharmacy, from Home's Pharmacy button: categories, generics, add to list, locator. */
@RunWith(RobolectricTestRunner.class)
public class PharmacyTest
{
	/**
	 * Controllers in opening order; tearDown walks it backwards so a screen is destroyed before
	 * the screen that started it.
	 */
	private final List<ActivityController<?>> mOpened = new ArrayList<>();
	/**
	 * The pharmacy home screen that setUp reaches, from which each test taps its buttons.
	 */
	private PharmacyHomeActivity mHome;

	@Before
	public void setUp() throws Exception
	{
		TestServer.start();
		HomeActivity home = open(HomeActivity.class, new Intent());
		// Robolectric records started activities instead of launching them, so the next line takes
		// Home's intent and builds the screen from it, extras included.
		click(home, "Pharmacy");
		mHome = open(PharmacyHomeActivity.class, shadowOf(home).getNextStartedActivity());
	}

	@After
	public void tearDown()
	{
		for (int i = mOpened.size() - 1; i >= 0; i--)
		{
			// finish() comes before the lifecycle calls so each activity is already finishing when
			// destroy() runs.
			mOpened.get(i).get().finish();
			mOpened.get(i).pause().stop().destroy();
		}
	}

	@Test
	public void categoriesListTheirGenerics()
	{
		ListView categories = prescriptions();
		assertEquals("Antibiotics", text(categories.getChildAt(0), R.id.category_name));
		assertEquals("Blood Pressure", text(categories.getChildAt(1), R.id.category_name));
		assertEquals("Diabetes", text(categories.getChildAt(2), R.id.category_name));

		// Index 1 is Blood Pressure, the second category asserted above.
		ListView generics = generics(categories, 1);
		// The adapter's count holds every generic, where getChildAt only reaches rows that have
		// been laid out.
		assertEquals(2, generics.getAdapter().getCount());
		View row = generics.getChildAt(0);
		assertEquals("Lisinopril 10mg", text(row, R.id.generic_name));
		assertEquals("Form: Tablet", text(row, R.id.generic_form));
		assertEquals("Quantity: 30", text(row, R.id.generic_qty));
		assertEquals("Brand: Zestril", text(row, R.id.generic_brand));
	}

	@Test
	public void genericGoesToTheChosenListWithItsQuantity()
	{
		ShoppingList weekly = new ShoppingList();
		weekly.setName("Weekly");
		weekly.save(mHome);
		ShoppingList meds = new ShoppingList();
		meds.setName("Medicines");
		meds.save(mHome);

		ListView generics = generics(prescriptions(), 1);
		// Blood Pressure's second generic, which the stored item shows to be Atenolol 25mg.
		View row = generics.getChildAt(1);
		row.findViewById(R.id.add_ad).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.select_qtd_add_qtd).getVisibility());
		((Spinner)row.findViewById(R.id.select_qtd_ads_list_options)).setSelection(1);
		// Starting from 1, plus, plus and minus leave the count at 2.
		row.findViewById(R.id.select_qtd_plus_btn).performClick();
		row.findViewById(R.id.select_qtd_plus_btn).performClick();
		row.findViewById(R.id.select_qtd_minus_btn).performClick();
		assertEquals("2", text(row, R.id.select_qtd_ad_count));
		row.findViewById(R.id.select_qtd_ok_btn).performClick();

		assertEquals("Success! Product added to shopping list",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Read back from storage by list id, so this checks what was saved and not only what the
		// dialog reports.
		List<ShoppingListItem> items = ShoppingListItem.getAllItemsByList(meds.getId(), mHome);
		assertEquals(1, items.size());
		assertEquals("Atenolol 25mg", items.get(0).getName());
		assertEquals(2, items.get(0).getQuantity());
		// The spinner's selection sent the item to Medicines alone.
		assertTrue(ShoppingListItem.getAllItemsByList(weekly.getId(), mHome).isEmpty());
		// Bound to another generic, as when the list scrolls, the row comes without the open panel.
		assertEquals(View.GONE, generics.getAdapter().getView(0, row, generics).findViewById(R.id.select_qtd_add_qtd).getVisibility());
	}

	@Test
	public void categoryLeftWhileLoadingLeavesTheNextOneItsOwnGenerics()
	{
		ListView categories = prescriptions();
		// Position and id are both 1, the Blood Pressure row.
		categories.performItemClick(categories.getChildAt(1), 1, 1);
		// Built by hand with create() only, not through open(), so it never resumes, stays out of
		// mOpened and is torn down here.
		ActivityController<PharmacyListActivity> left = Robolectric.buildActivity(PharmacyListActivity.class,
				shadowOf((Activity)categories.getContext()).getNextStartedActivity()).create();
		left.get().finish();
		left.destroy();
		// Blood Pressure's answer comes once its screen is left.
		TestServer.idleUntil(() -> left.get().findViewById(R.id.connection_view).getVisibility() == View.GONE);
		// Amoxicillin belongs to Antibiotics, so the late Blood Pressure answer did not fill the
		// list opened next.
		assertEquals("Amoxicillin 500mg", text(generics(categories, 0).getChildAt(0), R.id.generic_name));
	}

	@Test
	public void pharmacyLocatorSearchesOnlyPharmacies()
	{
		click(mHome, "Pharmacy Locator");
		Intent search = shadowOf(mHome).getNextStartedActivity();
		assertEquals(StoreLocatorZipCityActivity.class.getName(), search.getComponent().getClassName());
		// The flag defaults to false, so true can only come from the intent.
		assertTrue(search.getBooleanExtra("only_pharmacy", false));
	}

	/** Taps $4 Prescriptions and waits for the categories. */
	private ListView prescriptions()
	{
		click(mHome, "$4 Prescriptions");
		PharmacyCategoriesActivity categories = open(PharmacyCategoriesActivity.class,
				shadowOf(mHome).getNextStartedActivity());
		ListView list = (ListView)categories.findViewById(android.R.id.list);
		// Three rows, one for each category the server returns.
		TestServer.idleUntil(() -> list.getChildCount() == 3);
		return list;
	}

	/** Taps category i and waits for its generics. */
	private ListView generics(ListView categories, int i)
	{
		// Position and id are both i.
		categories.performItemClick(categories.getChildAt(i), i, i);
		Activity from = (Activity)categories.getContext();
		PharmacyListActivity generics = open(PharmacyListActivity.class, shadowOf(from).getNextStartedActivity());
		ListView list = (ListView)generics.findViewById(android.R.id.list);
		TestServer.idleUntil(() -> list.getChildCount() > 0);
		return list;
	}

	private <T extends Activity> T open(Class<T> type, Intent intent)
	{
		// setup() takes the activity through create, start, resume and visible before it is
		// returned.
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		mOpened.add(c);
		return c.get();
	}

	private static String text(View parent, int id)
	{
		// Throws if the view has no child with this id or that child is not a TextView.
		return ((TextView)parent.findViewById(id)).getText().toString();
	}
}
