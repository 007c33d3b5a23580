/*
 * Home screen of the store locator, where two buttons open either the current-location search or
 * the ZIP/city search. When the starting intent carries the extra "message" equal to "1", a dialog
 * first asks the user to pick a favorite store.
 */
package com.ixtaren.android.more;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixtaren.android.R;
import com.ixtaren.android.app.MainActivity;
import com.ixtaren.android.store.StoreLocatorCurrentActivity;
import com.ixtaren.android.store.StoreLocatorZipCityActivity;

public class StoreLocatorActivity extends MainActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_locator_home);
		
		if (this.getIntent().getExtras() != null && "1".equals(this.getIntent().getExtras().getString("message"))) {
			
        	// The extra is removed from this activity's intent, so later reads of getIntent() here
        	// no longer trigger the prompt.
        	getIntent().removeExtra("message");
        	
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Please, select yout favorite Example Market store before proceeding")
		   		   .setCancelable(true)
		   		   .setPositiveButton("Ok", null);
            
			AlertDialog alert = builder.create();
            alert.show();
		}
	}

	public void currentLocationButtonClick(View v) {
		
		Intent i = new Intent(this, StoreLocatorCurrentActivity.class);
		startActivity(i);
	}
	
	public void zipOrCityButtonClick(View v) {
		
		Intent i = new Intent(this, StoreLocatorZipCityActivity.class);
		startActivity(i);
	}
}
