/*
 * Base screen for the product locator that works out which store it serves and shows a tappable
 * promotional banner for that store. onCreate fills storeCode and storeName from the launch
 * extras, or from default shared preferences when there are no extras. A subclass must call
 * requestBanner after setting its layout. The banner's click then opens either a web page or a
 * product details screen, depending on the banner type.
 */
package com.ixtaren.android.productlocator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.ixtaren.android.R;
import com.ixtaren.android.app.MainActivity;
import com.ixtaren.android.app.WebViewActivity;
import com.ixtaren.android.model.Product;
import com.ixtaren.android.model.Productlocatorbanner;
import com.ixtaren.android.store.AdsDetailsActivity;
import com.ixtaren.android.util.ApplicationHttpClient;
import com.ixtaren.android.widget.AsyncImageView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductLocatorBaseActivity extends MainActivity implements View.OnClickListener {

	/**
	 * Null when the launching intent had extras but no "storeCode" key. In that case requestBanner
	 * sends no request.
	 */
	protected String storeCode;
	protected String storeName;
	private AsyncImageView mBannerView;
	/**
	 * Holds the parsed banner once a request succeeds. Because requestBanner checks that this is
	 * null, a banner is fetched at most once per activity instance.
	 */
	private Productlocatorbanner mBanner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			if (extras.containsKey("storeCode")) {
				this.storeCode = extras.getString("storeCode");
			}
			if (extras.containsKey("storeName")) {
				this.storeName = extras.getString("storeName");
			}
		} else
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			this.storeCode = prefs.getString("storeCode", "");
			this.storeName = prefs.getString("storeName", "");
		}
	}

	protected void requestBanner() {
		// The view is looked up in the current layout, so calling this before setContentView finds
		// nothing and skips the request.
		mBannerView = (AsyncImageView)findViewById(R.id.product_locator_banner);

		if (mBannerView != null && mBanner == null && storeCode != null)
		{

			RequestParams params = new RequestParams();
			params.put("store_code", this.storeCode);
			params.put("device_token", "");
			System.out.println("requestBanner request");
			ApplicationHttpClient.get("ProductLocator/getBanner", params, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(JSONObject jsonObj) {

					try {
						// If parsing throws, mBanner keeps its previous value (null here). The
						// view below is then never made visible or clickable.
						mBanner = Productlocatorbanner.bannerFromHash(jsonObj);
					} catch (JSONException e) {
						e.printStackTrace();
					}


					if (mBanner != null && mBannerView != null)
					{

						mBannerView.setImageURL(mBanner.getImage());
						mBannerView.loadImage();
						mBannerView.setVisibility(View.VISIBLE);
						// The activity itself handles the banner tap, so onClick relies on mBanner
						// being set by this point.
						mBannerView.setOnClickListener(ProductLocatorBaseActivity.this);
					}


				}

				@Override
				public void onFailure(Throwable error) {
					System.out.println("banner onFailure");
				}

			});



		}
	}

	public void onClick(View v) {

		// Banner types other than URL and product fall through both branches, so the tap does
		// nothing.
		if (mBanner != null && mBanner.getType() == Productlocatorbanner.ProductlocatorbannerType.ProductlocatorbannerTypeUrl)
		{
			Intent i = new Intent(ProductLocatorBaseActivity.this, WebViewActivity.class);
			i.putExtra("url", mBanner.getTargetUrl());
			startActivity(i);
		}
		else if (mBanner != null && mBanner.getType() == Productlocatorbanner.ProductlocatorbannerType.ProductlocatorbannerTypeProduct)
		{
			// The details screen gets a product built from only the banner's product name. The
			// product and store are handed over through static fields on AdsDetailsActivity, not
			// intent extras, and are set before startActivity.
			Product product = new Product();
			product.setName(mBanner.getProductName());

			Intent i = new Intent(ProductLocatorBaseActivity.this, AdsDetailsActivity.class);

			AdsDetailsActivity.product = product;
			AdsDetailsActivity.storeName = storeName;
			AdsDetailsActivity.storeCode = storeCode;

			// A fresh time-seeded Random gives a non-negative int below Integer.MAX_VALUE, sent as
			// a decimal string.
			i.putExtra("level", String.valueOf(new Random((new Date()).getTime()).nextInt(Integer.MAX_VALUE)));							

			startActivity(i);
		}
	}
}
