/*
 * Shows a paged list of tweets from one account's timeline. On first show it asks the app's HTTP
 * client for the account name, then asks the asynchronous Twitter client for timeline pages one at
 * a time as the list's loading footer is reached. Each page arrives at a listener that merges it
 * into a static list the adapter reads. That list, the account, the page number and the retry flag
 * outlive a recreated screen and are cleared when it finishes. Failures show a retry view whose
 * button restarts from the account lookup or from page 1, and tapping a row hands its status to
 * the details screen through a static field.
 */
package com.ixtaren.android.more.social;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtaren.android.R;
import com.ixtaren.android.app.SocialActivity;
import com.ixtaren.android.util.ApplicationHttpClient;
import com.ixtaren.android.util.GoogleAnalyticsSessionManager;
import com.ixtaren.android.util.Utils;
import com.ixtaren.android.widget.AsyncImageView;
import com.ixtaren.android.widget.ConnectionView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;

/**
 * This screen display Twitter feeds
 */
public class TwitterActivity extends SocialActivity implements ConnectionView.ConnectionViewListener, AdapterView.OnItemClickListener {
	/**
	 * Loaded statuses in timeline order, shared by the listener, the adapter and the click
	 * handler; null until the first page arrives. Page 1 replaces it and later pages append to it.
	 */
	private static ResponseList<Status> mStatuses;
	private static String mAccount;
	/**
	 * One-based number of the last page asked for; 0 means none has been asked for yet.
	 */
	private static int mPage;
	private TwitterListAdapter mTwitterListAdapter;
	private AmazingListView mTwitterListView;
	private ConnectionView mTwitterConnectionView;
	/**
	 * Boxed so that null, after the statics were cleared or lost, can be told apart from false;
	 * onCreate treats null like a fresh launch.
	 */
	private static Boolean mShowingRetry;
	private AsyncTwitter mAsyncTwitter;

	protected void onDestroy() {
		// Statics are cleared only when the screen really finishes, so a configuration change
		// keeps the loaded list and skips a new request. The analytics count drops here to match
		// the rise in onCreate.
		if(isFinishing()) {
			mStatuses = null;
			mShowingRetry = null;
			mAccount = null;
			GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_twitter_list);
		((TextView)findViewById(R.id.header_title)).setText("Twitter");
		// Only a fresh launch, or a restore after the process was killed (statics gone), resets
		// paging and the retry flag. A recreated instance keeps the static values.
		if(savedInstanceState == null || mShowingRetry == null) {
			mPage = 0;
			mShowingRetry = false;
		}
		// The consumer key and secret come from a bundled asset; if it can't be read, both
		// properties are null and are still passed to the client.
		mAsyncTwitter = new AsyncTwitterFactory().getInstance();
		Properties props = new Properties();
		try (InputStream in = getAssets().open("social_twitter.properties")) {
			props.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		String consumerKey = props.getProperty("oauth.consumerKey");
		String consumerSecret = props.getProperty("oauth.consumerSecret");
		mAsyncTwitter.setOAuthConsumer(consumerKey, consumerSecret);

		mTwitterListView = (AmazingListView)findViewById(android.R.id.list);
		mTwitterListView.setOnItemClickListener(this);
		// This footer is shown while the adapter fetches the next page.
		mTwitterListView.setLoadingView(getLayoutInflater().inflate(R.layout.footer_loading_view, null));
		mTwitterListView.setAdapter(mTwitterListAdapter = new TwitterListAdapter());
		mTwitterConnectionView = (ConnectionView)findViewById(R.id.connection_view);
		mTwitterConnectionView.setConnectionViewListener(this);

		// Timeline results arrive on the Twitter client's thread; the success path moves every
		// list and view change onto the UI thread.
		mAsyncTwitter.addListener(new TwitterAdapter() {
			public void gotUserTimeline(ResponseList<Status> statuses) {
				runOnUiThread(new Runnable() {
					public void run() {
						// When mPage is 1, for example after a retry, the arriving list replaces
						// any earlier one rather than being added to it.
						if ( mPage == 1 ) {
							mStatuses = statuses;
						} else {
							mStatuses.addAll(statuses);
						}
						// An empty page is past the end of the timeline: paging stops there.
						if (statuses.isEmpty()) mTwitterListAdapter.notifyNoMorePages(); else mTwitterListAdapter.notifyMayHaveMorePages();
						mTwitterListAdapter.notifyDataSetChanged();
						mTwitterListAdapter.stopLoadingNextPage();
						// The full-screen progress or error view gives way to the list after the
						// first successful page.
						if(mTwitterConnectionView.getVisibility() == View.VISIBLE) {
							mTwitterConnectionView.setVisibility(View.GONE);
							mTwitterListView.setVisibility(View.VISIBLE);
						}
					}
				});
			}

			@Override
			public void onException(TwitterException ex, TwitterMethod method) {
				// The failed page is asked for again next time, not skipped.
				mPage--;
				mTwitterListAdapter.stopLoadingNextPage();
				// Only while the connection view is showing, that is during a first load, does a
				// failure turn into the retry screen; otherwise only the footer stops.
				if(mTwitterConnectionView.getVisibility() == View.VISIBLE) {
					runOnUiThread(new Runnable() {
						public void run() {
							showRetryMessage();
						}
					});
				}
			}
		});


		// Picks what to show: the retry screen, the already loaded list without a new request, or
		// a fresh fetch that looks up the account first when no name is stored.
		if ( mShowingRetry ) {
			showRetryMessage();
		} else if ( mStatuses != null && mStatuses.size() != 0 ) {
			mTwitterConnectionView.setVisibility(View.GONE);
			mTwitterListAdapter.notifyMayHaveMorePages();
			mTwitterListAdapter.notifyDataSetChanged();
		} else if ( mAccount == null ) {
			loadTwitterAccount();
		} else {
			getLatestTweets();
		}

		// Counted and tracked only on a fresh launch, not when the screen is recreated.
		if(savedInstanceState == null) {
			GoogleAnalyticsSessionManager.getInstance().incrementActivityCount();
			GoogleAnalyticsTracker.getInstance().trackPageView("/Twitter List Screen");
		}
	}

	/**
	 * Loads the twitter account real quick
	 */
	private void loadTwitterAccount() {
		// Asks the app's server for the account name with area_id 1. On success the tweet fetch
		// follows; a response without account_name, or a failed request, shows the retry screen.
		RequestParams params = new RequestParams();
		params.put("area_id", "1");
		ApplicationHttpClient.get("twitter/getTwitter", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					mAccount = response.getString("account_name");
					getLatestTweets();
				} catch ( JSONException ex ) {
					runOnUiThread(new Runnable() {
						public void run() {
							showRetryMessage();
						}
					});
				}
			}

			@Override
			public void onFailure(Throwable e) {
				runOnUiThread(new Runnable() {
					public void run() {
						showRetryMessage();
					}
				});
			}
		});
	}

	/**
	 * Retrieves Tweets from Twitter.com
	 */
	private void getLatestTweets() {
		// Turns the hidden connection view into a progress indicator before the first page is
		// requested.
		if(mTwitterConnectionView.getVisibility() == View.GONE) {
			mTwitterConnectionView.setState(ConnectionView.State.PROCESSING);
			mTwitterConnectionView.setVisibility(View.VISIBLE);
		}
		// The argument 1 is not used. The page sent is the static mPage after its increment, so
		// the timeline always starts again at page 1, on a retry too.
		mPage = 0;
		mTwitterListAdapter.resetPage();
		mTwitterListAdapter.onNextPageRequested(1);
	}

	/**
	 * Shows the retry message
	 */
	private void showRetryMessage() {
		// Because the flag is static, a recreated screen shows this message again instead of
		// fetching.
		mShowingRetry = true;
		mTwitterConnectionView.setState(ConnectionView.State.ERROR);
		mTwitterConnectionView.setVisibility(View.VISIBLE);
		mTwitterConnectionView.setMessage("Unable to retrieve the updates, Please try again later.");
	}

	@Override
	public void onRetryButtonClick(ConnectionView connectionView) {
		// Retries the step that failed: the lookup when no account name is stored yet, otherwise
		// the timeline from page 1.
		mShowingRetry = false;
		if ( mAccount == null ) {
			loadTwitterAccount();
		} else {
			getLatestTweets();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long id) {
		// The status is handed over through a static field, not the intent; position indexes
		// mStatuses directly because the adapter maps positions one to one onto it.
		TwitterDetailsActivity.twitterStatus = mStatuses.get(position);
		Intent i = new Intent(this, TwitterDetailsActivity.class);
		startActivity(i);
		GoogleAnalyticsTracker.getInstance().trackEvent("Twitter List Screen", String.format("%s/%s", "Twitter List Screen", "Retweet Tapped"), String.format("%s/%s/%s", "Twitter List Screen", "Retweet Tapped", mStatuses.get(position).getText()), 1);
	}

	/**
	 * The adapter for the twitter list view
	 */
	public class TwitterListAdapter extends AmazingAdapter {
		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			// Zero before the first page, so the list shows no rows until mStatuses is set.
			return mStatuses == null ? 0 : mStatuses.size();
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			// Returns the position itself; onItemClick reads the status from mStatuses instead.
			return position;
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		/*
		 * (non-Javadoc)
		 * @see com.foound.widget.AmazingAdapter#onNextPageRequested(int)
		 */
		protected void onNextPageRequested(int page) {
			// Clears any earlier error text and sets the processing state before the request goes
			// out.
			mTwitterConnectionView.setMessage("");
			mTwitterConnectionView.setState(ConnectionView.State.PROCESSING);
			mPage++;
			// Each call fetches the next one-based page of the looked-up account's timeline.
			mAsyncTwitter.getUserTimeline(mAccount, new Paging(mPage));
		}

		@Override
		/*
		 * (non-Javadoc)
		 * @see com.foound.widget.AmazingAdapter#bindSectionHeader(android.view.View, int, boolean)
		 */
		protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
		}

		@Override
		/*
		 * (non-Javadoc)
		 * @see com.foound.widget.AmazingAdapter#configurePinnedHeader(android.view.View, int, int)
		 */
		public void configurePinnedHeader(View header, int position, int alpha) {
		}

		@Override
		/*
		 * (non-Javadoc)
		 * @see com.foound.widget.AmazingAdapter#getPositionForSection(int)
		 */
		public int getPositionForSection(int section) {
			// No sections are used, so positions and sections all map to 0.
			return 0;
		}

		@Override
		/*
		 * (non-Javadoc)
		 * @see com.foound.widget.AmazingAdapter#getSectionForPosition(int)
		 */
		public int getSectionForPosition(int position) {
			return 0;
		}

		@Override
		/*
		 * (non-Javadoc)
		 * @see com.foound.widget.AmazingAdapter#getSections()
		 */
		public Object[] getSections() {
			return null;
		}

		@Override
		public View getAmazingView(int position, View convertView, ViewGroup parent) {
			// Row views are reused when the list passes one back; only new rows are inflated.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.social_twitter_list_item, parent, false);
			}

			Status tweet = mStatuses.get(position);
			AsyncImageView image = (AsyncImageView)convertView.findViewById(R.id.image);
			ImageView noImage = (ImageView)convertView.findViewById(R.id.no_image);
			// Without a profile image URL a placeholder icon takes the place of the async image.
			if ( tweet.getUser().getProfileImageURL() == null ) {
				image.setVisibility(View.GONE);
				noImage.setVisibility(View.VISIBLE);
			} else {
				image.setImageURL(tweet.getUser().getProfileImageURL().toString());
				image.loadImage();
				noImage.setVisibility(View.GONE);
				image.setVisibility(View.VISIBLE);
			}
			Date now = new Date();
			// Relative time in whole minutes, such as 5 minutes ago; tweets older than a week are
			// shown as a numeric date instead.
			String dateToShow = DateUtils.getRelativeTimeSpanString(tweet.getCreatedAt().getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_NUMERIC_DATE).toString();
			Utils.setViewText((TextView)convertView.findViewById(R.id.social_name), tweet.getUser().getName());
			Utils.setViewText((TextView)convertView.findViewById(R.id.social_date), dateToShow);
			Utils.setViewText((TextView)convertView.findViewById(R.id.social_text), tweet.getText().trim());
			((TextView)convertView.findViewById(R.id.social_text)).setMaxLines(3);
			return convertView;
		}
	}

}
