/*
 * An ImageView that, when its scale type is MATRIX, scales its drawable evenly so that it covers
 * the area given by the measure specs.
 */
package com.ixtaren.android.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ApplicationImageView extends ImageView {
	
	public ApplicationImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ApplicationImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ApplicationImageView(Context context) {
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	
		Drawable d = getDrawable();
	
		if(d!=null && getScaleType() == ScaleType.MATRIX){
	
			// scale so the drawable covers the whole view
			
			float scaleX = (float)View.MeasureSpec.getSize(widthMeasureSpec) / (float)d.getIntrinsicWidth();
	
			float scaleY = (float)View.MeasureSpec.getSize(heightMeasureSpec) / (float)d.getIntrinsicHeight();
	
			// The larger factor is taken so both sides are covered: a 200x100 image in a 400x400
			// spec gives 2 and 4, so 4 is applied and the width spills over to 800.
			float scale = Math.max(scaleX, scaleY);
			
			Matrix m = new Matrix();
		
			m.setScale(scale, scale); 
								
			setImageMatrix(m);
		}
	} 
}
