package com.ixtaren.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtaren.stubserver.StubServer;

/**
 * Starts the replacement server once for all tests of a sandbox, points the address settings at it, and idles
 * the main looper while the answers arrive.
 */
public final class TestServer
{
	private static StubServer sServer;

	public static synchronized StubServer start() throws Exception
	{
		if (sServer == null)
		{
			sServer = new StubServer(0, new File("stubs/data"));
		}
		// Each Robolectric sandbox loads its own copy of this class and server, so the settings
		// are pointed at this sandbox's server on every call.
		String url = sServer.url();
		System.setProperty("backend.url", url + "backend/");
		System.setProperty("youtube.url", url + "youtube/feeds/api/videos/");
		System.setProperty("graph.url", url + "graph/");
		System.setProperty("foursquare.url", url + "foursquare/");
		System.setProperty("twitter4j.restBaseURL", url + "twitter/1.1/");
		return sServer;
	}

	/** Runs the main looper until the condition holds, failing after thirty seconds. */
	public static void idleUntil(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
			{
				return;
			}
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		fail("condition not met in time");
	}

	/** Taps the view that shows the label, as the user does. */
	public static void click(Activity activity, String label)
	{
		View view = find(activity.getWindow().getDecorView(), label);
		if (view == null)
		{
			fail("no view shows " + label);
		}
		view.performClick();
	}

	/** The first view under view that shows the text, or null. */
	public static View find(View view, String label)
	{
		if (view instanceof TextView && label.equals(((TextView)view).getText().toString()))
		{
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
		{
			View found = find(((ViewGroup)view).getChildAt(i), label);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}
}
