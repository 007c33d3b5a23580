/*
 * A row of text segments where at most one is selected at a time. setItems adds one button per
 * label and tags it with its position. A tap reads that tag and goes through
 * setSelectedSegmentIndex, which moves the selected state from the old child to the new one and
 * notifies the optional listener. The stored index is used as a child position, so it matches a
 * tag only while the buttons are the only children and were added in order.
 */
package com.ixtaren.android.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.ixtaren.android.R;

public class SegmentedControl extends LinearLayout implements View.OnClickListener {

    Context mContext;
    int mSelectedSegmentIndex;
    OnSegmentChangeListener mListener;

    public interface OnSegmentChangeListener {
        void onSegmentChangeListener(SegmentedControl sender, int tag);
    }

    public int getSelectedSegmentIndex() {
        return mSelectedSegmentIndex;
    }

    public OnSegmentChangeListener getOnSegmentChangeListener() {
        return mListener;
    }

    public void setOnSegmentChangeListener(OnSegmentChangeListener listener) {
        mListener = listener;
    }

    public SegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // -1 means no segment is selected yet, so the first selection has nothing to clear.
        mSelectedSegmentIndex = -1;
        setGravity(Gravity.CENTER);
        setOrientation(HORIZONTAL);
        setBackgroundResource(R.drawable.bkg_segment);
    }

    /**
     * Appends to any existing children, so a second call adds more segments after the old ones.
     * Backgrounds depend on position; a single item gets the left shape because i == 0 is checked
     * first.
     */
    public void setItems(String[] items) {

        int len = items.length;
        SegmentButton segment;

        for (int i = 0; i < len; i++) {
            segment = new SegmentButton(this.mContext);
            segment.setText(items[i]);
            segment.setTag(i);
            segment.setOnClickListener(this);

            if (i == 0)
                segment.setBackgroundResource(R.drawable.segment_left);
            else if (i == len - 1)
                segment.setBackgroundResource(R.drawable.segment_right);
            else
                segment.setBackgroundResource(R.drawable.segment_middle);

            this.addView(segment);
        }
    }

    /**
     * The listener fires on every call, including calls from code and a tap on the segment that is
     * already selected.
     */
    public void setSelectedSegmentIndex(int index) {
        if (mSelectedSegmentIndex != -1) {
            ((SegmentButton) this.getChildAt(mSelectedSegmentIndex)).setSelected(false);
        }

        ((SegmentButton) this.getChildAt(index)).setSelected(true);
        mSelectedSegmentIndex = index;

        if (this.mListener != null) {
            this.mListener.onSegmentChangeListener(this, index);
        }
    }

    @Override
    public void onClick(View v) {
        // The tag was set to the segment's index in setItems.
        int index = (Integer) v.getTag();
        this.setSelectedSegmentIndex(index);
    }

    /**
     * Text color depends on state. ColorStateList uses the first matching row, so a pressed,
     * focused or selected segment shows the yellow color and all others show white.
     */
    private class SegmentButton extends ApplicationTextView {

        public SegmentButton(Context context) {
            super(context);

            // set the color
            int[][] states = new int[][] {
                    new int[] {android.R.attr.state_pressed},
                    new int[] {android.R.attr.state_focused},
                    new int[] {android.R.attr.state_selected},
                    new int[] {}
            };

            int background = this.getResources().getColor(R.color.yellow);

            int[] colors = new int[] {
                    background,
                    background,
                    background,
                    Color.WHITE
            };

            this.setTextColor(new ColorStateList(states, colors));

            // other stuff
            this.setFont(R.string.font_rockwell_bold);
            this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            this.setShadowLayer(1, 0, 1, Color.BLACK);
            this.setGravity(Gravity.CENTER);

            // set the size
            int height = 33;
            Resources resources = this.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            // 33 dp converted to pixels, for example 66 px at a density of 2.0; the width wraps
            // the text.
            height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, metrics);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, height);
            this.setLayoutParams(params);
        }

    }
}
