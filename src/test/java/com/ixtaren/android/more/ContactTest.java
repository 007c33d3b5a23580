/*
 * Tests the contact screen reached from More's "Contact Us" button, with the stub server standing
 * in for the mail and tweet endpoints. setUp opens More, follows the button, and keeps the contact
 * screen and its text field. The email segment must start a chooser that wraps an ACTION_SEND to
 * the support address. Tweets are typed into the text field and sent with the "Tweet" button.
 * Their outcome is read from the latest toast and from SocialArea.STATUSES, which is shared across
 * tests. Because of that sharing, the tests compare against its last entry or its earlier size,
 * not its absolute contents.
 */
package com.ixtaren.android.more;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixtaren.android.R;
import com.ixtaren.android.Screens;
import com.ixtaren.android.TestServer;
import com.ixtaren.android.tab.MoreActivity;
import com.ixtaren.stubserver.SocialArea;

/** Job: contact by email or tweet, from More's Contact Us button. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest
{
	@Rule
	public final Screens mScreens = new Screens();
	private ContactActivity mContact;
	private EditText mText;

	@Before
	public void setUp() throws Exception
	{
		TestServer.start();
		MoreActivity more = mScreens.start(MoreActivity.class, new Intent());
		TestServer.click(more, "Contact Us");
		// The contact screen is built from the intent that More recorded when the button was
		// clicked.
		mContact = mScreens.next(more, ContactActivity.class);
		mText = (EditText)mContact.findViewById(R.id.text);
	}

	@Test
	public void emailOpensAChooserToSupport()
	{
		((ViewGroup)mContact.findViewById(R.id.segmented_control)).getChildAt(0).performClick();
		Intent chooser = shadowOf(mContact).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real send intent as its EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] {"support@groceryco.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void tweetReachesTwitterAndARepeatIsRefused()
	{
		String status = "@GroceryCo the contact screen says thanks for the fresh bread";
		tweet(status);
		// Sending is asynchronous, so the test idles until the success toast appears, and only
		// then reads the server's list.
		TestServer.idleUntil(() -> mContact.getString(R.string.tweet_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(status, SocialArea.STATUSES.get(SocialArea.STATUSES.size() - 1));
		// After a successful send, the field is reset to just the handle prefix, ready for the
		// next message.
		assertEquals("@GroceryCo ", mText.getText().toString());

		// Twitter refuses a duplicate status.
		tweet(status);
		// The same status is sent again. The server refuses the duplicate, and the screen shows
		// the error toast.
		TestServer.idleUntil(() -> mContact.getString(R.string.tweet_error).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void textTheRulesRefuseGetsItsMessage()
	{
		int sent = SocialArea.STATUSES.size();
		tweet("Hello, is the bakery open?");
		// Both refusals are asserted straight away without idling, so these checks run on the
		// screen before any request is made.
		assertEquals("Your message should be directed to @GroceryCo.", ShadowToast.getTextOfLatestToast());
		// An 11-character prefix plus 123 characters gives 134 characters, and the screen already
		// refuses that as too long.
		tweet("@GroceryCo " + "x".repeat(123));
		assertEquals("This message is too long for a tweet.", ShadowToast.getTextOfLatestToast());
		// The unchanged size shows that neither refused text reached the server.
		assertEquals(sent, SocialArea.STATUSES.size());
	}

	private void tweet(String text)
	{
		mText.setText(text);
		TestServer.click(mContact, "Tweet");
	}
}
