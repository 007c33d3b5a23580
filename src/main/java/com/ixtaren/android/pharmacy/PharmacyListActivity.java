/*
 * Lists the generic medications for the category given in the required "categoryName" extra, and
 * adds a chosen one to a shopping list; without the extra the activity finishes. The generics are
 * fetched through ResourceParser into a Generics resource. They are drawn from a static list that,
 * with the shopping lists, the retry flag and the open quantity panel state, survives recreation
 * and is cleared when the activity finishes. Each row's add button opens an inline panel. In the
 * panel, showAddOptions, the plus and minus buttons and cancelButton keep the quantity in a static
 * counter, and okButton saves a ShoppingListItem to the list picked in the panel's spinner.
 */
package com.ixtaren.android.pharmacy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtaren.android.R;
import com.ixtaren.android.app.MainActivity;
import com.ixtaren.android.model.Generic;
import com.ixtaren.android.model.Generics;
import com.ixtaren.android.model.Product;
import com.ixtaren.android.model.ShoppingList;
import com.ixtaren.android.model.ShoppingListItem;
import com.ixtaren.android.util.GoogleAnalyticsSessionManager;
import com.ixtaren.android.util.ResourceParser;
import com.ixtaren.android.widget.ApplicationTextView;
import com.ixtaren.android.widget.ConnectionView;
import com.ixtaren.android.widget.SelectQuantity;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class PharmacyListActivity extends MainActivity implements ConnectionView.ConnectionViewListener {
	
	private ListView mListView;
	private PharmacyListAdapter mAdapter;
	private ConnectionView mConnectionView;
	
	private String mCategoryName;
	
	/**
	 * True while the error view is shown, so recreation redraws it instead of requesting again;
	 * null means no live instance holds state.
	 */
	private static Boolean showingRetry	= null;
	
	private static List<Generic> generics = null;
	
	/**
	 * Spinner filling and the count display are handed to this helper; the quantity itself is
	 * counted in qtdSelected.
	 */
	private SelectQuantity mQtdSelector;
	
	private static List<String> listNames = null;
	private static List<ShoppingList> lists = null;
	
	/**
	 * Height of the restrictions scroll view saved just before it is expanded; zero until the
	 * first expansion.
	 */
	private static int restrictionInitialHeight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pharmacy_list);
		
		mQtdSelector = new SelectQuantity();
		
		// On a fresh start the lists are read once. listNames fills the spinner and lists is
		// indexed by spinner position in okButton, so both must keep the same order. A restore
		// after the process was killed has lost them and starts afresh too.
		if (savedInstanceState == null || showingRetry == null) {
			showingRetry = false;
			listNames = ShoppingList.getAllShoppingListsNames(this);
			lists = ShoppingList.getAllShoppingLists(this);
		}
		
		// A fresh start drops generics an earlier screen's late answer may have left.
		if(generics == null || savedInstanceState == null){
			generics = new ArrayList<Generic>();
		}
		
		Bundle extras = getIntent().getExtras();
		// The category is sent as the request parameter and shown as the header title.
		if(extras != null && extras.containsKey("categoryName")){
			mCategoryName = extras.getString("categoryName");
			
			((TextView) findViewById(R.id.header_title)).setText(mCategoryName);
			
			mConnectionView = (ConnectionView) findViewById(R.id.connection_view);
			mConnectionView.setConnectionViewListener(this);	
			
			mListView = (ListView) findViewById(android.R.id.list);
			mAdapter = new PharmacyListAdapter();
			mListView.setAdapter(mAdapter);
			
			// A remembered failure takes priority over cached generics; only with neither is a
			// request made.
			if(showingRetry){
				showRetryMessage();
			}else{
				if(generics.size() > 0){
					mAdapter.notifyDataSetChanged();
					mConnectionView.setVisibility(View.GONE);
				}else{
					loadPharmacyList();
				}
			}
			
			if(savedInstanceState == null){
				// Counted only on a fresh start; the decrement in onDestroy runs only when
				// finishing.
				GoogleAnalyticsSessionManager.getInstance().incrementActivityCount();
				GoogleAnalyticsTracker.getInstance().trackPageView("/Pharmacy List Screen");
			}
		}else{
			System.out.println("categoryName is required to open generics list");
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		if(isFinishing()){
			generics = null;
			listNames = null;
			lists = null;
			// The quantity panel state is reset here too, so the next visit opens with no panel
			// and a count of 1.
			showQtdPosition = -1;
			qtdSelected = 1;
			showingRetry = null;
			
			GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
		}
		super.onDestroy();
	}

	public void onRetryButtonClick(ConnectionView connectionView) {
		showingRetry = false;
		loadPharmacyList();
	}
	
	public void restrictionsClicked(View v){
		ApplicationTextView restText = (ApplicationTextView) findViewById(R.id.restrictions_text);
		
		// Toggles the restrictions text. Expanding first saves the scroll view's current height,
		// then switches it to wrap its content; collapsing restores the saved height.
		if(restText.getVisibility() == View.VISIBLE){
			restText.setVisibility(View.GONE);
			
			ScrollView scroll = (ScrollView) findViewById(R.id.restrictions);
			scroll.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT, 
					restrictionInitialHeight));
		}else{
			restText.setVisibility(View.VISIBLE);
			
			ScrollView scroll = (ScrollView) findViewById(R.id.restrictions);
			restrictionInitialHeight = scroll.getLayoutParams().height;
			scroll.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT, 
					FrameLayout.LayoutParams.WRAP_CONTENT));
		}
	}
	
	private class PharmacyListAdapter extends BaseAdapter {
		
		public int getCount() {
			return generics.size();
		}
		
		public Object getItem(int position) {
			return position;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.pharmacy_list_item, parent, false);
			}
			
			Generic generic = generics.get(position);
			
			ApplicationTextView name = (ApplicationTextView) convertView.findViewById(R.id.generic_name);
			name.setText(generic.getName());
			
			ApplicationTextView form = (ApplicationTextView) convertView.findViewById(R.id.generic_form);
			form.setText("Form: " + generic.getForm());
			
			ApplicationTextView qty = (ApplicationTextView) convertView.findViewById(R.id.generic_qty);
			qty.setText("Quantity: " + generic.getQty());
			
			ApplicationTextView brand = (ApplicationTextView) convertView.findViewById(R.id.generic_brand);
			brand.setText("Brand: " + generic.getBrand());
			
			// Tags link each row's controls to its position: okButton and showAddOptions read the
			// Integer tags, and the panel's "position_N" string lets showAddOptions find it with
			// findViewWithTag.
			convertView.findViewById(R.id.select_qtd_ok_btn).setTag(position);
			convertView.findViewById(R.id.add_ad).setTag(position);
			convertView.findViewById(R.id.select_qtd_add_qtd).setTag("position_" + position);
			convertView.setTag(position);
			// A recycled row must not bring along the quantity panel opened on another row.
			convertView.findViewById(R.id.select_qtd_add_qtd).setVisibility(View.GONE);
			
			return convertView;
		}
	}
	
	private void loadPharmacyList(){
		mConnectionView.setVisibility(View.VISIBLE);
		mConnectionView.setState(ConnectionView.State.PROCESSING);
		// Clears any error text left by showRetryMessage while the request runs.
		mConnectionView.setMessage("");
		
		RequestParams params = new RequestParams();
		params.put("category", mCategoryName);
		
		ResourceParser resourceParser = new ResourceParser();
		resourceParser.getResource("generics/getGenerics", params, Generics.class, new ResourceParser.ResourceParserHandler() {
			public void onSuccess(Object resource) {
				final List<Generic> genericList = ((Generics) resource).getGenerics();
				if(genericList != null){
					// Assigned on the UI thread, where the adapter is notified. A null list leaves
					// generics unchanged and offers a retry dialog.
					runOnUiThread(new Runnable() {
						public void run() {
							generics = genericList;
							PharmacyListActivity.this.mAdapter.notifyDataSetChanged();
							PharmacyListActivity.this.mConnectionView.setVisibility(View.GONE);
						}
					});
				}else{
					runOnUiThread(new Runnable() {
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(PharmacyListActivity.this);
							builder.setMessage("Unable to retrieve products. Would you like to retry?")
								.setCancelable(true)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Clears the flag before reloading, so a recreation during
										// the new request does not bring back the error view.
										PharmacyListActivity.showingRetry = false;
										loadPharmacyList();
									}
								});
							AlertDialog alert = builder.create();
							alert.show();
						}
					});
				}
			}
			public void onFailure(Throwable e) {
				// Sets showingRetry as well, so a recreated instance shows this error instead of
				// requesting again.
				showRetryMessage();
			}
		});
	}
	
	private void showRetryMessage(){
		mConnectionView.setVisibility(View.VISIBLE);
		mConnectionView.setState(ConnectionView.State.ERROR);
		mConnectionView.setMessage("Unable to retrieve products. Would you like to retry?");
		showingRetry = true;
	}
	
	/**
	 * -1 means no quantity panel is open; otherwise it holds the row position of the panel last
	 * opened.
	 */
	private static int showQtdPosition = -1;
	/**
	 * Quantity for the open panel; starts at 1 and never goes below 1.
	 */
	private static int qtdSelected = 1;
	
	public void showAddOptions(View v) {
		// The clicked button sits two levels below the row layout that holds the quantity panel.
		LinearLayout parent = (LinearLayout) v.getParent().getParent();

		parent.findViewById(R.id.select_qtd_add_qtd).setVisibility(View.VISIBLE);
		mQtdSelector.populateLists(this, parent, listNames);
		
		// Finds the previously opened panel by tag; null when no panel was open, since no row has
		// "position_-1", or when that row is no longer among the list's children.
		LinearLayout selectOptions = (LinearLayout) ((ListView) parent.getParent())
				.findViewWithTag("position_" + showQtdPosition);

		// Another row's panel still on screen is hidden and the count reset; a panel that cannot
		// be found also resets it. Reopening the same row keeps the count. Example: row 2 open
		// with 3, tap add on row 5, and row 2 closes while row 5 shows 1.
		if(showQtdPosition != -1 && 
				showQtdPosition != (Integer) v.getTag() && 
				selectOptions != null){
			
			selectOptions.setVisibility(View.GONE);
			qtdSelected = 1;
			
		}else if(selectOptions == null){
			
			qtdSelected = 1;
		}
		
		ApplicationTextView count = (ApplicationTextView) parent.findViewById(R.id.select_qtd_ad_count);
		count.setText(String.valueOf(qtdSelected));
		
		// Saved last, after the old value was used to find and close the previous panel.
		showQtdPosition = (Integer) v.getTag();
	}

	public void cancelButton(View v) {
		mQtdSelector.cancelButton(v);
		// After cancel, no panel is open and the next one starts at 1.
		showQtdPosition = -1;
		qtdSelected = 1;
	}
	
	public void okButton(View v) {
		Generic generic = generics.get((Integer) v.getTag());
		
		LinearLayout parent = (LinearLayout) v.getParent().getParent();
		Spinner list = (Spinner) parent.findViewById(R.id.select_qtd_ads_list_options);
		
		// The spinner position indexes lists, which was read in the same order as the names shown.
		long listId = lists.get(list.getSelectedItemPosition()).getId();
		
		// Only the name is copied from the generic into the product saved to the list.
		Product product = new Product();
		product.setName(generic.getName());
		
		ShoppingListItem item = new ShoppingListItem(product);
		item.setQuantity(qtdSelected);
		item.setListId(listId);
		
		String message;
		
		// Both outcomes end in a dialog; the analytics event is sent only when the save succeeds.
		if(item.save(this)){
			message = "Success! Product added to shopping list";
			
			// Google Analytics
			GoogleAnalyticsTracker.getInstance().trackEvent(
					"Pharmacy List Screen", 
					String.format("%s/%s", 
							"Pharmacy List Screen", "Add Medicament Tapped"), 
					String.format("%s/%s/%s", 
							"Pharmacy List Screen", "Add Medicament Tapped", product.getName()), 
					1);
		}else{
			message = "Error! Try again";
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setCancelable(true).setPositiveButton("Ok", null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void minusAddButton(View v) {
		mQtdSelector.minusAddButton(v);
		// Kept at a floor of 1: pressing minus at 1 leaves the count at 1.
		if(qtdSelected > 1){
			qtdSelected --;
		}
	}	
	
	public void plusAddButton(View v) {
		mQtdSelector.plusAddButton(v);
		// No upper limit is applied to the count here.
		qtdSelected ++;
	}
}
