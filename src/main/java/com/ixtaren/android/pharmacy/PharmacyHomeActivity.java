/*
 * Shows the pharmacy landing screen with two public click handlers that take a View. One opens the
 * category browser. The other opens the store locator with the "only_pharmacy" extra set to true.
 * Each tap is also sent as an analytics event with an empty label. The activity count goes up on a
 * fresh create and down only when the activity finishes.
 */
package com.ixtaren.android.pharmacy;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtaren.android.R;
import com.ixtaren.android.app.MainActivity;
import com.ixtaren.android.store.StoreLocatorZipCityActivity;
import com.ixtaren.android.util.GoogleAnalyticsSessionManager;

public class PharmacyHomeActivity extends MainActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pharmacy_home);
		
		// Google Analytics
		if(savedInstanceState == null){
			// Skipped on recreation, where savedInstanceState is non-null, so the count stays
			// paired with the finishing decrement.
			GoogleAnalyticsSessionManager.getInstance().incrementActivityCount();
			GoogleAnalyticsTracker.getInstance().trackPageView("/Pharmacy Home Screen");
		}
	}
	
	@Override
	protected void onDestroy() {
		if(isFinishing()){
			GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
		}
		super.onDestroy();
	}
	
	public void prescriptionButtonClick(View v){
		Intent i = new Intent(this, PharmacyCategoriesActivity.class);
		startActivity(i);
		
		// Google Analytics
		GoogleAnalyticsTracker.getInstance().trackEvent(
				"Pharmacy Home Screen", 
				String.format("%s/%s", 
						"Pharmacy Home Screen", "Browse $4 Prescriptions Tapped"), 
				"", 
				1);
	}	
	
	public void pharmacyButtonClick(View v){
		Intent i = new Intent(this, StoreLocatorZipCityActivity.class);
		// Boolean extra asking the locator to limit its results to stores with a pharmacy.
		i.putExtra("only_pharmacy", true);
		startActivity(i);
		
		// Google Analytics
		GoogleAnalyticsTracker.getInstance().trackEvent(
				"Pharmacy Home Screen", 
				String.format("%s/%s", 
						"Pharmacy Home Screen", "Find a Hy-Vee Pharmacy Tapped"), 
				"", 
				1);
	}
}
