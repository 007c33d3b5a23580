package com.lornelix.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Markers whose tap opens a callout: a bubble above the item with its title and a chevron. Only
 * one callout is open at a time; a tap inside it is consumed, and MapView closes it on a tap
 * elsewhere, a floor change or when hidden. Subclasses add rows below the title.
 */
public abstract class CalloutOverlay<T extends OverlayItem> extends ItemizedOverlay<T> {
    private int openItem = -1;
    private final Rect bubble = new Rect();
    private int rowHeight;
    private int padding;
    private Drawable marker;
    private Drawable background;
    private Drawable chevron;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint();
    private MapView mapView;

    protected CalloutOverlay() {
        textPaint.setColor(Color.BLACK);
        fillPaint.setColor(Color.WHITE);
    }

    /**
     * The bubble's background (stretched over it; white when null) and the title's chevron.
     */
    public void setCalloutDrawables(Drawable background, Drawable chevron) {
        this.background = background;
        this.chevron = chevron;
    }

    @Override
    public void setDrawable(Drawable defaultDrawable) {
        marker = defaultDrawable;
        super.setDrawable(defaultDrawable);
    }

    protected CharSequence getTitle(int itemNo) {
        return get(itemNo).getTitle();
    }

    /**
     * Opens the callout of the tapped item.
     */
    @Override
    protected boolean onTap(int index) {
        openItem = index;
        resetRows();
        redraw();
        return true;
    }

    /**
     * Closes the callout; true if one was open.
     */
    public boolean dismiss() {
        boolean wasOpen = openItem >= 0;
        openItem = -1;
        bubble.setEmpty();
        resetRows();
        if (wasOpen) {
            redraw();
        }
        return wasOpen;
    }

    int getRowCount(int itemNo) {
        return 0;
    }

    float measureRow(int itemNo, int rowNo, Paint paint, int height) {
        return 0;
    }

    void drawRow(Canvas canvas, int itemNo, int rowNo, Rect row, Paint paint) {
    }

    void onRowTapped(int itemNo, int rowNo) {
    }

    void resetRows() {
    }

    /**
     * Baseline of one line of text in a row.
     */
    int baseline(Rect row, Paint paint) {
        return (int) (row.top + padding / 2 - paint.ascent());
    }

    /**
     * Overlays are drawn by the map's inner image view, so that view is the one redrawn.
     */
    void redraw() {
        if (mapView != null && mapView.getChildCount() > 0) {
            mapView.getChildAt(0).invalidate();
        }
    }

    @Override
    void draw(Canvas canvas, int level, MapView view) {
        super.draw(canvas, level, view);
        mapView = view;
        bubble.setEmpty();
        if (openItem < 0 || openItem >= size() || get(openItem).getPoint().getLevel() != level) {
            return;
        }
        T item = get(openItem);
        float density = view.getResources().getDisplayMetrics().density;
        padding = (int) (8 * density);
        textPaint.setTextSize(16 * density);
        rowHeight = (int) textPaint.getFontSpacing() + padding;
        CharSequence itemTitle = getTitle(openItem);
        String title = itemTitle != null ? itemTitle.toString() : "";
        int rows = getRowCount(openItem);
        int chevronWidth = chevron != null ? chevron.getIntrinsicWidth() + padding : 0;
        float width = textPaint.measureText(title) + chevronWidth;
        for (int i = 0; i < rows; i++) {
            width = Math.max(width, measureRow(openItem, i, textPaint, rowHeight));
        }
        Drawable itemMarker = item.getDrawable() != null ? item.getDrawable() : marker;
        int above = itemMarker != null ? itemMarker.getIntrinsicHeight() / 2 : 0;
        Point p = view.getTransformer().toScreenPoint(item.getPoint(), null);
        int w = (int) width + 2 * padding;
        int h = rowHeight * (rows + 1);
        bubble.set(p.x - w / 2, p.y - above - h, p.x - w / 2 + w, p.y - above);
        if (background != null) {
            background.setBounds(bubble);
            background.draw(canvas);
        } else {
            canvas.drawRect(bubble, fillPaint);
        }
        Rect row = new Rect(bubble.left + padding, bubble.top, bubble.right - padding, bubble.top + rowHeight);
        canvas.drawText(title, row.left, baseline(row, textPaint), textPaint);
        if (chevron != null) {
            int top = row.top + (rowHeight - chevron.getIntrinsicHeight()) / 2;
            chevron.setBounds(row.right - chevron.getIntrinsicWidth(), top, row.right, top + chevron.getIntrinsicHeight());
            chevron.draw(canvas);
        }
        for (int i = 0; i < rows; i++) {
            row.offset(0, rowHeight);
            drawRow(canvas, openItem, i, new Rect(row), textPaint);
        }
    }

    /**
     * A tap inside the open bubble is consumed (on a row, that row is tapped); otherwise the
     * markers are tested.
     */
    @Override
    boolean hitTest(GeoPoint point, int level, MapView view) {
        mapView = view;
        if (openItem >= 0 && !bubble.isEmpty()) {
            Point p = view.getTransformer().toScreenPoint(point, null);
            if (bubble.contains(p.x, p.y)) {
                int row = (p.y - bubble.top) / rowHeight - 1;
                if (row >= 0 && row < getRowCount(openItem)) {
                    onRowTapped(openItem, row);
                }
                return true;
            }
        }
        return super.hitTest(point, level, view);
    }
}
