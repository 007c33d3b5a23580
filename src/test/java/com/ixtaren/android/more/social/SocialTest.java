/*
 * Tests the social screens against the stub server: the Facebook feed and share, the Twitter
 * timeline with retweet and quote, YouTube videos, and Foursquare login, venues and check-in.
 * setUp keeps the server's base URL for building expected links and redirected endpoints. The
 * tests make failures by pointing the "graph.url" or "foursquare.url" system property at an
 * unknown path, restoring it in finally, or by setting a screen's static field through reflection.
 * Lists page in as they are scrolled, and a loading footer stays until an empty page ends paging.
 * SocialArea's static lists collect what reached the server, so the tests read their last entry or
 * use contains().
 */
package com.ixtaren.android.more.social;

import static com.ixtaren.android.TestServer.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.simpleframework.xml.core.Persister;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtaren.android.R;
import com.ixtaren.android.Screens;
import com.ixtaren.android.TestServer;
import com.ixtaren.android.app.FoursquareWebViewActivity;
import com.ixtaren.android.tab.MoreActivity;
import com.ixtaren.android.youtube.YouTubeVideo;
import com.ixtaren.stubserver.SocialArea;

import fi.foyt.foursquare.api.entities.CompactVenue;

/** The social jobs: Facebook feed and share, Twitter timeline, YouTube videos, Foursquare check-in. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest
{
	@Rule
	public final Screens mScreens = new Screens();
	private String mServer;

	@Before
	public void setUp() throws Exception
	{
		mServer = TestServer.start().url();
	}

	@Test
	public void facebookFeedPagesOpensAPostAndShares()
	{
		// More is started without an intent. Each social screen is then built from the intent its
		// caller recorded, not started by the framework.
		MoreActivity more = mScreens.start(MoreActivity.class, null);
		click(more, "Social Media");
		FacebookActivity facebook = mScreens.start(FacebookActivity.class, shadowOf(more).getNextStartedActivity());
		ListView list = (ListView)facebook.findViewById(android.R.id.list);
		// The first page holds 20 rows, and scrolling to the end brings the total to 25.
		TestServer.idleUntil(() -> rows(list) == 20);
		View first = row(list, 0);
		assertEquals("GroceryCo", text(first, R.id.social_name));
		assertEquals("35 minutes ago", text(first, R.id.social_date));
		assertEquals("Fresh strawberries just arrived in every store this morning!", text(first, R.id.social_text));
		scrollToEnd(list, 25);

		// The view is null because only the position matters for opening the details of post 0.
		list.performItemClick(null, 0, 0);
		FacebookDetailsActivity details = mScreens.start(FacebookDetailsActivity.class, shadowOf(facebook).getNextStartedActivity());
		assertEquals("Fresh strawberries just arrived in every store this morning!", text(details.getWindow().getDecorView(), R.id.social_text));
		click(details, "Share");
		awaitDialog("Message shared in your Facebook wall!");
		assertEquals("Fresh strawberries just arrived in every store this morning!",
				SocialArea.FEED_POSTS.get(SocialArea.FEED_POSTS.size() - 1).get("caption"));

		// The social menu switches between the four screens.
		RoboMenu menu = new RoboMenu(details);
		// The menu is inflated into a RoboMenu so that the order of its items can be checked. The
		// clicks go through the shadow, which records the screen each one starts.
		details.onCreateOptionsMenu(menu);
		int[] items = { R.id.menu_facebook, R.id.menu_twitter, R.id.menu_youtube, R.id.menu_foursquare };
		Class<?>[] screens = { FacebookActivity.class, TwitterActivity.class, YoutubeActivity.class, FoursquareActivity.class };
		for (int i = 0; i < items.length; i++)
		{
			assertEquals(items[i], menu.getItem(i).getItemId());
			shadowOf(details).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void facebookRetriesAfterTheGraphRefuses()
	{
		String graph = System.getProperty("graph.url");
		// Only the property is changed. The screen reads the graph address when it loads, so this
		// first load fails.
		System.setProperty("graph.url", mServer + "graph/unknown/");
		FacebookActivity facebook = mScreens.start(FacebookActivity.class, new Intent(RuntimeEnvironment.getApplication(), FacebookActivity.class));
		try
		{
			TestServer.idleUntil(() -> "Unable to receive the updates, Please try again later."
					.equals(text(facebook.getWindow().getDecorView(), R.id.message)));
		}
		finally
		{
			// The property is restored even if the wait times out, so Retry, and any later test,
			// uses the working address.
			System.setProperty("graph.url", graph);
		}
		click(facebook, "Retry");
		ListView list = (ListView)facebook.findViewById(android.R.id.list);
		// A successful retry both fills the first page and hides the connection view.
		TestServer.idleUntil(() -> rows(list) == 20 && facebook.findViewById(R.id.connection_view).getVisibility() == View.GONE);
	}

	@Test
	public void twitterTimelinePagesAndRetweetsAndQuotes()
	{
		TwitterActivity twitter = mScreens.start(TwitterActivity.class, new Intent(RuntimeEnvironment.getApplication(), TwitterActivity.class));
		ListView list = (ListView)twitter.findViewById(android.R.id.list);
		TestServer.idleUntil(() -> rows(list) == 20);
		assertEquals("Example Store", text(row(list, 0), R.id.social_name));
		assertEquals("12 minutes ago", text(row(list, 0), R.id.social_date));
		scrollToEnd(list, 25);

		list.performItemClick(null, 0, 0);
		TwitterDetailsActivity details = mScreens.start(TwitterDetailsActivity.class, shadowOf(twitter).getNextStartedActivity());
		String tweet = "Fresh strawberries are in! Stop by any GroceryCo store today.";
		assertEquals(tweet, text(details.getWindow().getDecorView(), R.id.social_text));
		click(details, "Retweet");
		awaitDialog("Tweet sent");
		// The retweet reaches the server with the tweet's id. A second retweet of the same post is
		// refused.
		assertTrue(SocialArea.RETWEETS.contains("300125"));
		click(details, "Retweet");
		awaitDialog("You can't tweet the same post twice!");
		click(details, "Quote");
		awaitDialog("Tweet quote sent");
		// A quote is sent as the original text, wrapped in quotes and prefixed with "@" and the
		// author name.
		assertTrue(SocialArea.STATUSES.contains("\"@Example Store: " + tweet + "\""));

		// The second tweet is too long to quote.
		list.performItemClick(null, 1, 1);
		TwitterDetailsActivity longer = mScreens.start(TwitterDetailsActivity.class, shadowOf(twitter).getNextStartedActivity());
		click(longer, "Quote");
		awaitDialog("Your tweet cannot have more than 140 characters.");
	}

	@Test
	public void twitterRetryLoadsTheFirstPageEvenWhenRecreatedMeanwhile() throws Exception
	{
		// The backend names an account Twitter does not know, then one it knows.
		setStatic(TwitterActivity.class, "mAccount", "NoSuchAccount");
		TwitterActivity twitter = mScreens.start(TwitterActivity.class, new Intent(RuntimeEnvironment.getApplication(), TwitterActivity.class));
		TestServer.idleUntil(() -> "Unable to retrieve the updates, Please try again later."
				.equals(text(twitter.getWindow().getDecorView(), R.id.message)));
		setStatic(TwitterActivity.class, "mAccount", "ExampleStore");
		click(twitter, "Retry");
		// Recreated while that first page loads.
		ListView list = (ListView)mScreens.recreate(twitter).findViewById(android.R.id.list);
		TestServer.idleUntil(() -> rows(list) == 20);
		assertEquals("Example Store", text(row(list, 0), R.id.social_name));
	}

	@Test
	public void youtubeVideosPageToTheEndAndOpenTheVideo()
	{
		YoutubeActivity youtube = mScreens.start(YoutubeActivity.class, new Intent(RuntimeEnvironment.getApplication(), YoutubeActivity.class));
		ListView list = (ListView)youtube.findViewById(android.R.id.list);
		// YouTube pages hold 10 rows, and all 13 are in once scrolling has reached the end.
		TestServer.idleUntil(() -> rows(list) == 10);
		View first = row(list, 0);
		assertEquals("Strawberry Shortcake in 5 Minutes", text(first, R.id.social_name));
		assertEquals("1001 views", text(first, R.id.youtube_views));
		assertEquals("01:01", text(first, R.id.youtube_duration));
		assertEquals("GroceryCoTV", text(first, R.id.youtube_user));
		scrollToEnd(list, 13);

		list.performItemClick(null, 0, 0);
		YoutubeDetailsActivity details = mScreens.start(YoutubeDetailsActivity.class, shadowOf(youtube).getNextStartedActivity());
		WebView web = (WebView)details.findViewById(R.id.web);
		// The embed address is built on the server's base URL, from the first video's id.
		assertEquals(mServer + "youtube/embed/gc001?version=3&fs=1", shadowOf(web).getLastLoadedUrl());
		assertEquals("A quick dessert with fresh strawberries.", text(details.getWindow().getDecorView(), R.id.youtube_text));
	}

	@Test
	public void youtubeKeepsPagingAndTheVideoWhenRecreated()
	{
		YoutubeActivity youtube = mScreens.start(YoutubeActivity.class, new Intent(RuntimeEnvironment.getApplication(), YoutubeActivity.class));
		TestServer.idleUntil(() -> rows((ListView)youtube.findViewById(android.R.id.list)) == 10);
		// Recreated after the first page only: paging goes on from page 2.
		YoutubeActivity again = mScreens.recreate(youtube);
		ListView list = (ListView)again.findViewById(android.R.id.list);
		scrollToEnd(list, 13);

		list.performItemClick(null, 0, 0);
		// The details screen is recreated straight after starting, and the new instance must load
		// the same embed URL.
		YoutubeDetailsActivity details = mScreens.recreate(mScreens.start(YoutubeDetailsActivity.class, shadowOf(again).getNextStartedActivity()));
		assertEquals(mServer + "youtube/embed/gc001?version=3&fs=1", shadowOf((WebView)details.findViewById(R.id.web)).getLastLoadedUrl());
	}

	@Test
	public void youtubeSaysSoWhenTheChannelHasNoVideos() throws Exception
	{
		// Reflection points the screen at a channel whose feed the stub returns empty.
		setStatic(YoutubeActivity.class, "mChannelAuthor", "NoVideosTV");
		YoutubeActivity youtube = mScreens.start(YoutubeActivity.class, new Intent(RuntimeEnvironment.getApplication(), YoutubeActivity.class));
		TestServer.idleUntil(() -> "No videos found.".equals(text(youtube.getWindow().getDecorView(), R.id.message)));
	}

	@Test
	public void youtubeThumbnailWithoutANameIsPassedOver() throws Exception
	{
		String entry = "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:media='http://search.yahoo.com/mrss/'"
				+ " xmlns:yt='http://gdata.youtube.com/schemas/2007'><media:group><media:thumbnail url='start.jpg'/>"
				+ "<media:thumbnail url='default.jpg' yt:name='default'/><media:content url='v' yt:format='5'/></media:group></entry>";
		// The first thumbnail has no yt:name, so it is passed over for the one named "default".
		assertEquals("default.jpg", new Persister().read(YouTubeVideo.class, entry).getThumbnailUrl());
	}

	@Test
	public void foursquareLogsInListsNearbyStoresAndChecksIn() throws Exception
	{
		// GPS is on and network is off, so venue search waits for the GPS fix simulated later.
		LocationManager locations = gps(true);
		FoursquareActivity foursquare = mScreens.start(FoursquareActivity.class, new Intent(RuntimeEnvironment.getApplication(), FoursquareActivity.class));
		// With no stored token, the screen starts the login page for a result as soon as it is
		// created.
		ShadowActivity.IntentForResult login = shadowOf(foursquare).getNextStartedActivityForResult();
		FoursquareWebViewActivity page = mScreens.start(FoursquareWebViewActivity.class, login.intent);
		WebView web = (WebView)page.findViewById(R.id.webview);
		String loginUrl = shadowOf(web).getLastLoadedUrl();
		assertTrue(loginUrl.startsWith(mServer + "foursquare/oauth2/authenticate?"));

		// The page signs in and redirects to the callback with the token: the WebView's part.
		HttpURLConnection connection = (HttpURLConnection)new URL(loginUrl).openConnection();
		// Redirects are not followed, so the Location header holds the callback URL that carries
		// the token.
		connection.setInstanceFollowRedirects(false);
		String redirect = connection.getHeaderField("Location");
		// The redirect is handed to the WebViewClient as the WebView would hand it. Seeing the
		// callback, the page stores the token and finishes.
		shadowOf(web).getWebViewClient().onPageStarted(web, redirect, null);
		assertTrue(page.isFinishing());
		// The token is everything after "#access_token=", which is 14 characters long.
		assertEquals(redirect.substring(redirect.indexOf("#access_token=") + 14),
				PreferenceManager.getDefaultSharedPreferences(foursquare).getString("foursquare_token", null));
		// The result is delivered as canceled with no data. The test then expects venues to load,
		// using the token the page stored.
		shadowOf(foursquare).receiveResult(login.intent, Activity.RESULT_CANCELED, null);

		// The venue search runs on this fix, which sits near both stub stores.
		shadowOf(locations).simulateLocation(fix(39.7810, -89.6490));
		ListView list = (ListView)foursquare.findViewById(android.R.id.list);
		TestServer.idleUntil(() -> list.getCount() == 2);
		assertEquals("GroceryCo Springfield", text(row(list, 0), R.id.venue_name));
		assertEquals("100 Main St", text(row(list, 0), R.id.venue_address));
		assertEquals("GroceryCo Shelbyville", text(row(list, 1), R.id.venue_name));

		list.performItemClick(row(list, 0), 0, 0);
		FoursquareDetailsActivity details = mScreens.start(FoursquareDetailsActivity.class, shadowOf(foursquare).getNextStartedActivity());
		View screen = details.getWindow().getDecorView();
		TestServer.idleUntil(() -> "GroceryCo Springfield".equals(text(screen, R.id.venue_name)));
		assertEquals("GroceryCo Springfield", text(screen, R.id.venue_name));
		assertEquals("100 Main St Springfield IL, 62701", text(screen, R.id.venue_address));
		assertEquals("Check in and get 10% off fresh produce today", text(screen, R.id.venue_special_offer));
		assertEquals("3 people here", text(screen, R.id.is_here_count));
		// Three people are here, so the fourth avatar slot is INVISIBLE.
		assertEquals(View.INVISIBLE, details.findViewById(R.id.is_here_four).getVisibility());
		click(details, "Check in");
		awaitDialog("You're Checked In at GroceryCo Springfield");
		// The check-in reaches the server with the venue id of the first store.
		assertEquals("4c5f0a1b2d3e4f5a6b7c0101", SocialArea.CHECKINS.get(SocialArea.CHECKINS.size() - 1));
	}

	@Test
	public void foursquareAsksToLogInAgainWhenTheLoginIsLeft()
	{
		FoursquareActivity foursquare = mScreens.start(FoursquareActivity.class, new Intent(RuntimeEnvironment.getApplication(), FoursquareActivity.class));
		ShadowActivity.IntentForResult login = shadowOf(foursquare).getNextStartedActivityForResult();
		FoursquareWebViewActivity page = mScreens.start(FoursquareWebViewActivity.class, login.intent);
		page.onBackPressed();
		// The page's own result code and intent are passed back, as leaving it with Back produces
		// them.
		shadowOf(foursquare).receiveResult(login.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		awaitDialog("Please, login before checkin Foursquare.");
		assertEquals(View.VISIBLE, foursquare.findViewById(R.id.venues_not_found_text).getVisibility());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A frame lets the button's posted work run, and that work starts the login page again.
		frame();
		assertEquals(FoursquareWebViewActivity.class.getName(),
				shadowOf(foursquare).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void foursquareNeedsLocationServices()
	{
		// A stored token skips the login, so the location check is reached.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("foursquare_token", "t").commit();
		// Both providers are off, and the message is asserted straight after start without idling.
		gps(false);
		FoursquareActivity foursquare = mScreens.start(FoursquareActivity.class, new Intent(RuntimeEnvironment.getApplication(), FoursquareActivity.class));
		assertEquals("Sorry... You need to turn on location services.", text(foursquare.getWindow().getDecorView(), R.id.message));
	}

	@Test
	public void foursquareRetriesAfterTheSearchFails()
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("foursquare_token", "t").commit();
		LocationManager locations = gps(true);
		String api = System.getProperty("foursquare.url");
		System.setProperty("foursquare.url", mServer + "unknown/");
		FoursquareActivity foursquare = mScreens.start(FoursquareActivity.class, new Intent(RuntimeEnvironment.getApplication(), FoursquareActivity.class));
		try
		{
			// The fix arrives while the property still points at the unknown path, so this search
			// fails.
			shadowOf(locations).simulateLocation(fix(39.7810, -89.6490));
			TestServer.idleUntil(() -> "Sorry... There was an error trying to find the stores. Please try again."
					.equals(text(foursquare.getWindow().getDecorView(), R.id.message)));
		}
		finally
		{
			System.setProperty("foursquare.url", api);
		}
		click(foursquare, "Retry");
		// Retry waits for a new fix, so one is simulated after the address has been restored.
		shadowOf(locations).simulateLocation(fix(39.7810, -89.6490));
		ListView list = (ListView)foursquare.findViewById(android.R.id.list);
		TestServer.idleUntil(() -> list.getCount() == 2);

		// A venue with no name or address does not keep the texts of the row it reuses.
		FoursquareActivity.validVenues.add(new CompactVenue());
		// Row 0 is passed as convertView, so the adapter fills a view that already holds a real
		// venue's texts.
		View reused = list.getAdapter().getView(2, row(list, 0), list);
		assertEquals("", text(reused, R.id.venue_name));
		assertEquals("", text(reused, R.id.venue_address));
	}

	@Test
	public void foursquareKeepsLoadingWhenTurned()
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("foursquare_token", "t").commit();
		LocationManager locations = gps(true);
		// The screen is turned before any fix arrives, and the fix is delivered to the turned
		// instance.
		FoursquareActivity foursquare = mScreens.turn(mScreens.start(FoursquareActivity.class, new Intent(RuntimeEnvironment.getApplication(), FoursquareActivity.class)));
		shadowOf(locations).simulateLocation(fix(39.7810, -89.6490));
		ListView list = (ListView)foursquare.findViewById(android.R.id.list);
		TestServer.idleUntil(() -> list.getCount() == 2);
	}

	@Test
	public void foursquareShowsAStoreWithNobodyHereAndACheckInThatFails()
	{
		// Reflection is not needed here: the static venue id is set directly, and the details
		// screen loads that venue on start.
		FoursquareDetailsActivity.venueId = "4c5f0a1b2d3e4f5a6b7c0102";
		FoursquareDetailsActivity details = mScreens.start(FoursquareDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(), FoursquareDetailsActivity.class));
		TestServer.idleUntil(() -> "GroceryCo Shelbyville".equals(text(details.getWindow().getDecorView(), R.id.venue_name)));
		// Nobody is at this venue, so the whole "is here" section is GONE.
		assertEquals(View.GONE, details.findViewById(R.id.foursquare_is_here).getVisibility());
		String api = System.getProperty("foursquare.url");
		System.setProperty("foursquare.url", mServer + "unknown/");
		try
		{
			click(details, "Check in");
			awaitDialog("Error. Try Again.");
		}
		finally
		{
			System.setProperty("foursquare.url", api);
		}
	}

	/** Data rows the list has been told of, its loading footer left out. */
	private static int rows(ListView list)
	{
		// getCount includes footers, so the loading footer is taken off the count. For example, 21
		// with a footer gives 20 rows.
		return list.getCount() - list.getFooterViewsCount();
	}

	/** Scrolls to the last row until the list holds all rows, then once more: the empty page ends paging. */
	private static void scrollToEnd(ListView list, int all)
	{
		TestServer.idleUntil(() -> {
			// Selecting the last row reaches the list's end, and a frame lets that end request the
			// next page. This repeats until all rows are in.
			list.setSelection(rows(list) - 1);
			frame();
			return rows(list) == all;
		});
		// One more selection at the end asks for a page beyond the last. It comes back empty, and
		// the footer goes.
		list.setSelection(rows(list) - 1);
		TestServer.idleUntil(() -> {
			frame();
			return list.getFooterViewsCount() == 0;
		});
		// The empty page must add no rows.
		assertEquals(all, rows(list));
	}

	/** Lets the screen draw a frame (lays out what changed). */
	private static void frame()
	{
		// 20 ms of looper time runs the posted work, about one frame's worth, including pending
		// layout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** The row at the position, once the list has laid it out. */
	private static View row(ListView list, int position)
	{
		frame();
		// getChildAt counts from the first visible row, so the position is offset by it. The
		// result is null for a row that is not laid out.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String text(View view, int id)
	{
		return ((TextView)view.findViewById(id)).getText().toString();
	}

	private static void awaitDialog(String message)
	{
		// The dialog is polled until one exists and its message matches, because an older dialog
		// may still be the latest.
		TestServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
	}

	/** Sets a screen's static field: stands for what its backend lookup answered. */
	private static void setStatic(Class<?> type, String name, Object value) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// A null target sets a static field. setAccessible lets the test reach a private one.
		field.set(null, value);
	}

	private static LocationManager gps(boolean on)
	{
		LocationManager locations = (LocationManager)RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		// The network provider is always turned off, so only the GPS flag decides whether location
		// is available.
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		return locations;
	}

	private static Location fix(double latitude, double longitude)
	{
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// An accuracy of 20 m and the current time make the fix a recent, usable GPS fix.
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}
}
