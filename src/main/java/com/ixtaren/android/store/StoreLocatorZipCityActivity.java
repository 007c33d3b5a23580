/*
 * Lets the user choose how to search for stores: by typing a zip code, or by picking a state and
 * then a city from two spinners, optionally limited to pharmacies. locateStore then opens
 * StoreLocatorListingActivity with that choice. getStates fetches the state list and each state's
 * cities once from "stores/getStoreStates" into static fields. A recreated activity rebuilds its
 * adapters from that cache instead of fetching again. onSaveInstanceState copies the zip text and
 * both spinner positions into static fields for onCreate to restore, and onDestroy clears all
 * static state only when the screen is finishing. A ConnectionView shows progress while fetching
 * and a retry prompt on failure.
 */
package com.ixtaren.android.store;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreLocatorZipCityActivity extends MainActivity implements AdapterView.OnItemSelectedListener,
        ConnectionView.ConnectionViewListener
{
    /**
     * Maps each state name to its own sorted city list. getStates fills it; it is null before the
     * first successful fetch and again after the screen finishes.
     */
    private static HashMap<String, ArrayList<String>> mStatesCities = null;
    /**
     * Sorted state names backing the state spinner. Once this is non-null and non-empty, onCreate
     * treats the data as loaded and skips the network call.
     */
    private static ArrayList<String> mStates = null;
    /**
     * City list shown before any state is chosen. onCreate seeds it with a single select-state
     * prompt entry, so the city spinner always has something to bind.
     */
    private static ArrayList<String> mCities = null;
    /**
     * Value of the "location_destiny" extra. It is static so a recreated activity still knows it;
     * the value "ads" makes onCreate show a prompt dialog.
     */
    private static String destination = null;

    private CheckBox mPharmacy;
    private NoDefaultSpinner mState;
    private NoDefaultSpinner mCity;
    private EditText mZipCode;
    private ScrollView mScroll;
    private ConnectionView mConnectionView;

    /**
     * Zip text plus state and city positions, written by onSaveInstanceState and read back by
     * onCreate. They are held statically rather than in the Bundle.
     */
    private static String mZipcodeValue = null;
    private static Integer mStateValue = null;
    private static Integer mCityValue = null;

    /**
     * Static so a recreated activity shows the retry view again instead of refetching. It is null
     * until onCreate sets it to false, and again once the screen finishes.
     */
    private static Boolean mShowingRetry;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.store_locator_zip_city);

        Bundle extras = getIntent().getExtras();
        // The value is overwritten only when the extra is present, so a recreation whose intent
        // lacks it keeps the stored value.
        if ((extras != null) && (extras.containsKey("location_destiny")))
            destination = getIntent().getExtras().getString("location_destiny");

        if (mShowingRetry == null)
            mShowingRetry = false;

        // Calling equals on the literal keeps this false rather than throwing when destination is
        // null.
        if ("ads".equals(destination))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Please, select yout favorite Hy-Vee store before proceeding").setCancelable(true)
                    .setPositiveButton("Ok", null);
            AlertDialog alert = builder.create();
            alert.show();
        }

        mConnectionView = (ConnectionView) findViewById(R.id.connection_view);
        mConnectionView.setConnectionViewListener(this);

        mScroll = (ScrollView) findViewById(R.id.scroll);

        mState = (NoDefaultSpinner) findViewById(R.id.spinner_state);
        mState.setOnItemSelectedListener(this);

        mCity = (NoDefaultSpinner) findViewById(R.id.spinner_city);
        mCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
            {
                // Moves focus off the zip field onto a hidden view, so the field does not keep the
                // cursor after a city pick.
                findViewById(R.id.hidden_element).requestFocus();

                // When the picked city entry is the select-state prompt, the city spinner is
                // rebound to mCities, the prompt-only list, rather than any state's cities.
                if (getString(R.string.more_store_locator_select_state).equals(mCity.getSelectedItem().toString()))
                {
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(StoreLocatorZipCityActivity.this,
                            android.R.layout.simple_spinner_item, mCities)
                    {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent)
                        {
                            View v = super.getView(position, convertView, parent);
                            // Only the closed spinner's view gets this font and color; dropdown
                            // rows come from getDropDownView, which is not overridden. The same
                            // override is repeated in every adapter below.
                            Typeface externalFont = Typeface.createFromAsset(getAssets(), "fonts/Rockwell.ttf");
                            ((TextView) v).setTypeface(externalFont);
                            ((TextView) v).setTextColor(R.color.bkg_dark_gray);

                            return v;
                        }
                    };
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    mCity.setAdapter(adapter);
                }

                // Hides the soft keyboard, using the zip field's window token, after every city
                // pick.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mZipCode.getWindowToken(), 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }

        });
        
        mZipCode = (EditText) findViewById(R.id.zipcode_input);
        mZipCode.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
				// beforeTextChanged sees the old text, so this runs only when the field goes from
				// empty to having characters. For example, typing "5" into an empty field gives
				// old text "" with after 1, and both spinners are rebound to fresh adapters.
				// Deleting text, or replacing non-empty text, does not reach this branch.
				if ((mZipCode.getText().toString().equals("")) && (after > 0)) {
					
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(StoreLocatorZipCityActivity.this,
		                    android.R.layout.simple_spinner_item, mStates)
		            {
		                @Override
		                public View getView(int position, View convertView, ViewGroup parent)
		                {
		                    View v = super.getView(position, convertView, parent);
		                    Typeface externalFont = Typeface.createFromAsset(getAssets(), "fonts/Rockwell.ttf");
		                    ((TextView) v).setTypeface(externalFont);
		                    ((TextView) v).setTextColor(R.color.bkg_dark_gray);

		                    return v;
		                }
		            };
		            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		            mState.setAdapter(adapter);
		            
		            ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(StoreLocatorZipCityActivity.this,
		                    android.R.layout.simple_spinner_item, mCities)
		            {
		                @Override
		                public View getView(int position, View convertView, ViewGroup parent)
		                {
		                    View v = super.getView(position, convertView, parent);
		                    Typeface externalFont = Typeface.createFromAsset(getAssets(), "fonts/Rockwell.ttf");
		                    ((TextView) v).setTypeface(externalFont);
		                    ((TextView) v).setTextColor(R.color.bkg_dark_gray);

		                    return v;
		                }
		            };
		            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		            mCity.setAdapter(adapter2);
		            
				}
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
        
        mPharmacy = (CheckBox) findViewById(R.id.check_option);		

        // An "only_pharmacy" extra forces the pharmacy filter on and stops the user unchecking it.
        if ((extras != null) && (extras.containsKey("only_pharmacy")))
        {
            mPharmacy.setChecked(true);
            mPharmacy.setClickable(false);
        }

        // The prompt entry is seeded only once; on recreation the existing static list is reused.
        if (mCities == null)
        {
            mCities = new ArrayList<String>();
            mCities.add(getString(R.string.more_store_locator_select_state));
        }

        // Restores the zip text saved before recreation. On a first launch the value is null,
        // which leaves the field empty.
        mZipCode.setText(mZipcodeValue);

        // Three cases: a retry prompt was showing before recreation, state data is already cached,
        // or nothing is loaded yet and must be fetched.
        if (mShowingRetry)
            showRetryMessage();
        else if (mStates != null && mStates.size() > 0)
        {
            mScroll.setVisibility(View.VISIBLE);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                    mStates)
            {
                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    View v = super.getView(position, convertView, parent);
                    Typeface externalFont = Typeface.createFromAsset(getAssets(), "fonts/Rockwell.ttf");
                    ((TextView) v).setTypeface(externalFont);
                    ((TextView) v).setTextColor(R.color.bkg_dark_gray);

                    return v;
                }
            };
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            mState.setAdapter(adapter);

            ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                    mCities)
            {
                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    View v = super.getView(position, convertView, parent);
                    Typeface externalFont = Typeface.createFromAsset(getAssets(), "fonts/Rockwell.ttf");
                    ((TextView) v).setTypeface(externalFont);
                    ((TextView) v).setTextColor(R.color.bkg_dark_gray);

                    return v;
                }
            };
            adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            mCity.setAdapter(adapter1);
            mConnectionView.setVisibility(View.GONE);

            // onItemSelected replaces the city adapter whenever a state is selected. So the saved
            // city position is applied through a Handler 100 ms later on the main thread, after
            // that swap, rather than immediately.
            mState.setSelection(mStateValue.intValue());
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {

                @Override
                public void run()
                {
                    mCity.setSelection(mCityValue.intValue());
                }

            }, 100);
        }
        else
        {
            getStates();
        }
        
        // A null icicle means a fresh start rather than a recreation, so the activity count and
        // page view are recorded once per visit. onDestroy decrements the count only when
        // finishing, keeping the two balanced.
        if (icicle == null) {
            GoogleAnalyticsSessionManager.getInstance().incrementActivityCount();
            
            GoogleAnalyticsTracker.getInstance().trackPageView("/Store Locator Filter Screen");
        }
    }

    @Override
    protected void onDestroy()
    {
        // isFinishing separates the user leaving from a configuration change. Only then is the
        // static cache cleared, so the next visit fetches fresh data and starts with empty fields.
        if (isFinishing())
        {
            mStates = null;
            mCities = null;
            mStatesCities = null;
            mZipcodeValue = null;
            mStateValue = null;
            mCityValue = null;
            destination = null;
            mShowingRetry = null;

            GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Positions come from getSelectedItemPosition. They are kept in static fields rather than
        // outState, so they survive only within this process.
        mZipcodeValue = mZipCode.getText().toString();
        mStateValue = mState.getSelectedItemPosition();
        mCityValue = mCity.getSelectedItemPosition();

        super.onSaveInstanceState(outState);
    }

    /**
     * Takes a View so it can serve as a click handler. A non-empty zip wins over a city: with both
     * filled, only "zipcode" is sent.
     */
    public void locateStore(View v)
    {
        // Proceeds when the zip is non-empty or the city spinner reports a position of zero or
        // more; otherwise it shows the error dialog below.
        if (!mZipCode.getText().toString().equals("") || (mCity.getSelectedItemPosition() >= 0))
        {
            Intent i = new Intent(this, StoreLocatorListingActivity.class);

            if (!mZipCode.getText().toString().equals(""))
            {
                i.putExtra("zipcode", mZipCode.getText().toString());

                GoogleAnalyticsTracker.getInstance().trackEvent(
                        "Store Locator Filter Screen",
                        String.format("%s/%s", "Store Locator Filter Screen", "City And Pharmacy Search"),
                        String.format("%s/%s/%s", "Store Locator Filter Screen", "City And Pharmacy Search", mZipCode.getText().toString()), 1);
            }
            else if (mCity.getSelectedItemPosition() >= 0)
            {
                // The extra carries the city's display text from the spinner, not its position.
                i.putExtra("city", mCity.getSelectedItem().toString());

                GoogleAnalyticsTracker.getInstance().trackEvent(
                        "Store Locator Filter Screen",
                        String.format("%s/%s", "Store Locator Filter Screen", "City And Pharmacy Search"),
                        String.format("%s/%s/%s - %s", "Store Locator Filter Screen", "City And Pharmacy Search", mState.getSelectedItem().toString(), mCity.getSelectedItem().toString()), 1);
            }

            // The pharmacy flag is sent on every search, whether the box was checked by the user
            // or forced by "only_pharmacy".
            i.putExtra("pharmacy", mPharmacy.isChecked());
            startActivity(i);
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Enter a valid zipcode or city and try again.").setCancelable(true)
                    .setPositiveButton("OK", null);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

	/**
	 * Listener for the state spinner. It looks up the chosen state's cities in mStatesCities and
	 * binds them to the city spinner. It clears the zip field so only one search criterion is
	 * filled, then moves focus and hides the keyboard.
	 */
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(StoreLocatorZipCityActivity.this,
                android.R.layout.simple_spinner_item, mStatesCities.get(mState.getSelectedItem().toString()))
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);
                Typeface externalFont = Typeface.createFromAsset(getAssets(), "fonts/Rockwell.ttf");
                ((TextView) v).setTypeface(externalFont);
                ((TextView) v).setTextColor(R.color.bkg_dark_gray);

                return v;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mCity.setAdapter(adapter);
        
        // Clearing the zip calls beforeTextChanged with after 0, so the spinner-reset branch in
        // the TextWatcher does not run and the new city adapter stays.
        mZipCode.setText("");
        
        findViewById(R.id.hidden_element).requestFocus();
        
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mZipCode.getWindowToken(), 0);
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
	
	/**
	 * Orders names by String.compareTo, which compares UTF-16 code units and so is case-sensitive.
	 * For example, "Zed" sorts before "apple" because uppercase letters have lower codes.
	 */
	private static class PlacesComparator implements Comparator<String>
    {
        public int compare(String p1, String p2)
        {
            return p1.compareTo(p2);
        }
    }
	
	/**
	 * Setting mShowingRetry to true makes a recreated activity show this prompt again instead of
	 * starting a new fetch.
	 */
	private void showRetryMessage()
    {
        mConnectionView.setVisibility(View.VISIBLE);
        mConnectionView.setState(ConnectionView.State.ERROR);
        mConnectionView.setMessage("Unable to retrieve stores.  Would you like to retry?");
        mShowingRetry = true;
    }
	
	/**
	 * Shows a processing state, then requests the state list asynchronously. The JSON object's
	 * keys are state names, and each value is an array of that state's city names.
	 */
	private void getStates()
	{
		mConnectionView.setVisibility(View.VISIBLE);
		mConnectionView.setState(ConnectionView.State.PROCESSING);
        mConnectionView.setMessage("");
		
		RequestParams params = new RequestParams();

		ApplicationHttpClient.get("stores/getStoreStates", params, new JsonHttpResponseHandler()
		{
            @Override
            public void onSuccess(JSONObject response)
            {
                // An answer that comes after the user left must not refill the next visit's lists.
                if (isFinishing())
                    return;
                // Rebuilds the cache from scratch on each success. For example, {"A":["y","x"]}
                // gives mStates ["A"] and maps "A" to ["x","y"].
                mStates = new ArrayList<String>();
                mStatesCities = new HashMap<String, ArrayList<String>>();
                // Each state gets its own list: after a put, a new list is created, so states
                // never share or append to each other's cities.
                ArrayList<String> cities =  new ArrayList<String>();
                
                Iterator<?> i = response.keys();
                while (i.hasNext()) {
                    String st = i.next().toString();
                    mStates.add(st);
                    try {
                    	JSONArray json = response.getJSONArray(st);
                    	for (int j = 0; j < json.length(); j++) {
                    		cities.add(json.getString(j));
                    	}
                    }
                    catch(JSONException e)
                    {
                    	// A key whose value is not an array is logged and skipped for cities. The
                    	// state is still listed, with whatever cities were read before the error,
                    	// possibly none.
                    	e.printStackTrace();
                    }
                   Collections.sort(cities, new PlacesComparator());
                    
                    mStatesCities.put(st, cities);
                    cities = new ArrayList<String>();

                }
                
                // JSONObject key order is unspecified, so the states are sorted before being bound
                // to the spinner.
                Collections.sort(mStates, new PlacesComparator());
                
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(StoreLocatorZipCityActivity.this,
                        android.R.layout.simple_spinner_item, mStates)
                {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent)
                    {
                        View v = super.getView(position, convertView, parent);
                        Typeface externalFont = Typeface.createFromAsset(getAssets(), "fonts/Rockwell.ttf");
                        ((TextView) v).setTypeface(externalFont);
                        ((TextView) v).setTextColor(R.color.bkg_dark_gray);

                        return v;
                    }
                };
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                mState.setAdapter(adapter);

                // The city spinner starts on the prompt-only list until a state is picked.
                ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(StoreLocatorZipCityActivity.this,
                        android.R.layout.simple_spinner_item, mCities)
                {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent)
                    {
                        View v = super.getView(position, convertView, parent);
                        Typeface externalFont = Typeface.createFromAsset(getAssets(), "fonts/Rockwell.ttf");
                        ((TextView) v).setTypeface(externalFont);
                        ((TextView) v).setTextColor(R.color.bkg_dark_gray);

                        return v;
                    }
                };
                adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                mCity.setAdapter(adapter1);
                // Swaps the progress view for the form now that both spinners have data.
                mConnectionView.setVisibility(View.GONE);
                mScroll.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(Throwable e)
            {
                // A failure arriving after the user left is ignored, so no retry prompt is shown
                // on a finishing screen.
                if (isFinishing())
                    return;
                showRetryMessage();
            }
		});
	}

    @Override
    public void onRetryButtonClick(ConnectionView connectionView)
    {
        // Clears the flag before refetching; getStates then switches the view from the error state
        // to processing.
        mShowingRetry = false;
        getStates();
    }
}
