/*
 * Collects a phone number, a delivery time from a spinner and an age-agreement checkbox, then
 * sends them to the backend. The submit button calls submitNowWow, which shows the ConnectionView
 * and checks the inputs in a fixed order. It then either alerts the first problem or passes the
 * cleaned number and chosen time to getResult for an asynchronous GET. Every outcome ends in
 * createAlert, whose OK button is the one place the ConnectionView is hidden again.
 */
package com.ixtaren.android.more;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtaren.android.R;
import com.ixtaren.android.app.MainActivity;
import com.ixtaren.android.util.ApplicationHttpClient;
import com.ixtaren.android.util.GoogleAnalyticsSessionManager;
import com.ixtaren.android.widget.ConnectionView;
import com.ixtaren.android.widget.NoDefaultSpinner;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NowWowCouponsActivity extends MainActivity implements AdapterView.OnItemSelectedListener {
	
	NoDefaultSpinner mTimeOptions;
	CheckBox mAgreementAge;
	EditText mPhoneNumber;
	private ConnectionView mConnectionView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.more_nowwow_coupons);
        ((TextView)findViewById(R.id.header_title)).setText(R.string.more_nowwow_coupons);
		
        mTimeOptions = (NoDefaultSpinner) findViewById(R.id.spinner);
        mTimeOptions.setOnItemSelectedListener(this);
        
        // Set options for NowWow Times
        List<String> times = new ArrayList<String>();
        
        times.add("09:00 AM");
        times.add("Noon");
        times.add("04:00 PM");
        
        // Only getView is overridden, so the font and color apply only to the closed spinner's
        // view. The drop-down rows come from getDropDownView with the resource set below and keep
        // the default look. The font is loaded from assets on every getView call.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, times) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                // Get custom font.
                Typeface externalFont=Typeface.createFromAsset(getAssets(), "fonts/Rockwell.ttf");      
                ((TextView) v).setTypeface(externalFont);
                ((TextView) v).setTextColor(getContext().getResources().getColor(R.color.bkg_dark_gray));
                return v;
            }
        }; 
                
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mTimeOptions.setAdapter(adapter);
        mPhoneNumber = (EditText) findViewById(R.id.phone_number);
        mAgreementAge = (CheckBox) findViewById(R.id.check_option);
        mConnectionView = (ConnectionView) findViewById(R.id.connection_view);
        
        // Counted only on first creation, matching the decrement in onDestroy that runs only when
        // finishing, so a recreation leaves the count balanced.
        if (savedInstanceState == null) {
			GoogleAnalyticsSessionManager.getInstance().incrementActivityCount();
            GoogleAnalyticsTracker.getInstance().trackPageView("/NowWow Screen");
        }
	}
	
	@Override
	protected void onDestroy() {
		// When this activity is finishing, decrement the activity count.
		if (isFinishing())
			GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
		
		super.onDestroy();
	}
	
	/**
	 * The chosen time is read straight from the spinner in submitNowWow, so the selection
	 * callbacks have nothing to do.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
		
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
	
	public void submitNowWow(View v) {
		mConnectionView.setVisibility(View.VISIBLE);
	
		String message = "";
		// Only dashes are stripped; spaces, dots or parentheses stay and count toward the length.
		// For example, "555-123-4567" becomes "5551234567", 10 characters, which passes.
		String phoneNumber = mPhoneNumber.getText().toString().replace("-", "");
	
		// Checks run in the order phone empty, phone length, time, agreement, and only the first
		// failure is reported. The empty test uses the raw text but the length test uses the
		// stripped one, so "---" is not empty yet strips to length 0 and gets the invalid-number
		// message.
		if (mPhoneNumber.getText().toString().equals("")) {
            message = getString(R.string.nowwow_phone_required);
        }else if(phoneNumber.length() != 10) {
            message = getString(R.string.nowwow_phone_invalid);
        } else if (mTimeOptions.getSelectedItem() == null) {
    		message = getString(R.string.nowwow_time_required);
    	} else if (!mAgreementAge.isChecked()) {
    		message = getString(R.string.nowwow_agreement_required);
    	}
	
		// On a validation failure the ConnectionView stays visible until the alert's OK is tapped.
		if (message.length() > 0) {
			createAlert(message);
        } else {
            getResult(phoneNumber, mTimeOptions.getSelectedItem().toString());
            
        	// Logged as soon as the request is queued, so it counts every tap that passed
        	// validation, whatever the server later answers.
        	GoogleAnalyticsTracker.getInstance().trackEvent("NowWow Screen",
															String.format("%s/%s", "NowWow Screen",
														    "Submit Button Tapped"),
														    "",
    														1 );
        }
	}
	
	public void getResult(String phone, String time) {
		
		// RequestParams encodes the time's space itself.
		RequestParams params = new RequestParams();
		params.put("phoneNumber", phone);
		params.put("deliverTime", time);
		
		ApplicationHttpClient.get("nowwows/sendPhoneNumber",params, new JsonHttpResponseHandler() {
			@Override
            public void onSuccess(JSONObject jsonObject) {
				createAlert(getString(R.string.nowwow_submit_sucess)); 
			}
			 
			@Override
            public void onFailure(Throwable error) {	
				createAlert(getString(R.string.nowwow_submit_error));
			}
        });

	}
	
	public void createAlert(String message) {

        // Because the dialog cannot be cancelled, back or an outside tap cannot close it and leave
        // the ConnectionView showing; OK is the only way out, and it hides that view.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
			.setCancelable(false)
		 	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		 		public void onClick(DialogInterface dialog, int id) {
		 			mConnectionView.setVisibility(View.GONE);
                }
		 	});
		
         AlertDialog alert = builder.create();
         alert.show();
	}
	
}
