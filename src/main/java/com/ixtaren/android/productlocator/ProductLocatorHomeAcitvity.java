/*
 * Product locator home screen, where the user searches a store's products by typed text or by
 * voice. Pressing Done in the query field sends the text to openProductLocatorList, which opens
 * the list screen or warns about an empty query. The mic button toggles a voice panel and starts a
 * SpeechKit recognizer; the record button stops it or starts a new one. The shared listener
 * updates the panel as recording begins, ends or fails, and opens the speech results screen when
 * text comes back. mCurrentRecognizer is the one live recognizer: it is cancelled and cleared
 * before being replaced, on back and on destroy.
 */
package com.ixtaren.android.productlocator;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtaren.android.R;
import com.ixtaren.android.util.GoogleAnalyticsSessionManager;
import com.ixtaren.android.widget.ApplicationTextView;
import com.nuance.nmdp.speechkit.Prompt;
import com.nuance.nmdp.speechkit.Recognition;
import com.nuance.nmdp.speechkit.Recognizer;
import com.nuance.nmdp.speechkit.SpeechError;
import com.nuance.nmdp.speechkit.SpeechKit;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class ProductLocatorHomeAcitvity extends ProductLocatorBaseActivity {

	private ApplicationTextView mButtonRecord;
	private ImageView mProgress;
	private LinearLayout mProgressBox;
	private ApplicationTextView mButtonMic;
	private EditText mQuery;
	private SpeechKit mSpeechKit;
	private Recognizer mCurrentRecognizer;
	private Handler mHandler;
	private View mLineSeparator;
	/**
	 * Created when the activity object is constructed, before onCreate assigns the views it
	 * touches. Its callbacks only fire after a recognizer is started, by which time those fields
	 * are set.
	 */
	private Recognizer.Listener mListener = createListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.productlocator_home);

		if (storeName != null) {
			((TextView) findViewById(R.id.header_title)).setText(storeName);
		}

		mProgress = (ImageView) findViewById(R.id.progress_bar);
		mProgressBox = (LinearLayout) findViewById(R.id.progress_box);
		mButtonRecord = (ApplicationTextView) findViewById(R.id.button_record);
		mButtonMic = (ApplicationTextView) findViewById(R.id.button_mic);
		mLineSeparator = findViewById(R.id.line_separator);

		mQuery = (EditText) findViewById(R.id.query);

		mQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Returning false for Done reports the action as not consumed, so the default
				// editor handling also runs. Any other action is reported as handled.
				boolean keyEventHandled = true;

				//Submit search
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					v.clearFocus();
					openProductLocatorList(v.getText().toString());

					keyEventHandled = false;

				}
				return keyEventHandled;
			}
		});

		// Create and initialize a SpeechKit object
		mSpeechKit = SpeechKit.initialize(
				getApplication().getApplicationContext(),
				"YOUR_SPEECHKIT_APP_ID",
				"203.0.113.10",
				443, false,
				SpeechKitInfo.SpeechKitApplicationKey);

		// Connect to the SpeechKit server
		mSpeechKit.connect();


		Prompt beep = mSpeechKit.defineAudioPrompt(R.raw.beep);
		mSpeechKit.setDefaultRecognizerPrompts(beep, Prompt.vibration(100),
				null, null);
		// Create a Handler which the Recognizer will use to
		// schedule work on the main Activity thread.
		mHandler = new Handler();
		// Runs after setContentView so the banner view can be found in this layout.
		super.requestBanner();
		// Counting only on a fresh start pairs with onDestroy, which decrements only when
		// finishing. On a rotation, the old instance is not finishing and the new one has saved
		// state, so the session count is left unchanged.
		if (savedInstanceState == null) {
			GoogleAnalyticsSessionManager.getInstance()
			.incrementActivityCount();
			GoogleAnalyticsTracker.getInstance().trackPageView(
					"/Product Locator Filter Screen");
		}
	}

	protected void onDestroy() {
		super.onDestroy();

		if (isFinishing()) {
			GoogleAnalyticsSessionManager.getInstance()
			.decrementActivityCount();
		}
		// Cancel any speech that is being recorded and processed by this
		// Activity
		if (mCurrentRecognizer != null) {
			mCurrentRecognizer.cancel();
			mCurrentRecognizer = null;
		}
	}

	private Recognizer.Listener createListener() {
		return new Recognizer.Listener() {

			// The record button's selected state is the flag buttonRecordClicked reads as
			// "recording in progress".
			public void onRecordingBegin(Recognizer recognizer) {
				mButtonRecord
				.setText(R.string.productlocator_record_on);
				mButtonRecord.setVisibility(View.VISIBLE);
				mButtonRecord.setSelected(true);
				mProgressBox.setVisibility(View.GONE);
				mLineSeparator.setVisibility(View.VISIBLE);

				// This reschedules itself every 500 ms on mHandler while mCurrentRecognizer is
				// non-null, and stops once it is cleared.
				Runnable r = new Runnable() {

					public void run() {
						if (mCurrentRecognizer != null) {
							mHandler.postDelayed(this, 500);
						}
					}
				};
				r.run();

			}

			public void onRecordingDone(Recognizer recognizer) {
				System.out.println("recording done");
				mButtonRecord.setVisibility(View.GONE);
				mButtonRecord
				.setText(R.string.productlocator_record_off);
				mButtonRecord.setSelected(false);
				mProgressBox.setVisibility(View.VISIBLE);
				mLineSeparator.setVisibility(View.VISIBLE);

				// Start progress animation
				AnimationDrawable frameAnimation = (AnimationDrawable) mProgress
				.getBackground();
				// The progress image's background must be an AnimationDrawable, or this cast
				// fails. buttonMicClicked stops the same animation.
				frameAnimation.start();
			}

			// Any error
			public void onError(Recognizer recognizer, SpeechError error) {
				// The mic button being selected means the voice panel is open. In that case the
				// panel stays visible and an alert is shown; otherwise the panel is hidden without
				// a message.
				if (mButtonMic.isSelected()) {
					runOnUiThread(new Runnable() {
						public void run() {
							mButtonRecord.setVisibility(View.VISIBLE);
							mLineSeparator.setVisibility(View.VISIBLE);

							AlertDialog.Builder builder = new AlertDialog.Builder(
									ProductLocatorHomeAcitvity.this);
							builder.setMessage(
									"No results where found. Please try again.")
									.setCancelable(true)
									.setPositiveButton("Ok", null);
							AlertDialog alert = builder.create();
							alert.show();
						}

					});
				} else {
					mButtonRecord.setVisibility(View.GONE);
					mLineSeparator.setVisibility(View.GONE);
				}

				mButtonRecord
				.setText(R.string.productlocator_record_off);
				mButtonRecord.setSelected(false);
				mProgressBox.setVisibility(View.GONE);
				System.out.println("error");
			}

			public void onResults(Recognizer recognizer,
					Recognition results) {
				System.out.println("onResults");
				mButtonRecord.setVisibility(View.VISIBLE);
				mButtonRecord
				.setText(R.string.productlocator_record_off);
				mButtonRecord.setSelected(false);
				mProgressBox.setVisibility(View.GONE);
				mLineSeparator.setVisibility(View.VISIBLE);

				// With zero results the panel is reset but nothing opens. With two results, both
				// texts are copied in order and the results screen opens.
				int count = results.getResultCount();
				final List<String> res;
				if (count > 0) {
					res = new ArrayList<String>();
					for (int index = 0; index < count; index++) {
						res.add(results.getResult(index).getText());
					}

					// The result list is passed through a static field set before startActivity,
					// while the store identity goes through extras.
					ProductLocatorSpeechResultsActivity.results = res;
					Intent i = new Intent(ProductLocatorHomeAcitvity.this,
							ProductLocatorSpeechResultsActivity.class);
					i.putExtra("storeCode", storeCode);
					i.putExtra("storeName", storeName);

					startActivity(i);

				}
			}
		};
	}

	public void openProductLocatorList(String query) {
		// Only null and "" are refused; a query of spaces alone passes and is sent to the list
		// screen.
		if (query != null && !query.equals("")) {

			//Start product locator list activitiy
			Intent i = new Intent(ProductLocatorHomeAcitvity.this, ProductLocatorListActivity.class);
			i.putExtra("storeCode", storeCode);
			i.putExtra("storeName", storeName);
			i.putExtra("query", query);
			// Same time-seeded random "level" value as the banner's product details launch.
			i.putExtra("level", String.valueOf(new Random((new Date()).getTime()).nextInt(Integer.MAX_VALUE)));
			startActivity(i);
		}
		else {

			//Show alert dialoge
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("You have to type a search term before finding a product.")
			.setCancelable(true)
			.setPositiveButton("Ok", null);
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/** Indicate that the mic button has been pressed. */
	public void buttonMicClicked(View v) {

		//Mark mic button as tapped
		v.setSelected(!v.isSelected());

		// Any recognition in flight is cancelled on both toggle directions, so closing the panel
		// also abandons a pending result.
		if (mCurrentRecognizer != null) {
			System.out.println("cancel recog");
			mCurrentRecognizer.cancel();
			mCurrentRecognizer = null;
		}

		mButtonRecord.setSelected(false);
		mButtonRecord.setText(R.string.productlocator_record_off);
		mProgressBox.setVisibility(View.GONE);
		AnimationDrawable frameAnimation = (AnimationDrawable) mProgress
		.getBackground();
		frameAnimation.stop();

		if (v.isSelected() == false) {
			System.out.println("hides");
			mButtonRecord.setVisibility(View.GONE);
			mLineSeparator.setVisibility(View.GONE);
		} else {

			mButtonRecord.setVisibility(View.VISIBLE);
			mButtonRecord
			.setText(R.string.productlocator_record_on);
			mButtonRecord.setSelected(true);
			mLineSeparator.setVisibility(View.VISIBLE);


			// Opening the panel starts listening at once, without a separate tap on the record
			// button.
			mCurrentRecognizer = mSpeechKit.createRecognizer("dictation", 2, "en_US", mListener, mHandler);

			mCurrentRecognizer.start();

		}
	}

	public void onBackPressed() {
		if (mCurrentRecognizer != null) {

			// Cancelling before super.onBackPressed keeps the recognizer from calling back into a
			// screen that is being left.
			mCurrentRecognizer.cancel();
			mCurrentRecognizer = null;
		}

		super.onBackPressed();
	}

	/** Indicate that the record button has been pressed. */
	public void buttonRecordClicked(View v) {
		// Stop recording if it is running, otherwise start recording speech;
		// the Listener's callbacks report the outcome

		if (mButtonRecord.isSelected()) {

			// This only ends audio capture. The listener's onRecordingDone then shows the progress
			// box, and onResults or onError follows.
			mCurrentRecognizer.stopRecording();

			GoogleAnalyticsTracker.getInstance().trackEvent(
					"Product Locator Voice Recognition Screen",
					String.format("%s/%s",
							"Product Locator Voice Recognition Screen",
					"Stop Recording Tapped"), "", 1);
		} else {

			// A recognizer that is still live, for example one waiting on results, is cancelled
			// first, so its callbacks cannot mix with the new session's.
			if (mCurrentRecognizer != null) {
				mCurrentRecognizer.cancel();
				mCurrentRecognizer = null;
			}

			mCurrentRecognizer = mSpeechKit.createRecognizer(
					"dictation",
					2, "en_US", mListener,
					mHandler);
			mCurrentRecognizer.start();

			GoogleAnalyticsTracker.getInstance().trackEvent(
					"Product Locator Voice Recognition Screen",
					String.format("%s/%s",
							"Product Locator Voice Recognition Screen",
					"Start Recording Tapped"), "", 1);
		}
	}
}
