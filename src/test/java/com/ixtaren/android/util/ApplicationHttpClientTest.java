/*
 * Starts the local test server and sends one backend GET and one video request whose handlers only
 * set flags, then forces repeated garbage collections before idling until both flags are set.
 */
package com.ixtaren.android.util;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ixtaren.android.TestServer;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

@RunWith(RobolectricTestRunner.class)
public class ApplicationHttpClientTest
{
	/** A backend answer and a YouTube page, each waiting for the main thread through a garbage collection. */
	@Test
	public void answersWaitingForTheMainThreadSurviveAGarbageCollection() throws Exception
	{
		TestServer.start();
		final AtomicBoolean answered = new AtomicBoolean(), videos = new AtomicBoolean();
		ApplicationHttpClient.get("specialoffers/getSpecialOffers", new RequestParams(), new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(String response)
			{
				answered.set(true);
			}
		});
		new ResourceParser().getYoutubeVideos(1, 10, "GroceryCoTV", new ResourceParser.ResourceParserHandler()
		{
			@Override
			public void onSuccess(Object resource)
			{
				videos.set(true);
			}

			@Override
			public void onFailure(Throwable e)
			{
			}
		});
		// Thirty rounds of a 100 ms sleep plus System.gc() give the collector about three seconds
		// to reclaim handlers held only by pending work.
		for (int i = 0; i < 30; i++)
		{
			Thread.sleep(100);
			System.gc();
		}
		// Both onSuccess callbacks must run; onFailure sets nothing, so a failed video request
		// leaves videos false.
		TestServer.idleUntil(() -> answered.get() && videos.get());
	}
}
