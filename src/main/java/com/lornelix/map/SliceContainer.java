/*
 * Holds a grid of image slices for one zoom level, each with a file path and a bitmap decoded from
 * that path on first request. Paths are set up front with setPath. getBitmap decodes lazily and
 * caches the result. recycle and recycleAll drop cached bitmaps, so the next getBitmap decodes
 * again.
 */
package com.lornelix.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lornelix.logging.Log;

import java.lang.reflect.Array;

class SliceContainer {

	private static String TAG = "SliceContainer";
	private Slice[][] slices;
	private int horizontalCount;
	private int verticalCount;
	private int zoomLevel;
    /**
     * Shared by every decode: no dithering, purgeable and input-shareable bitmaps, and one reused
     * 32 KB scratch buffer.
     */
    BitmapFactory.Options decodeOptions; 

	private class Slice {
		public String path;
		public Bitmap bitmap;
	}

	public SliceContainer(int hor, int ver, int zl) {
		zoomLevel = zl;
		horizontalCount = hor;
		verticalCount = ver;
		// First index is horizontal (column), second is vertical (row).
		slices = (Slice[][]) Array.newInstance(Slice.class, new int[]{horizontalCount, verticalCount});
		for(int i=0; i<horizontalCount; i++) {
			for (int j=0; j<verticalCount; j++) {
				slices[i][j] = new Slice();
			}
		}
		
		decodeOptions = new BitmapFactory.Options();
		decodeOptions.inDither = false;
        decodeOptions.inPurgeable = true;
        decodeOptions.inInputShareable = true;
        decodeOptions.inTempStorage = new byte[32 * 1024];
	}

	public void setZoomLevel(int zl) {
		zoomLevel = zl;
	}
	
	public int getZoomLevel() {
		return zoomLevel;
	}
	
	public int getHorizontalCount() {
		return horizontalCount;
	}

	public int getVerticalCount() {
		return verticalCount;
	}

	public boolean setPath(String path, int i, int j) {
		// Indices at or past the grid size are rejected with false and nothing is stored.
		if(i >= horizontalCount || j >= verticalCount) {
			return false;
		}

		slices[i][j].path = path;
		return true;
	}
	
	public boolean setBitmap(Bitmap b, int i, int j) {
		if(i >= horizontalCount || j >= verticalCount) {
			return false;
		}

		slices[i][j].bitmap = b;
		return true;

	}
	
	public void recycle(int i, int j) {
		if(i >= horizontalCount || j >= verticalCount) {
			return;
		}
		
		if(slices[i][j].bitmap != null) {
			Log.d(TAG,"zoom level: " + zoomLevel + " recycling bitmap: " + slices[i][j].bitmap);
			// Only the reference is dropped; the Bitmap object itself is not recycled here.
			slices[i][j].bitmap = null;
		}
	}

	public Bitmap getBitmap(int i, int j) {
		try {
			if(i >= horizontalCount || j >= verticalCount) {
				return null;
			}
	
			// A null result from decodeFile, for example for a missing file, leaves the slot null,
			// so the decode is tried again on the next call.
			if(slices[i][j].bitmap == null) {
				slices[i][j].bitmap = BitmapFactory.decodeFile(slices[i][j].path,decodeOptions);
			}
	
			return slices[i][j].bitmap;
		}
		catch(Exception e) {
			recycleAll();
			return null;
		}
	}

	public void recycleAll() {
		for(int i=0; i<horizontalCount; i++)
			for(int j=0; j<verticalCount; j++)
				recycle(i,j);
	}

	@Override
	public String toString() {
		return "SliceContainer, zoomLevel: "+zoomLevel;
	}
}
