/*
 * Shows a searchable, paged list of recipes fetched from the backend and opens a details screen
 * when one is tapped. The list, search text, cancel-button state and last requested page live in
 * static fields, so a recreated activity (savedInstanceState non-null) redraws them without
 * refetching; onDestroy clears them only when the activity is really finishing. Enter and the
 * cancel button start a search by passing page 1 through the adapter's onNextPageRequested into
 * getRecipesFromSearch. Each answer is applied on the UI thread only if its ResourceParser is
 * still the current one.
 */
package com.ixtaren.android.tab;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtaren.android.R;
import com.ixtaren.android.app.MainActivity;
import com.ixtaren.android.model.Recipe;
import com.ixtaren.android.model.Recipes;
import com.ixtaren.android.recipes.RecipesDetailsActivity;
import com.ixtaren.android.util.GoogleAnalyticsSessionManager;
import com.ixtaren.android.util.ResourceParser;
import com.ixtaren.android.widget.ApplicationTextView;
import com.ixtaren.android.widget.AsyncImageView;
import com.ixtaren.android.widget.ConnectionView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class RecipeActivity extends MainActivity implements AdapterView.OnItemClickListener {
	
	/**
	 * Shared with the inner adapter, which reads it for the count, the items and the view types;
	 * null means no rows. Page 1 replaces it and later pages append to it.
	 */
	private static List<Recipe> recipes;
	private AmazingListView mListView;
	private TextView mCancelButton;
	private RecipeListAdapter mListAdapter;
	private EditText mSearch;
	/**
	 * Static so the cancel button's shown or hidden state survives recreation; only
	 * toggleCancelButton writes it.
	 */
	private static boolean mShowCancelButton = false;
	/**
	 * Last submitted search, set on Enter and cleared by cancel; keystrokes alone do not update
	 * it.
	 */
	private static String searchText;
	/**
	 * Last page number requested through the adapter, given back to setInitialPage when the
	 * activity is recreated so paging continues from there.
	 */
	private static int initialPage;
	private ConnectionView mConnectionView;
	/**
	 * The request whose answer may still change the list; each new request replaces it, and the
	 * callbacks compare against it by identity.
	 */
	private ResourceParser mRecipesParser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.recipe);
		
		/* setting up our list view */
		mListView = (AmazingListView) findViewById(android.R.id.list);		
		// Covers the list while page 1 loads; later pages use the adapter's footer loading view
		// instead. The header added below takes list position 0, so list positions run one ahead
		// of indexes into recipes.
		mConnectionView = (ConnectionView) findViewById(R.id.connection_view);
		
		// Inflating the header view
		LinearLayout headerView = (LinearLayout) getLayoutInflater().inflate(R.layout.recipe_list_header, null);
		
		// Setting click listener to the list
		mListView.setOnItemClickListener(this);
		
		// Adding the header view
		mListView.addHeaderView(headerView);
		
		// Creating a loading view
		View loadingView = getLayoutInflater().inflate(R.layout.footer_loading_view, null);
		mListView.setLoadingView(loadingView);
		
		// Creating an adapter
		mListAdapter = new RecipeListAdapter();

		// Link the adapter to the Amazing List View
		mListView.setAdapter(mListAdapter);
		
		/* setting onKeyPressed listener for showing/hiding cancel button */
		mSearch = (EditText) findViewById(R.id.search_text);
		mSearch.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Log.d("RecipeActivity", "KEY PRESSED");
				int textLength = ((EditText) v).getText().length();
				// Hides the button when the field is empty; otherwise shows it only if it is GONE,
				// so the show animation is not replayed on every keystroke while text is present.
				if (textLength == 0) {
					Log.d("RecipeActivity", "SHOULD HIDE THE CANCEL BUTTON");
					// hide cancel button
					toggleCancelButton(false);
				} else if (mCancelButton.getVisibility() == View.GONE) {
					Log.d("RecipeActivity", "SHOULD SHOW THE CANCEL BUTTON");
					// show cancel button
					toggleCancelButton(true);
				}
				// Returning false leaves the key event to the EditText, so typing still edits the
				// text.
				return false;
			}
		});
		
		// Looked up after the key listener is installed, which works because that listener reads
		// it only when a key arrives. The restored searchText below must be in the field before
		// the first fetch, since getRecipesFromSearch reads the search parameter from the field.
		mCancelButton = (TextView) findViewById(R.id.cancel_btn);
		
		// restore the previous search text
		if (searchText != null)
			mSearch.setText(searchText);
		
		// First creation fetches page 1; a recreation instead rebuilds the adapter from the static
		// list and page, so the loading cover is hidden at once.
		if (savedInstanceState == null) {
			/* fetching recipies */
			getRecipesFromSearch(1);
		} else {
			// we have to restore the contents of the current list
			mListAdapter.setInitialPage(initialPage);
			mListAdapter.resetPage();
			mListAdapter.notifyDataSetChanged();
			mListAdapter.notifyMayHaveMorePages();
			mConnectionView.setVisibility(View.GONE);
		}
		
		/* toggle cancel button */
		toggleCancelButton(mShowCancelButton);
		
		// Counted only on first creation, matching the decrement in onDestroy that runs only when
		// finishing, so a rotation neither starts nor ends an analytics session.
		if (savedInstanceState == null) {
			GoogleAnalyticsSessionManager.getInstance().incrementActivityCount();
			GoogleAnalyticsTracker.getInstance().trackPageView("/Recipe List Screen");
		}
	}
	
	@Override
	protected void onDestroy() {
		// Configuration changes destroy without finishing and keep the statics; a real exit resets
		// them so the next launch starts with an empty search at page 1.
		if (isFinishing()) {
			/* reset */
			recipes = null;
			mShowCancelButton = false;
			searchText = null;
			initialPage = 1;
			
			GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
		}
		super.onDestroy();
	}
	
	/**
	 * Records the state first, then animates. Showing makes the button visible before the
	 * animation starts; hiding sets GONE only when the hide animation ends, otherwise the button
	 * would vanish without any visible animation.
	 */
	private void toggleCancelButton(boolean show) {
		Animation a;
		if (show) {
			mShowCancelButton = true;
			a = AnimationUtils.loadAnimation(this, R.anim.btn_delete_show);
			mCancelButton.setVisibility(View.VISIBLE);
		} else {
			mShowCancelButton = false;
			a = AnimationUtils.loadAnimation(this, R.anim.btn_delete_hide);
			a.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mCancelButton.setVisibility(View.GONE);
				}
			});
		}
		mCancelButton.startAnimation(a);
	}
	
	/**
	 * Clears the query and the list, re-enables paging and fetches page 1 again with an empty
	 * search parameter, then hides the button and the soft keyboard.
	 */
	public void onCancelClicked(View v) {
		mSearch.setText("");
		searchText = "";
		recipes = null;
		mListAdapter.notifyDataSetChanged();
		mListAdapter.resetPage();
		mListAdapter.notifyMayHaveMorePages();
		mListAdapter.onNextPageRequested(1);
		toggleCancelButton(false);
		// hide keyboard
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearch.getWindowToken(), 0);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Reacts to every Enter key event through the activity, press and release alike; each
		// getRecipesFromSearch call replaces the previous request, so only the latest answer is
		// applied.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			/* searching */
			searchText = mSearch.getText().toString();
			recipes = null;
			mListAdapter.notifyDataSetChanged();
			mListAdapter.resetPage();
			mListAdapter.notifyMayHaveMorePages();
			mListAdapter.onNextPageRequested(1);
		}
		// The event is still passed on, so the focused views handle Enter as usual.
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Page 1 starts a new result set; higher pages extend it. The search parameter is read from
	 * the text field at call time, not from searchText.
	 */
	public void getRecipesFromSearch(final int page) {
		if (page == 1) {
			// show loading...
			mConnectionView.setVisibility(View.VISIBLE);
		}
		RequestParams params = new RequestParams();
		params.put("page", String.valueOf(page));
		params.put("search", mSearch.getText().toString());
		
		// Sent for every page request, paging included, with the current search text in the label.
		GoogleAnalyticsTracker.getInstance().trackEvent("Recipe List Screen", String.format("%s/%s", "Recipe List Screen", "Search Button Tapped"),
														String.format("%s/%s/%s", "Recipe List Screen", "Search Button Tapped", mSearch.getText().toString()),
														1);
		// A new search or page replaces the request before it, whose late answer would fill a list
		// that was cleared or belongs to another search. An answer already posted to the UI thread
		// is dropped there.
		if (mRecipesParser != null) mRecipesParser.cancel();
		// The local copy is captured by the callbacks, so each can check whether its own request
		// is still the current one.
		ResourceParser rp = mRecipesParser = new ResourceParser();
		rp.getResource("recipes/searchRecipes", params, Recipes.class, new ResourceParser.ResourceParserHandler() {
			@Override
			public void onSuccess(Object resource) {
				// A null or empty list is handled as no results for that page.
				final List<Recipe> tmpRecipies = ((Recipes)resource).getList();
				if ((tmpRecipies != null) && (tmpRecipies.size() > 0)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mRecipesParser != rp) return;
							// load recipes
							if (page == 1)
								recipes = tmpRecipies;
							else {
								// Later pages extend the list and advance the adapter's page
								// count, while page 1 replaced it above.
								recipes.addAll(tmpRecipies);
								mListAdapter.nextPage();
							}
							// For any page with results: stops the footer loader, allows further
							// pages and redraws.
							mListAdapter.stopLoadingNextPage();
							mListAdapter.notifyMayHaveMorePages();
			            	mListAdapter.notifyDataSetChanged();
			            	mConnectionView.setVisibility(View.GONE);
						}
					});
				} else {
					// do not load recipes
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mRecipesParser != rp) return;
							// With nothing on page 1, a single Recipe titled NO_RECIPE_MESSAGE
							// becomes the list, which the adapter draws with the not-found layout.
							// On any page, paging stops.
							if (page == 1) {
								/* No recipes found message */
								Recipe recipe = new Recipe();
								recipe.setTitle(RecipeListAdapter.NO_RECIPE_MESSAGE);
								List<Recipe> tmpList = new ArrayList<Recipe>();
								tmpList.add(recipe);
								recipes = tmpList;
							}
							mListAdapter.notifyNoMorePages();
							mConnectionView.setVisibility(View.GONE);
						}
					});
				}
			}
			
			@Override
			public void onFailure(final Throwable e) {
				// A failure hides the loading cover and stops further page requests; rows already
				// shown stay.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mRecipesParser != rp) return;
						/* connection failed */
						mConnectionView.setVisibility(View.GONE);
						/* cancel load more */
						mListAdapter.notifyNoMorePages();
					}
				});
			}
		});
	}
	
	/**
	 * Adapter over the static recipes list with two row types, a recipe row and the no-results
	 * message row, and no sections. Paging requests from the list come back through
	 * onNextPageRequested.
	 */
	private class RecipeListAdapter extends AmazingAdapter {
		
		private static final int RECIPE_ITEM = 0;
		private static final int NO_RECIPES_ITEM = 1;
		public static final String NO_RECIPE_MESSAGE = "No recipes found.";

		@Override
		public int getCount() {
			// Zero rows while recipes is null, as right after a new search clears it.
			return (recipes == null ? 0 : recipes.size());
		}

		@Override
		public Object getItem(int position) {
			return recipes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getItemViewType(int position) {
			// The message row is recognised by content: position 0 whose title equals
			// NO_RECIPE_MESSAGE.
			if ((position == 0) && (recipes.get(position).getTitle().equals(NO_RECIPE_MESSAGE)))
				return NO_RECIPES_ITEM;
			return RECIPE_ITEM;
		}
		
		@Override
		public int getViewTypeCount() {
			// Must match the two types above, so recycled views are reused only for rows of the
			// same type and keep the layout chosen at inflation.
			return 2;
		}

		@Override
		protected void onNextPageRequested(int page) {
			// Stored in the static so a recreated activity can restore the adapter to this page.
			initialPage = page;
			getRecipesFromSearch(page);
		}

		@Override
		protected void bindSectionHeader(View view, int position,
				boolean displaySectionHeader) {}

		@Override
		public View getAmazingView(int position, View convertView, ViewGroup parent) {
			
			// getting list view item type
            int type = getItemViewType(position);
					        
            // inflating view
            if (convertView == null) {
            	
            	// inflate the layout
            	int layout;
            	// The layout is picked only for a new view; a recycled convertView already has the
            	// right one through per-type recycling.
            	switch(type) {
            		case NO_RECIPES_ITEM:
            			layout = R.layout.recipe_list_item_not_found_message;
            			break;
            		default:
            			layout = R.layout.recipe_list_item;
            			break;
            	}
            	convertView = getLayoutInflater().inflate(layout, parent, false);
            }
            
            // Only recipe rows are bound; the message row is returned as inflated.
            switch (type) {
            	case RECIPE_ITEM:
            		/* setting apropriate recipe's data to the view */
            		Recipe recipe = (Recipe) getItem(position);
            		
            		// Setting the recipe name
            		ApplicationTextView text = (ApplicationTextView) convertView.findViewById(R.id.recipe_title);
            		text.setText(recipe.getTitle());
            		
            		// Getting the recipe picture
            		AsyncImageView imageView = (AsyncImageView) convertView.findViewById(R.id.image);
            		// The URL is set before loadImage so a recycled image view loads this row's
            		// picture.
            		imageView.setImageURL(recipe.getImage());
            		imageView.loadImage();
            		
            		break;
            }
			
			return convertView;
		}

		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {}

		/**
		 * The list has no sections: every position maps to section 0 and getSections reports none.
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
	 * Hands the tapped recipe to the details screen through its static recipe field, then logs the
	 * tap with the recipe's description.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// The header and the no-results message row open nothing.
		if (parent.getAdapter().getItemViewType(position) != RecipeListAdapter.RECIPE_ITEM) return;
		
		// Getting the recipe from the list - Decrementing position (header)
		RecipesDetailsActivity.recipe = recipes.get(position-1);
		
		// launching details screen
		Intent i = new Intent(this, RecipesDetailsActivity.class);
		startActivity(i);
		
		GoogleAnalyticsTracker.getInstance().trackEvent("Recipe List Screen", String.format("%s/%s", "Recipe List Screen", "Recipe Tapped"),
														String.format("%s/%s/%s", "Recipe List Screen", "Recipe Tapped", recipes.get(position-1).getDesc()),
														1);
	}
}
