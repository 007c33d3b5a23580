package com.ixtaren.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

/**
 * The screens a test starts, finished and destroyed after it, last first.
 */
public class Screens extends ExternalResource
{
	private final List<ActivityController<?>> mStarted = new ArrayList<>();

	public <T extends Activity> T start(Class<T> type, Intent intent)
	{
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		mStarted.add(controller);
		return controller.get();
	}

	/** Starts the screen the activity just opened, checking it is of the type. */
	public <T extends Activity> T next(Activity from, Class<T> type)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return start(type, intent);
	}

	/** Turns the device to landscape: a screen that does not handle that itself is created anew. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T turn(T activity)
	{
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		return (T)controllerOf(activity).configurationChange(landscape).get();
	}

	/** Recreates the screen with its saved state, as a configuration change does, and gives the new instance. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T recreate(T activity)
	{
		return (T)controllerOf(activity).recreate().get();
	}

	private ActivityController<?> controllerOf(Activity activity)
	{
		for (ActivityController<?> controller : mStarted)
		{
			if (controller.get() == activity)
			{
				return controller;
			}
		}
		throw new IllegalArgumentException("not started here");
	}

	@Override
	protected void after()
	{
		for (int i = mStarted.size() - 1; i >= 0; i--)
		{
			mStarted.get(i).get().finish();
			mStarted.get(i).pause().stop().destroy();
		}
	}
}
