/*
 * Shows one store's details and acts on it: dial it, get directions, open ads, events, department
 * hours or the product locator, and save it as the default store. The store comes from the static
 * store field when the caller sets it before starting. When that field is null, the store is
 * fetched by id from "stores/getStoreById". Static fields carry the store, its id and the retry
 * flag across recreation of the activity, and onDestroy clears them only when the activity is
 * finishing. fillStoreInfo and every click handler read store, so they all assume it is loaded.
 */
package com.ixtaren.android.store;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtaren.android.R;
import com.ixtaren.android.app.MainActivity;
import com.ixtaren.android.event.EventCalendarActivity;
import com.ixtaren.android.model.ShoppingList;
import com.ixtaren.android.model.ShoppingListItem;
import com.ixtaren.android.model.Store;
import com.ixtaren.android.productlocator.ProductLocatorHomeAcitvity;
import com.ixtaren.android.util.GoogleAnalyticsSessionManager;
import com.ixtaren.android.util.ResourceParser;
import com.ixtaren.android.widget.ApplicationTextView;
import com.ixtaren.android.widget.AsyncImageView;
import com.ixtaren.android.widget.ConnectionView;
import com.loopj.android.http.RequestParams;

public class StoreLocatorDetailsActivity extends MainActivity implements ConnectionView.ConnectionViewListener {


	/**
	 * Set by the caller before starting this activity, or filled by a successful fetch. When it is
	 * non-null, onCreate shows it without a network request.
	 */
	public static Store store = null;
	/**
	 * Null when the caller never set it; departmentsClick reads null as false.
	 */
	public static Boolean isPharmacySearch = null;
	
	/**
	 * Static so that a recreated activity still knows which store to fetch when its intent carries
	 * no "store_id" extra.
	 */
	private static String mStoreId = null;
	/**
	 * True while the error view is shown. Because it is static, a recreated activity shows the
	 * error again instead of sending a new request.
	 */
	private static Boolean mShowingRetry = null;

	
	/*
	 * Activity Methods
	 */
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_locator_details);
		((TextView)findViewById(R.id.header_title)).setText("Store Locator");
		
		// Becomes false on the first creation after a finishing onDestroy has set it to null.
		if (mShowingRetry == null) mShowingRetry = false;
		
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("store_id")) mStoreId = extras.getString("store_id");
		
		// The order matters: a loaded store wins over a pending error, and a fetch starts only
		// when there is neither.
		if (store != null)
			fillStoreInfo();
		else if (mShowingRetry)
			showErrorMessage();
		else
			getStoreInfo();
		
		// savedInstanceState is null only on a fresh start, so the count goes up once per screen,
		// matching the single decrement when finishing.
		if (savedInstanceState == null) {
			GoogleAnalyticsSessionManager.getInstance().incrementActivityCount();
			GoogleAnalyticsTracker.getInstance().trackPageView("/Store Locator Details Screen");
		}
		
	}
	
	@Override
	protected void onDestroy() {
		// On a configuration change isFinishing() is false, so the statics survive for the new
		// instance; only a real exit resets them.
		if (isFinishing()) {
			store = null;
			mStoreId = null;
			mShowingRetry = null;
			isPharmacySearch = null;
			
			GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
		}
		super.onDestroy();
	}
	
	/*
	 * Helper Methods
	 */
	
	private void getStoreInfo() {
		
		RequestParams params = new RequestParams();
		params.put("storeId", mStoreId);
		
		// The connection view covers the content until the callback either fills the views or
		// switches to the error state.
		findViewById(R.id.connection_view).setVisibility(View.VISIBLE);
		findViewById(R.id.scroll).setVisibility(View.GONE);

		ResourceParser resourceParser = new ResourceParser();
		
		resourceParser.getResource("stores/getStoreById", params, Store.class, new ResourceParser.ResourceParserHandler() {
			
			@Override
			public void onSuccess(Object resource) {
				// Kept in the static field so a later recreation reuses it through onCreate.
				store = (Store)resource;
				
				// View updates are posted to the UI thread because the handler may run on another
				// thread.
				runOnUiThread(new Runnable () {
					public void run () {
						fillStoreInfo ();
						
						findViewById(R.id.connection_view).setVisibility(View.GONE);
						findViewById(R.id.scroll).setVisibility(View.VISIBLE);
					}
				});
			}
			
			@Override
			public void onFailure(Throwable e) {
				showErrorMessage();
			}
		});

	}
	
	private void showErrorMessage() {
		findViewById(R.id.scroll).setVisibility(View.GONE);

		findViewById(R.id.connection_view).setVisibility(View.VISIBLE);
		((ConnectionView)findViewById(R.id.connection_view)).setState(ConnectionView.State.ERROR);
		((ConnectionView)findViewById(R.id.connection_view)).setMessage("Error loading store from server.");
		// Read by onCreate after recreation and reset by onRetryButtonClick.
		mShowingRetry = true;
	}
	
	private int getScreenOrientation() {

		Display display = getWindowManager().getDefaultDisplay();            
		int orientation;

		// Compares pixel width with height. For example, 480 wide by 800 high gives portrait, 800
		// by 480 gives landscape, and equal sides give square.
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
	
	private void fillStoreInfo() {
		
		AsyncImageView image = (AsyncImageView)findViewById(R.id.image);
		ImageView noImage = (ImageView)findViewById(R.id.no_image);
		
		// Sizes the image area before the image is loaded into it.
		positionViewsByOrientation();
		
		// With no image URL the placeholder is shown, and INVISIBLE keeps the image view's space
		// in the layout.
		if (store.getImage() == null)
		 {
			image.setVisibility(View.INVISIBLE);
			noImage.setVisibility(View.VISIBLE);
		} else {
			//load image
			
			image.setImageURL(store.getImage());
			image.loadImage();
			
			noImage.setVisibility(View.GONE);
			image.setVisibility(View.VISIBLE);
		}
		
		((ApplicationTextView)findViewById(R.id.store_name)).setText(store.getName());
		((ApplicationTextView)findViewById(R.id.store_address)).setText(store.getStreet().replace("Avenue", "Av.").replace("Street", "St.").replace("Drive", "Drv."));
		((ApplicationTextView)findViewById(R.id.store_city)).setText(String.format("%s %s", store.getCity(), store.getState()));
		((ApplicationTextView)findViewById(R.id.store_zipcode)).setText(store.getZipcode());
		((ApplicationTextView)findViewById(R.id.store_phone)).setText(store.getPhoneNumber());
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The label reads "my store" with tag 1 only when a saved store_id equals this store's id.
		// A missing preference gives "use this store" with tag 2. The contains check runs first,
		// so equals is called on a saved value.
		if (prefs.contains("store_id") == false || prefs.getString("store_id", null).equals(store.getStoreId()) == false) {
			((ApplicationTextView)findViewById(R.id.my_store)).setText("use this store");
			findViewById(R.id.my_store).setTag(Integer.valueOf(2));
		} else {
			((ApplicationTextView)findViewById(R.id.my_store)).setText("my store");
			findViewById(R.id.my_store).setTag(Integer.valueOf(1));
		}
	}

	private void positionViewsByOrientation() {
		AsyncImageView image = (AsyncImageView)findViewById(R.id.image);
		ImageView noImage = (ImageView)findViewById(R.id.no_image);
		LinearLayout parentLayout = (LinearLayout)findViewById(R.id.container);
		
		// Cropping fills the fixed-height area set below without distorting the image.
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		// Square screens fall into the else branch and get landscape sizing. Heights are raw
		// pixels, not density-independent units.
		if ( this.getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
			ViewGroup.LayoutParams params;
			
			params = image.getLayoutParams();
			params.height = 160;
			image.setLayoutParams(params);
			
			params = noImage.getLayoutParams();
			params.height = 160;
			noImage.setLayoutParams(params);
			
		} else {
			ViewGroup.LayoutParams params;
			
			params = image.getLayoutParams();
			params.height = 220;
			image.setLayoutParams(params);
			
			params = noImage.getLayoutParams();
			params.height = 220;
			noImage.setLayoutParams(params);
			
			// Only in landscape is the container also set to 220 pixels.
			params = parentLayout.getLayoutParams();
			params.height = 220;
			parentLayout.setLayoutParams(params);
		}
		 
	}

	
	/*
	 * Common Methods & Listeners
	 */
	
	@Override
	public void onRetryButtonClick(ConnectionView connectionView) {
		// Cleared before the request, so a recreation during loading fetches again rather than
		// showing the old error.
		mShowingRetry = false;
		getStoreInfo();
	}
	
	/*
	 * Click Handler Methods
	 */

	public void drivingDirectionsClick(View v) {
		Intent i = new Intent(this, StoreLocatorCurrentActivity.class);
       	// The store is handed over through a static field on the target rather than an intent
       	// extra.
       	StoreLocatorCurrentActivity.mStore = store;
       	startActivity(i);
		
		GoogleAnalyticsTracker.getInstance().trackEvent("Store Locator Detail Screen", String.format("%s/%s", "Store Locator Detail Screen", "Route Tapped"), String.format("%s/%s/%s", "Store Locator Detail Screen", "Route Tapped", store.getName()), 1);
	}

	public void adsClick(View v) {
		Intent i = new Intent(this, AdsHomeActivity.class);
		// Store code and name go to the ads screen as extras.
		i.putExtra("storeCode", store.getStoreCode());
		i.putExtra("storeName", store.getName());
       	startActivity(i);
       	
		GoogleAnalyticsTracker.getInstance().trackEvent("Store Locator Detail Screen", String.format("%s/%s", "Store Locator Detail Screen", "Ads Tapped"), String.format("%s/%s/%s", "Store Locator Detail Screen", "Ads Tapped", store.getName()), 1);
	}
	
	public void eventsClick(View v) {
		Intent i = new Intent(this, EventCalendarActivity.class);
		// The events screen receives the store id, not the store code.
		i.putExtra("storeId", store.getStoreId());
		i.putExtra("storeName", store.getName());
       	startActivity(i);
		
		GoogleAnalyticsTracker.getInstance().trackEvent("Store Locator Detail Screen", String.format("%s/%s", "Store Locator Detail Screen", "Store Events Tapped"), String.format("%s/%s/%s", "Store Locator Detail Screen", "Store Events Tapped", store.getName()), 1);
	}

	public void departmentsClick(View v) {
		Intent i = new Intent(this, StoreLocatorDepartmentHoursActivity.class);
		StoreLocatorDepartmentHoursActivity.store= store;
		// Boolean.TRUE.equals turns a null flag into false, avoiding an unboxing
		// NullPointerException.
		StoreLocatorDepartmentHoursActivity.isPharmacySearch = Boolean.TRUE.equals(isPharmacySearch);
       	startActivity(i);
		
		GoogleAnalyticsTracker.getInstance().trackEvent("Store Locator Detail Screen", String.format("%s/%s", "Store Locator Detail Screen", "Department Hours Tapped"), String.format("%s/%s/%s", "Store Locator Detail Screen", "Department Hours Tapped", store.getName()), 1);
	}
	
	public void phoneClick(View v) {
		
		try {
			// ACTION_CALL places the call directly rather than opening the dialer.
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + store.getPhoneNumber()));
			// If no activity handles the call, the exception skips the analytics event below and
			// nothing is shown.
			startActivity(callIntent);
			
			GoogleAnalyticsTracker.getInstance().trackEvent("Store Locator Detail Screen", String.format("%s/%s", "Store Locator Detail Screen", "Call Number Tapped"), String.format("%s/%s/%s", "Store Locator Detail Screen", "Call Number Tapped", store.getName()), 1);
			
		} catch (ActivityNotFoundException activityException) {
		}
	}
	
	public void useStoreClick(View v) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(StoreLocatorDetailsActivity.this);
		// Reads the previous default before anything is overwritten; updateCurrentStore later
		// replaces store_code.
		String storeCode = prefs.getString("store_code", null);
		SharedPreferences.Editor editor = prefs.edit();
		// These camel-case keys are written at once, whether or not the dialog below is accepted;
		// myStoreButtonClick on the menu screen reads storeName.
		editor.putString("storeCode", store.getStoreCode());
		editor.putString("storeName", store.getName());
		editor.commit();
		
		// The warning appears only when an earlier default exists, differs from this store, and
		// the shopping list holds store-specific items. Otherwise the store is saved at once.
		if (storeCode != null && !storeCode.equals(store.getStoreCode()) && ShoppingList.checkForStoreSpecificItems(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Store Selection")
					.setMessage("Changing your default store may remove ad items from your shopping list that are specific to your sotre. Proceed?")
					.setCancelable(true)
					.setNegativeButton("No", null)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Ad items are removed first, then the store is saved. "No" passes a
							// null listener and only closes the dialog.
							ShoppingListItem.deleteAdsItem(StoreLocatorDetailsActivity.this);
							updateCurrentStore();
							
							GoogleAnalyticsTracker.getInstance().trackEvent("Store Locator Detail Screen", String.format("%s/%s", "Store Locator Detail Screen", "Make My Default Store Tapped"), String.format("%s/%s/%s", "Store Locator Detail Screen", "Make My Default Store Tapped", store.getName()), 1);
						}
					});
		
			AlertDialog alert = builder.create();
			alert.show();
			
		} else {
			updateCurrentStore();
		}
	}
	
	private void updateCurrentStore() {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(StoreLocatorDetailsActivity.this);
		SharedPreferences.Editor editor = prefs.edit();
		// These snake-case keys are read by fillStoreInfo and by the menu screen, for its my store
		// button and its store_id extra.
		editor.putString("store_code", store.getStoreCode());
		editor.putString("store_id", store.getStoreId());
		editor.putString("store_name", store.getName());
		editor.commit();
		
		((ApplicationTextView)StoreLocatorDetailsActivity.this.findViewById(R.id.my_store)).setText("my store");
		// Tag 1 matches the value fillStoreInfo sets for the saved store.
		StoreLocatorDetailsActivity.this.findViewById(R.id.my_store).setTag(Integer.valueOf(1));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(StoreLocatorDetailsActivity.this);
		builder.setMessage(store.getName() + " was selected as your favorite store.")
		       .setCancelable(true)
		       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   
		        	   // A non-empty class name from the menu screen sends the user back there.
		        	   // CLEAR_TOP brings an existing instance of that activity forward and closes
		        	   // the activities above it.
		        	   if (StoreLocatorHomeActivity.mReturnToClassName != null && StoreLocatorHomeActivity.mReturnToClassName.length() > 0) {
		        		   try {
			   				Intent i = new Intent(StoreLocatorDetailsActivity.this, Class.forName(StoreLocatorHomeActivity.mReturnToClassName));
			   				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			   				startActivity(i);
						} catch (ClassNotFoundException e) {
							// An unknown class name is only logged, leaving the user on this
							// screen.
							e.printStackTrace();
						}
		        	   }
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void productLocatorClick(View v) {
		Intent i = new Intent(this, ProductLocatorHomeAcitvity.class);
		i.putExtra("storeCode", store.getStoreCode());
		i.putExtra("storeName", store.getName());
       	startActivity(i);
		
		GoogleAnalyticsTracker.getInstance().trackEvent("Store Locator Detail Screen", String.format("%s/%s", "Store Locator Detail Screen", "Product Locator Tapped"), String.format("%s/%s/%s", "Store Locator Detail Screen", "Product Locator Tapped", store.getName()), 1);
	}
	
}
