/*
 * Shows the stores found for a city or zip code and opens a details screen for the tapped store.
 * onCreate copies the search extras into static fields and then does one of three things: it
 * reuses a list it has kept, shows the retry state, or calls getStores. The fetch callback
 * replaces the static store list on the UI thread and refreshes the adapter, which reads that same
 * list. Because the fields are static, they outlive recreation of the activity within the process;
 * onDestroy clears them only when the activity is finishing.
 */
package com.ixtaren.android.store;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtaren.android.R;
import com.ixtaren.android.app.MainActivity;
import com.ixtaren.android.model.Store;
import com.ixtaren.android.model.Stores;
import com.ixtaren.android.util.GoogleAnalyticsSessionManager;
import com.ixtaren.android.util.ResourceParser;
import com.ixtaren.android.widget.ApplicationTextView;
import com.ixtaren.android.widget.AsyncImageView;
import com.ixtaren.android.widget.ConnectionView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class StoreLocatorListingActivity extends MainActivity implements ConnectionView.ConnectionViewListener, AdapterView.OnItemClickListener {
	private ConnectionView mConnectionView;
	private ListView mListView;
	private StoreLocatorListingAdapter mAdapter;
	/**
	 * Shared by every instance and by the adapter. Each field becomes null again when a finishing
	 * instance is destroyed.
	 */
	private static List<Store> mStores = null;
	private static Boolean mShowingRetry = null;
	private static String mZipcode = null;
	private static String mCity = null;
	private static Boolean mPharmacy = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_locator_list);
		
		Bundle extras = getIntent().getExtras();
		
		// A null bundle, or a new process that has lost the statics, means a fresh start, so the
		// previous list and retry flag are reset. On recreation the kept list is reused instead of
		// fetching again.
		if (savedInstanceState == null || mStores == null) {
			mStores = new ArrayList<Store>();
			mShowingRetry = false;
			mPharmacy = false;
		}
		
		// Extras that are present overwrite the static search terms. Absent ones keep their
		// earlier value, except on a fresh start, where mPharmacy is reset to false.
		if (extras != null) {
			if (extras.containsKey("pharmacy")) {
				mPharmacy = extras.getBoolean("pharmacy");
			}
			
			if (extras.containsKey("zipcode")) {
				mZipcode = extras.getString("zipcode");
			}
			
			if (extras.containsKey("city")) {
				mCity = extras.getString("city");
			}
		}
		
		mConnectionView = (ConnectionView)findViewById(R.id.connection_view);
		mConnectionView.setConnectionViewListener(this);

		mListView = (ListView)findViewById(android.R.id.list);
		
		mAdapter = new StoreLocatorListingAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		
		// A non-empty kept list hides the connection view without a fetch. If the server returned
		// an empty but non-null list, it was stored, so recreation finds size 0 and, unless the
		// retry state is showing, fetches again.
		if (mStores.size() > 0) {
			mConnectionView.setVisibility(View.GONE);
		} else if (mShowingRetry) {
			showRetryMessage();
		} else {
			getStores();
		}
		
		// Runs once per fresh start. It pairs with the decrement in onDestroy, which runs only
		// when the activity is finishing.
		if (savedInstanceState == null) {
			GoogleAnalyticsSessionManager.getInstance().incrementActivityCount();
			GoogleAnalyticsTracker.getInstance().trackPageView("/Store Locator List Screen");
		}
	}
	
	@Override
	protected void onDestroy() {
		// isFinishing is false during recreation, so the statics are kept for the next instance
		// and the analytics count stays unchanged.
		if (isFinishing()) {
			mStores = null;
			mShowingRetry = null;
			mZipcode = null;
			mCity = null;
			mPharmacy = null;
			
			GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
		}
		
		super.onDestroy();
	}
	
	private void getStores() {
		RequestParams params = new RequestParams();
		
		String url;

		// The flag picks between the two endpoints. The same parameters go to either one.
		if (mPharmacy) {
			url = "maps/getPharmacyByAddress";
		}
		else {
			url = "maps/getByAddress";
		}

		// Only non-null terms are sent. A search with only zip 12345 sends just zip=12345.
		if (mCity != null) {
			params.put("city", mCity);
		}
		
		if (mZipcode != null) {
			params.put("zip", mZipcode);
		}
		
		ResourceParser resourceParser = new ResourceParser();
		
		resourceParser.getResource(url, params, Stores.class, new ResourceParser.ResourceParserHandler() {
			@Override
			public void onSuccess(Object resource) {
				final List<Store> stores = ((Stores)resource).getStores();
				
				// A null list is treated as no stores found. The user is told so, and the screen
				// closes when OK is pressed.
				if( stores != null ) {
					// The callback may not run on the UI thread, so the list and view updates are
					// posted there.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mStores = stores;
							mAdapter.notifyDataSetChanged();
							mConnectionView.setVisibility(View.GONE);
						}
					});
				}
				else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(StoreLocatorListingActivity.this);
							builder.setMessage("Sorry, we could not find any store for your location.")
							.setCancelable(true)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									mConnectionView.setState(ConnectionView.State.EMPTY);

									finish();
								}
							});

							AlertDialog alert = builder.create();
							alert.show();
						}
					});
				}
			}
			
			@Override
			public void onFailure(Throwable e) {
				showRetryMessage();
			}
		});
	}
	
	/**
	 * Setting the flag makes a recreated instance show this message again instead of fetching.
	 */
	private void showRetryMessage() {
		mConnectionView.setVisibility(View.VISIBLE);
		mConnectionView.setState(ConnectionView.State.ERROR);
		mConnectionView.setMessage("Connection failure. please try again later");
		mShowingRetry = true;
	}
	
	@Override
	public void onRetryButtonClick(ConnectionView connectionView) {
		// Clears the retry flag before fetching, so a recreation during the request does not
		// restore the error state.
		mConnectionView.setState(ConnectionView.State.PROCESSING);
		mConnectionView.setMessage("");
		mShowingRetry = false;

		getStores();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, StoreLocatorDetailsActivity.class);
		// The store and search type reach the details screen through its static fields rather than
		// the intent. They are set before startActivity so they are ready when that screen starts.
		StoreLocatorDetailsActivity.store = mStores.get(position);
		StoreLocatorDetailsActivity.isPharmacySearch = Boolean.TRUE.equals(mPharmacy);
		
		startActivity(intent);
		
		// The label combines the tapped store's state, city and name, for example Store Locator
		// List Screen/Store Locator List Screen/TX - Austin: Main.
		GoogleAnalyticsTracker.getInstance().trackEvent("Store Locator List Screen", 
				String.format("%s/%s", "Store Locator List Screen", "Store Locator List Screen"), 
				String.format("%s/%s/%s - %s: %s", "Store Locator List Screen", "Store Locator List Screen",
						mStores.get(position).getState(), mStores.get(position).getCity(), mStores.get(position).getName()), 1);
	}
	
	/**
	 * Reads the outer mStores on every call, so each replacement of that list must be followed by
	 * notifyDataSetChanged. getItem returns the position, not the Store.
	 */
	private class StoreLocatorListingAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mStores.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled. The branches below therefore set both image views' visibility
			// every time, so a reused row never keeps the previous store's image state.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.store_locator_list_item, parent, false);
			}
			
			Store store = mStores.get(position);
			
			AsyncImageView image = (AsyncImageView) convertView.findViewById(R.id.image);
			ImageView noImage = (ImageView) convertView.findViewById(R.id.no_image);
			
			if( store.getImage() == null ) {
				image.setVisibility(View.GONE);
				noImage.setVisibility(View.VISIBLE);
			}
			else {
			    // setImageURL is followed by loadImage, which starts loading the picture for this
			    // row.
			    image.setImageURL(store.getImage());
			    image.loadImage();
			    
				noImage.setVisibility(View.GONE);
				image.setVisibility(View.VISIBLE);
			    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}

			ApplicationTextView name = (ApplicationTextView) convertView.findViewById(R.id.store_name);
			name.setText(store.getName());
			
			ApplicationTextView address = (ApplicationTextView) convertView.findViewById(R.id.store_address);
			address.setText(store.getStreet());
			
			ApplicationTextView city = (ApplicationTextView) convertView.findViewById(R.id.store_city);
			city.setText(store.getCity());
			
			ApplicationTextView phone = (ApplicationTextView) convertView.findViewById(R.id.store_phone);
			phone.setText(store.getPhoneNumber());

			return convertView;
		}
	}
}
