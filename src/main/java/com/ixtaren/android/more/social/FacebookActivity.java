/*
 * Shows a paged list of posts from one Facebook timeline. loadFacebook first asks the app's
 * backend for the account number, then loadTimeline(1) fetches the first page, and the adapter
 * requests each later page with the next-page URL saved from the previous response. The posts,
 * account number, next-page URL, SocialFacebook client and retry flag are static, so a recreated
 * activity can redraw without reloading; onDestroy clears them only when finishing. Any failure
 * shows a retry message, and retrying restarts from the backend lookup or from the first page,
 * depending on whether the account number is known.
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

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.facebook.android.FacebookFeed;
import com.facebook.android.SocialFacebook;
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

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FacebookActivity extends SocialActivity implements ConnectionView.ConnectionViewListener,  AdapterView.OnItemClickListener{

	/**
	 * Page size passed to every getTimeline call, for the first page and for later ones.
	 */
	private final static int FACEBOOK_POSTS_PER_PAGE = 20;
    private static String mFacebookNextPageURL;
    private FacebookAdapter mListAdapter;
    private AmazingListView mListView;
    
	private ConnectionView mConnectionView;

    private static SocialFacebook mSocialFacebook;
    
    private static List<FacebookFeed> mFacebookFeeds;
    /**
     * True while the ConnectionView shows the error. onCreate checks it first, so a recreated
     * screen shows the error again rather than reloading, and the empty-result path checks it so
     * that EMPTY does not replace the error.
     */
    private static Boolean mShowingRetry = false;
    /**
     * Fetched once by loadFacebook; while it is non-null, fresh loads and retries skip the backend
     * call and go straight to the first page.
     */
    private static String mAccountNumber;
    
	@Override
	protected void onDestroy() {
		// When this activity is finishing, decrement the activity count and clear cached state.
		if (isFinishing()) {
			GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
			mFacebookFeeds = null;
			mSocialFacebook = null;
			mFacebookNextPageURL = null;
			mShowingRetry = false;
			mAccountNumber = null;
		}
		
		super.onDestroy();
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_facebook_list);
        ((TextView)findViewById(R.id.header_title)).setText("Facebook");
        
        // Only first creation, or a restore after the process was killed (statics gone), starts
        // with an empty list. A recreated activity reuses the static list and retry flag instead
        // of reloading.
        if (savedInstanceState == null || mFacebookFeeds == null) {
	        mFacebookFeeds = new ArrayList<FacebookFeed>();
	        mShowingRetry = false;
        }
				
		mListView = (AmazingListView) findViewById(android.R.id.list);
        mListView.setLoadingView(getLayoutInflater().inflate(R.layout.footer_loading_view, null));
		
        mListView.setAdapter(mListAdapter = new FacebookAdapter());
        mListView.setOnItemClickListener(this);
        
        mConnectionView = (ConnectionView) findViewById(R.id.connection_view);  
        mConnectionView.setConnectionViewListener(this);

        
    	// A stored failure redraws the error, a stored non-empty list is shown at once and marked
    	// as possibly having more pages, and otherwise a new client is created and loading starts.
    	if (mShowingRetry) {
			showRetryMessage();
		} else if (mFacebookFeeds.size() > 0) {
    		mConnectionView.setVisibility(View.GONE);
    		mListAdapter.notifyMayHaveMorePages();
            mListAdapter.notifyDataSetChanged();
		} else {
    		mSocialFacebook = new SocialFacebook(this);
	    	
			if (mAccountNumber == null) {	
	    		loadFacebook();
	    	} else {
    	    	loadTimeline(1);
    		}
    	}
        
        if (savedInstanceState == null) {
        	GoogleAnalyticsSessionManager.getInstance().incrementActivityCount();
            GoogleAnalyticsTracker.getInstance().trackPageView("/Facebook List Screen");
        }
    }
	
    
	
	/******************************************************
	 * 					Loading methods
	 ******************************************************/
    
	private void loadTimeline(final int page) {
		
		String timeline;
		boolean isNextPage = true;
		
		// Page 1 is requested by account number with isNextPage false. Page 2 and every later page
		// take the else branch and depend on the URL saved from the previous response.
		if (page == 1) {
			timeline = mAccountNumber;
			isNextPage = false;
		} else {
			timeline = mFacebookNextPageURL;
		}
    	
    	mConnectionView.setMessage("");
		mConnectionView.setState(ConnectionView.State.PROCESSING);
    	
		mSocialFacebook.getTimeline(timeline, new AsyncFacebookRunner.RequestListener() {
			
			@Override
			public void onComplete(String response, Object state) {
				
				List<FacebookFeed> feeds = null;
				
				try {
					// If either parse throws, a retry runnable is posted but execution still
					// reaches the check below. With feeds still null, the else branch posts its
					// runnable after that one, so showRetryMessage has already set mShowingRetry
					// by the time the EMPTY check runs.
					feeds = mSocialFacebook.getFeedsFromResponse(response);
					mFacebookNextPageURL = mSocialFacebook.getNextPageFromResponse(response);
					
				} catch (JSONException e) {
					runOnUiThread(new Runnable() {
			            public void run() {
			            	showRetryMessage();
			            }
			        });	
				} catch (ParseException e) {
					runOnUiThread(new Runnable() {
			            public void run() {
			            	showRetryMessage();
			            }
			        });	
				} catch (FacebookError e) {
					runOnUiThread(new Runnable() {
			            public void run() {
			            	showRetryMessage();
			            }
			        });	
				}
				
                if (feeds != null && feeds.size() > 0) {
                	final List<FacebookFeed> loaded = feeds;
                	// The list and adapter change only on the UI thread, where the adapter reads
                	// mFacebookFeeds. Page 1 replaces the list, so a retry or reload starts over
                	// instead of adding duplicates; later pages are appended and advance the
                	// adapter's page.
                	FacebookActivity.this.runOnUiThread(new Runnable() {
        	    		public void run() {
        	    			if (page == 1) {
        	    				mFacebookFeeds = loaded;
        	    			} else {
        	    				mFacebookFeeds.addAll(loaded);
        	    				mListAdapter.nextPage();
        	    			}

        	    			mListAdapter.stopLoadingNextPage();

        	    			// Any non-empty page leaves more pages possible, and paging stops only
        	    			// when a page comes back empty. For example, if page 4 returns no
        	    			// posts, notifyNoMorePages below ends the requests and the first three
        	    			// pages stay on screen.
        	    			mListAdapter.notifyMayHaveMorePages();
        	    			mListAdapter.notifyDataSetChanged();

        	                if (mConnectionView.getVisibility() == View.VISIBLE) {
        	                	mConnectionView.setVisibility(View.GONE);
        		    	   		mListView.setVisibility(View.VISIBLE);
        	                }
        	    		}
        	    	});

                }else {
                	FacebookActivity.this.runOnUiThread(new Runnable() {
        	    		public void run() {
        	    			// An empty later page leaves the list as it is; only an empty first
        	    			// page swaps the list for the ConnectionView.
        	    			if (page == 1) {
	        	    			mConnectionView.setVisibility(View.VISIBLE);
	        	    			// Unless a failure already showed the retry message, there are no posts.
	        	    			if (!mShowingRetry) mConnectionView.setState(ConnectionView.State.EMPTY);
		    	    		   	mListView.setVisibility(View.GONE);
        	    			}
        	    			
        	    			mListAdapter.notifyNoMorePages();
        	    		}
        	    	});
                }
			}
			
			// Every transport and Facebook error callback shows the same retry message, from which
			// onRetryButtonClick restarts loading.
			@Override
			public void onIOException(IOException e, Object state) {
				runOnUiThread(new Runnable() {
					public void run() {
						showRetryMessage();
					}
				});
			}
			
			@Override
			public void onFileNotFoundException(FileNotFoundException e, Object state) {
				runOnUiThread(new Runnable() {
					public void run() {
						showRetryMessage();
					}
				});
				
			}
			
			@Override
			public void onMalformedURLException(MalformedURLException e, Object state) {
				runOnUiThread(new Runnable() {
					public void run() {
						showRetryMessage();
					}
				});
			}
			
			@Override
			public void onFacebookError(FacebookError e, Object state) {
				runOnUiThread(new Runnable() {
					public void run() {
						showRetryMessage();
					}
				});	
			}
		}, isNextPage, FACEBOOK_POSTS_PER_PAGE);
	}
	
	
	private void loadFacebook() {

		RequestParams params = new RequestParams();
		params.put("area_id", "1");
		
		ApplicationHttpClient.get("facebook/getFacebook", params, new JsonHttpResponseHandler(){
			@Override
            public void onSuccess(JSONArray jsonArray) {
				try {
					// The account number comes from the first array element. An empty array or a
					// missing key throws JSONException and leads to the retry message.
					mAccountNumber = jsonArray.getJSONObject(0).getString("account_number");
					loadTimeline(1);
				} catch (JSONException e1) {
					runOnUiThread(new Runnable() {
						public void run() {
							showRetryMessage();
						}
					});
				}
			}
            @Override
            public void onFailure(Throwable error) {
            	runOnUiThread(new Runnable() {
					public void run() {
						showRetryMessage();
					}
				});
			}
        });
	}
	
	
	
	/******************************************************
	 * 				Connection View methods
	 ******************************************************/
	
	private void showRetryMessage() {
		// The flag is set first so that a pending empty-result runnable and a later recreation
		// both see the error.
		mShowingRetry = true;
		mConnectionView.setState(ConnectionView.State.ERROR);
		mConnectionView.setVisibility(View.VISIBLE);
		mConnectionView.setMessage("Unable to receive the updates, Please try again later.");
	}
	
	@Override
	public void onRetryButtonClick(ConnectionView connectionView) {
		// The flag is cleared before loading so that a later empty first page can show EMPTY
		// again.
		mShowingRetry = false;
		if (mAccountNumber == null) {
			loadFacebook();
		} else {
			loadTimeline(1);
		}
	}
	
	
	
	/******************************************************
	 * 				List view methods
	 ******************************************************/
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The post is handed over through a static field, which FacebookDetailsActivity needs set
		// before it starts; without it that screen finishes at once.
		FacebookDetailsActivity.facebookFeed = mFacebookFeeds.get(position);
		
		Intent i = new Intent(this, FacebookDetailsActivity.class);
		startActivity(i);
		
		GoogleAnalyticsTracker.getInstance().trackEvent("Facebook List Screen",
                														String.format("%s/%s", 
                														"Facebook List Screen",
                														"Feed Tapped"),
                														String.format("%s/%s/%s", 
                														"Facebook List Screen",
                														"Feed Tapped",
                														mFacebookFeeds.get(position).getId()), 
                														1);
	}
	
	private class FacebookAdapter extends AmazingAdapter {
		
		/******************************************************
		 * 			Base Adapter mandatory methods
		 ******************************************************/
		
		@Override
		public int getCount() {
			// Returns 0 while the static list is null, for example after onDestroy has cleared it.
			return mFacebookFeeds == null ? 0 : mFacebookFeeds.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the post; posts are always looked up in
			// mFacebookFeeds directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		
		/******************************************************
		 * 			Amazing list view mandatory methods
		 ******************************************************/

		@Override
		protected void onNextPageRequested(int page) {
			loadTimeline(page);
		}

		/**
		 * The list has no sections, so the section and pinned-header methods do nothing or return
		 * empty values.
		 */
		@Override
		protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
			
		}
		
		@Override
		public View getAmazingView(int position, View convertView, ViewGroup parent) {
			
			FacebookFeed feed = mFacebookFeeds.get(position);

			// Rows are recycled, so each branch sets the visibility of both the image and the
			// placeholder; otherwise a reused row could keep the previous post's state.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.social_facebook_list_item, parent, false);
			}

			AsyncImageView image = (AsyncImageView) convertView.findViewById(R.id.image);
			ImageView noImage = (ImageView) convertView.findViewById(R.id.no_image);
			
			if (feed.getUserImageUrl() == null) {
				image.setVisibility(View.GONE);
				noImage.setVisibility(View.VISIBLE);
			} else {
				image.setImageURL(feed.getUserImageUrl());
				image.loadImage();
				
				noImage.setVisibility(View.GONE);
				image.setVisibility(View.VISIBLE);
			}
			
			Date now = new Date();
			// Minute resolution reports a post less than a minute old in minutes, not seconds; the
			// detail screen uses hours for the same post.
			String dateToShow = DateUtils.getRelativeTimeSpanString(feed.getCreationDate().getTime(),now.getTime(),DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_NUMERIC_DATE).toString();
			
    		Utils.setViewText((TextView)convertView.findViewById(R.id.social_name), feed.getUserName());
    		Utils.setViewText((TextView)convertView.findViewById(R.id.social_date), dateToShow);
    		// The message must be non-null because of trim. The preview is cut to three lines,
    		// while the detail screen shows the full text.
    		Utils.setViewText((TextView)convertView.findViewById(R.id.social_text), feed.getMessage().trim());
    		((TextView)convertView.findViewById(R.id.social_text)).setMaxLines(3);

			return convertView;
		}
		
		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			
		}
		
		@Override
		public int getPositionForSection(int section) {
			return 0;
		}
		
		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}
		
		@Override
		public Object[] getSections() {
			return null;
		}
	}

}
