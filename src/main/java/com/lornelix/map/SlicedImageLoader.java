/*
 * Finds sliced map images on disk and wraps them as map sources. loadMapSource first tries
 * loadSlicedMap, which probes zoom-level directories and scans each one for i_j.png slice files
 * through loadSlicedImage. If no level is found, it falls back to a FileTileSource over the same
 * prefix.
 */
package com.lornelix.map;

import com.lornelix.logging.Log;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class SlicedImageLoader {
	public static final String TAG = "SlicedImageLoader";
	static final int MAX_HORIZONTAL_SLICES = 100;
	static final int MAX_VERTICAL_SLICES = 100;

	/**
	 * Scans columns i from 0 and, in each column, counts consecutive slices j until one is
	 * missing. The scan stops at the first column whose slice 0 is missing. Example: with 0_0,
	 * 0_1, 1_0 and 1_1 present, columns 0 and 1 count 2 each and column 2 is empty, giving a 2x2
	 * container.
	 */
	public static SliceContainer loadSlicedImage(String pathPrefix, int zoomLevel) {
		Log.d(TAG,"loadSlicedImageAtPath entered");

		int maxHor = 0;
		int maxVer = 0;

		boolean cont = true;
		int cur_ver = 0;
		for(int i=0; i<MAX_HORIZONTAL_SLICES && cont; i++) {
			cur_ver = 0;
			for(int j=0; j<MAX_VERTICAL_SLICES; j++) {
				String fpath = pathPrefix + i + "_" + j + ".png";
				File f = new File(fpath);
				if (f.exists()) {
					Log.d(TAG,"loadSlicedImageAtPath file: " + fpath + " exists");
					cur_ver++;
				}
				else {
					Log.d(TAG,"loadSlicedImageAtPath file: " + fpath + " does not exists");
					if(j == 0) {
						cont = false;
					}
					if(cur_ver > maxVer) {
						maxVer = cur_ver;
					}
					break;
				}
			}

			// maxHor ends as the index of the first empty column, which equals the number of
			// columns found.
			if(i > maxHor) {
					maxHor = i;
			}
		}

		Log.d(TAG,"maxHor: " + maxHor + " maxVert: " + maxVer + " level: " + zoomLevel);

		SliceContainer sc = new SliceContainer(maxHor,maxVer,zoomLevel);
		// Paths are assigned for the full maxHor by maxVer rectangle, including slots in columns
		// that had fewer files.
		for(int i=0; i<maxHor; i++) {
			for(int j=0; j<maxVer; j++) {
				sc.setPath(pathPrefix + i + "_" + j + ".png", i, j);
			}
		}
		
		return sc;
	}
	
	public static MapContainer createTileSource(String pathPrefix, int width, int height){
	    return new FileTileSource(pathPrefix, width, height);
	}

	public static SlicedMapContainer loadSlicedMap(String pathPrefix, int width, int height) {
		SlicedMapContainer smc = new SlicedMapContainer(width, height);

		int levels = 0;
		List<SliceContainer> scs = new LinkedList<SliceContainer>();
		// Probes 1.0, 2.0, 4.0, 8.0 and 16.0 in order, stopping at the first missing directory.
		for(int i=1; i<=16; i*=2) {
			String bp = pathPrefix + "/" + i + ".0/";
			Log.d(TAG,"loadSlicedMap, listing zoom level, i: " + i + ".0");
			File f = new File(bp);
			if(f.exists()) {
				Log.d(TAG,"loadSlicedMap, file " + bp + " exists ");
				scs.add(loadSlicedImage(bp, i));
				levels++;
			}
			else {
				Log.d(TAG,"file " + bp + " does not exist ");
				break;
			}
		}

		Iterator<SliceContainer> it = scs.iterator();
		// Zoom levels are assigned in reverse order. With three directories, zl starts at 4, so
		// 1.0 gets 4, 2.0 gets 2 and 4.0 gets 1. With no directories, zl is 0 and the loop is
		// skipped.
		int zl = (int)Math.pow(2,levels-1);
		while(it.hasNext()) {
			SliceContainer sc = it.next();
			Log.d(TAG,"setting zoom level: " + zl);
			sc.setZoomLevel(zl);
			smc.addSlice(sc);
			zl /= 2;
		}
		// An empty container yields null, which makes loadMapSource fall back to the tile source.
		if(smc.getZoomLevels().size() > 0) {
			return smc;
		}

		return null;
	}
	
	public static MapContainer loadMapSource(String pathPrefix, int width, int height) {
	    SlicedMapContainer smc = loadSlicedMap(pathPrefix, width, height);
	    if (smc != null){
	        return smc;
	    }
	    return createTileSource(pathPrefix, width, height);        
	}
}
