/*
 * Shows a map bundle as a zoomable image view inside a frame layout, with overlays and built-in
 * zoom buttons. One ZoomController is shared by the controller, the touch handler and the image
 * view, so pans, pinches and button zooms all change the same zoom state. Touches pass first
 * through a gesture detector that hit-tests overlays on single taps and closes callouts before any
 * tap listener is called. Window attach and detach release and restore the logo bitmap, zoom
 * buttons, compass and layout listener.
 */
package com.lornelix.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ZoomButtonsController;

import com.lornelix.logging.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

public class MapView extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener {
	
	public interface OnSingleTapListener {
		
		boolean onSingleTap(MotionEvent e);
	}

	/**
	 * Replaced together with the router in setBundle.
	 */
	private MapBundle bundle;
	private RotateZoomImageView imageView;
	private List<Overlay> overlays = new LinkedList<Overlay>();
	private MapController mapController = new MapController();
	private ZoomController mapState = new ZoomController();
	private TouchGestureHandler touchHandler;
	private ZoomButtonsController zoomButtons;
	private CompassListener compassHelper;
	private BitmapDrawable logo;
	/**
	 * Whether the zoom buttons were visible at detach, so attach can show them again.
	 */
	private boolean zoomButtonsShown;
	
	/**
	 * Overlay hit by the last single tap; it is spared when callouts are dismissed and cleared
	 * after each confirmed tap.
	 */
	private Overlay selectedOverlay;
	private GestureHandler gestureListener;
	private GestureDetector gestureDetector;
	/**
	 * Uptime in milliseconds of the last touch dispatched to this view.
	 */
	private long lastTouchTime;

	private OnSingleTapListener singleTapListener;
	
	private Router router;
	
	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// The controller gets its viewport and view first, since setBundle and level changes call
		// back through it.
		mapController.attachViewport(mapState);
		mapController.attachView(this);

		touchHandler = new TouchGestureHandler(context);
		touchHandler.setZoomController(mapState);

		imageView = new RotateZoomImageView(context, attrs);		
		// The image view draws from the shared zoom state that the touch handler changes through
		// mapState, which keeps both in step.
		imageView.setPosition(mapState.getZoomState());
		imageView.setOnTouchListener(touchHandler);
		// A 1x1 placeholder bitmap stands in until a level's tile source is shown.
		imageView.setBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		
		mapState.attach(imageView.getViewport());

		compassHelper = new CompassListener(imageView);
		
		setupZoomButtons(getRootView());
		enableZoomButtons();

		addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		gestureListener = new GestureHandler();
		gestureDetector = new GestureDetector(context, gestureListener);
		
		loadLogo();
	}
	
	public void recycle() {
		if (imageView != null) {
			imageView.recycleSource();
		}
	}

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context) {
		this(context, null, 0);
	}
	
	private void loadLogo() {
		try {
			
			
			// The corner logo is loaded only when the host app's package name differs from the one
			// compared here; a loading failure is logged and the map works without it.
			if (!getContext().getPackageName().equals("com.lornelix")) {
				InputStream zis = getClass().getResourceAsStream("aisle411logo.png");
				logo = new BitmapDrawable(zis);
				logo.setAlpha(128);
				imageView.setCornerIcon(logo);
				zis.close();
			}
		} catch (IOException e) {
			Log.w("Map", "logo loading error", e);
			// logo is minor.
		}		
	}

	/**
	 * Shows floor 1 through the controller, puts the zoom state back to offsets 0.5 and zoom 1,
	 * and replaces the router with one for this bundle.
	 */
	public void setBundle(MapBundle bundle) {
		this.bundle = bundle;
		mapController.attachBundle(bundle);
		resetTransform();
		zoomButtons.getZoomControls().requestFocus();
		router = new Router(bundle);
	}
	
	public void addOverlay(Overlay overlay) {
		overlays.add(overlay);
	}

	public void removeOverlay(Overlay overlay) {
		
		// Removes only the first overlay equal to the argument; one not in the list is ignored.
		int index = overlays.indexOf(overlay);
		if (index >= 0) {
			overlays.remove(index);
		}
	}
	
	public int getOverlayCount() {
		return overlays.size();
	}
	
	public Overlay getOverlay(int index) {
		return overlays.get(index);
	}
	
	public long getLastTouchEventTime() {
		return lastTouchTime;
	}

	public void setBuiltInZoomControls(boolean enabled) {
		zoomButtons.setVisible(enabled);
	}

	Projection getTransformer() {
		return imageView.getProjection();
	}
	
	public void setOnSingleTapListener(OnSingleTapListener l) {
		singleTapListener = l;
		
	}
	
	public MapController getMapContoller() {
		return mapController;
	}
	
	/**
	 * notifyObservers lets the views watching the zoom state redraw with the new values.
	 */
	private void resetTransform() {
		mapState.getZoomState().setOffsetX(0.5f);
		mapState.getZoomState().setOffsetY(0.5f);
		mapState.getZoomState().setZoom(1.0f);
		mapState.getZoomState().notifyObservers();
	}
	
	private void setupZoomButtons(View container) {
        zoomButtons = new ZoomButtonsController(container);
        zoomButtons.setAutoDismissed(false);
        zoomButtons.setZoomSpeed(100);
        zoomButtons.setOnZoomListener(new ZoomButtonsController.OnZoomListener(){

            public void onVisibilityChanged(boolean visible) {
                if (visible) {
                    enableZoomButtons();
                }
            }

            // Each press doubles or halves the zoom, then the buttons are shown and enabled again
            // so they stay usable.
            public void onZoom(boolean zoomIn) {

                if (zoomIn) {
       				mapState.zoomAt(2f, 0f, 0f);
                } else {
                	mapState.zoomAt(0.5f, 0f, 0f);
                }
                zoomButtons.setVisible(true);
                enableZoomButtons();
            }
        });

    }
	
    private void enableZoomButtons() {
    	
        zoomButtons.setZoomInEnabled(true);
        zoomButtons.setZoomOutEnabled(true);
        zoomButtons.setFocusable(true);
        
    }
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The pointer action is tracked before the detector runs so its tap callbacks see the
		// current multi-touch state; an event the detector consumes never reaches the image view's
		// touch handler.
		lastTouchTime = SystemClock.uptimeMillis();
		
		gestureListener.trackPointerAction(ev);
		if(gestureDetector.onTouchEvent(ev)) 
			return true;
		else
			return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Converts the touch to map coordinates and selects the first overlay, in the order added,
	 * whose hitTest accepts it on the current floor.
	 */
	private boolean hitTestOverlays(MotionEvent ev) {
		GeoPoint point = getTransformer().toGeoPoint((int) ev.getX(), (int) ev.getY());
		for (Overlay o : overlays) {
			if (o.hitTest(point, getMapContoller().getCurrentLevel(), this)) {
				selectedOverlay = o;
				return true;
			}
		}
		
		return false;
	}
	
	public MapBundle getBundle() {
		return bundle;
	}

	public Router getRouter() {
		return router;
	}

	
	/*
	 * for internal use
	 */
	
	void showLevel(int level) {
		// The argument is a floor number resolved through the bundle; switching floors closes open
		// callouts.
		MapLevel mapLevel = bundle.findLevelById(level);
		
		imageView.setTileSource(mapLevel.getTileSource());
		
		dismissCallouts();
	}
	
	void enableCompass(boolean enabled) {
		if (enabled) {
			compassHelper.start();
		} else {
			compassHelper.stop();
		}
	}
	
	boolean isCompassActive() {
		return imageView.isRotationEnabled();
	}

	public void setMapPadding(int left, int top, int right, int bottom) {

		imageView.setPadding(left, top, right, bottom);
	}

	private void dismissCallouts() {
		for (int i = 0; i < getOverlayCount(); ++i) {
			Overlay o = getOverlay(i);
			if (o instanceof CalloutOverlay) {
				((CalloutOverlay)o).dismiss();
			}
		}
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!hasFocus) {
			dismissCallouts();
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		ViewTreeObserver vtObserver = getViewTreeObserver();
		if (vtObserver != null) {
			vtObserver.addOnGlobalLayoutListener(this);
		}		
		// The logo and zoom buttons released at a detach come back.
		if (null != logo && logo.getBitmap().isRecycled()) {
			loadLogo();
		}
		if (zoomButtonsShown) {
			zoomButtons.setVisible(true);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		compassHelper.stop();
		dismissCallouts();
		ViewTreeObserver vtObserver = getViewTreeObserver();
		if (vtObserver != null) {
			vtObserver.removeGlobalOnLayoutListener(this);
		}
		// release logo
		if (null != logo && !logo.getBitmap().isRecycled()) {
			logo.getBitmap().recycle();
		}
		// The zoom buttons' window is taken down with the view.
		zoomButtonsShown = zoomButtons.isVisible();
		zoomButtons.setVisible(false);
	}

	/**
	 * Runs on every layout pass of the tree; once the view is no longer shown, open callouts are
	 * closed.
	 */
	public void onGlobalLayout() {
		if (!isShown()) {
			dismissCallouts();
		}
	}

	boolean hasCompass() {
		return compassHelper.isSupported();
	}
	
	private class GestureHandler extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Set when a second pointer goes down and cleared only at the first pointer's down of the
		 * next gesture, so a pinch never counts as a tap.
		 */
		private boolean multiTouch;
		private boolean singleTapHandled;

		public void trackPointerAction(MotionEvent ev) {
			int action = ev.getAction() & MotionEvent.ACTION_MASK;
			if (action == MotionEvent.ACTION_POINTER_DOWN) {
				multiTouch = true;
			} else {
				if (action == MotionEvent.ACTION_DOWN){
					multiTouch = false;
				}
			}
		}
		
		/**
		 * Runs on finger lift, before it is known whether a double tap follows, and records the
		 * overlay hit for onSingleTapConfirmed.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent ev) {
			if (!multiTouch) {
				singleTapHandled = hitTestOverlays(ev);
				return singleTapHandled;
			}
			return false;
		}
		
		/**
		 * Closes every callout except the one just hit; the app's listener is called only when no
		 * callout reports a dismissal and no overlay was hit, so a tap on empty map with a callout
		 * open just closes it.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent ev) {
			boolean result = false;
			if (!multiTouch) {
				Log.d("MapView", "onSingleTapConfirmed");
				for (int i = 0; i < getOverlayCount(); ++i) {
					Overlay o = getOverlay(i);
					if (o instanceof CalloutOverlay && o != selectedOverlay) {
						result |= ((CalloutOverlay)o).dismiss();
					}
				}
				selectedOverlay = null;
				Log.d("MapView", "result = " + result);
				if (!result && !singleTapHandled && singleTapListener != null) {
					Log.d("MapView", "call on single tap");
					result = singleTapListener.onSingleTap(ev);
				}
				return result;
			}
			return false;
		}
	}

}
