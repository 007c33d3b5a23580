/*
 * Adds a check box to each option row of CalloutOptionOverlay. getLabel reads each row's checked
 * state from isOptionChecked on every call, so drawing always shows the subclass's current state.
 * measureRow and drawRow reserve one row height at the left for the box. A tap reports the flipped
 * state before the parent highlights the row and redraws.
 */
package com.lornelix.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * A callout whose option rows carry a check box (filled when checked). Tapping a row flips it
 * through onOptionChanged.
 */
public abstract class CalloutCheckableOptionOverlay<T extends OverlayItem> extends CalloutOptionOverlay<T> {
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CalloutCheckableOptionOverlay() {
        boxPaint.setColor(0xff555555);
        boxPaint.setStrokeWidth(2);
    }

    protected abstract boolean isOptionChecked(int itemNo, int optionNo);

    protected abstract void onOptionChanged(int itemNo, int optionNo, boolean checked);

    @Override
    LabelInfo getLabel(int itemNo, int optionNo) {
        LabelInfo label = super.getLabel(itemNo, optionNo);
        label.setChecked(isOptionChecked(itemNo, optionNo));
        return label;
    }

    @Override
    float measureRow(int itemNo, int rowNo, Paint paint, int height) {
        // The extra width is one row height, the same square column drawRow skips before the text.
        return super.measureRow(itemNo, rowNo, paint, height) + height;
    }

    @Override
    void drawRow(Canvas canvas, int itemNo, int rowNo, Rect row, Paint paint) {
        // The box is three fifths of the row height and centred vertically: a 40 px row gives a 24
        // px box starting 8 px below the row top.
        int size = row.height() * 3 / 5;
        int top = row.top + (row.height() - size) / 2;
        Rect box = new Rect(row.left, top, row.left + size, top + size);
        boxPaint.setStyle(getLabel(itemNo, rowNo).isChecked() ? Paint.Style.FILL : Paint.Style.STROKE);
        canvas.drawRect(box, boxPaint);
        super.drawRow(canvas, itemNo, rowNo, new Rect(row.left + row.height(), row.top, row.right, row.bottom), paint);
    }

    @Override
    void onRowTapped(int itemNo, int rowNo) {
        // The new state is the opposite of the one read back from the subclass; the box shows it
        // after the redraw that super.onRowTapped requests.
        onOptionChanged(itemNo, rowNo, !isOptionChecked(itemNo, rowNo));
        super.onRowTapped(itemNo, rowNo);
    }
}
