/*
 * Shows one venue picked on the list screen: its name, address, category icon, first special, and
 * up to five photos of people checked in there; it also lets the user check in. venueId and token
 * arrive through static fields: the first is set before the activity starts, the second is read
 * from preferences in onCreate, and both are cleared when it finishes. onCreate starts a thread
 * for loadVenueDetails, which sets venue on the UI thread and then calls loadWhoIsHere. checkIn
 * needs venue to be set and shows an error dialog when it is not.
 */
package com.ixtaren.android.more.social;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.ixtaren.android.R;
import com.ixtaren.android.app.SocialActivity;
import com.ixtaren.android.util.FoursquareIOHandler;
import com.ixtaren.android.util.Utils;
import com.ixtaren.android.widget.ApplicationTextView;
import com.ixtaren.android.widget.AsyncImageView;

import fi.foyt.foursquare.api.FoursquareApi;
import fi.foyt.foursquare.api.FoursquareApiException;
import fi.foyt.foursquare.api.entities.Category;
import fi.foyt.foursquare.api.entities.Checkin;
import fi.foyt.foursquare.api.entities.CompleteVenue;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class FoursquareDetailsActivity.
 */
public class FoursquareDetailsActivity extends SocialActivity {
    /**
     * Set by FoursquareActivity.onItemClick before this activity starts, then read by the details
     * request.
     */
    public static String venueId;
    public static String token;
    /**
     * Stays null until the details request returns, and the checkIn, getImageUrl and loadWhoIsHere
     * methods each check for that.
     */
    public CompleteVenue venue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_foursquare_details);
		((TextView) findViewById(R.id.header_title)).setText("Foursquare");
        // Read before the thread starts, so loadVenueDetails sees the stored value or null.
        token = PreferenceManager.getDefaultSharedPreferences(this).getString("foursquare_token", null);
		new Thread() {
			public void run() {
				loadVenueDetails();
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		// Cleared only when finishing, so a recreated instance still has the venue id.
		if (isFinishing()) {
			venueId = null;
			token = null;
		}
		super.onDestroy();
	}

	/**
	 * Run on its own thread from onCreate: the venue request blocks on the network, and the venue
	 * and the views are then set on the UI thread.
	 */
	private void loadVenueDetails() {
		String clientSecret = "YOUR_FOURSQUARE_CLIENT_SECRET";
		String clientId = "YOUR_FOURSQUARE_CLIENT_ID";
		String callBackURL = "http://www.grocer.example/callback";

		
		FoursquareApi foursquareApi = new FoursquareApi(clientId, clientSecret, callBackURL, new FoursquareIOHandler());
        // With no stored token the request is made with a null token.
        foursquareApi.setoAuthToken(token);
        try {
            final CompleteVenue result = foursquareApi.venue(venueId).getResult();
            runOnUiThread(new Runnable() {
                public void run() {
                    venue = result;

                    if ((venue != null) && (venue.getName() != null)) {
                        Utils.setViewText((ApplicationTextView) findViewById(R.id.venue_name), venue.getName());
                    } else {
                        // Used when the venue or its name is missing.
                        Utils.setViewText((ApplicationTextView) findViewById(R.id.venue_name), "Grocery Store");
                    }

                    if((venue != null) && (venue.getLocation() != null) ) {
                        // The parts are joined as "address city state, postal code", for example
                        // "1 Main St Springfield IL, 62701".
                        Utils.setViewText( (ApplicationTextView) findViewById(R.id.venue_address),
                                String.format("%s %s %s, %s", venue.getLocation().getAddress(), venue.getLocation().getCity(), venue.getLocation().getState(), venue.getLocation().getPostalCode()));
                    }

                    AsyncImageView photo = (AsyncImageView) findViewById(R.id.photo);
                    photo.setImageURL(getImageUrl());
                    photo.loadImage();

                    // Only the first special is shown; with none, the whole specials section is
                    // hidden.
                    if((venue != null) && (venue.getSpecials().length > 0)) {
                        ((ApplicationTextView)findViewById(R.id.venue_special_offer)).setText(venue.getSpecials()[0].getMessage());
                    } else {
                    	findViewById(R.id.foursquare_special_offers).setVisibility(View.GONE);
                    }

                    // Runs only after venue is set and on the UI thread, because it reads the
                    // venue and sets views.
                    loadWhoIsHere();
                }
            });

        } catch (FoursquareApiException e) {
            // Nothing is posted on failure, so venue stays null and the views keep their layout
            // defaults.
            e.printStackTrace();
        }
	}
	
	/**
	 * Takes the icon of the category whose id matches the id used by the list search; if several
	 * match, the last one wins. With no match the fresh Category is used, and a null icon gives an
	 * empty URL. The first ".png" or any other one in the URL becomes "_256.png", so "icon.png"
	 * gives "icon_256.png".
	 */
	private String getImageUrl() {
        Category category = new Category();

        if(venue != null) {
            for (Category cat : venue.getCategories()) {
                if(cat.getId().equals("4bf58dd8d48988d118951735"))
                    category = cat;
            }
        }

        return (category.getIcon() == null) ? "" : category.getIcon().replace(".png", "_256.png");
    }

    /**
     * Checks in on its own thread with the token from preferences, not the static token field. The
     * confirmation dialog appears only when checkinsAdd returns a checkin without throwing.
     */
    public void checkIn(View v) {
    	// venue is set only by loadVenueDetails; until then the error dialog below is shown.
    	if (venue!=null) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    		final FoursquareApi foursquareApi = new FoursquareApi(
    				"YOUR_FOURSQUARE_CLIENT_ID",
    				"YOUR_FOURSQUARE_CLIENT_SECRET",
    				"http://www.grocer.example/callback", new FoursquareIOHandler());
    		new Thread() {
    			public void run() {
    				try {
    					// The token is read on the worker thread at the moment of the check-in.
    					foursquareApi.setoAuthToken(prefs.getString("foursquare_token", null));
    					// an error answer, or no connection, comes back without a checkin
    					final boolean checkedIn = foursquareApi.checkinsAdd(venue.getId(), null, null,"public", null , null,null, null).getResult() != null;
    					runOnUiThread(new Runnable() {
    						public void run() {
    							AlertDialog.Builder builder = new AlertDialog.Builder(FoursquareDetailsActivity.this);
    							builder.setMessage(checkedIn ? "You're Checked In at " + venue.getName() : "Error. Try Again.")
    								.setCancelable(false)
    								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    									public void onClick(DialogInterface dialog, int id) {

    									}
    								});
    							AlertDialog alert = builder.create();
    							alert.show();
    						}
    					});
    				} catch (FoursquareApiException e) {
    					// An exception leaves no dialog on screen.
    					e.printStackTrace();
    				}
    			}
    		}.start();
    	} else if (venue == null) {
            // Reached when the venue details never loaded.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Error. Try Again.")
                	.setCancelable(false)
                	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                		public void onClick(DialogInterface dialog, int id) {

                		}
                	});
                AlertDialog alert = builder.create();
                alert.show();
    		
        }
    }
    
    /**
     * Group 0 is read as friends and group 1 as others; a missing group counts as nobody, and a lone
     * group is read as friends, which gives the same photos and total. At most five photo URLs are
     * gathered, friends first: 2 friends and 7 others give 2 + 3 photos and a total of 9.
     */
    public void loadWhoIsHere()
    {
    	System.out.println("id "+ venueId);
        Checkin friends[];
        Checkin others[];
        int total = 0;
        List<String> usersPhotos = new ArrayList<String>();
        // With no venue or no hereNow data, total stays 0 and the who-is-here section is hidden.
        if((venue != null) && (venue.getHereNow() != null) ) {
        	// groups with nobody in them are left out of the answer
        	friends = (venue.getHereNow().getGroups().length > 0) ? venue.getHereNow().getGroups()[0].getItems() : new Checkin[0];
        	others = (venue.getHereNow().getGroups().length > 1) ? venue.getHereNow().getGroups()[1].getItems() : new Checkin[0];
        	total = friends.length+others.length;
        	// up to five photos, friends first
        	for(int i = 0; (i < friends.length) && (i < 5); i++) {
        		// Stops at five photos even when more friends are present.
        		usersPhotos.add(friends[i].getUser().getPhoto());
        	}
        	if(usersPhotos.size() < 5) {
        		for(int i = 0; (i < others.length) && (usersPhotos.size() < 5); i++) {
        			usersPhotos.add(others[i].getUser().getPhoto());
        		}
        	}
        }

        // usersPhotos holds the smaller of total and five entries, so each case reads only indexes
        // that exist. Cases 1 to 4 fill that many slots and hide the rest; the default fills all
        // five slots and prints the full total, so 9 people give five photos and "9 people here".
        switch (total) {
        	case 0:
        		findViewById(R.id.foursquare_is_here).setVisibility(View.GONE);
        		break;
        	case 1:
                AsyncImageView photo = (AsyncImageView) findViewById(R.id.is_here_one);
        		photo.setImageURL(usersPhotos.get(0));
                photo.loadImage();
        		
        		// INVISIBLE rather than GONE keeps the empty slots' space, so the shown photos
        		// stay in place.
        		findViewById(R.id.is_here_two).setVisibility(View.INVISIBLE);
        		findViewById(R.id.is_here_three).setVisibility(View.INVISIBLE);
        		findViewById(R.id.is_here_four).setVisibility(View.INVISIBLE);
        		findViewById(R.id.is_here_five).setVisibility(View.INVISIBLE);
        		
        		Utils.setViewText( (ApplicationTextView) findViewById(R.id.is_here_count),  "1 person here");
        		
        		break;
        	case 2:
        		AsyncImageView photo2 = (AsyncImageView) findViewById(R.id.is_here_one);
        		photo2.setImageURL(usersPhotos.get(0));
        		photo2.loadImage();
        		AsyncImageView photo4 = (AsyncImageView) findViewById(R.id.is_here_two);
        		photo4.setImageURL(usersPhotos.get(1));
        		photo4.loadImage();
        		
        		findViewById(R.id.is_here_three).setVisibility(View.INVISIBLE);
        		findViewById(R.id.is_here_four).setVisibility(View.INVISIBLE);
        		findViewById(R.id.is_here_five).setVisibility(View.INVISIBLE);
        		
        		Utils.setViewText( (ApplicationTextView) findViewById(R.id.is_here_count),  "2 people here");
        		break;
        	case 3:
        		AsyncImageView photo6 = (AsyncImageView) findViewById(R.id.is_here_one);
        		photo6.setImageURL(usersPhotos.get(0));
        		photo6.loadImage();
        		AsyncImageView photo8 = (AsyncImageView) findViewById(R.id.is_here_two);
        		photo8.setImageURL(usersPhotos.get(1));
        		photo8.loadImage();
        		AsyncImageView photo10 = (AsyncImageView) findViewById(R.id.is_here_three);
        		photo10.setImageURL(usersPhotos.get(2));
        		photo10.loadImage();
        		
        		findViewById(R.id.is_here_four).setVisibility(View.INVISIBLE);
        		findViewById(R.id.is_here_five).setVisibility(View.INVISIBLE);
        		
        		Utils.setViewText( (ApplicationTextView) findViewById(R.id.is_here_count),  "3 people here");
        		break;
        	case 4:
        		AsyncImageView photo12 = (AsyncImageView) findViewById(R.id.is_here_one);
        		photo12.setImageURL(usersPhotos.get(0));
        		photo12.loadImage();
        		AsyncImageView photo14 = (AsyncImageView) findViewById(R.id.is_here_two);
        		photo14.setImageURL(usersPhotos.get(1));
        		photo14.loadImage();
        		AsyncImageView photo16 = (AsyncImageView) findViewById(R.id.is_here_three);
        		photo16.setImageURL(usersPhotos.get(2));
        		photo16.loadImage();
        		AsyncImageView photo18 = (AsyncImageView) findViewById(R.id.is_here_four);
        		photo18.setImageURL(usersPhotos.get(3));
        		photo18.loadImage();
        		
        		findViewById(R.id.is_here_five).setVisibility(View.INVISIBLE);
        		
        		Utils.setViewText( (ApplicationTextView) findViewById(R.id.is_here_count),  "4 people here");
        		break;
    		default:
    			AsyncImageView photo20 = (AsyncImageView) findViewById(R.id.is_here_one);
    			photo20.setImageURL(usersPhotos.get(0));
    			photo20.loadImage();
    			AsyncImageView photo22 = (AsyncImageView) findViewById(R.id.is_here_two);
    			photo22.setImageURL(usersPhotos.get(1));
    			photo22.loadImage();
            	AsyncImageView photo24 = (AsyncImageView) findViewById(R.id.is_here_three);
            	photo24.setImageURL(usersPhotos.get(2));
            	photo24.loadImage();
            	AsyncImageView photo26 = (AsyncImageView) findViewById(R.id.is_here_four);
            	photo26.setImageURL(usersPhotos.get(3));
            	photo26.loadImage();
            	AsyncImageView photo28 = (AsyncImageView) findViewById(R.id.is_here_five);
            	photo28.setImageURL(usersPhotos.get(4));
            	photo28.loadImage();
    			
            	Utils.setViewText( (ApplicationTextView) findViewById(R.id.is_here_count),  total + " people here");
    			
        }

    }

}
