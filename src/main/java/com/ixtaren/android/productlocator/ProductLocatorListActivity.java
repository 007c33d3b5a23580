/*
 * Shows the results of a product search in one store and lets the user open an item on a map,
 * re-run a search from a typo correction, or add an item with a chosen quantity to a shopping
 * list. All screen state lives in a static map keyed by the "level" extra, so each stacked
 * instance of this screen has its own entry that outlives recreation and is removed when the
 * activity finishes. onCreate reuses or builds that entry, then restores the error view, shows
 * cached results, or calls loadProducts, which requests, sorts and posts results to the adapter.
 * The adapter and the public button handlers all read and write the same entry, and row buttons
 * carry their row position as view tags.
 */
package com.ixtaren.android.productlocator;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtaren.android.R;
import com.ixtaren.android.model.Productlocator;
import com.ixtaren.android.model.Productlocatoritem;
import com.ixtaren.android.model.Productlocators;
import com.ixtaren.android.model.Productlocatorsuggestion;
import com.ixtaren.android.model.Productlocatortypo;
import com.ixtaren.android.model.ShoppingList;
import com.ixtaren.android.model.ShoppingListItem;
import com.ixtaren.android.util.GoogleAnalyticsSessionManager;
import com.ixtaren.android.util.ResourceParser;
import com.ixtaren.android.widget.ApplicationTextView;
import com.ixtaren.android.widget.ConnectionView;
import com.ixtaren.android.widget.SelectQuantity;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class ProductLocatorListActivity extends ProductLocatorBaseActivity implements ConnectionView.ConnectionViewListener, AdapterView.OnItemClickListener{

	/**
	 * Static, so it survives the activity being destroyed and recreated, and it is shared by every
	 * instance of this class. Each value maps "showingRetry" (Boolean), "productLocators" (List of
	 * Productlocator), "listNames", "lists", "showQtdPosition" (Integer, -1 when no panel is
	 * open), "qtdSelected" (Integer) and "query" (String). It is set to null once the last entry
	 * is removed.
	 */
	private static HashMap<String, HashMap<String, Object>> mParams;
	private ListView mListView;
	private ConnectionView mConnectionView;
	private ProductLocatorListAdapter mAdapter;
	/**
	 * Updates the quantity panel's views; the count itself is tracked separately under
	 * "qtdSelected".
	 */
	private SelectQuantity mQtdSelector;
	/**
	 * Key of this instance's entry in mParams, taken from the "level" extra; null when the intent
	 * has no such extra.
	 */
	private String mLevel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.productlocator_list);
		
		mQtdSelector = new SelectQuantity();
		
		Bundle extras = getIntent().getExtras();
		if( extras != null && extras.containsKey("level")){
			mLevel = extras.getString("level");
		}
		
		// storeName comes from the base activity; when it is null the header keeps the layout's
		// own text.
		if( storeName != null ){
			((TextView)findViewById(R.id.header_title)).setText(storeName);
		}
		
		// Fresh state is built on first creation, and on a recreation that finds no entry for mLevel
		// (the process was killed). Otherwise the existing entry is reused, so results, the retry
		// flag and the open quantity panel all survive.
		if( savedInstanceState == null || mParams == null || !mParams.containsKey(mLevel) ){
			// Created lazily because onDestroy sets the map to null when the last level finishes.
			if( mParams == null ){
				mParams = new HashMap<String, HashMap<String, Object>>();
			}
			
			// put replaces any existing entry for this level, so on a first creation older results
			// under the same key are discarded.
			mParams.put(mLevel, new HashMap<String, Object>());
			
			mParams.get(mLevel).put("showingRetry", false);
			mParams.get(mLevel).put("productLocators", new ArrayList<Productlocator>());
			// The spinner is filled from listNames and okButton reads lists at the spinner's
			// selected position, so both are expected to hold the same shopping lists in the same
			// order.
			mParams.get(mLevel).put("listNames", ShoppingList.getAllShoppingListsNames(this));
			mParams.get(mLevel).put("lists", ShoppingList.getAllShoppingLists(this));
			mParams.get(mLevel).put("showQtdPosition", -1);
			mParams.get(mLevel).put("qtdSelected", 1);
			
			// Only set when the intent carries a query; loadProducts sends whatever value is
			// stored here.
			if( extras != null && extras.containsKey("query")){
				mParams.get(mLevel).put("query", extras.getString("query"));
			}
		}
		
		mConnectionView = (ConnectionView)findViewById(R.id.connection_view);
		mConnectionView.setConnectionViewListener(this);
		
		mListView = (ListView)findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);
		mAdapter = new ProductLocatorListAdapter();
		mListView.setAdapter(mAdapter);
		
		// A stored error takes priority over cached results, and a new request is made only when
		// there is neither, so a rotation with results on screen does not search again.
		if( (Boolean)mParams.get(mLevel).get("showingRetry") ){
			showRetryMessage();
		}else if( ((List<Productlocator>)mParams.get(mLevel).get("productLocators")).size() > 0 ){
			mAdapter.notifyDataSetChanged();
			showHeaderMessage();
			// Hides the progress and error view once cached results are shown.
			findViewById(R.id.connection_view).setVisibility(View.GONE);
		}else{
			loadProducts();
		}
		
		//request the banner
		super.requestBanner();	
		
		// The activity count goes up only on first creation and down in onDestroy only when
		// finishing, so a recreation leaves the count unchanged.
		if( savedInstanceState == null ){
			GoogleAnalyticsSessionManager.getInstance().incrementActivityCount();
			GoogleAnalyticsTracker.getInstance().trackPageView("/Product Locator List Screen");
		}
		
	}
		
	@Override
	protected void onDestroy() {
	    // When isFinishing is false the activity is being destroyed for recreation, and its entry
	    // is kept for the new instance.
	    if (this.isFinishing()){
	    	if( mParams != null ){
	    		mParams.remove(mLevel);
	    		// Dropping the emptied map lets the next top-level screen start from a new one.
	    		if( mParams.size() == 0 ){
	    			mParams = null;
	    		}
	    	}
	    	
	    	GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
	    }
	    super.onDestroy();
	}
	
	/**
	 * Chooses the header from the first result only. For example, if that result has a typo entry
	 * and the query was "milc", the text becomes "No result for 'milc'. Did you mean..."; a first
	 * result with none of the three lists filled leaves the message's visibility unchanged.
	 */
	private void showHeaderMessage(){
		List<Productlocator> productLocators = (List<Productlocator>)mParams.get(mLevel).get("productLocators");
		if( productLocators.size() > 0 ){
			if( productLocators.get(0).getProductlocatortypo() != null && productLocators.get(0).getProductlocatortypo().size() > 0 ){
				((ApplicationTextView)findViewById(R.id.list_message)).setText(String.format("No result for '%s'. Did you mean...", mParams.get(mLevel).get("query")));
				findViewById(R.id.list_message).setVisibility(View.VISIBLE);
			}else if( productLocators.get(0).getProductlocatorsuggestion() != null && productLocators.get(0).getProductlocatorsuggestion().size() > 0 ){
				((ApplicationTextView)findViewById(R.id.list_message)).setText(String.format("No results found for '%s'. Here are some similar items", mParams.get(mLevel).get("query")));
				findViewById(R.id.list_message).setVisibility(View.VISIBLE);
			}else if( productLocators.get(0).getProductlocatoritem() != null && productLocators.get(0).getProductlocatoritem().size() > 0 ){
				findViewById(R.id.list_message).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Sends the stored query and storeCode to the "ProductLocator/searchProducts" resource, parsed
	 * as Productlocators. The connection view shows its processing state with an empty message
	 * until the handler responds.
	 */
	private void loadProducts(){
		
		//the params
		RequestParams params = new RequestParams();
		params.put("query", (String)mParams.get(mLevel).get("query"));
		params.put("store_code", storeCode);
		
		mConnectionView.setVisibility(View.VISIBLE);
		mConnectionView.setState(ConnectionView.State.PROCESSING);
		mConnectionView.setMessage("");
		
		ResourceParser resourceParser = new ResourceParser(); 
		resourceParser.getResource("ProductLocator/searchProducts", params, Productlocators.class, new ResourceParser.ResourceParserHandler() {
			
			@Override
			public void onSuccess(final Object resource) {
				final List<Productlocator> productLocators = ((Productlocators)resource).getProductlocators();
				
				// The comparator orders two results by name only when both have the same kind of
				// first entry, and treats mixed kinds as equal. The sort runs on the callback's
				// thread, before anything is posted.
				Collections.sort(productLocators, new ProductComparator());
				
				// The sorted list and the view changes are posted to the UI thread. An empty
				// result is shown as the same error as a failed request.
				runOnUiThread(new Runnable(){

					@Override
					public void run() {
						
						// The results are stored before the size check, so an empty response also
						// replaces the previous list.
						mParams.get(mLevel).put("productLocators", productLocators);
						if( productLocators.size() > 0 ){
							showHeaderMessage();
							mAdapter.notifyDataSetChanged();
							findViewById(R.id.connection_view).setVisibility(View.GONE);
						}else{
							showRetryMessage();
						}
						
					}
					
				});
				
				
			}
			
			@Override
			public void onFailure(Throwable e) {
				// Shows the error state; its retry button leads back to loadProducts through
				// onRetryButtonClick.
				showRetryMessage();
			}
		});
		
	}
	
	/**
	 * Sets the flag so that a recreated activity shows this error again instead of starting a new
	 * request.
	 */
	private void showRetryMessage(){
		mConnectionView.setVisibility(View.VISIBLE);
		mConnectionView.setState(ConnectionView.State.ERROR);
		mConnectionView.setMessage("Error loading products for selected store");
		mParams.get(mLevel).put("showingRetry", true);
	}
	
	@Override
	public void onRetryButtonClick(ConnectionView connectionView) {
		loadProducts();
	}
	
	/**
	 * Handles the map button of a row. getView tags it with position+1, so a tag of 3 gives index
	 * 2. A suggestion entry is preferred over an item entry.
	 */
	public void mapItClicked(View v){
		List<Productlocator> productLocators = (List<Productlocator>)mParams.get(mLevel).get("productLocators");
		Integer index = ((Integer)v.getTag()) -1;
		if( productLocators.size() >= index ){
			Productlocatoritem product = null;
			if( productLocators.get(index).getProductlocatorsuggestion() != null && productLocators.get(index).getProductlocatorsuggestion().size() > 0){
				product = productLocators.get(index).getProductlocatorsuggestion().get(0);
			}else if( productLocators.get(index).getProductlocatoritem() != null && productLocators.get(index).getProductlocatoritem().size() > 0 ){
				product = productLocators.get(index).getProductlocatoritem().get(0);
			}
			
			if( product != null ){
				Intent i = new Intent(this, ProductLocatorMapActivity.class);
				i.putExtra("storeCode", storeCode);
				i.putExtra("storeName", storeName);
				// The chosen product is handed over through a static field on the map activity
				// rather than as an intent extra; only store code and name travel as extras.
				ProductLocatorMapActivity.product = product;
				startActivity(i);
				
				GoogleAnalyticsTracker.getInstance().trackEvent(
						"Product Locator List Screen", 
						String.format("%s/%s", "Product Locator List Screen", "Map It Tapped"), 
						String.format("%s/%s/%s", 
								"Product Locator List Screen", 
								"Map It Tapped",
								product.getName()), 1);
			}
			
		}
	}
	
	/**
	 * Opens the quantity panel for the row of the tapped add button, whose tag is the row
	 * position. Three getParent steps reach the row layout, so this depends on the row layout's
	 * nesting. The panel that was open before is found through its "position_N" tag. For example,
	 * with row 2 open at quantity 3, tapping row 5 hides row 2, resets the quantity to 1 and
	 * stores 5. Reopening the same row keeps the count.
	 */
	public void showAddOptions(View v){
		int showQtdPosition = (Integer)mParams.get(mLevel).get("showQtdPosition");
		
		LinearLayout parent = ((LinearLayout) v.getParent().getParent().getParent());
		parent.findViewById(R.id.select_qtd_add_qtd).setVisibility(View.VISIBLE);
		
		mQtdSelector.populateLists(this, parent, (List<String>)mParams.get(mLevel).get("listNames"));
		
		LinearLayout lastSelectedOptions = (LinearLayout)(((ListView)parent.getParent()).findViewWithTag("position_"+showQtdPosition));
		
		if( showQtdPosition != -1 && showQtdPosition != ((Integer)v.getTag()) && lastSelectedOptions != null ){
			lastSelectedOptions.setVisibility(View.GONE);
			mParams.get(mLevel).put("qtdSelected", 1);
		}else if( lastSelectedOptions == null ){ // row hidden by scroll
			mParams.get(mLevel).put("qtdSelected", 1);
		}
		
		((ApplicationTextView)parent.findViewById(R.id.select_qtd_ad_count)).setText(String.valueOf(mParams.get(mLevel).get("qtdSelected")));
		
		
		// Stored so that getView reopens this panel when the row is rebound after scrolling.
		mParams.get(mLevel).put("showQtdPosition", v.getTag());
	}
	
	/**
	 * Resetting both keys stops getView from reopening any panel and makes the next panel start at
	 * 1.
	 */
	public void cancelButton(View v){
		mQtdSelector.cancelButton(v);
		mParams.get(mLevel).put("showQtdPosition", -1);
		mParams.get(mLevel).put("qtdSelected", 1);
	}
	
	/**
	 * Unlike the map button, the OK button's tag is the plain row position. The dialog shows the
	 * error text unless a product was found and its save returned true.
	 */
	public void okButton(View v){
		Integer index = (Integer)v.getTag();
		
		String message = "Error! Try again";
		
		List<Productlocator> productLocators = (List<Productlocator>)mParams.get(mLevel).get("productLocators");
		if( productLocators.size() >= index ){
			Productlocatoritem product = null;
			
			if( productLocators.get(index).getProductlocatorsuggestion() != null && productLocators.get(index).getProductlocatorsuggestion().size() > 0){
				product = productLocators.get(index).getProductlocatorsuggestion().get(0);
			}else if( productLocators.get(index).getProductlocatoritem() != null && productLocators.get(index).getProductlocatoritem().size() > 0 ){
				product = productLocators.get(index).getProductlocatoritem().get(0);
			}
			
			if( product != null ){
				int qtdSelected = (Integer)mParams.get(mLevel).get("qtdSelected");
				// The spinner for choosing the shopping list sits under the OK button's
				// grandparent.
				Spinner list = (Spinner) ((LinearLayout) v.getParent().getParent()).findViewById(R.id.select_qtd_ads_list_options);
				// The spinner's selected position indexes the stored ShoppingList objects to get
				// the target list id.
				long listId = ((List<ShoppingList>)mParams.get(mLevel).get("lists")).get(list.getSelectedItemPosition()).getId();
				
				ShoppingListItem item = new ShoppingListItem();
				item.setName(product.getName());
				item.setQuantity(qtdSelected);
				// Items added from this screen are stored as non-ad items.
				item.setIsAd(false);
				item.setListId(listId);
	
				if( item.save(this) ){
					message = "Success! Product added to shopping list";
				}
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		
		builder.setMessage(message) 
			.setCancelable(true) 
			.setPositiveButton("Ok", null); 
		
		AlertDialog alert = builder.create(); 
		alert.show();
	}
	
	/**
	 * The stored count never drops below 1; mQtdSelector updates the shown value separately.
	 */
	public void minusAddButton(View v){
		int qtdSelected = (Integer)mParams.get(mLevel).get("qtdSelected");
		mQtdSelector.minusAddButton(v);
		if( qtdSelected > 1 ){
			mParams.get(mLevel).put("qtdSelected", qtdSelected - 1);
		}
	}
	
	/**
	 * No upper bound is applied to the stored count.
	 */
	public void plusAddButton(View v){
		int qtdSelected = (Integer)mParams.get(mLevel).get("qtdSelected");
		mQtdSelector.plusAddButton(v);
		mParams.get(mLevel).put("qtdSelected", qtdSelected+1);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		List<Productlocator> productLocators = (List<Productlocator>)mParams.get(mLevel).get("productLocators");
		Productlocator productLocator = productLocators.get(position);
		
		if( productLocator.getProductlocatortypo() != null ){
			Intent i = new Intent(this, ProductLocatorListActivity.class);
			i.putExtra("storeCode", storeCode);
			i.putExtra("storeName", storeName);
			i.putExtra("query", productLocator.getProductlocatortypo().get(0).getName());
			// The level is the decimal string of a non-negative random int seeded from the current
			// time, so the new screen gets its own entry in mParams and leaves this one untouched.
			i.putExtra("level", String.valueOf(new Random(new Date().getTime()).nextInt(Integer.MAX_VALUE)));
			startActivity(i);
			GoogleAnalyticsTracker.getInstance().trackEvent(
					"Product Locator List Screen", 
					String.format("%s/%s", "Product Locator List Screen", "Typo Item Tapped"), 
					String.format("%s/%s/%s", 
							"Product Locator List Screen", 
							"Typo Item Tapped",
							productLocator.getProductlocatortypo().get(0).getName()), 1);
		}

	}

	/**
	 * Compares two results by the name of their first typo, suggestion or item entry, checking
	 * those kinds in that order. It returns 0 when neither kind is filled on both sides.
	 */
	private static class ProductComparator implements Comparator<Productlocator>{

		@Override
		public int compare(Productlocator object1, Productlocator object2) {
			
			if( object1.getProductlocatortypo() != null && object1.getProductlocatortypo().size() > 0 &&
				object2.getProductlocatortypo() != null && object2.getProductlocatortypo().size() > 0 ){
				return object1.getProductlocatortypo().get(0).getName().compareTo(object2.getProductlocatortypo().get(0).getName());
			}
			
			if( object1.getProductlocatorsuggestion() != null && object1.getProductlocatorsuggestion().size() > 0 &&
				object2.getProductlocatorsuggestion() != null && object2.getProductlocatorsuggestion().size() > 0 ){
				return object1.getProductlocatorsuggestion().get(0).getName().compareTo(object2.getProductlocatorsuggestion().get(0).getName());
			}
			
			if( object1.getProductlocatoritem() != null && object1.getProductlocatoritem().size() > 0 &&
				object2.getProductlocatoritem() != null && object2.getProductlocatoritem().size() > 0 ){
				return object1.getProductlocatoritem().get(0).getName().compareTo(object2.getProductlocatoritem().get(0).getName());
			}
			
			return 0;
		}
		
	}
	
	/**
	 * Reads its rows straight from this level's "productLocators" list, so callers refresh it with
	 * notifyDataSetChanged after replacing that list.
	 */
	private class ProductLocatorListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			int size = 0;
			// This returns 0 when this level has no state entry, for example after onDestroy has
			// removed it. The top-level screen's entry is under null.
			if( mParams != null && mParams.containsKey(mLevel) ){
				List<Productlocator> productLocators = (List<Productlocator>)mParams.get(mLevel).get("productLocators");
				size = productLocators == null ? 0 : productLocators.size();
			}
			return size;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the result object.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			List<Productlocator> productLocators = (List<Productlocator>)mParams.get(mLevel).get("productLocators");
			Productlocator productLocator = productLocators.get(position);
			
			// The layout is chosen only when inflating: typo rows get the typo layout, and
			// suggestions and items share the list item layout. A recycled view is reused as it
			// is.
			if( convertView == null ){
				if( productLocator.getProductlocatortypo() != null && productLocator.getProductlocatortypo().size() > 0 ){
					convertView = getLayoutInflater().inflate(R.layout.productlocator_list_typo_item, parent, false);
				}else if( productLocator.getProductlocatorsuggestion() != null && productLocator.getProductlocatorsuggestion().size() > 0 ){
					convertView = getLayoutInflater().inflate(R.layout.productlocator_list_item, parent, false);
				}else if( productLocator.getProductlocatoritem() != null && productLocator.getProductlocatoritem().size() > 0 ){
					convertView = getLayoutInflater().inflate(R.layout.productlocator_list_item, parent, false);
				}
			}
			
			if( productLocator.getProductlocatortypo() != null && productLocator.getProductlocatortypo().size() > 0 ){
				Productlocatortypo productLocatorTypo = productLocator.getProductlocatortypo().get(0);
				((ApplicationTextView)convertView.findViewById(R.id.product_locator_name)).setText(productLocatorTypo.getName());
			}else if( productLocator.getProductlocatorsuggestion() != null && productLocator.getProductlocatorsuggestion().size() > 0 ){
				Productlocatorsuggestion productLocatorSuggestion = productLocator.getProductlocatorsuggestion().get(0);
				((ApplicationTextView)convertView.findViewById(R.id.product_locator_name)).setText(productLocatorSuggestion.getName());
				((ApplicationTextView)convertView.findViewById(R.id.product_locator_section)).setText(productLocatorSuggestion.getSection());
				((ApplicationTextView)convertView.findViewById(R.id.product_locator_aisle)).setText(productLocatorSuggestion.getAisle());
				// Stored one above the position; mapItClicked subtracts the one again.
				convertView.findViewById(R.id.button_mapIt).setTag(position+1);
			}else if( productLocator.getProductlocatoritem() != null && productLocator.getProductlocatoritem().size() > 0 ){
				Productlocatoritem productLocatorItem = productLocator.getProductlocatoritem().get(0);
				((ApplicationTextView)convertView.findViewById(R.id.product_locator_name)).setText(productLocatorItem.getName());
				((ApplicationTextView)convertView.findViewById(R.id.product_locator_section)).setText(productLocatorItem.getSection());
				((ApplicationTextView)convertView.findViewById(R.id.product_locator_aisle)).setText(productLocatorItem.getAisle());
				convertView.findViewById(R.id.button_mapIt).setTag(position+1);
			}
			
			// Rows whose typo list is null are wired for the quantity panel and the add button.
			if( productLocator.getProductlocatortypo() == null ){
				int showQtdPosition = (Integer)mParams.get(mLevel).get("showQtdPosition");
				int qtdSelected = (Integer)mParams.get(mLevel).get("qtdSelected");
				
				// Only the row equal to showQtdPosition is shown open, with its list spinner
				// refilled and the stored count. Every other row's panel is hidden, so recycled
				// views do not carry an open panel to the wrong row.
				if( showQtdPosition == position ){ //reset layout
					mQtdSelector.populateLists(ProductLocatorListActivity.this, convertView, (List<String>)mParams.get(mLevel).get("listNames"));
					
					convertView.findViewById(R.id.select_qtd_add_qtd).setVisibility(View.VISIBLE);
					((ApplicationTextView)convertView.findViewById(R.id.select_qtd_ad_count)).setText(String.valueOf(qtdSelected));
				}else{
					convertView.findViewById(R.id.select_qtd_add_qtd).setVisibility(View.GONE);
				}
				
				// The OK button gets the plain position, which okButton uses directly as the
				// index.
				convertView.findViewById(R.id.select_qtd_ok_btn).setTag(position);
				
				convertView.findViewById(R.id.add_product).setTag(position);
				// This tag lets showAddOptions find the previously open panel with
				// findViewWithTag.
				convertView.findViewById(R.id.select_qtd_add_qtd).setTag("position_"+position);
				
				convertView.setTag(position);
			}
			
			return convertView;
		}
		
	}

}
