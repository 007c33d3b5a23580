package com.ixtaren.android.util;

import fi.foyt.foursquare.api.io.DefaultIOHandler;
import fi.foyt.foursquare.api.io.Method;
import fi.foyt.foursquare.api.io.MultipartParameter;
import fi.foyt.foursquare.api.io.Response;

/**
 * Sends the Foursquare client's API requests to the foursquare.url setting (default the API's own
 * address); the client has no other way to change its address.
 */
public class FoursquareIOHandler extends DefaultIOHandler
{
	private static final String API_URL = "https://api.foursquare.com/v2/";

	@Override
	public Response fetchData(String url, Method method)
	{
		return super.fetchData(rewrite(url), method);
	}

	@Override
	public Response fetchDataMultipartMime(String url, MultipartParameter... parameters)
	{
		return super.fetchDataMultipartMime(rewrite(url), parameters);
	}

	private static String rewrite(String url)
	{
		return url.startsWith(API_URL) ? System.getProperty("foursquare.url", API_URL) + url.substring(API_URL.length()) : url;
	}
}
