/*
 * Presents a contact screen whose segmented control offers email or Twitter, with a text box for
 * composing a tweet. The tweet button runs a few text checks and then hands the text to
 * SocialTwitter, whose listener callbacks post their results to the main thread. Choosing the
 * email segment opens a chooser for a prefilled send intent. The static mMessage keeps the draft
 * across a destroy that is not a finish. The analytics activity count is raised on a fresh
 * creation and lowered on a finishing destroy.
 */
package com.ixtaren.android.more;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.brirador.components.socialtwitter.DialogError;
import br.com.brirador.components.socialtwitter.SocialTwitter;
import br.com.brirador.components.socialtwitter.TwitterError;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtaren.android.R;
import com.ixtaren.android.app.MainActivity;
import com.ixtaren.android.util.GoogleAnalyticsSessionManager;
import com.ixtaren.android.widget.SegmentedControl;

public class ContactActivity extends MainActivity implements SegmentedControl.OnSegmentChangeListener {

    private SocialTwitter mSocialTwitter;
    private SegmentedControl mSegmentedControl;

    /**
     * Static so the draft outlives the activity instance when the system destroys and recreates
     * it; onDestroy fills it and onCreate reads it back.
     */
    private static String mMessage;
	EditText mText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.more_contact);

        // Header title
        TextView tv = (TextView) findViewById(R.id.header_title);
        tv.setText(R.string.more_contact_us);

        // Segmented Control
        mSegmentedControl = (SegmentedControl) findViewById(R.id.segmented_control);
        mSegmentedControl. setOnSegmentChangeListener(this);
        final String items[] = new String[] {" Email ", "Twitter"};
        mSegmentedControl.setItems(items);
        // Index 1 is the "Twitter" item, so the screen opens on the tweet form; onResume restores
        // the same selection.
        mSegmentedControl.setSelectedSegmentIndex(1);

        // Configurando o texto
    	mText = (EditText) findViewById(R.id.text);
        // An empty or null saved draft leaves whatever text the layout supplies.
        if (mMessage != null && mMessage.length() > 0) {
        	mText.setText(mMessage);
        }

        mSocialTwitter = new SocialTwitter(this);

        // Google Analytics tracking
        if (savedInstanceState == null) {
            // Increment activity count
            GoogleAnalyticsSessionManager.getInstance().incrementActivityCount();
    		// Reached only on a fresh creation, not a recreation, so this increment pairs with the
    		// single decrement in onDestroy when finishing.
    		GoogleAnalyticsTracker.getInstance().trackPageView("/Contact Us Screen");
        }
    }

    @Override
    protected void onDestroy() {
    	// isFinishing separates a final close, which drops the draft, from a destroy for
    	// recreation, which copies the current text into the static field.
    	if (isFinishing()) {
            // Decrement activity count
        	GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
        	mMessage = null;
    	} else {
    		mMessage = mText.getText().toString();
    	}
        super.onDestroy();
    }

    public void tweetBtnClicked(View view) {
    	GoogleAnalyticsTracker.getInstance().trackEvent(
    			"Contact Us Screen",
                String.format("%s/%s", "Contact Us Screen", "Send Tweet Button Tapped"),
                "",
                1);

    	// The checks run in this order and the first that fails shows a toast and sends nothing:
    	// more than 133 characters, then no mention of the required handle, then fewer than 8
    	// characters; a 140-character text without the mention is reported as too long.
    	if (mText.getText().length() > 133) {
        	Toast.makeText(this, "This message is too long for a tweet.", Toast.LENGTH_LONG).show();
        } else if (mText.getText().toString().indexOf("@GroceryCo") == -1) {
        	Toast.makeText(this, "Your message should be directed to @GroceryCo.", Toast.LENGTH_LONG).show();
        } else if (mText.getText().length() < 8) {
        	Toast.makeText(this, "Please type a valid message before sending us a tweet.", Toast.LENGTH_LONG).show();
        } else {
        	// Each callback that touches views posts its work with runOnUiThread, so it runs on
        	// the main thread whatever thread the library calls it from.
        	SocialTwitter.DialogListener tweetDialogListener = new SocialTwitter.DialogListener() {

				@Override
				public void onTwitterError(TwitterError e) {
					showErrorMessage();
				}

				@Override
				public void onError(DialogError e) {
					showErrorMessage();
				}

				@Override
				public void onComplete(Bundle values) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
				        	// After a successful tweet the box is reset to the handle plus a
				        	// space, so the next message already passes the mention check above.
				        	mText.setText("@GroceryCo ");
				        	Toast.makeText(ContactActivity.this, R.string.tweet_success, Toast.LENGTH_LONG).show();
						}
					});
				}

				@Override
				public void onCancel() {
					//Nothing to do
				}
				
				/**
				 * Used locally to display an error message indicating it wasn't
				 * possible to tweet.
				 */
				private void showErrorMessage() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
				        	Toast.makeText(ContactActivity.this, R.string.tweet_error, Toast.LENGTH_LONG).show();
						}
					});
				}

				// Raised by the library rather than by the length check above, and reported with a
				// dismissable dialog instead of a toast.
				@Override
				public void onMaxCharactersError() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
					        AlertDialog.Builder builder = new AlertDialog.Builder(ContactActivity.this);
					        builder.setMessage("Your tweet cannot have more than 140 characters.")
					               .setCancelable(true)
					               .setPositiveButton("Ok", null);
					        AlertDialog alert = builder.create();
					        alert.show();
				        }
					});
				}
			};

        	this.mSocialTwitter.tweet(mText.getText().toString(), tweetDialogListener);
        }
    }

	@Override
	public void onSegmentChangeListener(SegmentedControl segmentedControl, int index) {
		// Only index 0 does anything; selecting the Twitter segment needs no action because the
		// tweet form is always on screen.
		if (index == 0) {
			// Send mail
	        GoogleAnalyticsTracker.getInstance().trackEvent(
	    			"Contact Us Screen",
	                String.format("%s/%s", "Contact Us Screen", "Email Button Tapped"),
	                "",
	                1);

	        // A plain-text ACTION_SEND with subject and recipient extras, wrapped in a chooser so
	        // the user picks the mail app.
	        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Message from GroceryCo (Mobile App)");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@groceryco.example" });
			emailIntent.setType("text/plain");

			try {
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_LONG).show();
			}
		}
	}

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
    	// Puts the selection back on Twitter on every resume, so returning from the email chooser
    	// does not leave Email selected.
    	if (this.mSegmentedControl != null) {
    		this.mSegmentedControl.setSelectedSegmentIndex(1);
    	}
        super.onResume();
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Enter only hides the soft keyboard for the text box; the event still goes to super, so
		// it is not consumed.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(findViewById(R.id.text).getWindowToken(), 0);
		}
		return super.dispatchKeyEvent(event);
	}
}
