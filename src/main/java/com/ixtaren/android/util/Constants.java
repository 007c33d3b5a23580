/*
 * Groups string constants for an external service: client id, client secret, callback address and
 * a nearby-venue category id.
 */
package com.ixtaren.android.util;

public class Constants {
	
	public static final String FOURSQUARE_CLIENT_ID = "YOUR_FOURSQUARE_CLIENT_ID";
	public static final String FOURSQUARE_CLIENT_SECRET = "YOUR_FOURSQUARE_CLIENT_SECRET";
	public static final String FOURSQUARE_CALLBACK_URL = "http://www.grocer.example/callback";
	public static final String FOURSQUARE_NEARBY_CATEGORY = "4bf58dd8d48988d118951735";
}
