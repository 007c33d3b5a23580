/*
 * Lists options below a callout's title, one row per option. Every row hook goes through getLabel,
 * which reuses one LabelInfo per row position and refills its text from getOptionText on each
 * call. Only the highlight is kept between draws. CalloutOverlay calls resetRows when a callout
 * opens or is dismissed, so clearing labels there drops any highlight.
 */
package com.lornelix.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * A callout that also lists options (for example the products of a section) below its title, one
 * row each. A tapped row is highlighted and passed to onOptionSelected.
 */
public abstract class CalloutOptionOverlay<T extends OverlayItem> extends CalloutOverlay<T> {
    private final List<LabelInfo> labels = new ArrayList<LabelInfo>();
    private final Paint highlightPaint = new Paint();

    public CalloutOptionOverlay() {
        highlightPaint.setColor(0x40388cc3);
    }

    protected abstract int getOptionCount(int itemNo);

    protected abstract CharSequence getOptionText(int itemNo, int optionNo);

    protected void onOptionSelected(int itemNo, int optionNo) {
    }

    @Override
    int getRowCount(int itemNo) {
        return getOptionCount(itemNo);
    }

    LabelInfo getLabel(int itemNo, int optionNo) {
        // Labels are created on demand up to optionNo: asking for row 3 of an empty list adds
        // four.
        while (labels.size() <= optionNo) {
            labels.add(new LabelInfo());
        }
        LabelInfo label = labels.get(optionNo);
        label.setText(getOptionText(itemNo, optionNo));
        return label;
    }

    @Override
    float measureRow(int itemNo, int rowNo, Paint paint, int height) {
        return paint.measureText(String.valueOf(getLabel(itemNo, rowNo).getText()));
    }

    @Override
    void drawRow(Canvas canvas, int itemNo, int rowNo, Rect row, Paint paint) {
        LabelInfo label = getLabel(itemNo, rowNo);
        if (label.isHighlighted()) {
            canvas.drawRect(row, highlightPaint);
        }
        canvas.drawText(String.valueOf(label.getText()), row.left, baseline(row, paint), paint);
    }

    @Override
    void onRowTapped(int itemNo, int rowNo) {
        // Only the tapped row keeps a highlight; rows that have no label yet get none.
        for (int i = 0; i < labels.size(); i++) {
            labels.get(i).setHighlighted(i == rowNo);
        }
        onOptionSelected(itemNo, rowNo);
        redraw();
    }

    @Override
    void resetRows() {
        labels.clear();
    }
}
