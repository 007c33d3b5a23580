/*
 * Tests the screen that adds or edits a shopping list item from a list's details screen: an empty
 * name is refused, the plus and minus buttons set the count, a gallery photo is copied into an app
 * file, and on edit a camera thumbnail replaces the picture. Launched screens are built by hand:
 * next creates each add screen from the intent the details screen sent and pauses and stops
 * details behind it, and save restarts and resumes details once the add screen finishes.
 * GraphicsMode NATIVE gives the bitmaps made here real pixel data, so the compressed PNG has bytes
 * to compare.
 */
package com.ixtaren.android.shop;

import static com.ixtaren.android.TestServer.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixtaren.android.R;
import com.ixtaren.android.TestServer;
import com.ixtaren.android.model.ShoppingList;
import com.ixtaren.android.model.ShoppingListItem;

/** Job 3: adding an item (name, quantity, photo) to a list, and editing one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddListItemActivityTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Assigned in the test and finished and destroyed in close.
	 */
	private ActivityController<DetailsActivity> details;

	@After
	public void close()
	{
		details.get().finish();
		details.pause().stop().destroy();
	}

	private View row(int position)
	{
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView)details.get().findViewById(android.R.id.list);
		// Builds the row straight from the adapter with no reused view, so any position can be
		// read whether or not it is laid out.
		return list.getAdapter().getView(position, null, list);
	}

	/** Starts the add/edit screen the list screen asked for, while the list screen waits behind it. */
	private AddListItemAcitivty next()
	{
		Intent intent = shadowOf(details.get()).getNextStartedActivity();
		assertEquals(AddListItemAcitivty.class.getName(), intent.getComponent().getClassName());
		// Pausing and stopping details mirrors it going behind the add screen, as on a device.
		details.pause().stop();
		return Robolectric.buildActivity(AddListItemAcitivty.class, intent).setup().get();
	}

	/** Taps Save; the list screen comes back when the add screen has finished. */
	private void save(AddListItemAcitivty add)
	{
		click(add, "Save");
		// Save must finish the add screen; details is then restarted and resumed before its rows
		// are read.
		assertTrue(add.isFinishing());
		details.restart().resume();
	}

	/** Picks a photo source in the spinner; returns the request the screen sent. */
	private static ShadowActivity.IntentForResult pick(AddListItemAcitivty add, int position)
	{
		((Spinner)add.findViewById(R.id.spinner_photo)).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		// Spinner position 2 sends a gallery request (GET_CONTENT) and position 1 a camera request
		// (IMAGE_CAPTURE).
		return shadowOf(add).getNextStartedActivityForResult();
	}

	@Test
	public void addsItemsWithQuantityAndPhotoAndEditsThem() throws Exception
	{
		TestServer.start();
		long listId = ShoppingList.getAllShoppingLists(context).get(0).getId();
		details = Robolectric.buildActivity(DetailsActivity.class,
				new Intent(context, DetailsActivity.class).putExtra("list_id", listId).putExtra("list_name", "Default List")).setup();

		// the empty list's only row opens the add screen
		assertEquals("add list item", ((TextView)row(0).findViewById(R.id.text)).getText().toString());
		// On an empty list, row 0 is the add row, and tapping it starts the add screen.
		row(0).performClick();
		AddListItemAcitivty add = next();
		// Saving with no name shows an alert and leaves the add screen open for the name typed
		// next.
		click(add, "Save");
		assertEquals("Invalid name for list item", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		((EditText)add.findViewById(R.id.product_name)).setText("Apples");
		// The count starts at 1; plus, plus, minus gives 1 + 1 + 1 - 1 = 2.
		add.findViewById(R.id.select_qtd_plus_btn).performClick();
		add.findViewById(R.id.select_qtd_plus_btn).performClick();
		add.findViewById(R.id.select_qtd_minus_btn).performClick();
		save(add);
		assertEquals("Apples", ((TextView)row(0).findViewById(R.id.title_label)).getText().toString());
		assertEquals("2", ((TextView)row(0).findViewById(R.id.quantity_label)).getText().toString());

		// a photo from the gallery is copied into an app file
		click(details.get(), "add item");
		add = next();
		((EditText)add.findViewById(R.id.product_name)).setText("Pears");
		ShadowActivity.IntentForResult request = pick(add, 2);
		assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 320 by 240 PNG stands in for the picked image.
		Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The PNG bytes are served for the picked content URI, so the screen reads exactly these
		// bytes.
		shadowOf(context.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(add).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(View.VISIBLE, add.findViewById(R.id.photo).getVisibility());
		save(add);
		// Pears is second in the stored list, yet it is row 0 on the details screen, so screen
		// order differs from stored order.
		ShoppingListItem pears = ShoppingListItem.getAllItemsByList(listId, context).get(1);
		assertTrue(pears.getImage().startsWith("file:///"));
		// The saved file holds exactly the picked bytes, so the image is copied unchanged.
		assertArrayEquals(png.toByteArray(), Files.readAllBytes(new File(Uri.parse(pears.getImage()).getPath()).toPath()));
		assertEquals("Pears", ((TextView)row(0).findViewById(R.id.title_label)).getText().toString());
		assertNotNull(((ImageView)row(0).findViewById(R.id.async_image_view_image)).getDrawable());

		// edit: the name, the quantity and a new picture from the camera; the item stays in its list
		row(1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_edit).performClick();
		add = next();
		assertEquals("Apples", ((EditText)add.findViewById(R.id.product_name)).getText().toString());
		assertEquals("2", ((TextView)add.findViewById(R.id.select_qtd_ad_count)).getText().toString());
		((EditText)add.findViewById(R.id.product_name)).setText("Green Apples");
		// The loaded count 2 plus one tap gives 3.
		add.findViewById(R.id.select_qtd_plus_btn).performClick();
		request = pick(add, 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
		Bitmap thumbnail = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		thumbnail.eraseColor(Color.RED);
		// The camera result carries its thumbnail as the data extra, with no file URI.
		shadowOf(add).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
		save(add);
		List<ShoppingListItem> items = ShoppingListItem.getAllItemsByList(listId, context);
		// Still two items, so editing changes Apples in place instead of adding a new item.
		assertEquals(2, items.size());
		ShoppingListItem apples = items.get(0);
		assertEquals("Green Apples", apples.getName());
		assertEquals(3, apples.getQuantity());
		// The camera thumbnail was written to a non-empty file.
		assertTrue(new File(Uri.parse(apples.getImage()).getPath()).length() > 0);
		assertEquals("Green Apples", ((TextView)row(1).findViewById(R.id.title_label)).getText().toString());
		assertEquals("3", ((TextView)row(1).findViewById(R.id.quantity_label)).getText().toString());
	}
}
