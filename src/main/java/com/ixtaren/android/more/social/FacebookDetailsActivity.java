/*
 * Displays one Facebook post with its full text, the author's image or a placeholder, the author
 * name and the post's age, and lets the user share it. The share button logs an analytics event,
 * builds a fixed message with the post's text as caption and a fixed page link, and opens
 * SocialFacebook's feed dialog. Its success and Facebook-error callbacks each show an alert
 * through runOnUiThread. onDestroy clears the static post when the screen finishes.
 */
package com.ixtaren.android.more.social;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.FacebookFeed;
import com.facebook.android.SocialFacebook;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtaren.android.R;
import com.ixtaren.android.app.SocialActivity;
import com.ixtaren.android.util.GoogleAnalyticsSessionManager;
import com.ixtaren.android.util.Utils;
import com.ixtaren.android.widget.ApplicationTextView;
import com.ixtaren.android.widget.AsyncImageView;

import java.util.Date;

/**
 * Shows the single post stored in facebookFeed. The field must be set before this activity starts;
 * when it is null (the process was killed meanwhile) the screen finishes at once.
 */
public class FacebookDetailsActivity extends SocialActivity {

	public static FacebookFeed facebookFeed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (facebookFeed == null) {
			finish();
			// Returning stops the rest of onCreate from reading the null post.
			return;
		}
		setContentView(R.layout.social_facebook_details);
		((ApplicationTextView)findViewById(R.id.header_title)).setText("Facebook");
		
    	Utils.setViewText((TextView)findViewById(R.id.social_text), facebookFeed.getMessage().trim());
    	
    	AsyncImageView image = (AsyncImageView) findViewById(R.id.image);
		ImageView noImage = (ImageView) findViewById(R.id.no_image);
		
		if (facebookFeed.getUserImageUrl() == null) {
			image.setVisibility(View.GONE);
			noImage.setVisibility(View.VISIBLE);
		} else {
			image.setImageURL(facebookFeed.getUserImageUrl());
			image.loadImage();
			
			noImage.setVisibility(View.GONE);
			image.setVisibility(View.VISIBLE);
		}
		
		Date now = new Date();
		// With hour resolution, a post 30 minutes old is reported as 0 hours ago here, while its
		// list row shows it in minutes.
		String dateToShow = DateUtils.getRelativeTimeSpanString(facebookFeed.getCreationDate().getTime(),now.getTime(),DateUtils.HOUR_IN_MILLIS, DateUtils.FORMAT_NUMERIC_DATE).toString();
		
		Utils.setViewText((TextView)findViewById(R.id.social_name), facebookFeed.getUserName());
		Utils.setViewText((TextView)findViewById(R.id.social_date), dateToShow);

		// Counted only on first creation, matching the decrement that onDestroy makes only when
		// finishing.
		if (savedInstanceState == null) {
			GoogleAnalyticsSessionManager.getInstance().incrementActivityCount();
			GoogleAnalyticsTracker.getInstance().trackPageView("/Facebook Detail Screen");
		}
	}
	
	@Override
	protected void onDestroy() {
		// When this activity is finishing, decrement the activity count and clear the shown feed.
		if (isFinishing()) {
			GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
			// After this, a later start that has not set a new post finishes instead of showing
			// this one.
			facebookFeed = null;
		}
		
		super.onDestroy();
	}

	public void shareButtonClicked(View v) {
		
		GoogleAnalyticsTracker.getInstance().trackEvent("Facebook Detail Screen",
        												String.format("%s/%s", 
        												"Facebook Detail Screen",
        												"Share Tapped"),
        												String.format("%s/%s/%s", 
        												"Facebook Detail Screen",
        												"Share Tapped",
        												"Facebook"), 
        												1);

		// These three keys go unchanged to postOnFeed as the dialog's message, caption and link.
		// The caption reads facebookFeed, which onCreate has already checked is non-null.
		Bundle bundle = new Bundle();
		bundle.putString("message", "Look what I found on my Example Market Mobile App:");
		bundle.putString("caption", facebookFeed.getMessage());
		bundle.putString("link", "https://www.facebook.com/ExampleMarket");

		SocialFacebook socialFacebook = new SocialFacebook(this);

		socialFacebook.postOnFeed(this, bundle, new Facebook.DialogListener() {

			@Override
			public void onComplete(Bundle values) {
				runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(FacebookDetailsActivity.this);
			         	builder.setMessage("Message shared in your Facebook wall!")
			         		   .setCancelable(true)
			         		   .setPositiveButton("Ok", null);
			         	AlertDialog alert = builder.create();
			            alert.show();
					}
				});
			}
			
			@Override
			public void onFacebookError(FacebookError e) {
				// Every Facebook error gets this same already-shared text, whatever its cause.
				runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(FacebookDetailsActivity.this);
		         		builder.setMessage("You have already shared this message")
		         			   .setCancelable(true)
		         			   .setPositiveButton("Ok", null);

		         		AlertDialog alert = builder.create();
		         		alert.show();
					}
				});
			}
			
			// Dialog errors and cancellation show no alert.
			@Override
			public void onError(DialogError e) {
			}
			
			@Override
			public void onCancel() {
			}
		});
	}
	
}
