/*
 * Contract for a tiled map image: its grid size, drawing a source region at a zoom level, and
 * releasing tiles.
 */
package com.lornelix.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

interface MapContainer {

   public void releaseTiles();

   public int getColumns();

   public int getRows();

   void drawTiles(Canvas canvas, Rect srcRect, Rect dstRect, float zoomLevel, Paint p);
}
