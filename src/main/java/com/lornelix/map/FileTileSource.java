/*
 * Draws one floor from a single image file, scaled into the width x height source space that
 * getColumns and getRows report. The bitmap is decoded on the first drawTiles call, in two passes:
 * the first reads only the file's size to choose a power-of-two sample size, and the second does
 * the real decode. releaseTiles frees the bitmap, and the next drawTiles decodes the file again.
 */
package com.lornelix.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A whole floor drawn from one image file. Its source space is width x height (the size the
 * bundle gives), whatever the file's own size; the image is read on first draw, subsampled
 * when it is large.
 */
class FileTileSource implements MapContainer {
    /**
     * Longest side, in pixels, allowed before the sample size is doubled again.
     */
    private static final int MAX_SIDE = 2048;

    private final String imagePath;
    private final int width;
    private final int height;
    private Bitmap bitmap;
    private final Rect scaledSrc = new Rect();

    public FileTileSource(String imagePath, int width, int height) {
        this.imagePath = imagePath;
        this.width = width;
        this.height = height;
    }

    @Override
    public int getColumns() {
        return width;
    }

    @Override
    public int getRows() {
        return height;
    }

    @Override
    public void drawTiles(Canvas canvas, Rect srcRect, Rect dstRect, float zoomLevel, Paint p) {
        if (bitmap == null) {
            bitmap = decode();
        }
        // A missing or unreadable file leaves the floor blank.
        if (bitmap == null) {
            return;
        }
        // Source coordinates are mapped to the decoded bitmap's pixels: with width 4000 and a
        // bitmap decoded to 2000 px wide, sx is 0.5, so a source left of 1000 becomes 500.
        float sx = (float) bitmap.getWidth() / width;
        float sy = (float) bitmap.getHeight() / height;
        scaledSrc.set((int) (srcRect.left * sx), (int) (srcRect.top * sy),
                (int) (srcRect.right * sx), (int) (srcRect.bottom * sy));
        canvas.drawBitmap(bitmap, scaledSrc, dstRect, p);
    }

    private Bitmap decode() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(options);
        int sample = 1;
        // Doubles the sample size until both sides fit: for a 5000 x 3000 file, 5000/2 is still
        // over 2048 but 5000/4 is 1250, so the sample size is 4.
        while (options.outWidth / sample > MAX_SIDE || options.outHeight / sample > MAX_SIDE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return decode(options);
    }

    private Bitmap decode(BitmapFactory.Options options) {
        try {
            InputStream input = new FileInputStream(imagePath);
            try {
                return BitmapFactory.decodeStream(input, null, options);
            } finally {
                input.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void releaseTiles() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
