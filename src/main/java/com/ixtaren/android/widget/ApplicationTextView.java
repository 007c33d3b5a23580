/*
 * A TextView that reads an optional textFont attribute naming a string resource, and loads the
 * font file with that name from the fonts folder of the app's assets.
 */
package com.ixtaren.android.widget;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixtaren.android.R;

public class ApplicationTextView extends TextView {
	
	/**
	 * Built from code with no attributes, so the default typeface stays until setFont is called.
	 */
	public ApplicationTextView(Context context) {
		super(context);
	}

	public ApplicationTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ApplicationTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ApplicationTextView);

		int fontId = a.getResourceId(R.styleable.ApplicationTextView_textFont, 0);
		if (fontId != 0) {
			setFont(fontId);
		}

		a.recycle();
	}
	
	public void setFont(int fontId) {
    	Resources res = getResources();
    	AssetManager assets = res.getAssets();
    	// Each call builds a new Typeface; a string resource holding "a.ttf", for example, loads
    	// fonts/a.ttf.
    	Typeface font = Typeface.createFromAsset(assets, "fonts/"+res.getString(fontId));
    	setTypeface(font);
	}
}
