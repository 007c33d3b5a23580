package com.ixtaren.android.app;

import android.app.Activity;
import android.os.Bundle;

import com.ixtaren.android.util.GoogleAnalyticsSessionManager;

/**
 * Base of every screen: creates the analytics session singleton that the screens use right after
 * super.onCreate.
 */
public class ApplicationActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		GoogleAnalyticsSessionManager.getInstance(getApplicationContext());
		super.onCreate(savedInstanceState);
	}
}
