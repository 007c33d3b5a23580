/*
 * Keeps the most recently built application object in a static field so any code can fetch the
 * application context.
 */
package com.ixtaren.android;

import android.app.Application;
import android.content.Context;

public class IxtaRenApplication extends Application
{
	private static Application instance;
	
	public IxtaRenApplication()
	{
		super();
		instance = this;
	}
	
	
	public static Context getContext()
	{
		return instance.getApplicationContext();
	}
}
