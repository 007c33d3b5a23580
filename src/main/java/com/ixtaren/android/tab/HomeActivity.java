/*
 * Shows the home screen: a gallery of special offers fetched from the server, plus buttons that
 * open the ads, store, product and pharmacy screens. The offer list and the request flags are
 * static, so they outlive an activity recreated by rotation, while the time of the last answer
 * belongs to each instance. onCreate and onResume both call loadSpecialOffers, which throttles by
 * that time, swaps the gallery for a loading panel and asks ResourceParser for the list. Its
 * handler fills the shared list and refreshes the adapter, or offers a retry dialog. onDestroy
 * clears the static state only when the activity is finishing, so the next launch fetches again.
 */
package com.ixtaren.android.tab;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtaren.android.R;
import com.ixtaren.android.app.MainActivity;
import com.ixtaren.android.app.WebViewActivity;
import com.ixtaren.android.model.SpecialOffer;
import com.ixtaren.android.model.SpecialOfferList;
import com.ixtaren.android.more.StoreLocatorActivity;
import com.ixtaren.android.pharmacy.PharmacyHomeActivity;
import com.ixtaren.android.productlocator.ProductLocatorHomeAcitvity;
import com.ixtaren.android.store.AdsHomeActivity;
import com.ixtaren.android.store.StoreLocatorHomeActivity;
import com.ixtaren.android.util.GoogleAnalyticsSessionManager;
import com.ixtaren.android.util.ResourceParser;
import com.ixtaren.android.widget.ApplicationTextView;
import com.ixtaren.android.widget.AsyncImageView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HomeActivity extends MainActivity implements AdapterView.OnItemClickListener {
	/**
	 * Shared by every instance and read by position in the adapter and onItemClick. Null means
	 * nothing has been fetched since the last finishing onDestroy.
	 */
	private static List<SpecialOffer> specialOffers = null;
	
	SpecialOffersAdapter mAdapter;
	
	Gallery mGallery;
	ResourceParser mResourceParser;
	/**
	 * Set whenever an answer arrives, success or failure. Because it belongs to each instance, a
	 * recreated activity starts with null and so skips the time check on its first load.
	 */
	Date mDateLastSpecialOfferRequestReceived;
	
	/**
	 * isFirstLoad gates the first-launch hint in onCreate. isPerformingRequest makes
	 * loadSpecialOffers return early while a request is in flight, so repeated calls do not start
	 * a second one.
	 */
	private static Boolean isFirstLoad = true;
	private static Boolean isPerformingRequest = false;
	
	@Override
	public void onBackPressed() {
		// Asks before leaving. Only Yes finishes the activity; No has no listener and just
		// dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle("Exit")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage("Do you really want to exit the application?").setCancelable(true)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).setNegativeButton(android.R.string.no, null);
		
		builder.show();
	}
	
	protected void onResume() {
		super.onResume();
		
		// Clearing the flag here lets a recreated instance, which has sent no request yet, start
		// its own even if its destroyed predecessor's has not answered; this instance's own
		// request in flight is not sent twice.
		if (mResourceParser == null) isPerformingRequest = false;
		
		loadSpecialOffers();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		
		mGallery = (Gallery) findViewById(R.id.gallery);
		
		mAdapter = new SpecialOffersAdapter();
		
		mGallery.setAdapter(mAdapter);
		mGallery.setOnItemClickListener(this);
		
		// If we are loading anew, show the message
		if (specialOffers == null && isFirstLoad) {
			// Both conditions hold only in a new process or after a finishing onDestroy has reset
			// them, so a rotation neither repeats the hint nor starts this fetch.
			Toast toast = Toast.makeText(HomeActivity.this, "Tap on Menu for more navigation options.", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
	        toast.show();
	        
			// Replacing null with an empty list stops a later onCreate from taking this branch
			// again before the answer arrives.
			specialOffers = new ArrayList<SpecialOffer>();
			loadSpecialOffers();
			
	        final ScrollView scroll = (ScrollView) findViewById(R.id.scroll);
	        // Posting defers the scroll until after the first layout pass, when the ScrollView has
	        // measured content to scroll.
	        scroll.post(new Runnable() {
	                public void run() {
	                    scroll.scrollTo(0, 50);
	                }
	            });
		}
		
		// A null bundle means a fresh start rather than a recreation, so the session count and
		// page view are recorded once per launch. This is matched by the decrement in onDestroy,
		// which runs only when finishing.
		if (savedInstanceState == null) {
			GoogleAnalyticsSessionManager.getInstance().incrementActivityCount();
			GoogleAnalyticsTracker.getInstance().trackPageView("/Home Screen");
		}
	}
	
	@Override
	protected void onDestroy() {
		// isFinishing is false for a configuration change, so a rotation keeps the static list and
		// flags, and the new instance reuses them.
		if (this.isFinishing()) {
			// Forces us to recollect next time
			specialOffers = null;
			isFirstLoad = true;
			isPerformingRequest = false;
			
			GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
		}
		
		super.onDestroy();
	}
	
	private void loadSpecialOffers() {
		// The flag is cleared by either handler callback, by onDestroy on finish, or by onResume
		// in an instance that has no parser yet.
		if (isPerformingRequest) return;
		isFirstLoad = false;
		
		Boolean shouldPerformRequest = true;
		
		// A missing or empty list gets a 15-second throttle and a filled list a 15-minute one.
		// Integer division truncates, so 14,999 ms gives 14 and skips the request, while 15,000 ms
		// gives 15 and sends it. With offers present, an answer 600 s old is kept and one 1,000 s
		// old is refetched.
		if (specialOffers == null || specialOffers.size() == 0 || isFirstLoad) {
			// If it was less than 15 seconds ago, don't pull the list again
			if (mDateLastSpecialOfferRequestReceived != null) {
				Calendar calDateLastSpecialOfferRequestReceived = Calendar.getInstance();
				calDateLastSpecialOfferRequestReceived.setTime(mDateLastSpecialOfferRequestReceived);
				
				Calendar today = Calendar.getInstance();
				
				long diff = today.getTimeInMillis() - calDateLastSpecialOfferRequestReceived.getTimeInMillis();
				
				if (diff / 1000 < 15) shouldPerformRequest = false;
			}
		} else {
			// If it was less than 15 minutes ago, don't pull the list again
			if (mDateLastSpecialOfferRequestReceived != null) {
				Calendar calDateLastSpecialOfferRequestReceived = Calendar.getInstance();
				calDateLastSpecialOfferRequestReceived.setTime(mDateLastSpecialOfferRequestReceived);
				
				Calendar today = Calendar.getInstance();
				
				long diff = today.getTimeInMillis() - calDateLastSpecialOfferRequestReceived.getTimeInMillis();
				
				if (diff / 1000 < 900) shouldPerformRequest = false;
			}
		}
		
		if (!shouldPerformRequest) return;
		// Set before the request is sent, so the onResume that follows onCreate finds it true and
		// does not fetch again.
		isPerformingRequest = true;
		
		// Hides both the gallery and any earlier error panel, and shows the loading panel until a
		// callback changes it.
		runOnUiThread(new Runnable() {
			public void run() {
				mGallery.setVisibility(View.GONE);
				
				FrameLayout galleryError = (FrameLayout) findViewById(R.id.gallery_error);
				galleryError.setVisibility(View.GONE);
				
				FrameLayout galleryLoading = (FrameLayout) findViewById(R.id.gallery_loading);
				galleryLoading.setVisibility(View.VISIBLE);
			}
		});
		
		RequestParams params = new RequestParams();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Without a saved store, the request carries no store_code parameter.
		String store_code = settings.getString("store_code", null);
		if (store_code != null) {
			params.put("store_code", store_code);
		}
		

		// Assigning the parser also marks this instance as having sent a request, which onResume
		// checks.
		mResourceParser = new ResourceParser();
		mResourceParser.getResource(this, "specialoffers/getSpecialOffers", params, SpecialOfferList.class, new ResourceParser.ResourceParserHandler() {
			public void onSuccess(Object resource) {
				isPerformingRequest = false;
				
				// The shared list is replaced before the UI thread is asked to refresh, so
				// getCount and getView see the new data on notifyDataSetChanged.
				specialOffers = ((SpecialOfferList) resource).getSpecialOffers();
				mDateLastSpecialOfferRequestReceived = new Date();
				
				// An empty answer is handled as a failure, so the user gets the retry dialog
				// instead of an empty gallery.
				if (specialOffers.size() == 0) {
					onFailure(null);
				} else {
					HomeActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							mAdapter.notifyDataSetChanged();
							
							mGallery.setVisibility(View.VISIBLE);
							
							FrameLayout galleryLoading = (FrameLayout) findViewById(R.id.gallery_loading);
							galleryLoading.setVisibility(View.GONE);
						}
					});
				}
			}
			
			public void onFailure(Throwable e) {
				isPerformingRequest = false;
				
				// Failures are stamped too, so a resume within 15 seconds does not resend; Retry
				// clears the stamp to get past that check.
				mDateLastSpecialOfferRequestReceived = new Date();
				
				// Parse results and errors arrive on a worker thread; the dialog is built on the UI thread.
				HomeActivity.this.runOnUiThread(new Runnable() { public void run() {
				// An answer for an instance already destroyed (exit or rotation) has no window to show on.
				if (mGallery.getWindowToken() == null) return;
				AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
			    builder.setMessage("Unable to retrieve special offers.  Would you like to retry?")
			           .setCancelable(true)
			           .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   // With the time cleared, the throttle in loadSpecialOffers lets
				        	   // this call through at once.
				        	   mDateLastSpecialOfferRequestReceived = null;
				    		   loadSpecialOffers();
				           }
				       })
			           .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			            	   // Cancel puts the error panel in place of the loading panel; the
			            	   // gallery stays hidden until a later load succeeds.
			            	   FrameLayout galleryError = (FrameLayout) findViewById(R.id.gallery_error);
			            	   galleryError.setVisibility(View.VISIBLE);
			            	   
			            	   FrameLayout galleryLoading = (FrameLayout) findViewById(R.id.gallery_loading);
			   				   galleryLoading.setVisibility(View.GONE);
			                }
			            });
			    AlertDialog alert = builder.create();
			    alert.show();
				}});
			}
		});
	}
	
	
	// Click handlers
	
	public void adsButtonClick(View v) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		String storeCode = prefs.getString("store_code", null);
		String storeName = prefs.getString("store_name", null);
		
		Intent i;
		
		// With no saved store, store selection opens instead, and the ads screen's class name is
		// left in its static mReturnToClassName.
		if (storeCode == null) {
			i = new Intent(this, StoreLocatorHomeActivity.class);
			i.putExtra("message", "1");
			StoreLocatorHomeActivity.mReturnToClassName = AdsHomeActivity.class.getName();
			i.putExtra("storeCode", storeCode);
			i.putExtra("storeName", storeName);
		} else {
			i = new Intent(this, AdsHomeActivity.class);
			i.putExtra("storeCode", storeCode);
			i.putExtra("storeName", storeName);
		}
		
		startActivity(i);
		
		// Event tracking
		GoogleAnalyticsTracker.getInstance().trackEvent("Home Screen", 
			  String.format("%s/%s","Home Screen","Ads Tapped"),
			  "", 1);
		
	}
	
	public void storeLocatorButtonClick(View v) {
		Intent i = new Intent(this, StoreLocatorHomeActivity.class);
		startActivity(i);
		
		// Event tracking
		GoogleAnalyticsTracker.getInstance().trackEvent("Home Screen", 
				String.format("%s/%s","Home Screen", "Store Locator Tapped"),
							"", 1);
		
	}
	
	public void productLocatorButtonClick(View v) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		String storeCode = prefs.getString("store_code", null);
		String storeName = prefs.getString("store_name", null);
		
		Intent i;
		// Same store check as adsButtonClick, storing the product locator's class name in
		// mReturnToClassName instead.
		if (storeCode == null) {
			i = new Intent(this, StoreLocatorHomeActivity.class);
			i.putExtra("message", "1");
			StoreLocatorHomeActivity.mReturnToClassName = ProductLocatorHomeAcitvity.class.getName();
		} else {
			i = new Intent(this, ProductLocatorHomeAcitvity.class);
			i.putExtra("storeCode", storeCode);
			i.putExtra("storeName", storeName);
		}
		
		startActivity(i);
		
		// Event tracking
		GoogleAnalyticsTracker.getInstance().trackEvent("Home Screen", 
				String.format("%s/%s","Home Screen", "Product Locator Tapped"),
							"", 1);
	}
	
	public void pharmacyLocatorButtonClick(View v) {
	    Intent i = new Intent(this, PharmacyHomeActivity.class);
		startActivity(i);
		
		// Event tracking
		GoogleAnalyticsTracker.getInstance().trackEvent("Home Screen", 
				String.format("%s/%s","Home Screen", "Pharmacy Tapped"),
							"", 1);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions index the shared list directly, because the adapter's getItem gives back only
		// the position. A non-empty URL opens in a web view. Otherwise, with a saved store a named
		// product only records the tap, and without one a named product opens store selection.
		SpecialOffer specialOffer = specialOffers.get(position);
		String storeCode = PreferenceManager.getDefaultSharedPreferences(this).getString("store_code", null);
		
		if (specialOffer.getUrl() != null && !specialOffer.getUrl().equals("")) {
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("url", specialOffer.getUrl());
			startActivity(intent);
			
			// Event tracking
			GoogleAnalyticsTracker.getInstance().trackEvent("Home Screen", 
					String.format("%s/%s","Home Screen", "Speciall Offer Tapped"),
						String.format("%s/%s/%s", "Home Screen", "Speciall Offer Tapped", specialOffer.getUrl()), 1);
			
		} else if (storeCode != null) {
			if (specialOffer.getProduct() != null &&
				specialOffer.getProduct().getName() != null &&
				!specialOffer.getProduct().getName().equals("")) {
	
				// Event tracking
				GoogleAnalyticsTracker.getInstance().trackEvent("Home Screen", 
						String.format("%s/%s","Home Screen", "Speciall Offer Tapped"),
						String.format("%s/%s/%s", "Home Screen", "Speciall Offer Tapped", specialOffer.getProduct().getName()), 1);
			}
		} else {
			if (specialOffer.getProduct() != null &&
				specialOffer.getProduct().getName() != null &&
				!specialOffer.getProduct().getName().equals("")) {
	
				Intent i = new Intent(this, StoreLocatorActivity.class);
				i.putExtra("message", "1");
				startActivity(i);
			}
		}
	}
	
	private class SpecialOffersAdapter extends BaseAdapter {
		
		/**
		 * Derives orientation from the display size rather than the configuration: 480 by 800
		 * gives portrait, 800 by 480 gives landscape, and equal sides give square.
		 */
		public int getScreenOrientation(){
		    Display display = getWindowManager().getDefaultDisplay();
		    int orientation;
		    
		    if (display.getWidth() == display.getHeight()) {
		    	orientation = Configuration.ORIENTATION_SQUARE;
		    } else {
		    	if (display.getWidth() < display.getHeight()) {
		    		orientation = Configuration.ORIENTATION_PORTRAIT;
		    	} else {
		    		orientation = Configuration.ORIENTATION_LANDSCAPE;
		    	}
		    }
		    return orientation;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views are reused, so each branch below sets visibility and layout params
			// explicitly, clearing whatever the previous item left.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.home_special_item, parent, false);
			}
			
			View whiteBox = convertView.findViewById(R.id.special_white_box);
		
			// Display product name if the offer has an ad
			
			if (specialOffers.get(position).getProduct() != null && 
					specialOffers.get(position).getProduct().getAd() != null ) {
				// Display text
				whiteBox.setVisibility(View.VISIBLE);
				ApplicationTextView textView = (ApplicationTextView) whiteBox.findViewById(R.id.special_white_box_text);
				textView.setText(specialOffers.get(position).getProduct().getName());
				// Position the box for portrait mode
				if (getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) whiteBox.getLayoutParams();
					params.gravity= Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
					params.bottomMargin = 0;
					whiteBox.setLayoutParams(params);
				}else{
					// Position the box for landscape or square mode
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) whiteBox.getLayoutParams();
					params.gravity= Gravity.LEFT | Gravity.BOTTOM;
					params.bottomMargin = 10;
					whiteBox.setLayoutParams(params);
				}
				
	
	
			} else {
				// Hide the text box
				
				whiteBox.setVisibility(View.GONE);
			}
			
			AsyncImageView imageView = (AsyncImageView) convertView.findViewById(R.id.special_photo);
			imageView.setTag(String.valueOf(position));
			imageView.setImageURL(specialOffers.get(position).getImage());
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.loadImage();
			
			return convertView;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public Object getItem(int position) {
			// Returns the position itself, the same as getItemId, not the offer.
			return position;
		}
		
		public int getCount() {
			// The list is null after a finishing onDestroy, so the count falls back to zero.
			return specialOffers == null ? 0 : specialOffers.size();
		}
		
	}

}
