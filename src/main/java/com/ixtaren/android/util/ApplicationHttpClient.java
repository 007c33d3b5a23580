/*
 * Wraps one shared AsyncHttpClient in static get and post helpers that prefix relative paths with
 * a base URL taken from the backend.url system property, with a built-in default. Every request
 * passes through the overridden sendRequest, which keeps its response handler in mPending.
 * Finished entries are removed by a task posted to the main looper, so the removal runs after any
 * answer already queued there. Entries are swept only when a later request is sent.
 */
package com.ixtaren.android.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixtaren.android.IxtaRenApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

public class ApplicationHttpClient {
	private static final String BASE_URL = System.getProperty("backend.url", "http://app-backend.example/");
	/**
	 * android-async-http 1.4.4 holds a response handler only weakly until the main thread takes its
	 * answer, so a garbage collection in between loses the answer. Each handler is kept here until
	 * its request is done and the answer queued before then has been delivered.
	 */
	private static final Map<ResponseHandlerInterface, RequestHandle> mPending = new HashMap<ResponseHandlerInterface, RequestHandle>();
	private static AsyncHttpClient mClient = new AsyncHttpClient() {
		@Override
		protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
				String contentType, ResponseHandlerInterface responseHandler, Context context) {
			// A fresh BasicHttpContext around the shared one lets this request store its own
			// attributes while still reading the shared ones.
			RequestHandle request = super.sendRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
			synchronized (mPending) {
				for (final Map.Entry<ResponseHandlerInterface, RequestHandle> pending : mPending.entrySet()) {
					if (pending.getValue().isFinished()) {
						// Posting the removal instead of doing it here keeps the handler
						// referenced until the main thread has handled everything queued before
						// it.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								synchronized (mPending) {
									mPending.remove(pending.getKey());
								}
							}
						});
					}
				}
				// The map is keyed by handler, so reusing a handler replaces its earlier entry.
				mPending.put(responseHandler, request);
			}
			return request;
		}
	};

	/**
	 * Uses the application context, the same one cancelRequests cancels by; requests sent with
	 * another Context are not cancelled there.
	 */
	public static void get(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		System.out.println("get:" + url + "params: " + params.toString());
		mClient.get(IxtaRenApplication.getContext(), getAbsoluteUrl(url), params,
				responseHandler);
	}
	
	public static void get(Context ctx, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		System.out.println("get:" + url + "params: " + params.toString());
		mClient.get(ctx, getAbsoluteUrl(url), params, responseHandler);
	}

	public static void post(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		System.out.println("post: " + url + "params: " + params.toString());
		mClient.post(IxtaRenApplication.getContext(), getAbsoluteUrl(url), params, responseHandler);
	}
	
	/**
	 * Takes an absolute URL as given, without the base prefix or logging.
	 */
	public static void getFromExternal(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		mClient.get(IxtaRenApplication.getContext(), url, params, responseHandler);
	}

	public static String getAbsoluteUrl(String relativeUrl) {
		return BASE_URL + relativeUrl;
	}
	
	public static void cancelRequests() {
		mClient.cancelRequests(IxtaRenApplication.getContext(), true);
	}
}
