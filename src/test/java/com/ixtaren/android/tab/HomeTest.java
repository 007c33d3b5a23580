package com.ixtaren.android.tab;

import static com.ixtaren.android.TestServer.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import com.ixtaren.android.R;
import com.ixtaren.android.TestServer;
import com.ixtaren.android.app.WebViewActivity;
import com.ixtaren.android.more.ContactActivity;
import com.ixtaren.android.more.GiftCardActivity;
import com.ixtaren.android.more.NowWowCouponsActivity;
import com.ixtaren.android.more.StoreLocatorActivity;
import com.ixtaren.android.more.social.FacebookActivity;
import com.ixtaren.android.store.StoreLocatorHomeActivity;

/**
 * Home's offers gallery and its taps, the main menu and the More menu.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest
{
	private ActivityController<HomeActivity> mController;

	@Before
	public void setUp() throws Exception
	{
		TestServer.start();
	}

	@After
	public void tearDown()
	{
		if (mController != null)
		{
			mController.get().finish();
			mController.pause().stop().destroy();
		}
	}

	private HomeActivity startHome()
	{
		mController = Robolectric.buildActivity(HomeActivity.class).setup();
		return mController.get();
	}

	@Test
	public void offerTapsOpenThePageOrAskForAStore()
	{
		HomeActivity home = startHome();
		Gallery gallery = (Gallery)home.findViewById(R.id.gallery);
		TestServer.idleUntil(() -> gallery.getVisibility() == View.VISIBLE);
		assertEquals(3, gallery.getAdapter().getCount());

		gallery.performItemClick(null, 0, 0);
		Intent page = shadowOf(home).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://www.grocer.example/weekly", page.getStringExtra("url"));

		gallery.performItemClick(null, 1, 1);
		Intent prompt = shadowOf(home).getNextStartedActivity();
		assertEquals(StoreLocatorActivity.class.getName(), prompt.getComponent().getClassName());
		assertEquals("1", prompt.getStringExtra("message"));
	}

	@Test
	public void storeOffersAndEmptyListRetryDialog()
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("store_code", "101").commit();
		HomeActivity home = startHome();
		Gallery gallery = (Gallery)home.findViewById(R.id.gallery);
		TestServer.idleUntil(() -> gallery.getVisibility() == View.VISIBLE);
		assertEquals(1, gallery.getAdapter().getCount());
		TextView name = (TextView)gallery.getAdapter().getView(0, null, gallery).findViewById(R.id.special_white_box_text);
		assertEquals("Store Special Apples", name.getText().toString());
		tearDown();

		// Store 102 has no offers: the empty answer brings the retry dialog; Cancel shows the panel.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("store_code", "102").commit();
		HomeActivity empty = startHome();
		TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals("Unable to retrieve special offers.  Would you like to retry?",
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, empty.findViewById(R.id.gallery_error).getVisibility());
		assertEquals(View.GONE, empty.findViewById(R.id.gallery_loading).getVisibility());
	}

	@Test
	public void mainMenuItemsOpenTheirScreens()
	{
		HomeActivity home = startHome();
		int[] items = { R.id.menu_home, R.id.menu_list, R.id.menu_recipe, R.id.menu_shop, R.id.menu_more };
		Class<?>[] screens = { HomeActivity.class, ListActivity.class, RecipeActivity.class, WebViewActivity.class, MoreActivity.class };
		for (int i = 0; i < items.length; i++)
		{
			assertTrue(shadowOf(home).clickMenuItem(items[i]));
			Intent next = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
			if (items[i] == R.id.menu_shop)
			{
				assertEquals(home.getString(R.string.const_shop_url), next.getStringExtra("url"));
			}
		}
	}

	@Test
	public void moreButtonsOpenTheirScreens()
	{
		ActivityController<MoreActivity> controller = Robolectric.buildActivity(MoreActivity.class).setup();
		Activity more = controller.get();
		String[] labels = { "Gift Card", "NowWow Coupons", "Social Media", "Store Locator", "Contact Us" };
		Class<?>[] screens = { GiftCardActivity.class, NowWowCouponsActivity.class, FacebookActivity.class,
				StoreLocatorHomeActivity.class, ContactActivity.class };
		for (int i = 0; i < labels.length; i++)
		{
			click(more, labels[i]);
			assertEquals(screens[i].getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
		}
		more.finish();
		controller.pause().stop().destroy();
	}
}
