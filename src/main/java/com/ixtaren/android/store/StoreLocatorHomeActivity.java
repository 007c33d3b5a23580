/*
 * Each button starts either a search screen or the details of the saved default store, and each
 * tap is logged as an analytics event. The my store button appears only when a default store code
 * is saved.
 */
package com.ixtaren.android.store;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtaren.android.R;
import com.ixtaren.android.more.StoreLocatorActivity;
import com.ixtaren.android.util.GoogleAnalyticsSessionManager;
import com.ixtaren.android.widget.ApplicationTextView;

/**
 * Store locator menu. It offers search by location or by zip/city, and a shortcut to the saved
 * default store. Started with the extra "message" = "1", it first asks for a store, as
 * StoreLocatorActivity does.
 */
public class StoreLocatorHomeActivity extends StoreLocatorActivity {
	
	/**
	 * Name of the class to return to after a default store is chosen. StoreLocatorDetailsActivity
	 * reads it, and a finishing onDestroy clears it.
	 */
	public static String mReturnToClassName = null;

	/*
	 * Activity Methods
	 */
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_home);
		((TextView)findViewById(R.id.header_title)).setText("Store Locator");
		
		String storeCode = PreferenceManager.getDefaultSharedPreferences(this).getString("store_code", null);
		ApplicationTextView btnMyStore = (ApplicationTextView)findViewById(R.id.button_mystore);
		// store_code is written by StoreLocatorDetailsActivity when a store is saved; an empty
		// value counts as no store.
		if (storeCode != null && storeCode.equalsIgnoreCase("") == false) {
			btnMyStore.setVisibility(View.VISIBLE);
		} else {
			btnMyStore.setVisibility(View.GONE);
		}
		
		// Incremented only on a fresh start, paired with the decrement when finishing.
		if (savedInstanceState == null) {
			GoogleAnalyticsSessionManager.getInstance().incrementActivityCount();
			GoogleAnalyticsTracker.getInstance().trackPageView("/Store Locator Menu Screen");
		}
	}

	@Override
	protected void onDestroy() {
		if (isFinishing()) {
			mReturnToClassName = null;
			GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
		}
		super.onDestroy();
	}
	
	/*
	 * Click Handler Methods
	 */

	public void currentLocationButtonClick(View v) {
		Intent i = new Intent(this, StoreLocatorCurrentActivity.class);
       	startActivity(i);

       	GoogleAnalyticsTracker.getInstance().trackEvent("Store Locator Menu Screen", String.format("%s/%s", "Store Locator Menu Screen", "My Current Location Tapped"), "", 1);
	}
	

	public void zipOrCityButtonClick(View v) {
		Intent i = new Intent(this, StoreLocatorZipCityActivity.class);
       	startActivity(i);

       	GoogleAnalyticsTracker.getInstance().trackEvent("Store Locator Menu Screen", String.format("%s/%s", "Store Locator Menu Screen", "Zip Code Tapped"), "", 1);
	}

	public void myStoreButtonClick(View v) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		Intent i = new Intent(this, StoreLocatorDetailsActivity.class);
		// The details screen's onCreate reads only the store_id extra. The storeName value here
		// comes from the camel-case key written by useStoreClick.
		i.putExtra("store_id", prefs.getString("store_id", null));
       	i.putExtra("storeName", prefs.getString("storeName", null));
       	startActivity(i);

       	GoogleAnalyticsTracker.getInstance().trackEvent("Store Locator Menu Screen", String.format("%s/%s", "Store Locator Menu Screen", "My Store Tapped"), "", 1);
	}
	
}
