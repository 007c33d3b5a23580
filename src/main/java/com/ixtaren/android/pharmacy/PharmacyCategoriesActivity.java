/*
 * Shows pharmacy category names fetched from the server as a sorted list, and opens
 * PharmacyListActivity for the tapped category, passing its name as the "categoryName" extra. The
 * fetched names and a flag for a failed fetch are kept in static fields, so a recreated instance
 * either redraws the cached list or shows the error again instead of fetching. The flag is set by
 * showRetryMessage and cleared by onRetryButtonClick. Both statics are cleared only when the
 * activity finishes, so the next visit fetches again.
 */
package com.ixtaren.android.pharmacy;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtaren.android.R;
import com.ixtaren.android.app.MainActivity;
import com.ixtaren.android.util.ApplicationHttpClient;
import com.ixtaren.android.util.GoogleAnalyticsSessionManager;
import com.ixtaren.android.widget.ApplicationTextView;
import com.ixtaren.android.widget.ConnectionView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;

public class PharmacyCategoriesActivity extends MainActivity implements ConnectionView.ConnectionViewListener, AdapterView.OnItemClickListener {

	private ListView mListView;
	private PharmacyCategoriesAdapter mListAdapter;
	
	private ConnectionView mConnectionView;
	
	/**
	 * Shared by every instance and read directly by the adapter; null before the first onCreate
	 * and again after a finishing onDestroy.
	 */
	private static ArrayList<String> categories	= null;
	private static Boolean showingRetry			= null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pharmacy_categories);
		
		// Null means a first start or a start after the activity finished; a recreated instance
		// keeps what the last fetch filled in.
		if(categories == null){
			categories = new ArrayList<String>();
		}
		
		if(showingRetry == null){
			showingRetry = new Boolean(false);
		}
		
		mListAdapter = new PharmacyCategoriesAdapter();
		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(this);
		
		mConnectionView = (ConnectionView) findViewById(R.id.connection_view);
		mConnectionView.setConnectionViewListener(this);	
		
		// Cached names win, then a remembered failure; only when neither applies is a new request
		// made.
		if(categories.size() > 0){
			mConnectionView.setVisibility(View.GONE);
		}else{
			if(showingRetry){
				showRetryMessage();
			}else{
				getCategories();
			}
		}
		
		// Google Analytics
		if(savedInstanceState == null){
			// Counted only on a fresh start, so recreation does not count the screen twice; the
			// matching decrement runs when the activity finishes.
			GoogleAnalyticsSessionManager.getInstance().incrementActivityCount();
			GoogleAnalyticsTracker.getInstance().trackPageView("/Pharmacy Category Screen");
		}
	}
	
	@Override
	protected void onDestroy() {
		// isFinishing separates leaving the screen from recreation; only on leaving are the caches
		// dropped, so a later visit reloads.
		if(isFinishing()){
			GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
			categories = null;
			showingRetry = null;
		}
		super.onDestroy();
	}
	
	private void getCategories(){
		mConnectionView.setVisibility(View.VISIBLE);
		mConnectionView.setState(ConnectionView.State.PROCESSING);
		
		RequestParams params = new RequestParams();
		// The response is expected to be a JSON array of category name strings.
		ApplicationHttpClient.get("generics/getCategories", params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONArray response) {	
				// A new list replaces the old one, so a retry after a partial answer never
				// duplicates names; an element that cannot be read is skipped.
				categories = new ArrayList<String>();
				for(int i = 0; i < response.length(); i++){
					try {	
						categories.add(response.getString(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				try{
					// Natural String order, case-sensitive: "Zinc" sorts before "allergy" because
					// uppercase letters come first.
					Collections.sort(categories, new CategoriesComparator());
				}catch(Exception e){
					e.printStackTrace();
				}
				
				mListAdapter.notifyDataSetChanged();
				mConnectionView.setVisibility(View.GONE);
			}
			@Override
			public void onFailure(Throwable e) {
				// Records the failure in showingRetry as well, so a recreated instance shows this
				// error instead of refetching.
				showRetryMessage();
			}
		});
	}
	
	private static class CategoriesComparator implements Comparator<String>{
		
		public int compare(String c1, String c2) {
		    return c1.compareTo(c2);
		}
	}
	
	private void showRetryMessage(){
		mConnectionView.setVisibility(View.VISIBLE);
		mConnectionView.setState(ConnectionView.State.ERROR);
		mConnectionView.setMessage("Connection failure. please try again later");
		showingRetry = true;
	}
	
	/**
	 * Reads the static list on every call, so a list replaced in onSuccess is picked up by
	 * notifyDataSetChanged.
	 */
	private class PharmacyCategoriesAdapter extends BaseAdapter {
		
		public int getCount() {
			return categories.size();
		}
		
		public Object getItem(int position) {
			// Returns the position, not the name; callers such as onItemClick look the name up in
			// categories themselves.
			return position;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			System.out.println("getView");
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.pharmacy_categories_item, parent, false);
			}
			
			String category = categories.get(position);
			
			ApplicationTextView name = (ApplicationTextView) convertView.findViewById(R.id.category_name);
			name.setText(category);
			
			return convertView;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Same index the adapter used to draw the row, so the name sent on matches the tapped row.
		String category = categories.get(position);
		
		// The analytics label ends with the tapped name, e.g. "Pharmacy Category Screen/Medicament
		// Tapped/Antibiotics".
		Intent i = new Intent(this, PharmacyListActivity.class);
		i.putExtra("categoryName", category);
		startActivity(i);
		
		// Google Analytics
		GoogleAnalyticsTracker.getInstance().trackEvent(
				"Pharmacy Category Screen", 
				String.format("%s/%s", 
						"Pharmacy Category Screen", "Medicament Tapped"), 
				String.format("%s/%s/%s", 
						"Pharmacy Category Screen", "Medicament Tapped", category), 
				1);
	}

	public void onRetryButtonClick(ConnectionView connectionView) {
		// Cleared before fetching, so an instance recreated during the request fetches instead of
		// showing the old error.
		showingRetry = false;
		getCategories();
	}
}
