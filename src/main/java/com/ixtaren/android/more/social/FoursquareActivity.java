/*
 * Lists nearby venues that the app's own server has not rejected, and opens a details screen for
 * the one tapped. onCreate either reuses the static venue list or calls foursquareLogin, which
 * opens the login web view for a result when no token is stored and otherwise goes straight to
 * checkLocation; onActivityResult resumes at checkLocation once a token exists. A fix more
 * accurate than 200 metres starts a background thread that runs the venue search, and
 * validateIxtaRenStores then posts the venue ids to the server and keeps those it does not return.
 * The static validVenues and webViewAppeared outlive each activity instance and are cleared only
 * when it finishes.
 */
package com.ixtaren.android.more.social;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtaren.android.R;
import com.ixtaren.android.app.FoursquareWebViewActivity;
import com.ixtaren.android.app.SocialActivity;
import com.ixtaren.android.util.ApplicationHttpClient;
import com.ixtaren.android.util.FoursquareIOHandler;
import com.ixtaren.android.util.GoogleAnalyticsSessionManager;
import com.ixtaren.android.util.MyLocation;
import com.ixtaren.android.util.Utils;
import com.ixtaren.android.widget.ConnectionView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import fi.foyt.foursquare.api.FoursquareApi;
import fi.foyt.foursquare.api.FoursquareApiException;
import fi.foyt.foursquare.api.Result;
import fi.foyt.foursquare.api.entities.CompactVenue;
import fi.foyt.foursquare.api.entities.VenuesSearchResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The Class FoursquareActivity.
 */
public class FoursquareActivity extends SocialActivity implements ConnectionView.ConnectionViewListener,
        AdapterView.OnItemClickListener {
	/**
	 * Request code for the login web view. onActivityResult never checks it, so any result
	 * returned to this activity runs the token check.
	 */
	public static final int FOURSQUARE_LOGIN_CODE = 0;

    private ListView mListView;
    private ConnectionView mConnectionView;

	/**
	 * Ids the server answers with, filled in onSuccess and used there to drop venues from the
	 * list.
	 */
	private List<String> mInvalidStores;
    /**
     * Written on the search thread and read on the UI thread by validateIxtaRenStores and its
     * success callback.
     */
    private Result<VenuesSearchResult> mFoursquareResults;

    private VenueListAdapter mVenueListAdapter;
	/**
	 * Static so the list survives recreation of the activity. It is set by onSuccess, read by the
	 * adapter and by onItemClick, and cleared in onDestroy only when finishing.
	 */
	static List<CompactVenue> validVenues;
    Location mCurrentLocation;
    /**
     * Asked for a fix in checkLocation, and reports back through locationResult.
     */
    MyLocation myLocation = new MyLocation();

	/**
	 * Set by foursquareLogin. With a saved state, onCreate uses it to skip a second login and
	 * search.
	 */
	static boolean webViewAppeared = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_foursquare);
        ((TextView) findViewById(R.id.header_title)).setText("Foursquare");

        mConnectionView = (ConnectionView) findViewById(R.id.connection_view);
        mConnectionView.setConnectionViewListener(this);

        mListView = (ListView) findViewById(android.R.id.list);
        // The adapter starts with a count of 0 because getCount treats a null validVenues as
        // empty.
        mListView.setAdapter(mVenueListAdapter = new VenueListAdapter());
        mListView.setOnItemClickListener(this);

        System.out.println("cancelado " + webViewAppeared);
        // returning after the login web view was shown: reuse the venues already loaded
        if((savedInstanceState != null) && webViewAppeared) {
        	mConnectionView.setVisibility(View.GONE);

            // Neither login nor search is repeated. The list shows whatever validVenues holds, and
            // the not-found text appears when it is null or empty.
            if ((validVenues == null) || (validVenues.size() == 0)) {
            	findViewById(R.id.venues_not_found_text).setVisibility(View.VISIBLE);
            } else {
            	findViewById(R.id.venues_not_found_text).setVisibility(View.GONE);
            }
        } else {
        	foursquareLogin();
        }

        // Counted only on a first creation, so recreating the activity does not count it twice;
        // onDestroy decrements only when finishing, which keeps the pair balanced.
        if (savedInstanceState == null) {
            GoogleAnalyticsSessionManager.getInstance().incrementActivityCount();
            GoogleAnalyticsTracker.getInstance().trackPageView("/Foursquare Screen");
        }
    }

	@Override
	protected void onDestroy() {
		// isFinishing is false when the system destroys the activity to recreate it, so the
		// statics are kept for the new instance.
		if (isFinishing()) {
            GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
			validVenues = null;
            webViewAppeared = false;
		}
		super.onDestroy();
	}

    public void foursquareLogin() {
        // Set before the token check. Even when a token is already stored, a later recreation with
        // saved state then reuses the list instead of searching again.
        webViewAppeared = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String foursquareToken = prefs.getString("foursquare_token", null);
        if (foursquareToken == null) {
            Intent i = new Intent(this,FoursquareWebViewActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            SharedPreferences.Editor editor = prefs.edit();
            // commit writes synchronously, so the value is stored before the next screen is
            // started.
            editor.putInt("foursquare_action", 1);
            editor.commit();
            // The answer arrives in onActivityResult, whatever the login screen returns.
            startActivityForResult(i, FOURSQUARE_LOGIN_CODE);
        } else {
            checkLocation();
        }
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Decides by the stored token rather than by resultCode. Without a token, the dialog
        // appears only when the returned extras carry backPressed true; otherwise the screen is
        // left as it was.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String foursquareToken = prefs.getString("foursquare_token", null);
        if(foursquareToken != null) {
        	checkLocation();
        } else {
            if ((data != null) && (data.getExtras() != null) && data.getExtras().getBoolean("backPressed")) {
                //code to handle the back key
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Please, login before checkin Foursquare.")
                        .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton){}
                        })
                        .setPositiveButton("Login", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                foursquareLogin();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();

                // Replaces the progress view so the screen behind the dialog is not left waiting.
                // Choosing Login in the dialog starts foursquareLogin again.
                findViewById(R.id.venues_not_found_text).setVisibility(View.VISIBLE);
                mConnectionView.setVisibility(View.GONE);

            }
        }
    }

    /**
     * Resets the connection view to its processing state. It is reached from login, from the login
     * result and from the retry button.
     */
    private void checkLocation() {
        mConnectionView.setStateMessages("Checking your location...",
                "Sorry... There was an error trying to obtain your location. Please try again.", "");
        mConnectionView.setState(ConnectionView.State.PROCESSING);
        mConnectionView.setVisibility(View.VISIBLE);

        // A false return from getLocation is shown as location services being off, and no callback
        // is waited for.
        if(!myLocation.getLocation(this, locationResult, 200, 40)) {
        	mConnectionView.setState(ConnectionView.State.ERROR);
        	mConnectionView.setMessage("Sorry... You need to turn on location services.");
        }
    }
    
    /**
     * The error branch is posted with runOnUiThread, so this callback is not relied on to run on
     * the UI thread.
     */
    public MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {

	    public void gotLocation(final Location location) {

	    	// A null fix, or an accuracy of 200 metres or worse, counts as a failure: an accuracy
	    	// of 150 passes and 200 does not.
	    	boolean withAccuracy = (location != null) && (location.getAccuracy() < 200);
	    	
	        if (withAccuracy) {
                // Stored before the search thread starts, because loadFoursquareVenues reads it
                // from there.
                mCurrentLocation = location;
                callLoadFoursquare();
	        } else {
	        	runOnUiThread(new Runnable() {
	    	    	@Override
					public void run() {
		        		mConnectionView.setState(ConnectionView.State.ERROR);
	    	    	}
	    	    });
	        }
	    }
	};

	private void callLoadFoursquare() {
		// venuesSearch blocks on the network, so it runs off the UI thread.
		Thread t = new Thread() {
		    public void run() {
		        loadFoursquareVenues();
		    }
		};
		t.start();
	}
	
    
    private void loadFoursquareVenues()
    {
        //this object contains methods for API calls
        String clientSecret = "YOUR_FOURSQUARE_CLIENT_SECRET";
        String clientId = "YOUR_FOURSQUARE_CLIENT_ID";
        String callBackURL = "http://www.grocer.example/callback";
        
        FoursquareApi foursquareApi = new FoursquareApi(clientId, clientSecret, callBackURL, new FoursquareIOHandler());

        try{
            // Each double is formatted with %s, so latitude 40.4 and longitude -3.7 give
            // "40.4,-3.7".
            String trendingGPS = String.format("%s,%s", mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());//location in latitude,longitude string
            Double alt = mCurrentLocation.getAltitude();
            System.out.println(trendingGPS);
            double radius = 100.0;//search within a radius in meters
            Integer limit =30;//limit results to 30
            // The same id is matched in FoursquareDetailsActivity.getImageUrl to pick the venue's
            // icon.
            String categoryId="4bf58dd8d48988d118951735";
            mFoursquareResults = foursquareApi.venuesSearch(trendingGPS, radius, alt, radius, null, limit,
                    null, categoryId, null, null, null, null, null);

            // an error answer, or no connection, comes back without a result
            if (mFoursquareResults.getResult() == null) {
                // The error detail from the meta becomes the exception message, and the catch
                // below shows the error state.
                throw new FoursquareApiException(mFoursquareResults.getMeta().getErrorDetail());
            }

            // The backend client answers on the thread that asks, which must have a looper.
            runOnUiThread(new Runnable() {
                public void run() {
                    validateIxtaRenStores();
                }
            });
        }
        catch (FoursquareApiException e) {
            e.printStackTrace();
            // Views are touched only on the UI thread, so the error state is posted there.
            runOnUiThread(new Runnable() {
                public void run() {
                    mConnectionView.setState(ConnectionView.State.ERROR);
                    mConnectionView.setMessage("Sorry... There was an error trying to find the stores. Please try again.");
                }
            });
        }
    }

    /**
     * Joins every venue id with a trailing comma, posts the list, and keeps the venues whose id is
     * not in the answer. For ids a, b and c it sends "a,b,c,"; an answer of ["b"] keeps a and c.
     */
    public void validateIxtaRenStores(){
        String ids = "";

        // A fresh list on each call, so a retry does not keep ids from an earlier answer.
        mInvalidStores = new ArrayList<String>();

        CompactVenue[] venues = mFoursquareResults.getResult().getVenues();
        for (CompactVenue venue : venues) {
        	ids = String.format("%s%s,", ids, venue.getId());
        }

        RequestParams params = new RequestParams();
        params.put("ids", ids);

        ApplicationHttpClient.post("stores/foursquareStoreValidation", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONArray response) {

                // The fallback is one blank venue with a null id, which the UI check below treats
                // the same as no venues.
                CompactVenue[] venues = new CompactVenue[]{new CompactVenue()};
                if(mFoursquareResults != null && mFoursquareResults.getResult() != null && mFoursquareResults.getResult().getVenues() != null) {
                    venues =  mFoursquareResults.getResult().getVenues();
                }

                for (int i = 0; i < response.length(); i++) {
                    try {
                        // An element that cannot be read as a string is skipped after its stack
                        // trace is printed, and the rest are still read.
                        mInvalidStores.add(response.getString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                validVenues = new ArrayList<CompactVenue>();
                for (CompactVenue venue : venues) {
                    // contains compares with equals, so an id repeated in the answer drops its
                    // venue just once, the same as a single entry.
                    if(!mInvalidStores.contains(venue.getId())) {
                        validVenues.add(venue);
                    }
                }

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // A single venue with a null id is the blank fallback from above, so it
                        // counts as nothing found.
                        if((validVenues.size() == 1 && validVenues.get(0).getId() == null)
                                || validVenues.size() == 0) {
        					findViewById(R.id.venues_not_found_text).setVisibility(View.VISIBLE);
                            mListView.setVisibility(View.GONE);
                        } else {
        					findViewById(R.id.venues_not_found_text).setVisibility(View.GONE);
                            mListView.setVisibility(View.VISIBLE);
                        }
                        // Called after validVenues is replaced, so getCount and getView read the
                        // new list.
                        mVenueListAdapter.notifyDataSetChanged();
                        mConnectionView.setVisibility(View.GONE);
                    }
                });

            }

            @Override
            public void onFailure(Throwable e) {
                e.printStackTrace();
                mConnectionView.setState(ConnectionView.State.ERROR);
                mConnectionView.setMessage("Sorry... There was an error trying to find the stores. Please try again.");
            }
        });

    }
    
    /**
     * Reads the static validVenues on every call and holds no copy, so it must be notified
     * whenever that field is replaced.
     */
    private class VenueListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return (validVenues != null) ? validVenues.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the venue; callers look the venue up in validVenues, as
            // onItemClick does.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. Both text views are set on every call, to empty when data is
            // missing, so a reused row never shows an earlier venue's text.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.social_foursquare_item, null);
            }

            if((validVenues.get(position) != null)
                    && (validVenues.get(position).getName() != null)) {
                Utils.setViewText(
                        (TextView) convertView.findViewById(R.id.venue_name),
                        validVenues.get(position).getName());
            } else {
                Utils.setViewText((TextView) convertView.findViewById(R.id.venue_name), "");
            }

            if((validVenues.get(position) != null)
                    && (validVenues.get(position).getLocation() != null)
                    && (validVenues.get(position).getLocation().getAddress() != null)) {
                Utils.setViewText(
                        (TextView) convertView.findViewById(R.id.venue_address),
                        validVenues.get(position).getLocation().getAddress());
            } else {
                Utils.setViewText((TextView) convertView.findViewById(R.id.venue_address), "");
            }

            return convertView;
        }

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id is handed over through a static field, which the details screen reads on its own
        // thread, so it must be set before startActivity.
        FoursquareDetailsActivity.venueId = validVenues.get(position).getId();
        Intent i = new Intent(this, FoursquareDetailsActivity.class);
        startActivity(i);
    }

    @Override
    public void onRetryButtonClick(ConnectionView connectionView) {
        checkLocation();
    }
}
