package com.ixtaren.android.shop;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtaren.android.R;
import com.ixtaren.android.app.MainActivity;
import com.ixtaren.android.model.ShoppingListItem;
import com.ixtaren.android.widget.SelectQuantity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Adds an item to a list (extra list_id) or edits one (extras item_id, and list_id -1).
 */
public class AddListItemAcitivty extends MainActivity
{
	/**
	 * The request codes tell onActivityResult whether data holds a camera bitmap (REQUEST_CAMERA)
	 * or a content uri to copy (any other code).
	 */
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_GALLERY = 2;

	private long mListId;
	private ShoppingListItem mItem;
	private String mImage;
	private SelectQuantity mSelectQuantity = new SelectQuantity();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_details_add_item);

		// list_id -1 (an edit) keeps the item's own list
		mListId = getIntent().getLongExtra("list_id", -1L);
		long itemId = getIntent().getLongExtra("item_id", -1L);

		TextView header = (TextView) findViewById(R.id.header_title);
		if (itemId > -1)
		{
			// An existing item fills the form, and its quantity is shown as at least 1, so a
			// stored 0 appears as 1.
			mItem = ShoppingListItem.getItem(itemId, this);
			mImage = mItem.getImage();
			header.setText("Edit item");
			((EditText) findViewById(R.id.product_name)).setText(mItem.getName());
			((TextView) findViewById(R.id.select_qtd_ad_count)).setText(String.valueOf(Math.max(1, mItem.getQuantity())));
		}
		else
		{
			mItem = new ShoppingListItem();
			header.setText("Add item");
		}
		// After recreation, for example a rotation, the saved path replaces the item's stored
		// image, so a photo picked before the restart is kept.
		if (savedInstanceState != null)
		{
			mImage = savedInstanceState.getString("image");
		}
		showPhoto();

		// position 0 only names the choice; the others ask the camera or the gallery for a picture
		final Spinner spinner = (Spinner) findViewById(R.id.spinner_photo);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				new String[] { "Choose a photo", "Take a picture", "Pick from gallery" });
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				if (position == 0)
				{
					return;
				}
				// Resetting to position 0 lets the same entry be picked again later, since the
				// listener fires only when the selection changes; the callback this reset causes
				// arrives with position 0 and returns at once.
				spinner.setSelection(0);
				try
				{
					if (position == 1)
					{
						startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
					}
					else
					{
						Intent i = new Intent(Intent.ACTION_GET_CONTENT);
						i.setType("image/*");
						startActivityForResult(i, REQUEST_GALLERY);
					}
				}
				catch (ActivityNotFoundException e)
				{
					Toast.makeText(AddListItemAcitivty.this, "No app can provide a photo.", Toast.LENGTH_LONG).show();
				}
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("image", mImage);
	}

	/**
	 * Copies the picture the camera (its thumbnail) or the gallery handed back into an app file.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null)
		{
			return;
		}
		// The current time in the name gives each picked photo a new file instead of overwriting
		// an earlier one.
		File file = new File(getFilesDir(), "item_" + System.currentTimeMillis() + ".jpg");
		try
		{
			OutputStream out = new FileOutputStream(file);
			try
			{
				// The camera intent carries no output uri, so its result is the small bitmap in
				// the data extra, compressed here as JPEG at quality 90.
				if (requestCode == REQUEST_CAMERA)
				{
					((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
				}
				else
				{
					InputStream in = getContentResolver().openInputStream(data.getData());
					byte[] buffer = new byte[8192];
					int n;
					// read returns -1 at the end of the stream, which ends the copy; each pass
					// moves up to 8192 bytes.
					while ((n = in.read(buffer)) > 0)
					{
						out.write(buffer, 0, n);
					}
					in.close();
				}
			}
			finally
			{
				out.close();
			}
			mImage = "file://" + file.getAbsolutePath();
			showPhoto();
		}
		catch (IOException e)
		{
			// The half-written file is removed, and mImage keeps its earlier value.
			file.delete();
			Toast.makeText(this, "Unable to read the photo.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shows the chosen photo, scaled down to about 256 pixels wide.
	 */
	private void showPhoto()
	{
		if (mImage == null || !mImage.startsWith("file://"))
		{
			return;
		}
		File file = new File(mImage.substring("file://".length()));
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(file, options);
		// The bounds-only pass reads just the size. A photo 1024 pixels wide then gets
		// inSampleSize 4 and decodes at 256 wide, while anything narrower than 512 gets 1 and
		// loads at full size.
		options.inSampleSize = Math.max(1, options.outWidth / 256);
		options.inJustDecodeBounds = false;
		ImageView photo = (ImageView) findViewById(R.id.photo);
		photo.setImageBitmap(decode(file, options));
		photo.setVisibility(View.VISIBLE);
	}

	private static Bitmap decode(File file, BitmapFactory.Options options)
	{
		try
		{
			InputStream in = new FileInputStream(file);
			try
			{
				return BitmapFactory.decodeStream(in, null, options);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public void minusAddButton(View v)
	{
		mSelectQuantity.minusAddButton(v);
	}

	public void plusAddButton(View v)
	{
		mSelectQuantity.plusAddButton(v);
	}

	/**
	 * Saves the item (a new one, or the edited one with its changes) and goes back to the list.
	 */
	public void onSaveClicked(View v)
	{
		String name = ((EditText) findViewById(R.id.product_name)).getText().toString();
		// Only completely empty text is refused, and the alert returns without saving.
		if (name.equals(""))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Invalid name for list item")
				.setCancelable(true)
				.setPositiveButton("Ok", null);
			builder.create().show();
			return;
		}

		if (mListId != -1)
		{
			mItem.setListId(mListId);
		}
		mItem.setName(name);
		mItem.setQuantity(Integer.valueOf(((TextView) findViewById(R.id.select_qtd_ad_count)).getText().toString()));
		mItem.setImage(mImage);

		// save reports success; on false the screen stays open with the entered values so the user
		// can try again.
		if (mItem.save(this))
		{
			finish();
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Error on save. Try Again")
				.setCancelable(true)
				.setPositiveButton("Ok", null);
			builder.create().show();
		}
	}
}
