/*
 * Shows a Google map either of the stores near the device or of one store with a directions
 * button. onCreate copies the static mStore into mDirectionsStore, then getLocation asks
 * MyLocation for a position. onLocation either reveals the directions button or calls getStores,
 * which sends the coordinates to maps/getByLocation and passes the result to showStores on the UI
 * thread. ConnectionView shows progress and errors, and its retry resumes at whichever step has
 * not yet succeeded.
 */
package com.ixtaren.android.store;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.ixtaren.android.R;
import com.ixtaren.android.model.Store;
import com.ixtaren.android.model.Stores;
import com.ixtaren.android.util.GoogleAnalyticsSessionManager;
import com.ixtaren.android.util.MyLocation;
import com.ixtaren.android.util.ResourceParser;
import com.ixtaren.android.widget.ConnectionView;
import com.ixtaren.map.CustomItemizedOverlay;
import com.ixtaren.map.CustomItemizedOverlayListener;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The stores map: the stores near the device, or the driving directions to mStore.
 */
public class StoreLocatorCurrentActivity extends MapActivity implements CustomItemizedOverlayListener,
		ConnectionView.ConnectionViewListener
{
	/**
	 * Set by the details screen for driving directions to that store; null for the stores near the
	 * device. Cleared when this screen finishes.
	 */
	public static Store mStore;

	/**
	 * Handed to MyLocation.getLocation as its accuracy in metres and its wait in seconds.
	 */
	private static final float LOCATION_ACCURACY_METERS = 1000;
	private static final int LOCATION_TIMEOUT_SECS = 20;
	/**
	 * Map zoom level used to frame the single directions store.
	 */
	private static final int STORE_ZOOM = 15;

	/**
	 * Captured from mStore in onCreate; when it is non-null, every later step runs in directions
	 * mode.
	 */
	private Store mDirectionsStore;
	private MapView mMapView;
	private ConnectionView mConnectionView;
	private MyLocation mMyLocation;
	/**
	 * Null until a position arrives.
	 */
	private Location mLocation;
	/**
	 * Kept so onDestroy can cancel a pending store request; it stays null if no request was made.
	 */
	private ResourceParser mResourceParser;
	/** One overlay per store pin, since a tap reports the overlay and not the item. */
	private final HashMap<CustomItemizedOverlay, Store> mOverlayStores = new HashMap<CustomItemizedOverlay, Store>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_locator_map);

		mDirectionsStore = mStore;
		((TextView)findViewById(R.id.header_title)).setText(mDirectionsStore == null ? "Stores Near Me" : mDirectionsStore.getName());

		mConnectionView = (ConnectionView)findViewById(R.id.connection_view);
		mConnectionView.setConnectionViewListener(this);

		mMapView = (MapView)findViewById(R.id.mapview);
		mMapView.setBuiltInZoomControls(true);

		// Directions mode shows the store at once; its button waits for the device's position.
		if (mDirectionsStore != null)
		{
			addStorePin(mDirectionsStore);
			mMapView.getController().setCenter(getGeoPoint(mDirectionsStore.getLatitude(), mDirectionsStore.getLongitude()));
			mMapView.getController().setZoom(STORE_ZOOM);
		}

		getLocation();

		// Runs only on first creation, so a recreated screen neither counts nor tracks twice;
		// onDestroy decrements only when finishing, which keeps the count balanced.
		if (savedInstanceState == null)
		{
			GoogleAnalyticsSessionManager.getInstance(getApplicationContext()).incrementActivityCount();
			GoogleAnalyticsTracker.getInstance().trackPageView(mDirectionsStore == null ? "/Store Locator Map Screen" : "/Store Locator Directions Screen");
		}
	}

	@Override
	protected void onDestroy()
	{
		// mMyLocation is always set, because onCreate calls getLocation; cancelling its timer
		// keeps the timeout from calling back into a destroyed screen.
		mMyLocation.cancelTimer();
		if (mResourceParser != null)
		{
			mResourceParser.cancel();
		}

		if (isFinishing())
		{
			// Clearing the static field means a later opening starts in nearby-stores mode unless
			// mStore is set again.
			mStore = null;

			GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
		}
		super.onDestroy();
	}

	@Override
	protected boolean isRouteDisplayed()
	{
		// MapActivity requires this; the screen draws no route itself, because directions open in
		// the maps application.
		return false;
	}

	private void getLocation()
	{
		mConnectionView.setVisibility(View.VISIBLE);
		mConnectionView.setState(ConnectionView.State.PROCESSING);

		mMyLocation = new MyLocation();
		boolean started = mMyLocation.getLocation(this, new MyLocation.LocationResult()
		{
			@Override
			public void gotLocation(final Location location)
			{
				// A listener calls on the main thread, the timeout on the timer's thread.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						onLocation(location);
					}
				});
			}
		}, LOCATION_ACCURACY_METERS, LOCATION_TIMEOUT_SECS);

		// getLocation returns false when it could not start, and the message reads that as
		// location services being off.
		if (!started)
		{
			showErrorMessage("Location services are off. Turn them on and retry.");
		}
	}

	private void onLocation(Location location)
	{
		// A null position shows an error, and mLocation stays null, so a retry asks for the
		// position again.
		if (location == null)
		{
			showErrorMessage("Unable to find your location.");
			return;
		}

		mLocation = location;
		// Directions need only the device's position, so the map, which already shows the store,
		// just gets its button; nearby mode goes on to fetch the stores.
		if (mDirectionsStore != null)
		{
			mConnectionView.setVisibility(View.GONE);
			findViewById(R.id.map_button).setVisibility(View.VISIBLE);
		}
		else
		{
			getStores();
		}
	}

	private void getStores()
	{
		mConnectionView.setVisibility(View.VISIBLE);
		mConnectionView.setState(ConnectionView.State.PROCESSING);
		mConnectionView.setMessage("Looking for stores near you…");

		RequestParams params = new RequestParams();
		params.put("latitude", String.valueOf(mLocation.getLatitude()));
		params.put("longitude", String.valueOf(mLocation.getLongitude()));

		mResourceParser = new ResourceParser();
		mResourceParser.getResource("maps/getByLocation", params, Stores.class, new ResourceParser.ResourceParserHandler()
		{
			@Override
			public void onSuccess(Object resource)
			{
				// This runs on the parser's callback thread; only the view work moves to the UI
				// thread.
				final List<Store> stores = ((Stores)resource).getStores();

				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						showStores(stores);
					}
				});
			}

			@Override
			public void onFailure(Throwable e)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						showErrorMessage("Unable to retrieve stores.  Would you like to retry?");
					}
				});
			}
		});
	}

	/**
	 * One pin per store; the map shows the device's position and every store. A null list means no
	 * store is near.
	 */
	private void showStores(List<Store> stores)
	{
		if (stores == null)
		{
			mConnectionView.setState(ConnectionView.State.EMPTY);
			return;
		}

		// The box starts at the device's position, so the device is always inside the framed area.
		// Example: a device at 40.0 (40000000) and one store at 40.01 (40010000) give a centre of
		// 40005000 and a span of 10000 * 3 / 2 = 15000 microdegrees.
		GeoPoint here = getGeoPoint(mLocation.getLatitude(), mLocation.getLongitude());
		int minLat = here.getLatitudeE6(), maxLat = minLat;
		int minLon = here.getLongitudeE6(), maxLon = minLon;
		for (Store store : stores)
		{
			mOverlayStores.put(addStorePin(store), store);
			GeoPoint point = getGeoPoint(store.getLatitude(), store.getLongitude());
			minLat = Math.min(minLat, point.getLatitudeE6());
			maxLat = Math.max(maxLat, point.getLatitudeE6());
			minLon = Math.min(minLon, point.getLongitudeE6());
			maxLon = Math.max(maxLon, point.getLongitudeE6());
		}

		mMapView.getController().setCenter(new GeoPoint((minLat + maxLat) / 2, (minLon + maxLon) / 2));
		// Half as much again, so no pin sits on the map's edge.
		mMapView.getController().zoomToSpan((maxLat - minLat) * 3 / 2, (maxLon - minLon) * 3 / 2);
		mConnectionView.setVisibility(View.GONE);
	}

	private CustomItemizedOverlay addStorePin(Store store)
	{
		CustomItemizedOverlay overlay = new CustomItemizedOverlay(getResources().getDrawable(R.drawable.ico_ixtaren_pin));
		overlay.addOverlay(new OverlayItem(getGeoPoint(store.getLatitude(), store.getLongitude()), store.getName(), store.getStreet()));
		overlay.setOverlayListener(this);
		mMapView.getOverlays().add(overlay);
		return overlay;
	}

	private static GeoPoint getGeoPoint(double latitude, double longitude)
	{
		// Converts degrees to integer microdegrees, rounding rather than truncating, so a product
		// such as 12345.9999 becomes 12346 and not 12345.
		return new GeoPoint((int)Math.round(latitude * 1E6), (int)Math.round(longitude * 1E6));
	}

	private void showErrorMessage(String message)
	{
		mConnectionView.setVisibility(View.VISIBLE);
		mConnectionView.setState(ConnectionView.State.ERROR);
		mConnectionView.setMessage(message);
	}

	@Override
	public void onRetryButtonClick(ConnectionView connectionView)
	{
		// With a position already known, only the store request failed, so only that step is
		// repeated.
		if (mLocation == null)
		{
			getLocation();
		}
		else
		{
			getStores();
		}
	}

	/**
	 * A store's pin opens its details; the pin of the directions store is not in the map of pins.
	 */
	@Override
	public void onOverlayTapped(CustomItemizedOverlay overlay)
	{
		Store store = mOverlayStores.get(overlay);
		if (store != null)
		{
			// The details screen reads its store from these static fields, so they are set before
			// it starts, and isPharmacySearch is reset to false.
			StoreLocatorDetailsActivity.store = store;
			StoreLocatorDetailsActivity.isPharmacySearch = false;
			startActivity(new Intent(this, StoreLocatorDetailsActivity.class));

			GoogleAnalyticsTracker.getInstance().trackEvent("Store Locator Map Screen", String.format("%s/%s", "Store Locator Map Screen", "Store Pin Tapped"), String.format("%s/%s/%s", "Store Locator Map Screen", "Store Pin Tapped", store.getName()), 1);
		}
	}

	/**
	 * Directions from the device's position to the store, in the maps application.
	 */
	public void mapButtonClick(View v)
	{
		try
		{
			// The button is shown only after onLocation, so mLocation is set here. Locale.US keeps
			// the decimal point in %f; in a locale such as German it would print 52,520000, and
			// the comma would split the coordinates.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.US, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
					mLocation.getLatitude(), mLocation.getLongitude(), mDirectionsStore.getLatitude(), mDirectionsStore.getLongitude())));
			startActivity(i);

			GoogleAnalyticsTracker.getInstance().trackEvent("Store Locator Directions Screen", String.format("%s/%s", "Store Locator Directions Screen", "Directions Tapped"), String.format("%s/%s/%s", "Store Locator Directions Screen", "Directions Tapped", mDirectionsStore.getName()), 1);
		}
		catch (ActivityNotFoundException e)
		{
		}
	}
}
