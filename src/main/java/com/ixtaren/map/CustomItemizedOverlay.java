package com.ixtaren.map;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link ItemizedOverlay} extension to display {@link OverlayItem}s.
 */
public class CustomItemizedOverlay extends ItemizedOverlay<OverlayItem>
{
	
	/**
	 * Items the parent draws, read back through createItem and size.
	 */
	private final List<OverlayItem> mItems = new ArrayList<OverlayItem>();
	private CustomItemizedOverlayListener mListener;

	
	/**
	 * Constructor
	 */
	public CustomItemizedOverlay(Drawable defaultMarker) 
	{
		// Anchors the marker's bottom centre at each item's map point.
		super(boundCenterBottom(defaultMarker));
	}

	
	/**
	 * Sets the listener for the overlay
	 * @param listener The listener to use for Overlay Events
	 */
	public void setOverlayListener(CustomItemizedOverlayListener listener)
	{
		this.mListener = listener;
	}
	
	
	/**
	 * Gets the listener for the overlay
	 * @return The Map UI listener for the Overlay
	 */
	public CustomItemizedOverlayListener getOverlayListener()
	{
		return this.mListener;
	}
	

	/**
	 * Gets a specific overlay item
	 */
	@Override
	protected OverlayItem createItem(int index) 
	{
		// Index is supplied by the parent, from 0 to size() minus 1.
		return mItems.get(index);
	}

	/**
	 * Gets the number of items in the overlay. Used by the parent class.
	 */
	@Override
	public int size() 
	{
		return mItems.size();
	}
	
	/**
	 * Adds an overlay to the list of items
	 * @param overlay Overlay to add to the list
	 */
	public void addOverlay(OverlayItem overlay) 
	{
		mItems.add(overlay);
		// populate() must follow every change to mItems so the parent rereads size() and
		// createItem().
		populate();
	}
	
	
	/**
	 * Removes all overlays
	 */
	public void removeAllOverlays()
	{
		mItems.clear();
		
		// Repopulates so the parent stops drawing the removed items.
		this.populate();
	}

	
	/**
	 * Handles when an overlay is selected.
	 */
	@Override
	protected boolean onTap(int index) 
	{
		// Notify that the overlay has been tapped
		this.mListener.onOverlayTapped(this);
		
		// Returning true marks the tap as handled. A listener must be set before any tap arrives.
		return true;
	}
}
