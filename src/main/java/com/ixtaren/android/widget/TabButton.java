/*
 * A tab button with its text at the bottom centre and an optional icon above it. It uses a custom
 * font and the tab background, and its text turns light yellow when the tab is selected.
 */
package com.ixtaren.android.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;

import com.ixtaren.android.R;

public class TabButton extends ApplicationTextView {

    public TabButton(Context context) {
        super(context);

        // set style
        this.setGravity(Gravity.BOTTOM|Gravity.CENTER);
        // Top padding of 0.5 dp and bottom padding of 4 dp, each converted to pixels for the
        // screen density.
        this.setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, this.getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, this.getResources().getDisplayMetrics()));
        this.setFont(R.string.font_rockwell_bold);
        this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);

        // set colors
        int[][] states = new int[][] {
                new int[] {android.R.attr.state_pressed},
                new int[] {android.R.attr.state_focused},
                new int[] {android.R.attr.state_selected},
                new int[] {}
        };

        // Rows are matched in order, so a pressed or focused tab shows white even when it is also
        // selected.
        int[] colors = new int[] {
                Color.WHITE,
                Color.WHITE,
                Color.rgb(255, 238, 123),
                Color.WHITE
        };

        this.setTextColor(new ColorStateList(states, colors));

        // set background
        this.setBackgroundResource(R.drawable.bkg_tab);
    }

    public void setImageDrawable(Drawable drawable) {
        // setCompoundDrawables draws with the drawable's own bounds, so they are set here: 43 by
        // 40 pixels, with the icon placed above the text.
        drawable.setBounds(0, 0, 43, 40);
        this.setCompoundDrawables(null, drawable, null, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int strokeWidth = 1;
        Rect rect = new Rect();
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeWidth, this.getResources().getDisplayMetrics()));
        this.getLocalVisibleRect(rect);
    }

}
