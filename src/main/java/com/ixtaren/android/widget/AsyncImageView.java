/*
 * A frame that stacks a progress placeholder under an ApplicationImageView and shows an image
 * fetched from a URL, keeping a copy in the app's files directory under a name made from a hash of
 * the URL. loadImage shows the cached file at once when it exists. Otherwise it starts a
 * background download that writes the file, then posts back to the UI thread to decode and show
 * it. setImageURL must run before loadImage, because it sets both the URL and the cache name. The
 * listener hears of each successful display.
 */
package com.ixtaren.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;

import com.ixtaren.android.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AsyncImageView extends FrameLayout {
	
	private static final String TAG = AsyncImageView.class.getSimpleName();

	private Context mContext;
	private View mPlaceHolder;
	private ApplicationImageView mImageView;
	/**
	 * Holds only the latest download; cancel flags it and drops the reference, but its thread
	 * still runs to the end of the transfer.
	 */
	private DownloadImageTask mDownloadTask;
	/**
	 * Derived from mImageUrl by setImageURL, and null exactly when the URL is null.
	 */
	private String mCachedImageFileName;
	private String mImageUrl;
	private AsyncImageViewListener listener;

	public View getPlaceHolder() {
		return mPlaceHolder;
	}

	/**
	 * Index 0 puts the placeholder first in drawing order, under the image view.
	 */
	public void setPlaceHolder(View placeHolder) {
		if (mPlaceHolder != null) {
			removeView(mPlaceHolder);
		}
		mPlaceHolder = placeHolder;
		addView(mPlaceHolder, 0);
	}

	public ImageView getImageView() {
		return mImageView;
	}
	
	public String getImageUrl() {
		return mImageUrl;
	}

	public void setImageURL(String imageUrl) {
		if (imageUrl != null) {
			// The characters :/?&= and % are left as they are so the URL structure and any escapes
			// it already holds survive, while other characters are escaped. The encoded form is
			// what gets hashed.
			mImageUrl = Uri.encode(imageUrl, ":/?&=%");
			// The name is cache_ followed by the hex digest of the encoded URL and .jpg, so equal
			// URLs share one cache file.
			mCachedImageFileName = String.format("cache_%s.jpg",
					md5(mImageUrl));
			Log.d(TAG, "Image filename: " + mCachedImageFileName);
		} else {
			mImageUrl = imageUrl;
			mCachedImageFileName = null;
			mImageView.setImageBitmap(null);
		}
		Log.d(TAG, "URL image: " + mImageUrl);
	}

	public String getCacheImageFileName() {
		return mCachedImageFileName;
	}
	
	public void setAsyncImageViewListener(AsyncImageViewListener listener) {
		this.listener = listener;
	}
	
	public AsyncImageViewListener getAsyncImageViewListener()  {
		return listener;
	}

	/**
	 * A cancelled task still finishes writing its file, so a later loadImage may find that image
	 * in the cache.
	 */
	public void cancel() {
		if (mDownloadTask != null) {
			mDownloadTask.mCancel = true;
			mDownloadTask = null;
		}
		mPlaceHolder.setVisibility(View.INVISIBLE);
	}

	public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public AsyncImageView(Context context) {
		super(context);
		init(context, null);
	}

	public void setScaleType(ScaleType scale) {
		mImageView = (ApplicationImageView) this.findViewById(R.id.async_image_view_image);
		mImageView.setScaleType(scale);
	}

	/**
	 * Picks the dark or light layout from the darkTheme attribute; both layouts must hold a
	 * ProgressBar with android.R.id.progress and an ApplicationImageView with
	 * async_image_view_image, or the casts and later calls fail.
	 */
	private void init(Context context, AttributeSet attrs) {
		mContext = context;
		boolean darkTheme = false;
		
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AsyncImageView);
			darkTheme = a.getBoolean(R.styleable.AsyncImageView_darkTheme, false);
		}

		if (darkTheme) {
			LayoutInflater.from(context).inflate(R.layout.async_image_view_dark, this, true);
		} else {
			LayoutInflater.from(context).inflate(R.layout.async_image_view, this, true);
		}
		
		mPlaceHolder = (ProgressBar) this.findViewById(android.R.id.progress);
		mImageView = (ApplicationImageView) this.findViewById(R.id.async_image_view_image);

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AsyncImageView);

			// A missing attribute yields 8, which, like 0, selects MATRIX, the mode in which
			// ApplicationImageView scales to cover; values outside 0 to 8 keep the layout's own
			// scale type.
			int scaleType = a.getInt(R.styleable.AsyncImageView_scaleType, 8);

			switch (scaleType) {
			case 0:
				mImageView.setScaleType(ScaleType.MATRIX);
				break;
			case 1:
				mImageView.setScaleType(ScaleType.FIT_XY);
				break;
			case 2:
				mImageView.setScaleType(ScaleType.FIT_START);
				break;
			case 3:
				mImageView.setScaleType(ScaleType.FIT_CENTER);
				break;
			case 4:
				mImageView.setScaleType(ScaleType.FIT_END);
				break;
			case 5:
				mImageView.setScaleType(ScaleType.CENTER);
				break;
			case 6:
				mImageView.setScaleType(ScaleType.CENTER_CROP);
				break;
			case 7:
				mImageView.setScaleType(ScaleType.CENTER_INSIDE);
				break;
			case 8:
				mImageView.setScaleType(ScaleType.MATRIX);
				break;
			}

			a.recycle();
		}
	}

	/**
	 * Does nothing while the URL is null.
	 */
	public void loadImage() {
		if (mImageUrl != null) {
			if (this.imageExists()) {
				this.loadLocalImage();
			} else {
				// Cancels any earlier download first, so its result is not posted over this one's.
				cancel();
				
				mImageView.setVisibility(View.INVISIBLE);
				mPlaceHolder.setVisibility(View.VISIBLE);
								
				mDownloadTask = new DownloadImageTask(mImageUrl, mCachedImageFileName);
				Thread thread = new Thread(mDownloadTask);
				thread.start();
			}
		}
	}

	private boolean imageExists() {
		File theFile = mContext.getFileStreamPath(mCachedImageFileName);
		return theFile.exists();
	}

	/**
	 * Runs on the UI thread, either directly or posted by a download; if the file can't be opened,
	 * the views stay as they are and the listener is not called.
	 */
	private void loadLocalImage() {
		BitmapDrawable bitmap = null;

		try {
			InputStream inStream = mContext.openFileInput(mCachedImageFileName);
			try {
				bitmap = new BitmapDrawable(inStream);
			} finally {
				inStream.close();
			}
		} catch (Exception ex) {
			System.out.println("Couldn't load image from cache");
		}

		if (bitmap != null) {
			mImageView.setImageDrawable(bitmap);
			mPlaceHolder.setVisibility(View.INVISIBLE);
			mImageView.setVisibility(View.VISIBLE);
			if (listener != null) {
				listener.onImageLoaded(this);
			}
		}
		
		postInvalidate();
	}

	/**
	 * Keeps its own copies of the URL and file name, so later setImageURL calls don't change what
	 * it fetches or where it writes.
	 */
	private class DownloadImageTask implements Runnable {
		private String mImageUrl;
		private String mCachedImageFileName;
		/**
		 * Set on the UI thread by cancel; checked before the transfer and again before the result
		 * is posted.
		 */
		private boolean mCancel = false;

		public DownloadImageTask(String imageUrl, String cachedImageFileName) {
			this.mImageUrl = imageUrl;
			this.mCachedImageFileName = cachedImageFileName;
		}

		@Override
		public void run() {
			if (!mCancel) {
				try {
				    URL url = new URL(mImageUrl);
				    InputStream is = url.openStream();
				    try {
				    	saveImageLocally(is);
				    } finally {
				    	is.close();
				    }
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					// A download cut short leaves a partial file, which imageExists would take for
					// the image from then on.
					mContext.deleteFile(mCachedImageFileName);
				}
				// Posted even after an error; loadLocalImage then finds no file and leaves the
				// views alone, so the placeholder stays visible.
				if (!mCancel) {
					post(new Runnable() {
						@Override
						public void run() {
							loadLocalImage();
						}
					});
				}
			}
		}

		/**
		 * Copies the stream in 4096-byte chunks into the cache file, replacing any file of that
		 * name.
		 */
		private void saveImageLocally(InputStream inStream) throws IOException {
			FileOutputStream fileOutputStream = mContext.openFileOutput(mCachedImageFileName, Context.MODE_WORLD_READABLE);					
			BufferedOutputStream outStream = new BufferedOutputStream(fileOutputStream);
			 
			int bytesRead = 0;
			byte[] buffer = new byte[4096]; 
			
			try {
				while ((bytesRead = inStream.read(buffer)) != -1) {
		             outStream.write(buffer, 0, bytesRead);
				}
				
				outStream.flush();
			} finally {
				outStream.close();
				fileOutputStream.close();
			}

		}
	}

	/**
	 * Hex-encodes each digest byte with Integer.toHexString, and returns an empty string when MD5
	 * is unavailable.
	 */
	private String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++)
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Called on the UI thread after an image is shown, whether it came from the cache or from a
	 * download.
	 */
	public interface AsyncImageViewListener {
		public void onImageLoaded(AsyncImageView view);
	}
}
