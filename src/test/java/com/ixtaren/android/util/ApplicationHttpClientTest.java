package com.ixtaren.android.util;

import static org.junit.Assert.assertTrue;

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
	@Test
	public void answerWaitingForTheMainThreadSurvivesAGarbageCollection() throws Exception
	{
		TestServer.start();
		final AtomicBoolean answered = new AtomicBoolean();
		ApplicationHttpClient.get("specialoffers/getSpecialOffers", new RequestParams(), new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(String response)
			{
				answered.set(true);
			}
		});
		for (int i = 0; i < 30; i++)
		{
			Thread.sleep(100);
			System.gc();
		}
		TestServer.idleUntil(answered::get);
		assertTrue(answered.get());
	}
}
