/*
 * A text view with ellipsizing that can load a custom font named in XML through the textFont
 * attribute, or later through setFont.
 */
package com.ixtaren.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.ixtaren.android.R;

public class EllipsizingApplicationTextView extends EllipsizingTextView {

    /**
     * This constructor skips init, so the view keeps its default typeface until setFont is called.
     */
    public EllipsizingApplicationTextView(Context context) {
        super(context);
    }

    public EllipsizingApplicationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public EllipsizingApplicationTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ApplicationTextView);

        int fontResource = a.getResourceId(R.styleable.ApplicationTextView_textFont, 0);
        // A resource id of 0 means the attribute is unset.
        if (fontResource != 0) {
            setFont(fontResource);
        }

        a.recycle();
    }


    /* Setters */
    public void setFont(int fontResource) {
        // The string resource holds a file name, which is loaded from the fonts folder of the
        // app's assets; each call creates a new Typeface.
        Resources r = getResources();
        Typeface tf = Typeface.createFromAsset(r.getAssets(), "fonts/" + r.getString(fontResource));
        setTypeface(tf);
    }
}
