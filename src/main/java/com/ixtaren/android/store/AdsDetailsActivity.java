/*
 * Shows one advertised product for a store: its image, name, description, size and a price box
 * with the ad's valid dates. It also offers sharing through a Facebook, Twitter or email spinner,
 * adding the product to a shopping list with a quantity selector, and opening the product locator.
 * The caller sets the public static fields before starting the screen. onCreate copies them,
 * together with the shopping lists and the selector state, into a static map keyed by the "level"
 * intent extra, and onResume refills any cleared statics from that entry. The quantity handlers
 * write their changes back to the entry. onDestroy clears the statics and the entry only when the
 * screen is finishing.
 */
package com.ixtaren.android.store;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import br.com.brirador.components.socialtwitter.SocialTwitter;
import br.com.brirador.components.socialtwitter.TwitterError;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SocialFacebook;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtaren.android.R;
import com.ixtaren.android.app.MainActivity;
import com.ixtaren.android.model.Product;
import com.ixtaren.android.model.ShoppingList;
import com.ixtaren.android.model.ShoppingListItem;
import com.ixtaren.android.productlocator.ProductLocatorListActivity;
import com.ixtaren.android.util.GoogleAnalyticsSessionManager;
import com.ixtaren.android.util.Utils;
import com.ixtaren.android.widget.ApplicationTextView;
import com.ixtaren.android.widget.AsyncImageView;
import com.ixtaren.android.widget.NoDefaultSpinner;
import com.ixtaren.android.widget.SelectQuantity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The screen is also the listener for its own share spinner, so the share choices arrive in
 * onItemSelected.
 */
public class AdsDetailsActivity extends MainActivity implements
		AdapterView.OnItemSelectedListener {

	/**
	 * These inputs must be set before the screen starts. onCreate dereferences product without a
	 * null check whenever it gets past the state checks.
	 */
	public static String storeCode;
	public static String storeName;
	public static Product product;

	/**
	 * okButton takes the list spinner's selected position and indexes straight into lists. An
	 * index chosen among listNames must therefore address the same list in lists.
	 */
	private static List<String> listNames;
	private static List<ShoppingList> lists;

	/**
	 * A value of -1 means no quantity selector is open. Otherwise it holds the Integer tag of the
	 * tapped add button, which onCreate sets to 0.
	 */
	private static int showQtdPosition = -1;
	/**
	 * The quantity starts at 1. minusAddButton never lowers it below 1.
	 */
	private static int qtdSelected = 1;

	private SelectQuantity mQtdSelector;

	private String mLevel;

	/**
	 * The map is static and shared by every instance of this screen. Each level string gets its
	 * own entry, so stacked detail screens with different levels keep separate state. A missing
	 * level gives a null key, which HashMap accepts.
	 */
	private static HashMap<String, HashMap<String, Object>> mParams;

	private NoDefaultSpinner mSpinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ads_details);

		// Retrieving the level
		Bundle bundle = this.getIntent().getExtras();
		// Without a "level" extra, mLevel stays null and the null key is used throughout.
		if (bundle != null && bundle.containsKey("level"))
			mLevel = bundle.getString("level");

		mSpinner = (NoDefaultSpinner) findViewById(R.id.spinner);
		mSpinner.setOnItemSelectedListener(this);
		fillSpinner();

		// instantiate SelectQuantity so we can deal with the addQtd widget
		mQtdSelector = new SelectQuantity();

		// On a fresh start the shopping lists are reloaded from storage and the quantity resets to
		// 1. showQtdPosition is stored as it currently stands, because it is only reset in
		// onDestroy or cancelButton.
		if (savedInstanceState == null) {
			listNames = ShoppingList.getAllShoppingListsNames(this);
			lists = ShoppingList.getAllShoppingLists(this);
			qtdSelected = 1;

			// Putting values on HashMap
			if (mParams == null)
				mParams = new HashMap<String, HashMap<String, Object>>();

			mParams.put(mLevel, new HashMap<String, Object>());
			mParams.get(mLevel).put("product", product);
			mParams.get(mLevel).put("storeName", storeName);
			mParams.get(mLevel).put("storeCode", storeCode);
			mParams.get(mLevel).put("listNames", listNames);
			mParams.get(mLevel).put("lists", lists);
			mParams.get(mLevel).put("showQtdPosition", showQtdPosition);
			mParams.get(mLevel).put("qtdSelected", qtdSelected);
		} else if (mParams == null || !mParams.containsKey(mLevel)) {
			// Re-created in a new process: the statics that brought the product are gone.
			finish();
			return;
		}

		AsyncImageView image = (AsyncImageView) findViewById(R.id.image);
		ImageView noImage = (ImageView) findViewById(R.id.no_image);

		if (product.getImage() == null) {
			image.setVisibility(View.GONE);
			noImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			noImage.setVisibility(View.VISIBLE);
		} else {
			image.setImageURL(product.getImage());
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			image.loadImage();
			noImage.setVisibility(View.GONE);
			image.setVisibility(View.VISIBLE);
		}
		
		ApplicationTextView headerTitle = (ApplicationTextView) findViewById(R.id.header_title);
		headerTitle.setText(storeName);

		ApplicationTextView productName = (ApplicationTextView) findViewById(R.id.product_name);
		productName.setText(product.getName());

		if (product.getDesc() == null || product.getDesc().equals("")) {
			ApplicationTextView productLine2 = (ApplicationTextView) findViewById(R.id.product_line2);
			productLine2.setVisibility(View.GONE);
		} else {
			ApplicationTextView productLine2 = (ApplicationTextView) findViewById(R.id.product_line2);
			productLine2.setText(product.getDesc());
		}

		String sizeLabel = "";
		// Products sold by the pound show no size line, because priceBox puts "lb." next to the
		// price instead. For example, size " lb. " trims to "lb.", and with department "7" the
		// label is empty. Size "12 oz" gives "size(s): 12 oz", and a null size gives an empty
		// label.
		if (product.getSize() != null
				&& product.getSize().trim().equals("lb.")
				&& product.getDepartmentId() != null
				&& (product.getDepartmentId().equals("5")
						|| product.getDepartmentId().equals("7") || product
						.getDepartmentId().equals("8")))
			sizeLabel = "";
		else if (product.getSize() != null)
			sizeLabel = String.format("size(s): %s", product.getSize());

		ApplicationTextView productSize = (ApplicationTextView) findViewById(R.id.product_size);
		productSize.setText(sizeLabel);

		// getting the linearlayouts for adding products
		if (showQtdPosition != -1) {
			LinearLayout parent = ((LinearLayout) findViewById(R.id.add_product)
					.getParent().getParent().getParent());

			mQtdSelector.populateLists(this, parent, listNames);

			findViewById(R.id.select_qtd_add_qtd).setVisibility(View.VISIBLE);
			ApplicationTextView selectQtdAdCount = (ApplicationTextView) findViewById(R.id.select_qtd_ad_count);
			selectQtdAdCount.setText(String.valueOf(qtdSelected));

		} else {
			findViewById(R.id.select_qtd_add_qtd).setVisibility(View.GONE);
		}

		// These tags link the widgets together. showAddOptions reads the add button's Integer tag
		// into showQtdPosition and looks up the selector by the string tag "position_0".
		findViewById(R.id.select_qtd_ok_btn).setTag(Integer.valueOf(0));
		findViewById(R.id.add_product).setTag(Integer.valueOf(0));
		findViewById(R.id.select_qtd_add_qtd).setTag("position_" + 0);

		priceBox();

		// Analytics counts only fresh creations, so recreating the screen does not count twice.
		// This pairs with the decrement in onDestroy, which runs only when finishing.
		if (savedInstanceState == null) {
			// Google Analytics
			GoogleAnalyticsSessionManager.getInstance()
					.incrementActivityCount();
			GoogleAnalyticsTracker.getInstance().trackPageView(
					"/Ad Detail Screen");
		}
	}

	@Override
	protected void onResume() {

		// The statics are shared by every instance and are nulled when one finishes. Any that are
		// null are refilled from this level's entry before the screen is shown.
		if (product == null)
			product = (Product) mParams.get(mLevel).get("product");

		if (storeName == null)
			storeName = (String) mParams.get(mLevel).get("storeName");

		if (storeCode == null)
			storeCode = (String) mParams.get(mLevel).get("storeCode");

		if (listNames == null)
			listNames = (List<String>) mParams.get(mLevel).get("listNames");

		if (lists == null)
			lists = (List<ShoppingList>) mParams.get(mLevel).get("lists");

		// The two ints cannot be null, so they are always overwritten from the entry. The entry is
		// kept current by the selector handlers.
		showQtdPosition = (Integer) mParams.get(mLevel).get("showQtdPosition");
		qtdSelected = (Integer) mParams.get(mLevel).get("qtdSelected");

		super.onResume();
	}

	private void priceBox() {
		// The box is hidden only when there is no usable price (null or at most 0.001) and also no
		// ad end date. Otherwise it is shown, even if the price text ends up empty.
		if ((product.getPrice() == null || product.getPrice() <= 0.001)
				&& (product.getAd() == null || product.getAd().getEndDate() == null)) {
			FrameLayout whiteBoxContainer = (FrameLayout) findViewById(R.id.white_box);
			whiteBoxContainer.setVisibility(View.GONE);
		} else {
			// Both ad dates are read whenever the box is shown with an ad.
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
			// Both ISO 8601 ad dates are reformatted as MM/dd/yyyy, giving for example "Valid:
			// 03/01/2012 - 03/07/2012". Without an ad the date line is empty.
			String date = product.getAd() == null ? "" : String.format("Valid: %s - %s", sdf.format(Utils
					.parseDateFromISO8601(product.getAd().getBeginDate())),
					sdf.format(Utils.parseDateFromISO8601(product.getAd()
							.getEndDate())));
			String priceText = "";
			// A null or exactly zero price leaves the text empty. The box still shows in that case
			// because an ad end date exists.
			if (product.getPrice() == null || product.getPrice() == 0) {
				priceText = "";
			} else if (product.getSize() != null
					&& product.getSize().trim().equals("lb.")
					&& product.getDepartmentId() != null
					&& (product.getDepartmentId().equals("5")
							|| product.getDepartmentId().equals("7") || product
							.getDepartmentId().equals("8"))) {
				priceText = String.format("$%.2f lb.", product.getPrice());
			} else if (product.getRetailQtd() > 1) {
				// With %2d, a retail quantity of 3 and a price of 5.0 produce " 3 for $5.00",
				// padded to two characters.
				priceText = String.format("%2d for $%.2f",
						product.getRetailQtd(), product.getPrice());
			} else {
				priceText = String.format("$%.2f", product.getPrice());
			}

			ApplicationTextView whiteBoxPrice = (ApplicationTextView) findViewById(R.id.white_box_price);
			whiteBoxPrice.setText(priceText);

			ApplicationTextView whiteBoxValidDate = (ApplicationTextView) findViewById(R.id.white_box_valid_date);
			whiteBoxValidDate.setText(date);
		}
	}

	public void shareClicked(View v) {
		// This opens the share spinner programmatically. The chosen option comes back through
		// onItemSelected.
		mSpinner.performClick();
		String action = "Share Tapped";
		GoogleAnalyticsTracker.getInstance().trackEvent(
				"Ad Detail Screen",
				String.format("%s/%s", "Ad Detail Screen", action),
				"", 1);
	}

	@Override
	protected void onDestroy() {
		// While the screen is not finishing (for example during a configuration change), the
		// statics and this level's entry are kept so the recreated screen can restore them.
		if (isFinishing()) {
			product = null;
			storeName = null;
			storeCode = null;
			showQtdPosition = -1;
			qtdSelected = 1;
			lists = null;
			listNames = null;

			GoogleAnalyticsSessionManager.getInstance()
					.decrementActivityCount();

			if (mParams != null) {
				if (mLevel != null)
					mParams.remove(mLevel);
				// The map is dropped once the last level is removed, so the next fresh create
				// starts a new one.
				if (mParams.size() == 0)
					mParams = null;
			}
		}
		super.onDestroy();
	}

	/**
	 * The order of the entries fixes the positions 0, 1 and 2 that the switch in onItemSelected
	 * handles.
	 */
	private void fillSpinner() {
		List<String> arr = new ArrayList<String>();
		arr.add("Facebook");
		arr.add("Twitter");
		arr.add("Email");

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, arr);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(adapter);
	}

	/**
	 * Each branch logs an analytics event labeled with the chosen channel, then starts the share.
	 */
	public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		String action = "";
		switch (position) {
		case 0:
			// Google Analytics
			action = "Share Tapped";
			GoogleAnalyticsTracker.getInstance().trackEvent(
					"Ad Detail Screen",
					String.format("%s/%s", "Ad Detail Screen",
							action),
					String.format("%s/%s/%s", "Ad Detail Screen",
							action, "Facebook"), 1);

			// The picture is added only when the product has a non-empty image URL.
			final Bundle params = new Bundle();
			params.putString("message", String.format("Look what I found on my Shopwell Mobile App: %s", product.getName()));
			params.putString("link", "http://www.shopwell.example");
			if (product.getImage() != null && !product.getImage().equals(""))
				params.putString("picture", product.getImage());
			
			// Post a status to the user Facebook wall
			SocialFacebook social = new SocialFacebook(this);
			social.postOnFeed(AdsDetailsActivity.this, params, new Facebook.DialogListener() {

				@Override
				public void onComplete(Bundle values) {
					// runOnUiThread posts to the UI thread, or runs at once when already on it.
					// The dialog is therefore built there, whichever thread delivers the callback.
					runOnUiThread(new Runnable() {
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(AdsDetailsActivity.this);
							builder.setMessage("Ad shared in your Facebook wall!")
									.setCancelable(true)
									.setPositiveButton("Ok", null);
							AlertDialog alert = builder.create();
							alert.show();
						}
					});         
				}

				@Override
				public void onFacebookError(FacebookError e) {
					runOnUiThread(new Runnable() {
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(AdsDetailsActivity.this);
							builder.setMessage("You have already shared this weekly ad")
									.setCancelable(true)
									.setPositiveButton("Ok", null);
							AlertDialog alert = builder.create();
							alert.show();
						}
					});         
				}

				@Override
				public void onError(DialogError e) { }

				@Override
				public void onCancel() { }
			});
			
			break;
		case 1:
			// Google Analytics
			action = "Share Tapped";
			GoogleAnalyticsTracker.getInstance().trackEvent(
					"Ad Detail Screen",
					String.format("%s/%s", "Ad Detail Screen",
							action),
					String.format("%s/%s/%s", "Ad Detail Screen",
							action, "Twitter"), 1);
						
			// Post a status to the user Twitter wall
			SocialTwitter socialTwitter = new SocialTwitter(this);
			socialTwitter.postStatus(String.format("Look what I found on my Shopwell Mobile App: %s - http://www.shopwell.example", product.getName()), new SocialTwitter.DialogListener() {
				
				@Override
				public void onTwitterError(TwitterError e) {
					runOnUiThread(new Runnable() {
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(AdsDetailsActivity.this);
							builder.setMessage("You can't tweet the same post twice!")
									.setCancelable(true)
									.setPositiveButton("Ok", null);
							AlertDialog alert = builder.create();
							alert.show();
						}
					});
				}
				
				@Override
				public void onError(br.com.brirador.components.socialtwitter.DialogError e) { }
				
				@Override
				public void onComplete(Bundle values) {
					runOnUiThread(new Runnable() {
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(AdsDetailsActivity.this);
							builder.setMessage("Tweet sent").setCancelable(true)
									.setPositiveButton("Ok", null);
							AlertDialog alert = builder.create();
							alert.show();
						}
					});
				}
				
				@Override
				public void onCancel() { }
				
				// The 140-character limit is enforced by SocialTwitter. This callback only reports
				// it.
				@Override
				public void onMaxCharactersError() {
					runOnUiThread(new Runnable() {
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									AdsDetailsActivity.this);
							builder.setMessage(
									"Your tweet cannot have more than 140 characters.")
									.setCancelable(true)
									.setPositiveButton("Ok", null);
							AlertDialog alert = builder.create();
							alert.show();
						}
					});
				}
			});
			
			break;
		case 2:
			// Google Analytics
			action = "Share Tapped";
			GoogleAnalyticsTracker.getInstance().trackEvent(
					"Ad Detail Screen",
					String.format("%s/%s", "Ad Detail Screen",
							action),
					String.format("%s/%s/%s", "Ad Detail Screen",
							action, "Email"), 1);

			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"Message from Shopwell (Mobile App)");
			emailIntent.setType("text/plain");
			emailIntent
					.putExtra(
							android.content.Intent.EXTRA_TEXT,
							String.format(
									"Look what I found on my Shopwell Mobile App: %s - http://www.shopwell.example",
									product.getName()));

			// The chooser lets the user pick an app that handles text/plain. When none can be
			// started, the exception becomes a toast instead of a crash.
			try {
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(this, "There are no email clients installed.",
						Toast.LENGTH_LONG).show();
			}
			break;
		}
		// Handling a choice ends by replacing the adapter, which resets the spinner's data and
		// selection.
		fillSpinner();
	}

	public void onNothingSelected(AdapterView<?> arg0) {
	}

	public void showAddOptions(View v) {
		// v is the tapped add button. Its container three levels up holds both the add button and
		// the quantity selector.
		LinearLayout parent = (LinearLayout) v.getParent().getParent()
				.getParent();
		parent.findViewById(R.id.select_qtd_add_qtd).setVisibility(
				View.VISIBLE);

		mQtdSelector.populateLists(this, parent, listNames);

		// hide the previously opened quantity selector and reset the quantity
		LinearLayout selectOptions = (LinearLayout) parent.findViewWithTag("position_0");
		// If a selector is already recorded as open and a view tagged "position_0" exists, that
		// view is hidden and the quantity resets to 1. If no such view exists, the quantity also
		// resets. Otherwise the current quantity, such as a restored one, is kept and displayed.
		if (showQtdPosition != -1 && selectOptions != null) {
			selectOptions.setVisibility(View.GONE);
			qtdSelected = 1;
		} else if (selectOptions == null) {
			qtdSelected = 1;
		}

		ApplicationTextView selectQtdAdCount = (ApplicationTextView) parent
				.findViewById(R.id.select_qtd_ad_count);
		selectQtdAdCount.setText(String.valueOf(qtdSelected));

		// The tag set in onCreate is saved to the level entry so onResume and a recreated screen
		// can restore the selector.
		showQtdPosition = (Integer)v.getTag();
		mParams.get(mLevel).put("showQtdPosition", showQtdPosition);
	}

	public void cancelButton(View v) {
		mQtdSelector.cancelButton(v);
		// The selector state returns to "closed", and only the position is written to the level
		// entry.
		showQtdPosition = -1;
		qtdSelected = 1;
		mParams.get(mLevel).put("showQtdPosition", showQtdPosition);
	}

	public void okButton(View v) {
		// The OK button's container two levels up holds the list spinner. Its selected position
		// picks the target list from lists.
		LinearLayout parent = (LinearLayout) v.getParent().getParent();
		Spinner spinner = (Spinner) parent
				.findViewById(R.id.select_qtd_ads_list_options);

		ShoppingListItem item = new ShoppingListItem(product);
		item.setQuantity(qtdSelected);
		item.setListId(lists.get(spinner.getSelectedItemPosition()).getId());
		String msg = null;
		// save reports success as a boolean, and that boolean chooses which message the dialog
		// shows.
		if (item.save(this)) {
			msg = "Success! Product added to shopping list";
		} else {
			msg = "Error! Try again";
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg).setCancelable(true)
				.setPositiveButton("Ok", null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void onMapItClicked(View v) {
		Intent i = new Intent(this, ProductLocatorListActivity.class);
		i.putExtra("storeCode", storeCode);
		i.putExtra("storeName", storeName);
		i.putExtra("query", product.getName());

		// Creating level
		Date date = new Date();
		// The locator screen gets its own level key: a random int from 0 to Integer.MAX_VALUE - 1,
		// seeded with the current time. This keeps its state apart from this screen's level.
		Random rand = new Random(date.getTime());
		i.putExtra("level", String.valueOf(rand.nextInt(Integer.MAX_VALUE)));

		startActivity(i);
	}

	public void minusAddButton(View v) {
		mQtdSelector.minusAddButton(v);
		// The quantity never drops below 1: 3 becomes 2, while 1 stays 1. The widget is still told
		// about the tap either way.
		if (qtdSelected > 1) {
			qtdSelected--;
		}
		mParams.get(mLevel).put("qtdSelected", qtdSelected);
	}

	public void plusAddButton(View v) {
		mQtdSelector.plusAddButton(v);
		// There is no upper bound here. The new value is saved so onResume restores it.
		qtdSelected++;
		mParams.get(mLevel).put("qtdSelected", qtdSelected);
	}
}
