/*
 * Shows a paged, filterable list of a store's advertised products and lets the user add one to a
 * shopping list. On a fresh start it loads the store's ads to fill an ad-type spinner and a
 * department spinner. Picking a department or pressing Enter restarts the products query at page
 * 1, and the list adapter asks for later pages through onNextPageRequested. List data, spinner
 * choices and quantity-selector state live in static fields, so a recreated instance can rebuild
 * the screen without a new request; they are cleared only when the activity finishes. Tapping a
 * row opens a details screen, and the inline quantity selector's OK button saves a shopping list
 * item.
 */
package com.ixtaren.android.store;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtaren.android.R;
import com.ixtaren.android.app.MainActivity;
import com.ixtaren.android.model.Ad;
import com.ixtaren.android.model.Ads;
import com.ixtaren.android.model.Department;
import com.ixtaren.android.model.Product;
import com.ixtaren.android.model.Products;
import com.ixtaren.android.model.ShoppingList;
import com.ixtaren.android.model.ShoppingListItem;
import com.ixtaren.android.util.GoogleAnalyticsSessionManager;
import com.ixtaren.android.util.ResourceParser;
import com.ixtaren.android.util.ResourceParser.ResourceParserHandler;
import com.ixtaren.android.util.Utils;
import com.ixtaren.android.widget.ApplicationTextView;
import com.ixtaren.android.widget.AsyncImageView;
import com.ixtaren.android.widget.ConnectionView;
import com.ixtaren.android.widget.SelectQuantity;
import com.ixtaren.android.widget.SelectQuantity.SelectQuantityListener;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Acts as the ad-type spinner's selection listener and as the listener for the quantity selector's
 * add, OK, plus and minus buttons.
 */
public class AdsHomeActivity extends MainActivity implements OnItemSelectedListener, SelectQuantityListener {
	
	/**
	 * Read from the intent extras or the default preferences, and sent with every request.
	 */
	private String mStoreCode;
	private String mStoreName;
	private ProductsListAdapter listAdapter;
	private AmazingListView mListView;
	private ConnectionView mConnectionView;
	private Spinner mAdsOptions;
	private Spinner mAdsDepartmentOptions;
	private EditText mSearch;
	
	/**
	 * Counts department-spinner selection callbacks still to be ignored. It is 1 on a fresh start
	 * and 2 on a restore, and each ignored callback lowers it by one until it reaches 0.
	 */
	private int mCreating;
	
	/**
	 * These statics outlive a recreated instance. onCreate reuses them only when a saved state
	 * exists and they are still set, and onDestroy clears them once the activity is finishing.
	 */
	private static HashMap<String, List<String>> typesDepartments;
	private static List<String> types;
	private static List<Product> products;
	private static HashMap<String, Integer> adsOptionsIds;
	private static HashMap<String, Integer> adsDepartmentOptionsIds;
	private static String typeSelected;
	private static String departmentSelected;
	private static String searchText;
	private static List<String> listNames;
	private static List<ShoppingList> lists;
	/**
	 * Position of the row whose quantity selector is open, or -1 when none is.
	 */
	private static int showQtdPosition = -1;
	/**
	 * Quantity shown in the open selector. minusAddButton never takes it below 1, and it goes back
	 * to 1 whenever a selector closes or a new search starts.
	 */
	private static int qtdSelected = 1;
	/**
	 * Last page requested through the adapter, handed back to it as the initial page on restore.
	 */
	private static int initialPage;
	
	private SelectQuantity mQtdSelector;
	
	/** The parser of the latest products request; the answers of any earlier one are dropped. */
	private ResourceParser mSearchParser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.ads_list);
	    
	    Bundle extras = getIntent().getExtras();
		
		// With extras, a missing key leaves that field null. With no extras at all, the default
		// preferences supply both values, or empty strings when unset.
		if(extras != null){
			
			if(extras.containsKey("storeCode")) mStoreCode = extras.getString("storeCode");
			if(extras.containsKey("storeName")) mStoreName = extras.getString("storeName");
		} else {
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			
			mStoreCode = prefs.getString("storeCode", "");
			mStoreName = prefs.getString("storeName", "");
		}
		
		((TextView) findViewById(R.id.header_title)).setText(mStoreName);
		
		mQtdSelector = new SelectQuantity();
		
		mListView = (AmazingListView) findViewById(android.R.id.list);
		LinearLayout headerView = (LinearLayout) getLayoutInflater().inflate(R.layout.list_ads_header, null); 
		mListView.addHeaderView(headerView);
		mListView.setLoadingView(getLayoutInflater().inflate(R.layout.footer_loading_view, null));
		listAdapter = new ProductsListAdapter();
		mListView.setAdapter(listAdapter);
		
		mConnectionView = (ConnectionView) findViewById(R.id.connection_view);
		
		mAdsOptions = (Spinner) findViewById(R.id.ads_list_options);
		mAdsDepartmentOptions = (Spinner) findViewById(R.id.ads_dept_list_options);
		mSearch = (EditText) findViewById(R.id.search_text);
		
		// Restores only when the process kept the statics. After a process restart they are null,
		// so the screen reloads from the server as on a fresh start.
		if(savedInstanceState != null && typesDepartments != null && types != null && typeSelected != null) {
			
			mCreating = 2;
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, types){
		        @Override
		        public View getView(int position, View convertView, ViewGroup parent) {
		            View v = super.getView(position, convertView, parent);
		            
		            Typeface externalFont = Typeface.createFromAsset(getAssets(), "fonts/Rockwell.ttf");
		            ((TextView)v).setTypeface(externalFont);
		            ((TextView)v).setTextColor(getResources().getColor(R.color.bkg_dark_gray));
		            
		            return v;
		        }
		    };
		    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    mAdsOptions.setAdapter(adapter);
		    
		    ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, typesDepartments.get(typeSelected)){
		        @Override
		        public View getView(int position, View convertView, ViewGroup parent) {
		            View v = super.getView(position, convertView, parent);
		            
		            Typeface externalFont = Typeface.createFromAsset(getAssets(), "fonts/Rockwell.ttf");
		            ((TextView)v).setTypeface(externalFont);
		            ((TextView)v).setTextColor(getResources().getColor(R.color.bkg_dark_gray));
		            
		            return v;
		        }
		    };
		    adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    mAdsDepartmentOptions.setAdapter(adapter1);
		    
		    // The saved type's department list is bound before the saved department is looked up
		    // in it, so the index refers to the list that is actually shown.
		    mAdsOptions.setSelection(types.indexOf(typeSelected));
		    mAdsDepartmentOptions.setSelection(typesDepartments.get(typeSelected).indexOf(departmentSelected));
		    mSearch.setText(searchText);
		    
		    // Brings the adapter's page counter back to the last requested page, so the next
		    // scroll request continues from there instead of page 1.
		    listAdapter.setInitialPage(initialPage);
		    listAdapter.resetPage();
		    listAdapter.notifyDataSetChanged();
			listAdapter.notifyMayHaveMorePages();
			mConnectionView.setVisibility(View.GONE);
			
		} else {
		
			// A fresh start creates new maps and lists. getStoresDepartmentsOptions fills them
			// asynchronously and then binds them to the spinners.
			mCreating = 1;
			
			adsOptionsIds = new HashMap<String, Integer>();
		    adsDepartmentOptionsIds = new HashMap<String, Integer>();
		    types = new ArrayList<String>();
		    typesDepartments = new HashMap<String, List<String>>();
		    
		    // Both lists come from the same source in this one place. okButton relies on this: it
		    // takes the spinner position over listNames and uses it to index lists.
		    listNames = ShoppingList.getAllShoppingListsNames(AdsHomeActivity.this);
		    lists = ShoppingList.getAllShoppingLists(AdsHomeActivity.this);
		    
		    getStoresDepartmentsOptions();
		    
		}
	    
	    mAdsOptions.setOnItemSelectedListener(this);
	    
	    mAdsDepartmentOptions.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				
				// Selections fired while the spinners are being set up are skipped
				if(mCreating == 0) {
					
					// Clearing products before notifying empties the list at once. The page-1
					// request then fills it again.
					departmentSelected = mAdsDepartmentOptions.getSelectedItem().toString();
				    products = null;
				    listAdapter.notifyDataSetChanged();
				    listAdapter.resetPage();
				    listAdapter.notifyMayHaveMorePages();
				    listAdapter.onNextPageRequested(1);
				    
				} else {
					
					mCreating--;
				}

				mConnectionView.setVisibility(View.GONE);
			
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
	    	
	    });
	    
	    // The session count goes up only on a fresh start and down only when the activity
	    // finishes, so a recreation leaves it unchanged.
	    if(savedInstanceState == null) {
			
			GoogleAnalyticsSessionManager.getInstance().incrementActivityCount();
			GoogleAnalyticsTracker.getInstance().trackPageView("/Ad List Screen");
		}
		
	}
	
	@Override
	protected void onDestroy() {
		
		// Static state is kept across a configuration change and dropped only when the activity is
		// really closing.
		if(isFinishing()) {
			
			products 					= null;
			types 						= null;
			typesDepartments 			= null;
			adsOptionsIds 				= null;
		    adsDepartmentOptionsIds 	= null;
		    typeSelected 				= null;
		    departmentSelected 			= null;
		    searchText 					= null;
			listNames 					= null;
			lists 						= null;
			showQtdPosition 			= -1;
			qtdSelected 				= 1;
			initialPage 				= 1;
			
			GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		// Enter records the current search text and restarts the query at page 1. The event is
		// still passed on to the default handling afterwards.
		if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
			
			mConnectionView.setVisibility(View.VISIBLE);
			
			searchText = mSearch.getText().toString();
		    products = null;
		    listAdapter.notifyDataSetChanged();
		    listAdapter.resetPage();
		    listAdapter.notifyMayHaveMorePages();
		    listAdapter.onNextPageRequested(1);
		    
		    mConnectionView.setVisibility(View.GONE);
		}
		
		return super.dispatchKeyEvent(event);
		
	}
	
	/**
	 * Requests page 1 of the store's ads and turns them into the two spinner vocabularies plus the
	 * label-to-id maps used by getAdsFromSearch. If it fails, a toast is shown and the activity
	 * closes.
	 */
	public void getStoresDepartmentsOptions() {

		RequestParams params = new RequestParams();
		params.put("storeCode", mStoreCode);
		params.put("page", "1");
		
		ResourceParser resourceParser = new ResourceParser();
		
		resourceParser.getResource("ads/getAdsFromStore", params, Ads.class, new ResourceParserHandler(){

			@Override
			public void onSuccess(Object resource) {
				
				// The static collections are filled here in the callback and only handed to the
				// spinners inside runOnUiThread below.
				final List<Ad> ads = ((Ads) resource).getList();
					
				List<String> allDepartmentOptions = new ArrayList<String>();
			    
			    for(Ad ad : ads) {
			    	
			    	types.add(ad.getDesc());
			    	adsOptionsIds.put(ad.getDesc(), ad.getAdId());
			    	
			    	List<String> departmentOptions = new ArrayList<String>();
			    	
			    	if(ad.getDepartments() != null) {
			    		
				    	for(Department department : ad.getDepartments()) {
				    		
				    		departmentOptions.add(department.getName());
				    		
				    		// Department names are de-duplicated across ads. A name keeps the id
				    		// from the first ad that lists it.
				    		if(!allDepartmentOptions.contains(department.getName())) {
				    			
				    			allDepartmentOptions.add(department.getName());
					    		adsDepartmentOptionsIds.put(department.getName(), department.getId());
				    		}
				    		
				    	}
					
			    	}
			    	
			    	// Each ad's list is sorted first, and then "All Dept" is put in front, so it
			    	// stays first whatever its sort order.
			    	Collections.sort(departmentOptions, new AlphabeticalComparator());
			    	departmentOptions.add(0, "All Dept");
			    	
			    	typesDepartments.put(ad.getDesc(), departmentOptions);
			    	
			    }
			    
			    // In the combined list, "All Dept" (id 0) is sorted along with the others. For
			    // example, "Bakery", "Meat" and "All Dept" become "All Dept", "Bakery", "Meat".
			    allDepartmentOptions.add("All Dept");
			    adsDepartmentOptionsIds.put("All Dept", 0);
			    
			    Collections.sort(allDepartmentOptions, new AlphabeticalComparator());
			    
			    typesDepartments.put("All", allDepartmentOptions);
			    
			    // "All" (id 0) heads the type list, and its entry in typesDepartments is the
			    // combined department list built above.
			    types.add(0, "All");
			    adsOptionsIds.put("All", 0);
			    
			    runOnUiThread(new Runnable(){

					@Override
					public void run() {
						
					    ArrayAdapter<String> adapter = new ArrayAdapter<String>(AdsHomeActivity.this, android.R.layout.simple_spinner_item, types){
					        @Override
					        public View getView(int position, View convertView, ViewGroup parent) {
					            View v = super.getView(position, convertView, parent);
					            
					            Typeface externalFont = Typeface.createFromAsset(getAssets(), "fonts/Rockwell.ttf");
					            ((TextView)v).setTypeface(externalFont);
					            ((TextView)v).setTextColor(getResources().getColor(R.color.bkg_dark_gray));
					            
					            return v;
					        }
					    };
					    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					    mAdsOptions.setAdapter(adapter);
					    
					    // The department spinner starts with the combined list, which belongs to
					    // "All", the first type.
					    ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(AdsHomeActivity.this, android.R.layout.simple_spinner_item, typesDepartments.get("All")){
					        @Override
					        public View getView(int position, View convertView, ViewGroup parent) {
					            View v = super.getView(position, convertView, parent);
					            
					            Typeface externalFont = Typeface.createFromAsset(getAssets(), "fonts/Rockwell.ttf");
					            ((TextView)v).setTypeface(externalFont);
					            ((TextView)v).setTextColor(getResources().getColor(R.color.bkg_dark_gray));
					            
					            return v;
					        }
					    };
					    adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					    mAdsDepartmentOptions.setAdapter(adapter1);
						
					}
			    	
			    });
			    
			}

			@Override
			public void onFailure(Throwable e) {
				// With no ad data the screen has nothing to show, so a failure ends the activity.
				e.printStackTrace();
				
				runOnUiThread(new Runnable(){

					@Override
					public void run() {
						Toast toast = Toast.makeText(AdsHomeActivity.this, "No Ads found for this store.", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 50);
						toast.show();
						
						finish();
					}
					
				});
			}
			
		});

	}
	
	/**
	 * Fetches one page of products for the selected ad type, department and search text. Page 1
	 * replaces products; any later page is appended.
	 */
	public void getAdsFromSearch(final int page) {
		
		// A new query closes any open quantity selector and resets its count.
		qtdSelected = 1;
		showQtdPosition = -1;
		RequestParams params = new RequestParams();
		params.put("storeCode", mStoreCode);
		params.put("page", String.valueOf(page));
		// The ids are found by the spinners' displayed labels in the maps built by
		// getStoresDepartmentsOptions. For example, "All" and "All Dept" both send 0.
		params.put("adId", String.valueOf(adsOptionsIds.get(mAdsOptions.getSelectedItem())));
		params.put("departmentId", String.valueOf(adsDepartmentOptionsIds.get(mAdsDepartmentOptions.getSelectedItem())));
		// The text is read straight from the field, not from searchText.
		params.put("text", mSearch.getText().toString());
		
		GoogleAnalyticsTracker.getInstance().trackEvent(
				"Ad List Screen",
				String.format("%s/%s", "Ad List Screen", "Search Button Tapped"), // Category
																			// and
																			// action
																			// (category/action).
				String.format("%s/%s/%s", "Ad List Screen", "Search Button Tapped", mSearch.getText().toString()), // Label
				1);
		
		// Each callback keeps its own parser and compares it with mSearchParser on the UI thread.
		// A response that arrives after a newer request has started never touches products.
		final ResourceParser resourceParser = mSearchParser = new ResourceParser();
		
		resourceParser.getResource("ads/getProductsFromDepartmentAndAd", params, Products.class, new ResourceParserHandler(){

			@Override
			public void onSuccess(Object resource) {
				
				final List<Product> currentProducts = ((Products) resource).getList();
				
				// A null or empty page is treated as the end of the results.
				if(currentProducts != null && currentProducts.size() > 0) {
					
					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							if(mSearchParser != resourceParser) return;
							
							// Page 1 replaces the list; later pages append and advance the adapter's
							// page counter. On the UI thread, so no layout sees them before the
							// notification.
							if(page == 1)
								products = currentProducts;
							else {
								
								products.addAll(currentProducts);
								listAdapter.nextPage();
							}
							
							listAdapter.stopLoadingNextPage();
							
							listAdapter.notifyMayHaveMorePages();
							listAdapter.notifyDataSetChanged();
							
							mConnectionView.setVisibility(View.GONE);
							
						}
						
					});
				} else {
					
					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							if(mSearchParser != resourceParser) return;
							
							// An empty first page puts a single placeholder product in the list,
							// which getItemViewType draws with the not-found layout. An empty
							// later page keeps the rows already loaded.
							if(page == 1){
								
								Product product = new Product();
								product.setName("No products found");
								
								List<Product> placeholderList = new ArrayList<Product>();
								placeholderList.add(product);
								
								products = placeholderList;
							}
							
							listAdapter.notifyNoMorePages();
							mConnectionView.setVisibility(View.GONE);
							
						}
						
					});
							
				}
			}

			@Override
			public void onFailure(Throwable e) {
				
				runOnUiThread(new Runnable(){

					@Override
					public void run() {
						// On failure the rows already loaded stay, and paging stops.
						if(mSearchParser != resourceParser) return;
						
						mConnectionView.setVisibility(View.GONE);
						listAdapter.notifyNoMorePages();
						
					}
					
				});
				
			}
			
		});

	}

	/**
	 * The ad-type spinner changed. The department spinner gets that type's list, keeps the
	 * previous department when the new list also has it, and otherwise falls back to the spinner's
	 * default selection.
	 */
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		
		mConnectionView.setVisibility(View.VISIBLE);
		
		String selected = mAdsDepartmentOptions.getSelectedItem().toString();
		final List<String> newOptions = typesDepartments.get(mAdsOptions.getSelectedItem().toString());
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, newOptions){
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	            View v = super.getView(position, convertView, parent);
	            
	            Typeface externalFont = Typeface.createFromAsset(getAssets(), "fonts/Rockwell.ttf");
	            ((TextView)v).setTypeface(externalFont);
	            ((TextView)v).setTextColor(getResources().getColor(R.color.bkg_dark_gray));
	            
	            return v;
	        }
	    };
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    mAdsDepartmentOptions.setAdapter(adapter);
	    
	    if(newOptions.contains(selected))
	    	mAdsDepartmentOptions.setSelection(newOptions.indexOf(selected));
	    
	    // Recorded so a restored instance can rebind the same department list.
	    typeSelected = mAdsOptions.getSelectedItem().toString();
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {}
	
	/**
	 * Opens the details screen for the row whose tag holds its position in products.
	 */
	public void selectRow(View v) {
		
		int position = (Integer) v.getTag();
		
		Intent i = new Intent(this, AdsDetailsActivity.class);
		// The product and store are handed over through static fields of AdsDetailsActivity rather
		// than through the intent.
		AdsDetailsActivity.product = AdsHomeActivity.products.get(position);
		AdsDetailsActivity.storeName = mStoreName;
		AdsDetailsActivity.storeCode = mStoreCode;
		i.putExtra("level", String.valueOf(new Random(new Date().getTime()).nextInt(Integer.MAX_VALUE)));
		startActivity(i);
		
		GoogleAnalyticsTracker.getInstance().trackEvent(
				"Ad List Screen",
				String.format("%s/%s", "Ad List Screen", "Product Tapped"), // Category
																			// and
																			// action
																			// (category/action).
				String.format("%s/%s/%s", "Ad List Screen", "Product Tapped", products.get(position).getName()), // Label
				1);
		
	}
    
	/**
	 * Uses String.compareTo, so the order is case-sensitive by character code. For example,
	 * "Zebra" sorts before "apple".
	 */
	private static class AlphabeticalComparator implements Comparator<String> {
		
		@Override
		public int compare(String p1, String p2) {
			
			return (p1.compareTo(p2));
		
		}
		
	}
	
	/**
	 * Binds the static products list to the rows. Paging goes through onNextPageRequested, and
	 * section headers are not used.
	 */
	private class ProductsListAdapter extends AmazingAdapter {
		
		private static final int AD_ITEM = 0;
		private static final int NO_ADS_ITEM = 1;
		
		SimpleDateFormat mDateFormat;
		
		public ProductsListAdapter() {
			
			mDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
			
		}
		
		@Override
		public int getCount() {
			
			// A null list means nothing has been loaded yet, or a new query has just cleared it.
			return products == null ? 0 : products.size();
		}

		@Override
		public Object getItem(int position) {
			
			// Returns the position rather than the product, and the row views carry the same
			// position as their tags.
			return position;
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}
		
		@Override
		public int getItemViewType(int position) {
			
			// Any product named "No products found" at position 0 gets the not-found layout,
			// whether it is the placeholder or a real product.
			return position == 0 && products.get(position).getName().equals("No products found") ? NO_ADS_ITEM : AD_ITEM;
		}
		
		@Override
	    public int getViewTypeCount() {
	        
			// Two view types keep a recycled convertView on the same layout as the row it is
			// reused for.
			return 2;
	    }

		@Override
		public View getAmazingView(int position, View convertView, ViewGroup parent) {
			
			Product currentProduct = products.get(position);
			
			int viewType = getItemViewType(position);
			int layoutId;
			
			// A view is inflated only when none is recycled. Because view types are declared, a
			// recycled view already has the right layout.
			if (convertView == null) {
				
				switch (viewType) {
				
				case NO_ADS_ITEM:
					layoutId = R.layout.ads_not_found_message;
					break;

				default:
					layoutId = R.layout.ads_list_item;
					break;
				}
				
				convertView = getLayoutInflater().inflate(layoutId, parent, false);
			}

			if (viewType == AD_ITEM) {

				AsyncImageView image = (AsyncImageView) convertView.findViewById(R.id.ad_image);
				ImageView noImage = (ImageView) convertView.findViewById(R.id.ad_no_image);
				
				// Without an image URL the placeholder image is shown instead. Both branches set
				// both visibilities, so a recycled row never shows stale content.
				if (currentProduct.getImage() == null) {
					
					image.setVisibility(View.GONE);
					noImage.setVisibility(View.VISIBLE);
					
				} else {
					
					image.setImageURL(currentProduct.getImage());
					image.setScaleType(ScaleType.CENTER_CROP);
					image.loadImage();
					
					noImage.setVisibility(View.GONE);
					image.setVisibility(View.VISIBLE);
				}

				// Both dates of the product's ad, if it has one, are reformatted as month/day/year in
				// the US locale.
				String validDate = currentProduct.getAd() == null ? "" : String.format("Valid: %s - %s", mDateFormat.format(Utils.parseDateFromISO8601(currentProduct.getAd().getBeginDate())), mDateFormat.format(Utils.parseDateFromISO8601(currentProduct.getAd().getEndDate())));
				String price;
				
				// A price of zero, or none, shows nothing. A size of "lb." in department 5, 7 or 8
				// shows per pound, e.g. 3.49 -> "$3.49 lb.". A retail quantity above 1 uses a width-2
				// count, e.g. 2 at 5.0 -> " 2 for $5.00".
				if(currentProduct.getPrice() == null || currentProduct.getPrice() == 0.00f)
					price = "";
				else if(currentProduct.getSize() != null && currentProduct.getSize().trim().equals("lb.") && currentProduct.getDepartmentId() != null && (currentProduct.getDepartmentId().equals("5") || currentProduct.getDepartmentId().equals("7") || currentProduct.getDepartmentId().equals("8")))
					price = String.format("$%.2f lb.", currentProduct.getPrice());
				else if(currentProduct.getRetailQtd() > 1)
					price = String.format("%2d for $%.2f", currentProduct.getRetailQtd(), currentProduct.getPrice());
				else
					price = String.format("$%.2f", currentProduct.getPrice());
				
				Utils.setViewText((TextView) convertView.findViewById(R.id.valid_date), validDate);
				Utils.setViewText((TextView) convertView.findViewById(R.id.ad_name), currentProduct.getName());
				Utils.setViewText((TextView) convertView.findViewById(R.id.ad_price), price);
				
				// Only the row at showQtdPosition shows the selector, so scrolling a recycled view
				// onto another row hides it there.
				if(showQtdPosition == position) {
					
					mQtdSelector.populateLists(AdsHomeActivity.this, convertView, listNames);
					
					convertView.findViewById(R.id.select_qtd_add_qtd).setVisibility(View.VISIBLE);
					((ApplicationTextView) convertView.findViewById(R.id.select_qtd_ad_count)).setText(String.valueOf(qtdSelected));
				} else {
					
					convertView.findViewById(R.id.select_qtd_add_qtd).setVisibility(View.GONE);
					
				}
				
				// The OK and add buttons and the row carry the position as an Integer. The
				// selector panel carries the string "position_N", which showAddOptions looks up
				// with findViewWithTag.
				convertView.findViewById(R.id.select_qtd_ok_btn).setTag(Integer.valueOf(position));
				convertView.findViewById(R.id.add_ad).setTag(Integer.valueOf(position));
				convertView.findViewById(R.id.select_qtd_add_qtd).setTag("position_" + position);
				convertView.setTag(Integer.valueOf(position));
				
			}

			return convertView;
		}

		@Override
		protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {}

		@Override
		protected void onNextPageRequested(int page) {
			
			// Stored so a restored instance resumes paging from this page.
			initialPage = page;
			
			getAdsFromSearch(page);

		}

		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {}

		/**
		 * All rows count as one section, so no section headers are drawn.
		 */
		@Override
		public int getPositionForSection(int section) {
			
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			
			return 0;
		}

		@Override
		public Object[] getSections() {
			
			return null;
		}
		
	}
	
	/**
	 * Opens the quantity selector in the tapped row and closes the one in another visible row. The
	 * count is kept only when the same row is tapped again while its selector is on screen.
	 */
	@Override
	public void showAddOptions(View v) {
		
		// Climbs a fixed five levels from the add button to the row layout, so this depends on the
		// nesting in the row layout.
		LinearLayout parent = (LinearLayout) v.getParent().getParent().getParent().getParent().getParent();
		parent.findViewById(R.id.select_qtd_add_qtd).setVisibility(View.VISIBLE);
		
		mQtdSelector.populateLists(AdsHomeActivity.this, parent, listNames);
		
		// When showQtdPosition is -1, or that row has scrolled off, no view has the tag and this
		// returns null.
		LinearLayout selectOptions = (LinearLayout) ((AmazingListView) parent.getParent()).findViewWithTag("position_" + showQtdPosition);
		
		// Another row's open selector is hidden and the count restarts at 1. A null result also
		// restarts at 1, so only a repeat tap on the same visible row keeps the count.
		if(showQtdPosition != -1 && showQtdPosition != (Integer)v.getTag() && selectOptions != null) {
			
			selectOptions.setVisibility(View.GONE);
			qtdSelected = 1;
			
		} else if(selectOptions == null) 
			qtdSelected = 1;
		
		((ApplicationTextView) parent.findViewById(R.id.select_qtd_ad_count)).setText(String.valueOf(qtdSelected));
		// Set after the lookup above, which still needs the previous position.
		showQtdPosition = (Integer)v.getTag();
	}
	
	public void cancelButton(View v) {
		
		mQtdSelector.cancelButton(v);
		
		// Reset so that getAmazingView no longer shows the selector in any row.
		showQtdPosition = -1;
		qtdSelected = 1;
	}

	@Override
	public void okButton(View v) {
		
		// The OK button's tag is the row position, so the product comes from the current products
		// list.
		Product product = products.get((Integer)v.getTag());
		
		// The list spinner is found two levels up from the OK button.
		Spinner list = (Spinner) ((LinearLayout) v.getParent().getParent()).findViewById(R.id.select_qtd_ads_list_options);
		
		ShoppingListItem item = new ShoppingListItem(product);
		item.setQuantity(qtdSelected);
		// Indexes lists by the spinner position, which matches because the spinner is filled from
		// listNames, loaded in the same order in onCreate.
		item.setListId(lists.get(list.getSelectedItemPosition()).getId());
		
		String message;
		
		// A failed save still shows a dialog, with an error message instead of the success one.
		if(item.save(this)) {
			
			message = "Success! Product added to shopping list";
			
			GoogleAnalyticsTracker.getInstance().trackEvent(
					"Ad List Screen",
					String.format("%s/%s", "Ad List Screen", "Product Added"), // Category
																				// and
																				// action
																				// (category/action).
					String.format("%s/%s/%s", "Ad List Screen", "Product Added", String.valueOf(qtdSelected)), // Label
					1
			);
			
		} else message = "Error! Try again";
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
               .setCancelable(true)
               .setPositiveButton("Ok", null);
        
        AlertDialog alert = builder.create();
		alert.show();
	}

	public void minusAddButton(View v) {
		
		mQtdSelector.minusAddButton(v);
		// Keeps the count at 1 or more.
		if(qtdSelected > 1)
			--qtdSelected;
		
	}

	public void plusAddButton(View v) {
		
		mQtdSelector.plusAddButton(v);
		// There is no upper limit on the count.
		++qtdSelected;
	}

}
