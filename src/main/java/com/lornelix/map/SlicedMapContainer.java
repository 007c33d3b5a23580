/*
 * Holds tile sets called slices, each at one zoom level, and draws the one matching the requested
 * zoom. drawTiles picks the slice with the highest level not above the request, lays its 256 px
 * tiles over a virtual map scaled relative to the highest level, shifts it so the source rectangle
 * lands on the destination, and draws each tile that meets the destination while recycling the
 * others. An OutOfMemoryError while loading a tile releases every slice's tiles and retries that
 * tile once.
 */
package com.lornelix.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.lornelix.logging.Log;

import java.util.ArrayList;
import java.util.List;

class SlicedMapContainer implements MapContainer {

   static final String TAG = "SlicedMapContainer";

   static final int TILE_WIDTH = 256;
   static final int TILE_HEIGHT = 256;
   /**
    * Slices in insertion order; getZoomLevels reports them in this order.
    */
   List<SliceContainer> slices = new ArrayList<SliceContainer>();
   /**
    * Grid size given at construction, independent of the slices.
    */
   int columns;
   int rows;
   private Paint fillPaint;
   private Paint strokePaint;

   class NormalizedRect {

      public float left;
      public float top;
      public float right;
      public float bottom;

      public NormalizedRect(float x1, float y1, float x2, float y2) {
         left = x1;
         top = y1;
         right = x2;
         bottom = y2;
      }
   }

   class Tile {

      public Rect bounds;
      public boolean loaded;
      public Bitmap bitmap;

      public Tile(Rect _bounds, boolean _loaded, Bitmap _bitmap) {
      }
   }

   public SlicedMapContainer(int _columns, int _rows) {
      this.columns = _columns;
      this.rows = _rows;
      fillPaint = new Paint();
      fillPaint.setARGB(100, 0, 100, 0);
      strokePaint = new Paint();
      strokePaint.setARGB(100, 0, 0, 0);
      strokePaint.setStyle(Paint.Style.STROKE);
   }

   @Override
   public int getColumns() {
      return this.columns;
   }

   @Override
   public int getRows() {
      return this.rows;
   }

   public List<Integer> getZoomLevels() {
      List<Integer> zoomLevels = new ArrayList<Integer>();
      for (SliceContainer slice : slices) {
         zoomLevels.add(slice.getZoomLevel());
      }
      Log.d(TAG, "returning " + zoomLevels);
      return zoomLevels;
   }

   /**
    * Highest slice level, but never below 1, also when there are no slices.
    */
   public int getMaxLevel() {
      int maxLevel = 1;
      for (SliceContainer slice : slices) {
         maxLevel = slice.getZoomLevel() > maxLevel ? slice.getZoomLevel() : maxLevel;
      }
      return maxLevel;
   }

   public void addSlice(SliceContainer slice) {
      slices.add(slice);
   }

   private static String describeRect(Rect rect) {
      if (rect == null) {
         return "null";
      }
      return "(" + rect.left + ":" + rect.top + "," + rect.right + ":" + rect.bottom + ")";
   }

   /**
    * Largest level not above zoom, e.g. levels 1, 2 and 4 with zoom 3 give 2; a zoom below every
    * level, or only level 0 slices, gives null and nothing is drawn.
    */
   private SliceContainer findSlice(float zoom) {
      SliceContainer maxSuppLevel = null;
      float maxSuppZoomLevel = 0;
      for (SliceContainer slice : slices) {
         if (maxSuppZoomLevel < Math.abs(slice.getZoomLevel())
               && zoom >= slice.getZoomLevel()) {
            maxSuppZoomLevel = slice.getZoomLevel();
            maxSuppLevel = slice;
         }
      }
      return maxSuppLevel;
   }

   @Override
   public void releaseTiles() {
      if (slices != null) {
         for (SliceContainer sc : slices) {
            sc.recycleAll();
         }
      }
      // Asks the VM to collect now, so freed bitmap memory can be reclaimed before a retry.
      System.gc();
   }

   public Rect getBitmapBounds(Bitmap bitmap) {
      return bitmap != null ? new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()) : null;
   }

   /**
    * Scales fractions by dRect's size and shifts by its origin, e.g. (0.25, 0, 0.5, 1) in (100, 0,
    * 500, 200) gives (200, 0, 300, 200); null if either argument is null.
    */
   public Rect denormalizeRect(NormalizedRect iRect, Rect dRect) {
      Rect retRect = null;

      Log.d(TAG, "mapRect entered, iRect: " + iRect + " dRect: "
            + describeRect(dRect));

      if (iRect != null && dRect != null) {
         int width = Math.abs(dRect.left - dRect.right);
         int height = Math.abs(dRect.top - dRect.bottom);
         float x1 = iRect.left * width;
         float y1 = iRect.top * height;
         float x2 = iRect.right * width;
         float y2 = iRect.bottom * height;

         retRect = new Rect((int) x1 + dRect.left, (int) y1 + dRect.top,
               (int) (x2 + dRect.left), (int) y2 + dRect.top);
      }

      Log.d(TAG, "mapRect entered, retRect: " + describeRect(retRect));
      return retRect;
   }

   /**
    * Divides iRect's edges by mRect's width and height without subtracting mRect's origin, e.g.
    * (50, 0, 100, 100) in a 200 by 100 rect gives (0.25, 0, 0.5, 1); null when mRect has zero
    * width or height.
    */
   public NormalizedRect normalizeRect(Rect iRect, Rect mRect) {
      NormalizedRect retNRect = null;

      float width = mRect.right - mRect.left;
      float height = mRect.bottom - mRect.top;
      if (width != 0 && height != 0) {
         float x1 = iRect.left / width;
         float y1 = iRect.top / height;
         float x2 = iRect.right / width;
         float y2 = iRect.bottom / height;
         retNRect = new NormalizedRect(x1, y1, x2, y2);
      }
      return retNRect;
   }

   @Override
   public void drawTiles(Canvas canvas, Rect srcRect, Rect dstRect, float zoomLevel, Paint p) {

      Rect mappedTile;
      SliceContainer slice = findSlice(zoomLevel);

      if (slice != null) {

         // The slice's virtual map is its tile count times 256, e.g. 4 columns give 1024 px.
         int virtScaledMapWidth = TILE_WIDTH * slice.getHorizontalCount();
         int virtScaledMapHeight = TILE_HEIGHT * slice.getVerticalCount();

         float srcRectWidth = srcRect.right - srcRect.left;
         float srcRectHeight = srcRect.bottom - srcRect.top;

         float dstRectWidth = dstRect.right - dstRect.left;
         float dstRectHeight = dstRect.bottom - dstRect.top;

         // work out the scaling we will apply for this slice
         int scaledWidth = (int) ((dstRectWidth / srcRectWidth) * ((getMaxLevel() * virtScaledMapWidth / slice.getZoomLevel())));
         // Each axis scales the slice's map to the top level's size, then by the
         // destination-to-source ratio; e.g. max level 4, slice level 2 and 4 rows give 1024 * 4 /
         // 2 = 2048, and that part is integer arithmetic.
         int scaledHeight = (int) ((dstRectHeight / srcRectHeight) * ((getMaxLevel() * virtScaledMapHeight / slice.getZoomLevel())));

         // work out the offset
         float leftOffset = (float) srcRect.left / (float) ((getMaxLevel() * virtScaledMapWidth / slice.getZoomLevel()));
         // The source origin as a fraction of that full size, e.g. a top of 512 in 2048 gives
         // 0.25.
         float topOffset = (float) srcRect.top / (float) ((getMaxLevel() * virtScaledMapHeight / slice.getZoomLevel()));
         int renderedTileCount = 0;
         for (int tiledx = 0; tiledx < slice.getHorizontalCount(); tiledx++) {
            float xpos = (float) tiledx / (float) slice.getHorizontalCount();
            float xwidth = 1 / (float) slice.getHorizontalCount();
            for (int tiledy = 0; tiledy < slice.getVerticalCount(); tiledy++) {
               float ypos = (float) tiledy / (float) slice.getVerticalCount();
               float yheight = 1 / (float) slice.getVerticalCount();
               NormalizedRect unmappedTileRect = new NormalizedRect(xpos, ypos, xpos + xwidth, ypos + yheight);

               // Tile edge = fraction times scaled size + destination origin - scaled offset, e.g.
               // column 1 of 4 with scaled width 1000, leftOffset 0.25 and left 0 spans 0 to 250.
               mappedTile = new Rect((int) ((unmappedTileRect.left * scaledWidth)
                     + dstRect.left - (scaledWidth * leftOffset)),
                     (int) ((unmappedTileRect.top * scaledHeight)
                     + dstRect.top - (scaledHeight * topOffset)),
                     (int) ((unmappedTileRect.right * scaledWidth)
                     + dstRect.left - (scaledWidth * leftOffset)),
                     (int) ((unmappedTileRect.bottom * scaledHeight)
                     + dstRect.top - (scaledHeight * topOffset)));


               // Only tiles that meet the destination are loaded; the rest are recycled.
               if (Rect.intersects(mappedTile, dstRect)) {
                  renderedTileCount += 1;
                  Bitmap b = null;
                  try {
                     b = slice.getBitmap(tiledx, tiledy);
                  } catch (OutOfMemoryError ome) {
                     // A second OutOfMemoryError in the retry is not caught.
                     releaseTiles();
                     b = slice.getBitmap(tiledx, tiledy);
                  }
                  // A null bitmap leaves its tile undrawn.
                  if (b != null) {
                     canvas.drawBitmap(b, getBitmapBounds(b), mappedTile, p);
                  }

               } else {
                  slice.recycle(tiledx, tiledy);
               }
            }
         }
      }
   }

}
