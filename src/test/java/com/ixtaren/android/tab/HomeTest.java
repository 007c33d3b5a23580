/*
 * Tests HomeActivity's offers gallery and retry dialog, AsyncImageView downloads, the main menu
 * and the More buttons under Robolectric, with the TestServer started before each test. startHome
 * keeps the home's controller in mController so tearDown can finish and destroy it. The saved
 * store_code preference picks which offers home asks for: none gives three, 101 gives one, 102
 * gives none. Two tests use raw sockets: one holds the test server with an unfinished request so
 * answers arrive after a rotation, the other serves a cut image and then a whole one.
 */
package com.ixtaren.android.tab;

import static com.ixtaren.android.TestServer.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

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
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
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
import com.ixtaren.android.widget.AsyncImageView;

/**
 * Home's offers gallery and its taps, the main menu and the More menu.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest
{
	/**
	 * The last home started; tearDown closes only this one, so a test starting a second home first
	 * calls tearDown itself.
	 */
	private ActivityController<HomeActivity> mController;

	@Before
	public void setUp() throws Exception
	{
		TestServer.start();
	}

	@After
	public void tearDown()
	{
		// Stays null when a test never starts home, as moreButtonsOpenTheirScreens does.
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
		// The gallery shows once offers load; with no store saved there are three.
		TestServer.idleUntil(() -> gallery.getVisibility() == View.VISIBLE);
		assertEquals(3, gallery.getAdapter().getCount());

		// Offer 0 opens a web page with its url; offer 1 needs a store, so it opens
		// StoreLocatorActivity with "message" "1", the select-a-store prompt.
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
		// Store 101 has a single offer; getView builds its row directly so its text can be read.
		assertEquals(1, gallery.getAdapter().getCount());
		TextView name = (TextView)gallery.getAdapter().getView(0, null, gallery).findViewById(R.id.special_white_box_text);
		assertEquals("Store Special Apples", name.getText().toString());
		// Closes the first home before the second starts; the @After call later closes the second.
		tearDown();

		// Store 102 has no offers: the empty answer brings the retry dialog; Cancel shows the panel.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("store_code", "102").commit();
		HomeActivity empty = startHome();
		// Waits until the retry dialog is actually on screen, not just created.
		TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals("Unable to retrieve special offers.  Would you like to retry?",
				shadowOf(dialog).getMessage().toString());
		// Cancel leaves the error panel shown and the loading view hidden.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, empty.findViewById(R.id.gallery_error).getVisibility());
		assertEquals(View.GONE, empty.findViewById(R.id.gallery_loading).getVisibility());
	}

	/** A launch asks for the offers once; after a rotation while they load, only the live screen shows the retry. */
	@Test
	public void offersAskedOnceAndAnsweredOnTheLiveScreen() throws Exception
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("store_code", "102").commit();
		// Host and port of the test server, for a raw socket to it.
		URL url = new URL(TestServer.start().url());
		// A request whose body is still to come holds the server, so the answers come after the rotation.
		try (Socket hold = new Socket(url.getHost(), url.getPort()))
		{
			// Content-Length is 1 but no body byte is sent, so the server waits on this request.
			hold.getOutputStream().write(("POST /backend/specialoffers/getSpecialOffers HTTP/1.1\r\nHost: test\r\n"
					+ "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: 1\r\n\r\n").getBytes());
			PrintStream out = System.out;
			ByteArrayOutputStream log = new ByteArrayOutputStream();
			// Captures standard output while home starts so the log lines it prints can be
			// counted.
			System.setOut(new PrintStream(log, true));
			try
			{
				startHome();
			}
			finally
			{
				// Restores the real output even if startHome throws.
				System.setOut(out);
			}
			// split with -1 keeps trailing empty pieces, so pieces minus one is the count: one
			// request gives two pieces, hence exactly one request at launch.
			assertEquals(1, log.toString().split("get:specialoffers/getSpecialOffers", -1).length - 1);
			// Recreates home while its offers request is still waiting.
			mController.recreate();
			// The missing body byte releases the held request; reading waits for its answer, so
			// every answer comes after the rotation.
			hold.getOutputStream().write('x');
			hold.getInputStream().read();
		}
		HomeActivity home = mController.get();
		// Waits for a dialog owned by the recreated home, then checks every shown dialog belongs
		// to it and none to the destroyed one.
		TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null && owner(ShadowDialog.getLatestDialog()) == home);
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			assertSame(home, owner(dialog));
		}
	}

	private static Context owner(Dialog dialog)
	{
		Context context = dialog.getContext();
		// A dialog's context may wrap the activity, for instance in a theme wrapper; unwrapping
		// stops at the first Activity, or at a context that is not a wrapper.
		while (context instanceof ContextWrapper && !(context instanceof Activity))
		{
			context = ((ContextWrapper)context).getBaseContext();
		}
		return context;
	}

	/** An image URL already escaped loads; a download cut off is fetched again at the next load. */
	@Test
	public void escapedAndCutImageDownloads() throws Exception
	{
		HomeActivity home = startHome();
		AsyncImageView view = new AsyncImageView(home);
		// The view is added to home's window; its listener sets loaded when an image arrives.
		home.addContentView(view, new ViewGroup.LayoutParams(100, 100));
		AtomicBoolean loaded = new AtomicBoolean();
		view.setAsyncImageViewListener(v -> loaded.set(true));
		// The path holds an escaped underscore, %5F; the load must still succeed.
		view.setImageURL(TestServer.start().url() + "images/offer%5Fmilk.png");
		view.loadImage();
		TestServer.idleUntil(loaded::get);

		byte[] image = Files.readAllBytes(new File("stubs/data/images/offer_milk.png").toPath());
		AtomicInteger served = new AtomicInteger();
		// Port 0 takes any free port; backlog 5 on the loopback address only.
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
		{
			new Thread(() -> {
				// Serves exactly two connections: first half the image then a reset, then the
				// whole image.
				for (int i = 0; i < 2; i++)
				{
					try (Socket client = server.accept())
					{
						client.getInputStream().read(new byte[4096]);
						OutputStream body = client.getOutputStream();
						// Content-Length is always the full size, so the first answer falls short.
						body.write(("HTTP/1.0 200 OK\r\nContent-Length: " + image.length + "\r\n\r\n").getBytes());
						body.write(image, 0, i == 0 ? image.length / 2 : image.length);
						body.flush();
						Thread.sleep(100);
						// The first answer ends in a reset halfway, as when the connection drops.
						client.setSoLinger(i == 0, 0);
					}
					catch (Exception e)
					{
					}
					// Counted after each connection, however it ended.
					served.incrementAndGet();
				}
			}).start();
			// Reset so the final wait sees only the second download.
			loaded.set(false);
			view.setImageURL("http://127.0.0.1:" + server.getLocalPort() + "/cut.png");
			view.loadImage();
			// After the first, cut answer, the sleep lets that download fail; the next loadImage
			// must fetch again and finish.
			TestServer.idleUntil(() -> served.get() == 1);
			Thread.sleep(300);
			view.loadImage();
			TestServer.idleUntil(() -> served.get() == 2 && loaded.get());
		}
	}

	@Test
	public void mainMenuItemsOpenTheirScreens()
	{
		HomeActivity home = startHome();
		// Items and screens pair by index; every intent must carry FLAG_ACTIVITY_CLEAR_TOP, and
		// the shop item also the const_shop_url string.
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
		// Built outside mController, so this test closes it itself.
		ActivityController<MoreActivity> controller = Robolectric.buildActivity(MoreActivity.class).setup();
		Activity more = controller.get();
		// Labels and screens pair by index; click finds each button by its label.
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
