package com.ixtaren.android.more.social;

import android.content.Intent;
import android.os.Bundle;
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
import com.ixtaren.android.util.ResourceParser;
import com.ixtaren.android.util.Utils;
import com.ixtaren.android.widget.AsyncImageView;
import com.ixtaren.android.widget.ConnectionView;
import com.ixtaren.android.youtube.YouTubeVideo;
import com.ixtaren.android.youtube.YouTubeVideoList;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * "YouTube" activity. Displays a list of YouTube videos. Clicking on a list 
 * item takes the user to a details view for the selected video. 
 */
public class YoutubeActivity extends SocialActivity implements
		AdapterView.OnItemClickListener, ConnectionView.ConnectionViewListener {
	/**
	 * Static so the list, retry flag, account name and parser outlive a single instance and
	 * survive recreation, such as on rotation. They are reset only by clearData() when the
	 * activity is really finishing.
	 */
	private static List<YouTubeVideo> mItems;
	private static Boolean mShowingRetry;
	private static String mChannelAuthor;
	private static ResourceParser mResourceParser;
	private static int initialPage;

	private final int NUM_ITEMS_REQUEST  = 10;
	private ConnectionView mConnectionView;
	private AmazingListView mListView;
	private VideoListAdapter mListAdapter;

	@Override
	protected void onDestroy() {
		// Only a real exit clears the shared state and ends the analytics count. A
		// configuration-change destroy keeps both for the next instance.
		if (isFinishing()) {
			clearData();
			GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
		}
		super.onDestroy();
	}
	
	private void clearData() {
		// Reset the static state shared between instances
		mItems = null;
		mShowingRetry = null;
		mChannelAuthor = null;
		mResourceParser = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_youtube_list);	
		
		((TextView) findViewById(R.id.header_title)).setText("YouTube");

		// Start empty only on first creation, or on a restore after the process was killed
		// (statics gone). A recreated instance reuses the static list and retry flag.
		if (savedInstanceState == null || mItems == null) {
			mItems = new ArrayList<YouTubeVideo>();
			mShowingRetry = false;
		}

		mListView = (AmazingListView) findViewById(android.R.id.list);
		mListView.setLoadingView(getLayoutInflater().inflate(R.layout.footer_loading_view, null));
		mListView.setAdapter(mListAdapter = new VideoListAdapter());
		mListView.setOnItemClickListener(this);

		mConnectionView = (ConnectionView) findViewById(R.id.connection_view);
		mConnectionView.setConnectionViewListener(this);
		
		if (mShowingRetry == true) {
			showRetryMessage();
		}
		// Otherwise, load the content (if it's available)
		else if (mItems.size() > 0) {
			mConnectionView.setVisibility(View.GONE);
			mListAdapter.setInitialPage(initialPage);
			mListAdapter.resetPage();
			mListAdapter.notifyMayHaveMorePages();
			mListAdapter.notifyDataSetChanged();
		}
		// Otherwise, load the content from the web
		else {
			// Videos are fetched by account name, so the name must be looked up first.
			if (mChannelAuthor == null) loadYoutubeAccount();
			else loadYoutube(1);
		}
		
		// Counted once per visit, not on recreation. This pairs with the decrement in onDestroy.
		if (savedInstanceState == null) {
			GoogleAnalyticsSessionManager.getInstance().incrementActivityCount();
			GoogleAnalyticsTracker.getInstance().trackPageView("/Youtube List Screen");
		}
		
	}

	/**
	 * Load Youtube account.
	 */
	private void loadYoutubeAccount() {
		RequestParams requestParams = new RequestParams();
		requestParams.put("area_id", "1");

		mConnectionView.setState(ConnectionView.State.PROCESSING);
		ApplicationHttpClient.get("youtubesocial/getUrl", requestParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray content) {
				try {
					mChannelAuthor = content.getJSONObject(0).getString("account_name");
					loadYoutube(1);
				} catch (JSONException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showRetryMessage();
						}
					});
				}
			}

			@Override 
			public void onFailure(Throwable e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showRetryMessage();
					}	
				});
			}
		});
	};

	/**
	 * Load Youtube videos, batched into a series of pages. More videos are loaded 
	 * as the list view comes close to displaying the final video of the current page. 
	 * @param page page number
	 */
	private void loadYoutube(final int page) {
		// Reset our retry message
		mConnectionView.setMessage("");

		// Show the progress dialog
		mConnectionView.setState(ConnectionView.State.PROCESSING);

		// Cancel any current request.
		if (mResourceParser != null) mResourceParser.cancel();
		mResourceParser = new ResourceParser();

		// The start index is 1-based. With 10 per request, page 1 starts at 1 and page 3 starts at
		// 21.
		mResourceParser.getYoutubeVideos((page - 1) * NUM_ITEMS_REQUEST + 1, NUM_ITEMS_REQUEST, mChannelAuthor, 
				new ResourceParser.ResourceParserHandler() {
			@Override
			public void onSuccess(Object resource) {
				YouTubeVideoList videoList = (YouTubeVideoList) resource;
				final List<YouTubeVideo> items = videoList.getVideos();

				// Update the list
				if (items != null && items.size() > 0) {
					runOnUiThread(new Runnable() {
						public void run() {                             
							// Page 1 replaces the list, and a retry also restarts at page 1. Later
							// pages append and advance the adapter's page count.
							if (page == 1) mItems = items;
							else {
								mItems.addAll(items);
								mListAdapter.nextPage();
							}
							// The last page loaded, so that a recreated activity resumes paging after
							// it instead of at page 1.
							initialPage = page;

							mListAdapter.stopLoadingNextPage();

							mListAdapter.notifyMayHaveMorePages();
							mListAdapter.notifyDataSetChanged();
							if (mConnectionView.getVisibility() == View.VISIBLE) {
								mConnectionView.setVisibility(View.GONE);
								mListView.setVisibility(View.VISIBLE);
							}
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// An empty first page: the channel has no videos.
							if (page == 1) mConnectionView.setState(ConnectionView.State.EMPTY);
							mListAdapter.notifyNoMorePages();
						}
					});
				}
			}

			@Override
			public void onFailure(Throwable e) {
				mListAdapter.stopLoadingNextPage();
				// Only display the retry message while the connection view is showing
				if (mConnectionView.getVisibility() == View.VISIBLE) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showRetryMessage();
						}
					});
				}
			}
		});
	}

	/**
	 * Launches the details view for the selected video.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Hands the video over through a static field that YoutubeDetailsActivity.onCreate reads,
		// so it must be set before startActivity.
		YoutubeDetailsActivity.youtubeVideo = mItems.get(position);
		Intent intent = new Intent(this, YoutubeDetailsActivity.class);
		startActivity(intent);
		GoogleAnalyticsTracker.getInstance().trackEvent("Youtube List Screen", 
				String.format("%s/%s", "Youtube List Screen", "Youtube Video Tapped"), 
				String.format("%s/%s/%s", 
						"Youtube List Screen",
						"Youtube Video Tapped",
						mItems.get(position).getTitle()), 1);
	}

	/**
	 * Reloads the video list view when the user touches the retry button.
	 */
	@Override
	public void onRetryButtonClick(ConnectionView connectionView) {
		mShowingRetry = false;
		if (mChannelAuthor == null) loadYoutubeAccount();
		else loadYoutube(1);
	}

	/**
	 * Shows a retry message.
	 */
	private void showRetryMessage() {
		mShowingRetry = true;
		mConnectionView.setState(ConnectionView.State.ERROR);
		mConnectionView.setVisibility(View.VISIBLE);
		mConnectionView.setMessage("Unable to retrieve updates. Please try again later.");
	}

	private class VideoListAdapter extends AmazingAdapter {
		@Override
		public int getCount() {
			return mItems == null ? 0 : mItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the video. Rows read mItems directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		protected void onNextPageRequested(int page) {
			loadYoutube(page);
		}

		@Override
		protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
			// Nothing to do
		}

		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			// Nothing to do	
		}

		@Override
		public int getPositionForSection(int section) {
			// Nothing to do
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			// Nothing to do
			return 0;
		}

		@Override
		public Object[] getSections() {
			// Nothing to do
			return null;
		}

		@Override
		public View getAmazingView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.social_youtube_list_item, mListView, false);
			}

			YouTubeVideo youtubeVideo = mItems.get(position);
			AsyncImageView asyncImageView = (AsyncImageView) convertView.findViewById(R.id.image);
			ImageView noImageView = (ImageView) convertView.findViewById(R.id.no_image);

			// Both views are set in each branch because recycled rows keep the previous row's
			// visibility.
			if (youtubeVideo.getThumbnailUrl() == null) {
				asyncImageView.setVisibility(View.GONE);
				noImageView.setVisibility(View.VISIBLE);
			} else {
				asyncImageView.setImageURL(youtubeVideo.getThumbnailUrl());
				asyncImageView.loadImage();
				noImageView.setVisibility(View.GONE);
				asyncImageView.setVisibility(View.VISIBLE);
			}

			// Duration is in seconds, so 125 shows "02:05". Minutes are not capped, so 3725 shows
			// "62:05".
			Integer durationMinutes = youtubeVideo.getDuration().intValue() / 60;
			Integer durationSeconds = youtubeVideo.getDuration().intValue() % 60;

			Utils.setViewText((TextView) convertView.findViewById(R.id.social_name),	youtubeVideo.getTitle());

			if (youtubeVideo.getStatistics() != null && youtubeVideo.getStatistics().getViewCount() != null)
				Utils.setViewText((TextView) convertView.findViewById(R.id.youtube_views), 
						String.format("%d views", youtubeVideo.getStatistics().getViewCount()));
			else Utils.setViewText((TextView) convertView.findViewById(R.id.youtube_views), "");
			Utils.setViewText((TextView) convertView.findViewById(R.id.youtube_duration), 
					String.format("%02d:%02d", durationMinutes, durationSeconds));
			// Every row shows the channel's account name, not a per-video author.
			Utils.setViewText((TextView) convertView.findViewById(R.id.youtube_user), mChannelAuthor);			

			return convertView;
		}
	}
}
