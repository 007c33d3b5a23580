/*
 * Drives the app from its launcher entry to the home screen against the stub server, then reports
 * what home shows. The launcher activity is built from the package's launch intent. Its intro
 * video is ended by calling the completion listener directly. The intent that the intro starts
 * must name HomeActivity, and that intent builds the home screen. Once the offers arrive the test
 * checks that there are three, prints each offer's name, prints every button's label, writes a PNG
 * of the whole window, and takes home through the rest of its lifecycle.
 */
package com.ixtaren.android.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixtaren.android.R;
import com.ixtaren.android.TestServer;
import com.ixtaren.android.tab.HomeActivity;

/**
 * The launch job, and README's start: from the launcher the intro plays, then home shows the
 * offers. Prints what home shows and writes its screenshot to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest
{
	@Test
	public void introCompletesAndHomeShowsOffers() throws Exception
	{
		// The stub server has to be up before any screen is created, so that home's offer request
		// has something to answer it.
		TestServer.start();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.ixtaren.android");
		// The class is looked up by name from the launch intent's component, so the test starts
		// whichever activity the manifest marks as the launcher.
		Activity intro = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		VideoView video = (VideoView)((ViewGroup)intro.findViewById(android.R.id.content)).getChildAt(0);
		// Passing null as the player simulates the video ending. In response the intro records the
		// next activity it starts, which is read just below.
		shadowOf(video).getOnCompletionListener().onCompletion(null);

		Intent next = shadowOf(intro).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		// setup() takes the screen through create, start and resume, as a real launch would.
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, next).setup();
		HomeActivity home = controller.get();
		Gallery gallery = (Gallery)home.findViewById(R.id.gallery);
		// The offers arrive asynchronously. The gallery only becomes visible once they are in, so
		// its adapter count is not read until then.
		TestServer.idleUntil(() -> gallery.getVisibility() == View.VISIBLE);
		assertEquals(3, gallery.getAdapter().getCount());

		System.out.println("Home screen shows " + gallery.getAdapter().getCount() + " special offers:");
		for (int i = 0; i < gallery.getAdapter().getCount(); i++)
		{
			// A null convertView makes the adapter build a fresh cell for each offer, whether or
			// not the gallery has laid that offer out.
			View cell = gallery.getAdapter().getView(i, null, gallery);
			TextView name = (TextView)cell.findViewById(R.id.special_white_box_text);
			// The offer name is printed only when its white box is visible. For any other offer,
			// just the number is printed.
			System.out.println("  offer " + (i + 1) + (cell.findViewById(R.id.special_white_box).getVisibility() == View.VISIBLE
					? ": " + name.getText() : ""));
		}
		System.out.println("Buttons:");
		printButtons(home.getWindow().getDecorView());
		screenshot(home, new File("target/home.png"));

		home.finish();
		// The screen is already finishing, and these calls run its pause, stop and destroy
		// callbacks inside the test.
		controller.pause().stop().destroy();
	}

	/**
	 * Walks the view tree depth-first, in child order, printing each Button's label. A Button's
	 * own children are not visited.
	 */
	private static void printButtons(View view)
	{
		if (view instanceof Button)
		{
			System.out.println("  [" + ((Button)view).getText() + "]");
		}
		else if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
			{
				printButtons(((ViewGroup)view).getChildAt(i));
			}
		}
	}

	private static void screenshot(Activity activity, File file) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		// The decor view must already have a non-zero size from setup. NATIVE graphics mode makes
		// draw() produce real pixels rather than an empty bitmap.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// PNG is lossless, so the quality argument of 100 has no effect. The file path is
			// relative to the working directory, so the target folder must already exist.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getPath());
	}
}
