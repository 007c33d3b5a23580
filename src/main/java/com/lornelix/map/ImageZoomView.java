package com.lornelix.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

class ImageZoomView extends View implements Observer {
    public ImageZoomView(Context context) {
        super(context);
    }

    public ImageZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The current tile source
     */
    protected MapContainer tileSource;
    
    /** The bitmap displayed by this view */
    protected Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private final Rect visibleRect = new Rect();
    private final Rect drawRect = new Rect();

    protected final ViewportState viewport = new ViewportState();
    
    protected ZoomState position;
    
    /**
     * Sets the bitmap to be drawn in this view
     * 
     * @param bitmap
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // bitmap must not be null. The viewport takes the bitmap size here; setTileSource and
        // onLayout replace it with the tile grid size.
        viewport.updateSizes(getWidth(), getHeight(), bitmap.getWidth(), bitmap.getHeight());
        viewport.notifyObservers();
        invalidate();
    }

    public void recycleSource() {
        if (tileSource != null) {
            tileSource.releaseTiles();
        }
    }
    
    /**
     * Sets the tile source
     * @param tileSource
     */
    public void setTileSource(MapContainer tileSource) {
        // Tiles of the old source are released before the swap. The new source must not be null,
        // because its columns and rows are read at once.
        if (this.tileSource != null) {
            this.tileSource.releaseTiles();
        }
        this.tileSource = tileSource;
        viewport.updateSizes(getWidth(), getHeight(), this.tileSource.getColumns(), this.tileSource.getRows());
        viewport.notifyObservers();
        invalidate();
    }
    
    /**
     * Set's the view's zoom position
     * @param position {@link ZoomState} to be used
     */
    public void setPosition(ZoomState position) {
        // Unregisters from the old state so that state no longer invalidates this view. position
        // must not be null.
        if (this.position != null) {
            this.position.deleteObserver(this);
        }
        this.position = position;
        this.position.addObserver(this);
        invalidate();
    }
    
    /** Return the current {@link ZoomState} */
    public ZoomState getPosition() {return position;}
    
    public ViewportState getViewport() {return viewport;}
    
    private MapBundle bundle;
    

    @Override
    protected void onDraw(Canvas canvas) {
        if(tileSource != null && position != null) {
            final float zoomLevel = viewport.getZoomLevel();
            // convert the dst rect to the coordinate system that the tile
            // source understands, this enables us to hit test between a view
            // and src's "tiles" and draw the tiles into the view.

            final int viewportWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            final int wHeight = getHeight() - getPaddingTop() - getPaddingBottom();

            // Drawing uses a buffer twice the padded view size. drawRect reaches a quarter of that
            // past each edge: a 400 px view without padding gives wWidth 800 and a drawRect 800 px
            // wide, starting 200 px left of getLeft().
            final int wWidth = 2 * viewportWidth;
            final int wHeightBuff  = 2 * wHeight;

            final int sWidth = tileSource.getColumns();
            final int sHeight = tileSource.getRows();
            

            final float x = position.getOffsetX();
            final float y = position.getOffsetY();

            // scaleX is screen pixels per source unit. With fitted 2, wWidth 800 and sWidth 100,
            // scaleX = 8, so visibleRect is 100 units wide and starts at x*100 - 50.
            final float scaleX = position.getFittedX(zoomLevel) * wWidth / sWidth * 0.5F;
            final float scaleY = position.getFittedY(zoomLevel) * wHeightBuff / sHeight * 0.5F;
            // visibleRect is the part of the tileSource that we want to draw.

            visibleRect.left = (int)(x * sWidth - (wWidth/(2 * scaleX)));
            visibleRect.top = (int)(y * sHeight - (wHeightBuff/(2 * scaleY)));
            visibleRect.right  = (int)(visibleRect.left + wWidth / scaleX);
            visibleRect.bottom = (int)(visibleRect.top + wHeightBuff / scaleY);

            // dst left and top need to be moved off the canvas
            drawRect.left = getLeft() - wWidth / 4 + getPaddingLeft();
            drawRect.top = getTop() - wHeightBuff / 4 + getPaddingTop();
            drawRect.right = getRight() + wWidth / 4 - getPaddingRight();
            drawRect.bottom = getBottom() + wHeightBuff / 4 - getPaddingBottom();

            // Cuts the part outside the source and moves the screen edge by the same amount times
            // scaleX, so tiles keep their screen position.
            if(visibleRect.left < 0 ) {
                drawRect.left += -visibleRect.left * scaleX;
                visibleRect.left = 0;
            }

            if(visibleRect.right > sWidth) {
                drawRect.right -= (visibleRect.right - sWidth)*scaleX;
                visibleRect.right = sWidth;
            }

            if(visibleRect.top < 0) {
                drawRect.top += -visibleRect.top * scaleY;
                visibleRect.top = 0;
            }

            if(visibleRect.bottom > sHeight) {
                drawRect.bottom -= (visibleRect.bottom - sHeight)*scaleY;
                visibleRect.bottom = sHeight;
            }

            // Areas outside the source stay opaque white.
            canvas.drawARGB(255, 255, 255, 255);
            tileSource.drawTiles(canvas, visibleRect, drawRect, position.getZoom(), paint);
        }
    }

    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(viewport != null) {
            if(tileSource != null) {
                int sWidth = tileSource.getColumns();
                int sHeight = tileSource.getRows();
    
                // Padding is excluded, matching the size onDraw uses.
                viewport.updateSizes(right - left - getPaddingLeft() - getPaddingRight(), bottom - top - getPaddingTop() - getPaddingBottom(), sWidth,
                        sHeight);
                viewport.notifyObservers();
            }
            
            // keep any attached views up to date (e.g. overlays, etc).
            viewport.notifyObservers();
        }

    }
    
    @Override
    public void update(Observable observable, Object data) {
        // Any change in the observed state redraws the view.
        invalidate();
    }
    

    public void setBundle(MapBundle mapBundle) {
        this.bundle = mapBundle;
        invalidate();
    }
    
    public MapBundle getBundle() {
        return bundle;
    }
        

}
