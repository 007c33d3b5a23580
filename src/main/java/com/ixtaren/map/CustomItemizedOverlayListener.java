package com.ixtaren.map;

/**
 * Tap callback; it receives the whole overlay, not the tapped item.
 */
public interface CustomItemizedOverlayListener
{
	/**
	 * Notifies the listener that the overlay has been tapped.
	 * 
	 * @param overlay The overlay that was tapped.
	 */
	public void onOverlayTapped(CustomItemizedOverlay overlay);
}
