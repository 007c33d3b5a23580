package com.ixtaren.android.more.social;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtaren.android.R;
import com.ixtaren.android.app.SocialActivity;
import com.ixtaren.android.util.GoogleAnalyticsSessionManager;
import com.ixtaren.android.util.Utils;
import com.ixtaren.android.widget.ApplicationTextView;
import com.ixtaren.android.youtube.YouTubeVideo;

/**
 * "YouTube Details" activity. Displays the details of a selected YouTube video.
 */
public class YoutubeDetailsActivity extends SocialActivity {
	/**
	 * Set by YoutubeActivity before this activity starts. It is read in onCreate on every
	 * creation, including recreation. When it is null (the process was killed meanwhile) the
	 * screen finishes at once.
	 */
	public static YouTubeVideo youtubeVideo;
	private WebView mWebView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_youtube_details);
				
		((ApplicationTextView)findViewById(R.id.header_title)).setText("YouTube");

		mWebView = (WebView) findViewById(R.id.web);
		if (youtubeVideo == null) {
			finish();
			return;
		}

		// The page is configured and loaded on every creation: a recreated web view starts blank.
		setupWebView();
		// Appends with "&", so the video URL is expected to already carry a query string.
		mWebView.loadUrl(youtubeVideo.getVideoUrl() + "&fs=1");
		
		Utils.setViewText((TextView) findViewById(R.id.youtube_text), youtubeVideo.getDescription());

		// Counted once per visit. This pairs with the decrement in onDestroy when finishing.
		if (savedInstanceState == null) {
			GoogleAnalyticsSessionManager.getInstance().incrementActivityCount();
			GoogleAnalyticsTracker.getInstance().trackPageView("/Youtube Detail Screen");
		}
	}

	@Override
	protected void onDestroy() {
		if (isFinishing()) {
			// Replaces the video page when leaving so its playback does not continue.
			mWebView.loadUrl("about:blank");
			GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
		}

		super.onDestroy();
	}
	
	/**
	 * Called when a configuration change occurs. No special handling is done here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Configures the web view.
	 */
	private void setupWebView() {
		WebSettings settings = mWebView.getSettings();
		settings.setPluginsEnabled(true);
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(false);
		settings.setSupportZoom(false);
		settings.setPluginState(WebSettings.PluginState.ON);
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.setBackgroundColor(Color.BLACK);
	}
}
