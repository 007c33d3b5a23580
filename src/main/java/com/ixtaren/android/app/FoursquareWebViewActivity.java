/*
 * Runs the Foursquare login in a WebView and captures the access token from the redirect URL. The
 * WebViewClient checks each page that starts loading for the token marker and saves the token in
 * the default shared preferences. When the stored foursquare_action is 1, it then checks in at the
 * stored venue and finishes with RESULT_CANCELED. A back press also returns RESULT_CANCELED, with
 * a backPressed extra, and the options menu comes from MainActivity.
 */
package com.ixtaren.android.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtaren.android.R;
import com.ixtaren.android.util.FoursquareIOHandler;

import fi.foyt.foursquare.api.FoursquareApi;
import fi.foyt.foursquare.api.FoursquareApiException;

public class FoursquareWebViewActivity extends MainActivity
{
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.foursquare_webview);
        
		// The base URL can be overridden with the foursquare.url system property. The redirect_uri
		// is the same callback that is given to FoursquareApi below.
		String url = System.getProperty("foursquare.url", "https://foursquare.com/") + "oauth2/authenticate?client_id=YOUR_FOURSQUARE_CLIENT_ID&response_type=token&redirect_uri=http://www.grocer.example/callback";
		final WebView webview = (WebView)findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY); 
        webview.setWebViewClient(new WebViewClient() 
        {
        	@Override
        	public void onPageStarted(WebView view, String url, Bitmap favicon)
        	{
        		String fragment = "#access_token=";
            	// The token sits in the URL fragment, and everything after the marker is taken up
            	// to the end of the URL. For example, ...callback#access_token=abc gives abc.
            	int start = url.indexOf(fragment);
            	if (start > -1) 
            	{
            		// Get the accessToken directly from the URL
            	    String accessToken = url.substring(start + fragment.length(), url.length());

            	    // Save token in shared preferences
            	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FoursquareWebViewActivity.this);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("foursquare_token", accessToken);
                    editor.commit();
            	    
                    // Check if we're supposed to check in after authentication
                    if(prefs.getInt("foursquare_action", 0) == 1)
                    {
	        			// Create the Foursquare api instance
	        			FoursquareApi foursquareApi = new FoursquareApi("YOUR_FOURSQUARE_CLIENT_ID", 
	    	        			                            "YOUR_FOURSQUARE_CLIENT_SECRET", 
	    	        			                            "http://www.grocer.example/callback", new FoursquareIOHandler());
	    	        	
	    	        			// Check into Foursquare using stored venue id
	    	        			try
	    	        		    {
	        			            // The token must be set before checkinsAdd, which sends the
	        			            // check-in under that login.
	        			            foursquareApi.setoAuthToken(accessToken);
	        			    	    // The venue id falls back to an empty string when none was
	        			    	    // stored.
	        			    	    foursquareApi.checkinsAdd(prefs.getString("foursquare_venue_id", ""), 
	        			    	                  null, 
	        			    	                  null, 
	        			    	                  "public", 
	        			    	                  null, 
	        			    	                  null, 
	        			    	                  null, 
	        			    	                  null);
	    	        		    }
	    	        		    catch (FoursquareApiException e)
	    	        		    {
	    	        			    // A failed check-in is only printed, and the activity still
	    	        			    // finishes below.
	    	        			    e.printStackTrace();
	    	                    }
	    	        			
	    	        			// Return to the calling activity
	    	            		setResult(Activity.RESULT_CANCELED);
	    	        			// This runs only when foursquare_action is 1. Otherwise the token
	    	        			// is saved and the page stays open.
	    	        			finish();
	    	        			
	    	            		// Make webview disappear when done
	    	            		WebView webView = (WebView)findViewById(R.id.webview);
	    	            		webView.setVisibility(View.GONE);
                    }
            	}
        	}
        });
        
        // Load the url
        webview.loadUrl(url);
    }
    
    
    @Override
	public void onBackPressed()
    {
    	// Create result intent and send it back to previous activity
    	Intent i = new Intent();
    	// The backPressed extra lets the caller tell a user cancel from the RESULT_CANCELED sent
    	// after a check-in, which carries no intent.
    	i.putExtra("backPressed", true);
    	setResult(Activity.RESULT_CANCELED, i);
    	// The result is set before super.onBackPressed, which finishes the activity, so the caller
    	// receives it.
    	super.onBackPressed();
    }
}
