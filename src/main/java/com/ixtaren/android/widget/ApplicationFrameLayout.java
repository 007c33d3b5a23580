/*
 * A FrameLayout that, once an Activity has been registered through the static setter, catches the
 * Back key before any input method sees it and sends a completed press to that Activity's
 * onBackPressed.
 */
package com.ixtaren.android.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

public class ApplicationFrameLayout extends FrameLayout {

	public ApplicationFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ApplicationFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ApplicationFrameLayout(Context context) {
		super(context);
	}

	/**
	 * Static, so one registered Activity serves every instance; while it is null, key events pass
	 * through unchanged.
	 */
	private static Activity mActivity = null;

	public static void setActivity(Activity activity) {
		mActivity = activity;
	}
  
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
      if ((mActivity != null) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
        KeyEvent.DispatcherState state = getKeyDispatcherState();
        if (state != null) {
          // Only the first down event starts tracking, so only an uncancelled up from that same
          // press triggers onBackPressed.
          if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getRepeatCount() == 0)) {
            state.startTracking(event, this);
            return true;
          } else if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled() && state.isTracking(event)) {
            mActivity.onBackPressed();
            return true;
          }
        }
      }
      return super.dispatchKeyEventPreIme(event);
    }
  }
