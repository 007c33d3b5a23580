package com.ixtaren.android.productlocator;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtaren.android.R;
import com.ixtaren.android.model.Productlocatoritem;
import com.ixtaren.android.util.ApplicationHttpClient;
import com.ixtaren.android.util.DownloadFile;
import com.ixtaren.android.util.GoogleAnalyticsSessionManager;
import com.ixtaren.android.widget.ConnectionView;
import com.lornelix.map.MapBundle;
import com.lornelix.map.MapBundleParser;
import com.lornelix.map.MapPoint;
import com.lornelix.map.MapView;
import com.lornelix.shopping.ProductSetOverlay;
import com.lornelix.shopping.Section;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Shows the product on the store's indoor map. The store's map bundle is downloaded, unpacked and
 * parsed off the UI thread; the product's pin then stands on the points of its sub-location or
 * location, on that point's floor, centred on it.
 */
public class ProductLocatorMapActivity extends ProductLocatorBaseActivity implements ConnectionView.ConnectionViewListener
{
	public static Productlocatoritem product;

	private ConnectionView mConnectionView;
	private MapView mMapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.productlocator_map);

		if( storeName != null ){
			((TextView)findViewById(R.id.header_title)).setText(storeName);
		}

		mConnectionView = (ConnectionView)findViewById(R.id.connection_view);
		mConnectionView.setConnectionViewListener(this);

		loadMap();

		//request the banner
		super.requestBanner();

		if( savedInstanceState == null ){
			GoogleAnalyticsSessionManager.getInstance().incrementActivityCount();
			GoogleAnalyticsTracker.getInstance().trackPageView("/Product Locator Map Screen");
		}
	}

	@Override
	protected void onDestroy() {
		// The zoom buttons live in a window of their own, which is taken down with the screen.
		if( mMapView != null ){
			mMapView.setBuiltInZoomControls(false);
			mMapView.recycle();
		}
		if( isFinishing() ){
			GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
		}
		super.onDestroy();
	}

	@Override
	public void onRetryButtonClick(ConnectionView connectionView) {
		loadMap();
	}

	/**
	 * Downloads the bundle zip into the cache and unpacks it under files/maps/<storeCode>.
	 * DownloadFile calls onFinish on its worker thread, so the bundle is parsed there too.
	 */
	private void loadMap(){
		mConnectionView.setState(ConnectionView.State.PROCESSING);
		final File zip = new File(getCacheDir(), "map_" + storeCode + ".zip");
		final File dir = new File(getFilesDir(), "maps/" + storeCode);
		new DownloadFile(ApplicationHttpClient.getAbsoluteUrl("ProductLocator/getMap?store_code=" + storeCode), zip.getPath()){
			@Override
			protected void onFinish() {
				try {
					MapBundleParser parser = new MapBundleParser(zip, dir);
					parser.decompress();
					final MapBundle bundle = parser.parse();
					runOnUiThread(new Runnable() {
						public void run() {
							showMap(bundle);
						}
					});
				} catch (IOException e) {
					onError(e);
				}
			}

			@Override
			protected void onError(Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					public void run() {
						mConnectionView.setState(ConnectionView.State.ERROR);
					}
				});
			}
		}.start();
	}

	private void showMap(MapBundle bundle){
		mConnectionView.setVisibility(View.GONE);
		mMapView = new MapView(this);
		((ViewGroup)findViewById(R.id.container)).addView(mMapView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// The product's section: the sub-location entrances carrying its sub-location or location id.
		int subLocation = parseId(product.getSubLocationId());
		int location = parseId(product.getLocationId());
		List<MapPoint> points = new ArrayList<MapPoint>();
		for( MapPoint point : bundle.getAllPoints() ){
			if( point.getPointType() == MapPoint.PointType.SUBLOC_ENTRANCE && (point.hasSublocation(subLocation) || point.hasLocation(location)) ){
				points.add(point);
			}
		}
		Section section = new Section();
		section.setSublocation(subLocation);
		section.setLocation(location);
		section.setTitle(product.getSection());
		section.setPoints(new HashSet<MapPoint>(points));
		com.lornelix.shopping.Product item = new com.lornelix.shopping.Product();
		item.setName(product.getName());
		item.addSection(section);

		ProductSetOverlay overlay = new ProductSetOverlay();
		overlay.setDrawable(getResources().getDrawable(R.drawable.product_pin));
		overlay.setCalloutDrawables(getResources().getDrawable(R.drawable.callout_back), getResources().getDrawable(R.drawable.callout_chevron));
		overlay.setProducts(Collections.singleton(item));
		mMapView.addOverlay(overlay);
		mMapView.setBundle(bundle);
		mMapView.setBuiltInZoomControls(true);

		if( points.size() > 0 ){
			final MapPoint point = points.get(0);
			mMapView.getMapContoller().setCurrentLevel(point.getLevel());
			// Centring needs the map's size, so it waits for the first layout.
			mMapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					if( right > left && bottom > top ){
						v.removeOnLayoutChangeListener(this);
						mMapView.getMapContoller().setCenter(point);
					}
				}
			});
		}
	}

	/** An id of the product locator's answer; -1 (no map id) when absent or not a number. */
	private static int parseId(String id){
		try {
			return id == null ? -1 : Integer.parseInt(id.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
