package com.ixtaren.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.view.View;
import android.widget.ZoomButtonsController;

/**
 * Host setup, named in robolectric.properties for every run: Robolectric's own shadow of
 * ZoomButtonsController skips the real constructor, whose controls the indoor map's MapView uses,
 * so this makes the host run the framework's real constructor.
 */
@Implements(ZoomButtonsController.class)
public class RealZoomButtons
{
	@RealObject ZoomButtonsController real;

	@Implementation
	protected void __constructor__(View owner)
	{
		Shadow.invokeConstructor(ZoomButtonsController.class, real, ClassParameter.from(View.class, owner));
	}
}
