package com.ixtaren.android.util;

import android.content.Context;

import com.ixtaren.android.IxtaRenApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class ApplicationHttpClient {
	private static final String BASE_URL = System.getProperty("backend.url", "http://app-backend.example/");
	private static AsyncHttpClient mClient = new AsyncHttpClient();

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
