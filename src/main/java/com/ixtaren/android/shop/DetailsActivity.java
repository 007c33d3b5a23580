package com.ixtaren.android.shop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.brirador.components.socialtwitter.DialogError;
import br.com.brirador.components.socialtwitter.SocialTwitter;
import br.com.brirador.components.socialtwitter.TwitterError;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SocialFacebook;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtaren.android.R;
import com.ixtaren.android.app.MainActivity;
import com.ixtaren.android.model.ShoppingList;
import com.ixtaren.android.model.ShoppingListItem;
import com.ixtaren.android.productlocator.ProductLocatorListActivity;
import com.ixtaren.android.store.StoreLocatorHomeActivity;
import com.ixtaren.android.util.GoogleAnalyticsSessionManager;
import com.ixtaren.android.util.Utils;
import com.ixtaren.android.widget.ApplicationImageView;
import com.ixtaren.android.widget.ApplicationTextView;
import com.ixtaren.android.widget.AsyncImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.xmlpull.v1.XmlPullParserException;

public class DetailsActivity extends MainActivity implements AdapterView.OnItemClickListener, View.OnClickListener, SocialTwitter.DialogListener {

	// ========================================================
	// Class Properties
	// ========================================================

	private static long mShoppingListId;
	/**
	 * These fields are static so they survive the activity being recreated on rotation. onDestroy
	 * clears them only when the activity is finishing.
	 */
	private static List<ShoppingListItem> mItems;
	private static ShoppingList mShoppingList;
	private ListView mListView;
	private static boolean mDisplayDialog = false;
	private static boolean mDisplayShareDialog = false;
	private static boolean mIsSendingTweet = false;
	private SocialTwitter mSocialTwitter;
	private ProductItemAdapter mAdapter;
	private static int mSelectedPosition;
	private static ShoppingListItem mOutOfStockItem;
	private static String mNoteText;
	private Dialog mEditListItemPopup;
	private Dialog mShareListItemPopup;

	// ========================================================
	// Overrided Methods
	// ========================================================

	/**
	 * Overrided onCreate method.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.shop_details);

		// gets the bundle passed as parameter (if there is one)
		Bundle extras = getIntent().getExtras();
		if (extras != null) {

			// Without extras the id from the previous instance is kept, because the field is
			// static.
			mShoppingListId = extras.getLong("list_id");
			extras.getString("list_name");
		}

		// attempt to get the shopping list for displaying
		if (mShoppingList == null) {

			// A list kept from before a rotation is reused instead of being read again.
			mShoppingList = ShoppingList.getShoppingList(this, mShoppingListId);
		}
		String listName = mShoppingList != null ? mShoppingList.getName() : null;

		// if no shopping list was found, display a message and kick him out
		if (mShoppingList == null) {

			// sets the dialog to be displayed
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Unable to find shopping list.")
				.setCancelable(true)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						finish();
					}
			});	

			// shows the dialog
			AlertDialog alert = builder.create();
			alert.show();
		} else {

			((TextView) findViewById(R.id.header_title)).setText(listName);

			// load the items for the current shopping list
			mItems = ShoppingListItem.getAllItemsByList(mShoppingListId, this);

			// sort the product list based on the selection or not of the item
			// (checked items at the end of the list)
			Collections.sort(mItems, new ListCompartor());

			// just build the pop up that holds the product information
			setupDialog();

			// instantiate the social twitter
			mSocialTwitter = new SocialTwitter(this);

			// inflate list
			mListView = (ListView) findViewById(android.R.id.list);
			// The adapter is only created when the list exists. Otherwise mAdapter stays null and
			// updateTable only sorts.
			mListView.setAdapter(mAdapter = new ProductItemAdapter());
			mListView.setOnItemClickListener(this);
			mListView.setItemsCanFocus(true);

			// checks if the edit dialog should be shown
			if (mDisplayDialog) {
				// Reopens a dialog that was showing before recreation. Each button that closes a
				// dialog clears its flag, so a closed dialog does not come back.
				displayEditListItemDialog();
			}

			// checks if the share dialog should be shown
			if (mDisplayShareDialog) {
				displayShareListItemDialog();
			}
		}

		// starts Google Analytics
		if(savedInstanceState == null){
			// The count goes up only on a fresh start and down in onDestroy only when finishing,
			// so a rotation neither adds nor removes a count.
			GoogleAnalyticsSessionManager.getInstance().incrementActivityCount();
			GoogleAnalyticsTracker.getInstance().trackPageView("/Shopping List Product List Screen"); 
		}
	}

	@Override
	protected void onDestroy() {

		// is it really been destroyed or changing layout orientation?
		if (isFinishing()) {

			// kills every single static object
			mItems = null;
			// Clearing here, and not on every destroy, lets a recreated instance pick up the list,
			// the dialog flags, the note text and the pending out-of-stock item.
			mShoppingList = null;
			mIsSendingTweet = false;
			mDisplayDialog = false;
			mDisplayShareDialog = false;
			mSelectedPosition = 0;
			mOutOfStockItem = null;
			mNoteText = null;
			
			// stops Google Analytics
			GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
		} 
		// or when the layout is letting the dialog open to refresh it 
		// with the right height/width/density
		else {
			if (mEditListItemPopup != null) {
				// Keeps the note typed in the open dialog so displayEditListItemDialog can refill it
				// after recreation; a closed dialog's text is no one's. Every closing button clears
				// mDisplayDialog, while a hidden dialog still counts as showing before Android 8.0.
				// Dismissing stops the dialog outliving this activity's window.
				mNoteText = mDisplayDialog ? ((EditText) mEditListItemPopup.findViewById(R.id.note)).getText().toString() : null;
				mEditListItemPopup.dismiss();
			}
		}
		super.onDestroy();
	}

	/**
	 * Toggles the checked status of the item whose check image was clicked.
	 */
	public void onCheckClicked(View v){

		// gets the selected item position and change its selected status
		int position = (Integer)v.getTag();
		// The tag is the row position set in getView. It indexes the current sorted order of
		// mItems.
		ShoppingListItem item = mItems.get(position);
		if(item.getChecked()){
			((ImageView)v).setImageResource(R.drawable.ico_item_not_added);
			item.setChecked(false);
		} else {
			((ImageView)v).setImageResource(R.drawable.ico_item_added);
			item.setChecked(true);
		}
		// The item is persisted before resorting, so a newly checked item moves to the end after
		// this call.
		item.update(this);

		// refreshes the current list
		updateTable();
	}

	/**
	 * Sets up the edit and share dialogs.
	 */
	private void setupDialog() {

		// New dialogs are built on every onCreate, so layout changes made for one orientation
		// start again from the layout XML in the next.
		mEditListItemPopup = new Dialog(DetailsActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		mEditListItemPopup.setContentView(R.layout.shop_details_edit_popup);

		mShareListItemPopup = new Dialog(DetailsActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		mShareListItemPopup.setContentView(R.layout.shop_details_share_popup);

		// sets the remove behavior
		mEditListItemPopup.findViewById(R.id.btn_remove).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// deletes the selected item
				ShoppingListItem spi = mItems.get(mSelectedPosition);
				// Removes the item from both the in-memory list and storage before redrawing.
				if(spi != null){

					mItems.remove(spi);
					spi.delete(DetailsActivity.this);

					// resets the list
					updateTable();

					// makes sure the dialog is no longer visible
					mDisplayDialog = false;
					mNoteText = null;
					// hide keeps the dialog for reuse. Clearing mDisplayDialog and mNoteText stops
					// a recreated activity from reopening it or refilling the old note.
					mEditListItemPopup.hide();
					
					// Track event
					GoogleAnalyticsTracker.getInstance().trackEvent("Shopping List Product List Screen", 
							String.format("%s/%s", "Shopping List Product List Screen", "Remove Item Tapped"), 
							"", 
							1);
				}
			}
		});

		// sets the edit behavior
		mEditListItemPopup.findViewById(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// disables the display of the dialog
				mDisplayDialog = false;
				mNoteText = null;

				// sends the user to the edit product screen
				final Intent i = new Intent(DetailsActivity.this, AddListItemAcitivty.class);
				i.putExtra("item_id", mItems.get(mSelectedPosition).getId());
				// -1 is sent as the list id, together with the item id of the row being edited.
				i.putExtra("list_id", -1L);
				startActivity(i);

				// makes sure the dialog is no longer visible
				mEditListItemPopup.hide();
			}
		});

		// set sharing behavior
		mEditListItemPopup.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Switches flags: after recreation the edit dialog will not reopen, but the share
				// dialog will.
				mDisplayDialog = false;

				// displays the social networks options
				displayShareListItemDialog();

				// makes sure the dialog is no longer visible
				mEditListItemPopup.hide();
			}
		});

		// sets the ok behavior
		mEditListItemPopup.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// gets the note and save it
				EditText note = (EditText) mEditListItemPopup.findViewById(R.id.note);
				ShoppingListItem spi = mItems.get(mSelectedPosition);
				spi.setNote(note.getText().toString());
				spi.save(DetailsActivity.this);

				// makes sure the dialog is no longer visible
				mDisplayDialog = false;
				mNoteText = null;
				mEditListItemPopup.hide();
			}
		});

		// set facebook share behavior
		mShareListItemPopup.findViewById(R.id.btn_facebook).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// build the post of the feed
				Bundle bundle = new Bundle();
				bundle.putString("message", String.format("Look what I found on my GroceryCo Mobile App: %s", mItems.get(mSelectedPosition).getName()));
				bundle.putString("link", "http://www.grocer.example");

				// sends the message to the current user's wall
				SocialFacebook socialFacebook = new SocialFacebook(DetailsActivity.this);
				socialFacebook.postOnFeed(DetailsActivity.this, bundle, new Facebook.DialogListener() {

					public void onComplete(Bundle values) {

						// displays a message saying the product was shared
						DetailsActivity.this.runOnUiThread(new Runnable(){
							public void run(){
								// Callbacks go through runOnUiThread so the dialog is built on the
								// UI thread, whatever thread delivers them.
								AlertDialog.Builder builder = new AlertDialog.Builder(DetailsActivity.this);
								builder.setMessage("Item shared in your Facebook wall!")
									.setCancelable(true)
									.setPositiveButton("Ok", null);
								AlertDialog alert = builder.create();
								alert.show();
							}
						});
					}

					// Any FacebookError is reported to the user as an item that was already
					// shared.
					public void onFacebookError(FacebookError e) {
						DetailsActivity.this.runOnUiThread(new Runnable(){
							public void run(){
								// displays a message saying the product was already shared
								AlertDialog.Builder builder = new AlertDialog.Builder(DetailsActivity.this);
								builder.setMessage("You have already shared this item")
									.setCancelable(true)
									.setPositiveButton("Ok", null);
								AlertDialog alert = builder.create();
								alert.show();
							}
						});
					}

					public void onError(DialogError e) {
						// nothing
					}

					public void onCancel() {
						// nothing
					}

					public void onError(com.facebook.android.DialogError e) {
						// nothing
					}
				});
			}
		});

		// set twitter share behavior
		mShareListItemPopup.findViewById(R.id.btn_twitter).setOnClickListener(new View.OnClickListener() {

			// Results arrive in this activity's SocialTwitter callbacks below. mIsSendingTweet is
			// not set here.
			public void onClick(View v) {

				// sends the tweet to the current network
				mSocialTwitter.tweet("Look what I found on my GroceryCo Mobile App: " + mItems.get(mSelectedPosition).getName(), DetailsActivity.this);
			}
		});

		// set email share behavior
		mShareListItemPopup.findViewById(R.id.btn_email).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// prepares the email intent with the mail client
				final Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Message from GroceryCo (Mobile App)");

				// sets the message
				emailIntent.putExtra(Intent.EXTRA_TEXT, "Look at what I found on my GroceryCo Mobile App: " + mItems.get(mSelectedPosition).getName());
				emailIntent.setType("text/plain");

				// ask the user what mail client he wants to use
				try {
					// An ActivityNotFoundException from starting the chooser becomes a toast
					// instead of a crash.
					startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(DetailsActivity.this, "There are no email clients installed.", Toast.LENGTH_LONG).show();
				}
			}
		});

		// set cancel behavior
		mShareListItemPopup.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// makes sure the dialog is no longer visible
				mDisplayShareDialog = false;
				mShareListItemPopup.hide();
			}
		});
	}

	/**
	 * Overrided onStart method.
	 */
	@Override
	protected void onStart() {

		// reload items from database to update it
		mItems = ShoppingListItem.getAllItemsByList(mShoppingListId, this);
		// onStart runs after onCreate and again when returning from the add or edit screen. The
		// list is therefore reloaded from storage and resorted each time.
		updateTable();

		super.onStart();
	}

	/**
	 * Opens the screen to add a new item to the current list.
	 */
	public void onAddProductClicked(View v){

		// starts the activity to add a new item to the current list
		Intent i = new Intent(this, AddListItemAcitivty.class);
		// Needs mShoppingList to be set.
		i.putExtra("list_id", mShoppingList.getId());
		startActivity(i);
		
		// Track event
		GoogleAnalyticsTracker.getInstance().trackEvent("Shopping List Product List Screen", 
				String.format("%s/%s", "Shopping List Product List Screen", "New Product Tapped"), 
				"", 
				1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	}

	/**
	 * The tag is the row position. With 3 items, rows 0 to 2 are items, 3 is uncheck all and 4 is
	 * email list. With no items the single row opens the add screen.
	 */
	public void onClick(View v) {

		// gets the position marked by the button
		mSelectedPosition = (Integer) v.getTag();

		// checks whether it's the first because the user didn't have any items
		if (mSelectedPosition == 0 && (mItems == null) || (mItems.size() == 0)) {

			// directs the user for the add item page
			onAddProductClicked(v);
		} else if (mSelectedPosition == mItems.size()) {

			// asks user if he wants to reset the checks
			new AlertDialog.Builder(this)
			.setTitle("Uncheck all items")
			.setMessage("Do you want to unckeck all items?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					// goes through all the items unchecking them
					for (ShoppingListItem item : mItems) {
						item.setChecked(false);
						// Each item is saved on its own, and the list is then resorted once.
						item.save(DetailsActivity.this);
					}

					updateTable();
					
					// Track event
					GoogleAnalyticsTracker.getInstance().trackEvent("Shopping List Product List Screen", 
							String.format("%s/%s", "Shopping List Product List Screen", "Reset List Tapped"), 
							"", 
							1);
				}
			})
			.setNegativeButton("No", null)
			.show();
		} else if (mSelectedPosition == mItems.size() + 1){

			// directs the user to the email client
			emailShoppingList();
		} else {

			// displays the edit options
			displayEditListItemDialog();
		}
	}

	/**
	 * Orders the list items: unchecked items come before checked ones,
	 * and items with the same status are ordered by descending id.
	 */
	private static class ListCompartor implements Comparator<ShoppingListItem> {

		/**
		 * Checked items sort after unchecked ones. Within the same status the higher id comes
		 * first, so of unchecked ids 5 and 9, 9 is listed first.
		 */
		public int compare(ShoppingListItem item1, ShoppingListItem item2) {

			int toReturn = 1;

			if (item1.getChecked() && !item2.getChecked()) {
				toReturn = 1;
			} else if (!item1.getChecked() && item2.getChecked()) {
				toReturn = -1;
			} else if (item1.getId() >= item2.getId()) {
				toReturn = -1;
			}

			return toReturn;
		} 
	}

	/**
	 * Checks if there is a store selected and if there is not, 
	 * opens the store locator.
	 * 
	 * @return
	 * Returns true if there is a store and false if there is not.
	 */
	private boolean verifySelectedStore(){
		boolean toReturn = true;

		// gets the stored store code and checks if there is one
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String storeCode = prefs.getString("store_code", null); 
		if(storeCode == null){
			
			// asks the user to select a store
			toReturn = false;
			StoreLocatorHomeActivity.mReturnToClassName = DetailsActivity.class.getName();
			Intent i = new Intent(this, StoreLocatorHomeActivity.class);
			i.putExtra("message", "1");
			startActivity(i);
		}

		// After starting the store locator this returns false right away, and the caller does
		// nothing more until the user taps again.
		return toReturn;
	}

	/**
	 * Reports out of stock items.
	 */
	public void onOutOfStockClicked(View v){

		// checks whether the store selected or not
		// (asks the user for it if not)
		boolean storeSelected = verifySelectedStore();
		if(storeSelected){

			// gets the selected item position and warns the user for the out of stock process
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			final String storeName = prefs.getString("store_name", null); 
			// Expects the button's direct parent to be a FrameLayout tagged with the row position.
			reportOutOfStock(mItems.get((Integer)((FrameLayout) v.getParent()).getTag()), storeName);
		
			// Track event
			GoogleAnalyticsTracker.getInstance().trackEvent("Shopping List Product List Screen", 
					String.format("%s/%s", "Shopping List Product List Screen", "Out of Stock Tapped"), 
					String.format("%s/%s/%s", "Shopping List Product List Screen", "Out of Stock Tapped", mItems.get((Integer)((FrameLayout) v.getParent()).getTag()).getName()), 
					1);
		}
	}

	/**
	 * Reports the selected item as out of stock.
	 * 
	 * @param item
	 * Selected item to be reported.
	 * 
	 * @param storeName
	 * Name of the selected store.
	 */
	private void reportOutOfStock(final ShoppingListItem item, final String storeName){

		// creates a pop up to say that a tweet will be sent
		if (!mIsSendingTweet && !item.getOutOfStock()) {

			// remembers the item being reported
			mOutOfStockItem = item;

			// sets the dialog to be displayed
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Reached only when no tweet is pending and the item is not yet reported.
			// mOutOfStockItem is static, so the item survives recreation until a Twitter callback.
			builder.setTitle("Out of stock");
			builder.setMessage("Are you sure to report this out of stock?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					// builds the twitter message based on the product and 
					// stores the currently selected
					String account = getString(R.string.out_of_stock_twitter_account);
					String tweetMessage = String.format("@%s Product '%s' was out of stock at %s", account, item.getName(), storeName);
					String hashTag = " #HVOOS";
					// The hashtag is always kept. 140 minus its 7 characters leaves 133 for the
					// message. A longer message keeps its first 130 characters plus "...", which
					// gives exactly 140.
					int sentenceLength = 140 - hashTag.length();
					if (tweetMessage.length() > sentenceLength) {
						tweetMessage = String.format("%s...%s", tweetMessage.substring(0, sentenceLength - 3), hashTag);
					} else {
						tweetMessage = String.format("%s%s", tweetMessage, hashTag);
					}

					// goes directly to the official account
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DetailsActivity.this);
					Boolean resetTwitter = prefs.getBoolean("reset_twitter", false);
					if(resetTwitter){
						prefs.edit().putBoolean("reset_twitter", false).commit();
					}

					// Set before tweeting so a second report is refused until onComplete,
					// onTwitterError, onError or onCancel clears it.
					mIsSendingTweet = true;
					mSocialTwitter.tweet(tweetMessage, DetailsActivity.this);
				}
			})
			.setNegativeButton("No", null);

			// shows the dialog
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Opens the product locator for the selected item.
	 */
	public void onMapItClicked(View v){

		// checks whether the store selected or not
		// (asks the user for it if not)
		boolean storeSelected = verifySelectedStore();
		if(storeSelected){

			// gets the stored store code (we already know one is selected)
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String storeCode = prefs.getString("store_code", null); 
			String storeName = prefs.getString("store_name", null); 

			// goes directly for the map
			Intent i = new Intent(this, ProductLocatorListActivity.class);
			i.putExtra("storeCode", storeCode);
			i.putExtra("storeName", storeName);
			i.putExtra("query", mItems.get((Integer)((FrameLayout) v.getParent()).getTag()).getName());
			// level is a random non-negative int below Integer.MAX_VALUE, seeded with the current
			// time.
			i.putExtra("level", String.valueOf(new Random(new Date().getTime()).nextInt(Integer.MAX_VALUE)));
			startActivity(i);
			
			// Track event
			GoogleAnalyticsTracker.getInstance().trackEvent("Shopping List Product List Screen", 
					String.format("%s/%s", "Shopping List Product List Screen", "Map It Tapped"), 
					String.format("%s/%s/%s", "Shopping List Product List Screen", "Map It Tapped", mItems.get((Integer)((FrameLayout) v.getParent()).getTag()).getName()), 
					1);
		}
	}

	/**
	 * Displays the share dialog.
	 */
	private void displayShareListItemDialog() {

		mDisplayShareDialog = true;

		// adjust the layout to be centered
		final Display display = ((WindowManager) getSystemService(Service.WINDOW_SERVICE)).getDefaultDisplay();
		// Any rotation other than 0 gets a fixed 5dp top margin, which is 10 pixels at density
		// 2.0. Rotation 0 keeps the margin from the layout XML, since the dialog is rebuilt on
		// each onCreate.
		if (display.getRotation() != Surface.ROTATION_0){

			// centers the list vertically based on the screen height and the
			// double space used for the title bar (floating item!)
			final LinearLayout layout = (LinearLayout) mShareListItemPopup.findViewById(R.id.layout);
			final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();
			final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
			layout.setLayoutParams(params);
		}

		// shows the dialog
		mShareListItemPopup.show();
	}

	/**
	 * Displays the edit item dialog.
	 */
	private void displayEditListItemDialog() {

		// sets the flag for the dialog to be displayed
		mDisplayDialog = true;

		// gets the current display used to adjust things
		final Display display = ((WindowManager) getSystemService(Service.WINDOW_SERVICE)).getDefaultDisplay();
		if (display.getRotation() != Surface.ROTATION_0) {

			// centers the list vertically based on the screen height and the
			// double space used for the title bar (floating item!)
			final LinearLayout layout = (LinearLayout) mEditListItemPopup.findViewById(R.id.layout);
			final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();
			final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
			layout.setLayoutParams(params);

			// fix the note height
			EditText note = (EditText) mEditListItemPopup.findViewById(R.id.note);
			LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) note.getLayoutParams();
			// The note height is 105dp, e.g. 210 pixels at density 2.0.
			p.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 105, displayMetrics);
			note.setLayoutParams(p);
		}

		// fills the note with the current information
		EditText note = (EditText) mEditListItemPopup.findViewById(R.id.note);
		// Text typed before recreation wins over the stored note, once: a dialog closed with Back
		// leaves it to no other item. With neither, the field is cleared, because the same dialog
		// is reused for every item.
		if (mNoteText != null && mNoteText.length() > 0) {
			note.setText(mNoteText);
			mNoteText = null;
		} else if (mItems.get(mSelectedPosition).getNote() != null && mItems.get(mSelectedPosition).getNote().length() > 0) {
			note.setText(mItems.get(mSelectedPosition).getNote());
		} else {
			note.setText("");
		}

		// shows the dialog
		mEditListItemPopup.show();
	}

	/**
	 * Opens mail client to send shopping list.
	 */
	private void emailShoppingList(){

		// prepares the email using the shopping list name and content
		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Message from GroceryCo (Mobile App)");
		StringBuilder sb = new StringBuilder();
		sb.append("Here's my GroceryCo Shopping List:");
		sb.append("\n\n");
		// Every item is listed, checked or not, in the current sorted order.
		sb.append(mShoppingList.getName());
		sb.append("\n\n");
		for(ShoppingListItem item : mItems){
			sb.append("- " + item.getName());
			sb.append("\n");
		}
		sb.append("\n");

		// sets the message
		emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
		emailIntent.setType("text/plain");

		// ask the user what mail client he wants to use
		try {
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_LONG).show();
		}
		
		// Track event
		GoogleAnalyticsTracker.getInstance().trackEvent("Shopping List Product List Screen", 
				String.format("%s/%s", "Shopping List Product List Screen", "Email List Tapped"), 
				"", 
				1);
	}

	/**
	 * Updates the products table.
	 * First sort it to make sure it's in the correct order. Checked products
	 * should be at the end of the list.
	 */
	private void updateTable(){

		// resort the list and notify adapter to invalidate the view
		Collections.sort(mItems, new ListCompartor());
		// mAdapter is null when onCreate found no list, so this call may only sort.
		if(mAdapter != null){
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Adapter for the list view of the shopping list items.
	 */
	public class ProductItemAdapter extends BaseAdapter {

		public int getCount() {
			// n items give n+2 rows: the items, then uncheck all at n and email list at n+1. A
			// null or empty list gives one add row.
			return ((mItems != null) && (mItems.size() > 0)) ? mItems.size() + 2 :
				1;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
		
		private Bitmap decodeFile(String imageUrl) {
        	InputStream is = null;
        	try {
        		is = new URL(imageUrl).openStream();
        	} catch(MalformedURLException e) {
        		e.printStackTrace();
        	} catch(IOException e) {
        		e.printStackTrace();
        	}
        	BitmapFactory.Options options = new BitmapFactory.Options();
        	// Decodes at 1/16 of the width and height, e.g. 1600x1200 becomes 100x75.
        	options.inSampleSize = 16;
        	return BitmapFactory.decodeStream(is, null, options);
        }

		public View getView(int position, View convertView, ViewGroup parent) {

			View view;
			// builds the "add list item" row when the list is empty
			if ((mItems == null) || (mItems.size() == 0)) {
				// Rows are inflated anew on every call and convertView is never used. State set
				// below for one item, such as the strike-through or hidden views, never carries
				// over to another row.
				view = getLayoutInflater().inflate(R.layout.shop_details_footer, parent, false);
				TextView txt = (TextView) view.findViewById(R.id.text);
				Utils.setViewText(txt, "add list item");
				Drawable image = getResources().getDrawable(R.drawable.btn_add_symbol);

				// show symbol and text and set padding
				txt.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
				txt.setCompoundDrawablePadding(10);
			} else if ((position == (mItems.size() + 1)) || (position == mItems.size())) {

				// builds the footer of the list. It might be a choice between
				// email the shopping list or just uncheck all items
				view = getLayoutInflater().inflate(R.layout.shop_details_footer, parent, false);
				TextView txt = (TextView) view.findViewById(R.id.text);
				Utils.setViewText(txt, position == mItems.size() ? "uncheck all items" : "email list");
			} 
			// builds every list item
			else {
				view = getLayoutInflater().inflate(R.layout.shop_details_item, parent, false);
				final ShoppingListItem item = mItems.get(position);

				// gets the image from web associated with the product
				// (if it has one of course)
				AsyncImageView imageView = (AsyncImageView) view.findViewById(R.id.image);
				if(item.getImage() != null && item.getImage().length() > 0){
					if(item.getImage().startsWith("file:///")){
						ApplicationImageView image = (ApplicationImageView) imageView.findViewById(R.id.async_image_view_image);
						image.setImageBitmap(decodeFile(item.getImage()));
						ProgressBar loading = (ProgressBar) imageView.findViewById(android.R.id.progress);
						loading.setVisibility(View.GONE);
					} else {
						imageView.setImageURL(item.getImage());
						imageView.loadImage();
					}
				} 
				else{
					imageView.setBackgroundResource(R.drawable.img_no_img);
					ProgressBar loading = (ProgressBar) imageView.findViewById(android.R.id.progress);
					loading.setVisibility(View.GONE);
				}

				// indicates whether the item is checked or not
				final ImageView check = (ImageView) view.findViewById(R.id.item_added);
				// onCheckClicked reads this tag to find the item.
				check.setTag(position);

				// checks if it's an AD item
				if(item.isAd()){

					// sets the valid date information
					TextView txt = (TextView) view.findViewById(R.id.valid_date_label);
					String date = String.format("Valid: %s - %s", item.getStartDate(), item.getEndDate());
					Utils.setViewText(txt, date);
					txt.setVisibility(View.VISIBLE);
				}

				// sets the quantity of the item
				TextView txt = (TextView) view.findViewById(R.id.quantity_label);
				if(item.getQuantity() > 0){
					Utils.setViewText(txt, String.valueOf(item.getQuantity()));
				}
				else{
					txt.setVisibility(View.GONE);
				}

				// sets the name of the item
				TextView nameText = (TextView) view.findViewById(R.id.title_label);
				Utils.setViewText(nameText, item.getName());

				ImageView checked = (ImageView) view.findViewById(R.id.item_added);
				if (item.getChecked()) {
					// changes the image for item that are checked
 					checked.setImageResource(R.drawable.ico_item_added);

					// adds strike through on the name
					nameText.setPaintFlags(nameText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				}
				else {
					checked.setImageResource(R.drawable.ico_item_not_added);	
				}

				// sets the out of stock button text
				ApplicationTextView btnOutOfStock = (ApplicationTextView) view.findViewById(R.id.btn_out_of_stock);
				if(item.getOutOfStock()){
					btnOutOfStock.setText("out of stock");
				} else{
					btnOutOfStock.setText("report out of stock");
					// Reported items keep the layout's text color. Unreported ones get the color
					// state list from this resource.
					XmlResourceParser xpp = getResources().getXml(R.drawable.btn_text_color_gray_white);
					try {
						btnOutOfStock.setTextColor(ColorStateList.createFromXml(getResources(), xpp));
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}


				final View parentView = (View) checked.getParent();
				parentView.post( new Runnable() { 
					// Post in the parent's message queue to make sure the parent 
					// lays out its children before we call getHitRect() 
					public void run() { 
						final Rect r = new Rect(); 
						checked.getHitRect(r); 
						r.left -= 10;
						r.top -= 10;
						r.right += 10;
						r.bottom += 10;
						parentView.setTouchDelegate( new TouchDelegate( r , checked)); 
					} 
				});
			}
			// onClick reads this tag to tell item rows from the uncheck-all, email and add rows.
			view.setTag(position);

			// when the view is clicked, make sure it's clickable/focusable
			view.setClickable(true);
			view.setFocusable(true);
			view.setOnClickListener(DetailsActivity.this);

			return view;
		}
	}

	@Override
	public void onComplete(Bundle values) {
		// update item and redraw items
		mIsSendingTweet = false;
		// Only an out-of-stock report sets mOutOfStockItem. A share tweet completes without
		// marking any item when it is null.
		if (mOutOfStockItem != null) {
			mOutOfStockItem.setOutOfStock(true);
			mOutOfStockItem.save(DetailsActivity.this);
			mOutOfStockItem = null;
		}

		// Refreshed on the UI thread so the row shows the out of stock label.
		runOnUiThread(new Runnable() {
			public void run() {
				// let the user know the tweet was sent
				Toast.makeText(DetailsActivity.this, "Tweet sent.", Toast.LENGTH_LONG).show();

				// refreshes the adapter to display the image properly
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onTwitterError(TwitterError e) {
		// Every Twitter outcome clears mIsSendingTweet so another report can be sent.
		mIsSendingTweet = false;

		runOnUiThread(new Runnable() {
			public void run() {

				// tweet message was already sent
				Toast.makeText(DetailsActivity.this, "You have already shared this tweet.", Toast.LENGTH_LONG).show();
			}
		});

	}

	@Override
	public void onError(DialogError e) {
		mIsSendingTweet = false;

		runOnUiThread(new Runnable() {
			public void run() {

				// there was an error with tweeter
				Toast.makeText(DetailsActivity.this, "Error sending tweet.", Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onCancel() {
		mIsSendingTweet = false;

		runOnUiThread(new Runnable() {
			public void run() {

				// user canceled the tweet process
				Toast.makeText(DetailsActivity.this, "Action canceled.", Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onMaxCharactersError() {

		runOnUiThread(new Runnable(){
			public void run(){

				// displays a message saying the tweet is too long
				AlertDialog.Builder builder = new AlertDialog.Builder(DetailsActivity.this);
				builder.setMessage("Your tweet cannot have more than 140 characters.")
				.setCancelable(true)
				.setPositiveButton("Ok", null);
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}
}
