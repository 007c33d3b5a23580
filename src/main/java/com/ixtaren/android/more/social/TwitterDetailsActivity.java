/*
 * Shows one tweet picked on the list screen, read from a static field, with its author name,
 * avatar or placeholder, text and relative date. Two button handlers retweet it or post it as a
 * quote through the SocialTwitter component, and each reports the outcome in a simple dialog. The
 * static field and the analytics count are cleared only when the screen finishes.
 */
package com.ixtaren.android.more.social;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.brirador.components.socialtwitter.DialogError;
import br.com.brirador.components.socialtwitter.SocialTwitter;
import br.com.brirador.components.socialtwitter.TwitterError;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtaren.android.R;
import com.ixtaren.android.app.SocialActivity;
import com.ixtaren.android.util.GoogleAnalyticsSessionManager;
import com.ixtaren.android.util.Utils;
import com.ixtaren.android.widget.ApplicationTextView;
import com.ixtaren.android.widget.AsyncImageView;

import java.util.Date;

import twitter4j.Status;

public class TwitterDetailsActivity extends SocialActivity {
	/**
	 * The list screen sets this before starting the activity, and onCreate reads it straight away.
	 * It is cleared only when the screen finishes. When it is null (the process was killed
	 * meanwhile) the screen finishes at once.
	 */
	public static Status twitterStatus;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a status there is nothing to show, so the screen closes before any layout is
		// set.
		if(twitterStatus == null) {
			finish();
			return;
		}
		setContentView(R.layout.social_twitter_details);
		
		((ApplicationTextView)findViewById(R.id.header_title)).setText("Twitter");
		Utils.setViewText((TextView)findViewById(R.id.social_text), twitterStatus.getText().trim());
		AsyncImageView image = (AsyncImageView)findViewById(R.id.image);
		ImageView noImage = (ImageView)findViewById(R.id.no_image);
		// As in the list rows, a missing profile image URL shows the placeholder icon instead.
		if ( twitterStatus.getUser().getProfileImageURL() == null ) {
			image.setVisibility(View.GONE);
			noImage.setVisibility(View.VISIBLE);
		} else {
			image.setImageURL(twitterStatus.getUser().getProfileImageURL().toString());
			image.loadImage();
			noImage.setVisibility(View.GONE);
			image.setVisibility(View.VISIBLE);
		}
		Date now = new Date();
		// Hour resolution, coarser than the list's minutes, so recent tweets count in whole hours.
		String dateToShow = DateUtils.getRelativeTimeSpanString(twitterStatus.getCreatedAt().getTime(), now.getTime(), DateUtils.HOUR_IN_MILLIS, DateUtils.FORMAT_NUMERIC_DATE).toString();
		Utils.setViewText((TextView)findViewById(R.id.social_name), twitterStatus.getUser().getName());
		Utils.setViewText((TextView)findViewById(R.id.social_date), dateToShow);
		// Counted and tracked only on a fresh launch, not when the screen is recreated.
		if(savedInstanceState == null) {
			GoogleAnalyticsSessionManager.getInstance().incrementActivityCount();
			GoogleAnalyticsTracker.getInstance().trackPageView("/Twitter Detail Screen");
		}
	}

	protected void onDestroy() {
		// The status is dropped only when the screen finishes, so a recreated screen can still
		// read it.
		if(isFinishing()) {
			twitterStatus = null;
			GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
		}
		super.onDestroy();
	}

	public void retweetButtonClicked(View v) {
		// Retweets by status id. Each dialog is posted with runOnUiThread so it shows on the UI
		// thread whichever thread calls back.
		SocialTwitter socialTwitter = new SocialTwitter(this);
		socialTwitter.retweet(this.twitterStatus.getId(), new SocialTwitter.DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(TwitterDetailsActivity.this);
						builder.setMessage("Tweet sent")
						.setCancelable(true)
						.setPositiveButton("Ok", null);
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			}

			@Override
			public void onTwitterError(TwitterError e) {
				runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(TwitterDetailsActivity.this);
						builder.setMessage("You can't tweet the same post twice!")
						.setCancelable(true)
						.setPositiveButton("Ok", null);
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			}

			// Dialog errors, cancellation and the length case end with no message for the retweet.
			@Override
			public void onError(DialogError e) {
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onMaxCharactersError() {
			}
		});
		// The event is tracked when the button is tapped, before the outcome is known, with the
		// tweet text in its label.
		GoogleAnalyticsTracker.getInstance().trackEvent("Twitter Detail Screen", String.format("%s/%s", "Twitter Detail Screen", "Retweet Tapped"), String.format("%s/%s/%s", "Twitter Detail Screen", "Retweet Tapped", this.twitterStatus.getText()), 1);
	}

	public void quoteButtonClicked(View v){
		SocialTwitter socialTwitter = new SocialTwitter(this);
		// The quote wraps the author name and text in double quotes with an at sign, so name A and
		// text Hi become "@A: Hi" with the quotes.
		socialTwitter.postStatus(String.format("\"@%s: %s\"", this.twitterStatus.getUser().getName(), this.twitterStatus.getText()), new SocialTwitter.DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(TwitterDetailsActivity.this);
						builder.setMessage("Tweet quote sent")
						.setCancelable(true)
						.setPositiveButton("Ok", null);
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			}

			@Override
			public void onTwitterError(TwitterError e) {
				runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(TwitterDetailsActivity.this);
						builder.setMessage("You can't tweet the same post twice!")
						.setCancelable(true)
						.setPositiveButton("Ok", null);
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			}

			@Override
			public void onError(DialogError e) {
			}

			@Override
			public void onCancel() {
			}

			// The quote adds the name and punctuation to the text; unlike the retweet, it shows a
			// message when the component reports the length limit.
			@Override
			public void onMaxCharactersError() {
				runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(TwitterDetailsActivity.this);
						builder.setMessage("Your tweet cannot have more than 140 characters.")
						.setCancelable(true)
						.setPositiveButton("Ok", null);
						AlertDialog alert = builder.create();
						alert.show();
					}
				});				
			}
		});
		// The label repeats the whole quote as it was built for posting.
		GoogleAnalyticsTracker.getInstance().trackEvent("Twitter Detail Screen", String.format("%s/%s", "Twitter Detail Screen", "Quote Tapped"), String.format("%s/%s/%s", "Twitter Detail Screen", "Quote Tapped", String.format("\"@%s: %s\"", this.twitterStatus.getUser().getName(), this.twitterStatus.getText())), 1);
	}
}
