/*
 * Tests sign-up for text coupons, reached from More's "NowWow Coupons" button. The form has a
 * phone field, a delivery-time spinner and an agreement box. fill() sets all three, and submit()
 * taps the button whose label is the submit string. Failed checks open an alert at once. Sign-ups
 * that pass go to the stub server, which appends the fields it received to
 * MoreArea.NOWWOW_SIGNUPS, a list shared across tests. Tests therefore note its size first and
 * read from that index.
 */
package com.ixtaren.android.more;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ixtaren.android.R;
import com.ixtaren.android.Screens;
import com.ixtaren.android.TestServer;
import com.ixtaren.android.tab.MoreActivity;
import com.ixtaren.android.widget.NoDefaultSpinner;
import com.ixtaren.stubserver.MoreArea;

/** Job: NowWow coupon sign-up, from More's NowWow Coupons button. */
@RunWith(RobolectricTestRunner.class)
public class NowWowTest
{
	@Rule
	public final Screens mScreens = new Screens();
	private NowWowCouponsActivity mNowWow;

	@Before
	public void setUp() throws Exception
	{
		TestServer.start();
		MoreActivity more = mScreens.start(MoreActivity.class, new Intent());
		TestServer.click(more, "NowWow Coupons");
		mNowWow = mScreens.next(more, NowWowCouponsActivity.class);
	}

	@Test
	public void signUpReachesTheServer()
	{
		int before = MoreArea.NOWWOW_SIGNUPS.size();
		fill("217-555-0199", 0, true);
		submit();
		TestServer.idleUntil(() -> alert().equals(mNowWow.getString(R.string.nowwow_submit_sucess)));
		// The new sign-up is the entry at the size noted before submitting.
		Map<String, String> signUp = MoreArea.NOWWOW_SIGNUPS.get(before);
		// The server receives the digits only. The dashes typed into the field do not arrive.
		assertEquals("2175550199", signUp.get("phoneNumber"));
		// Spinner index 0 is sent as the first delivery time.
		assertEquals("09:00 AM", signUp.get("deliverTime"));
	}

	@Test
	public void eachMissingFieldHasItsMessage()
	{
		// The form is empty, so the phone is the first thing checked.
		submit();
		assertEquals(mNowWow.getString(R.string.nowwow_phone_required), alert());
		// -1 leaves the spinner alone. These alerts are read without idling, so each refusal comes
		// from the screen itself, in the order phone, time, agreement.
		fill("217-555-01", -1, false);
		submit();
		assertEquals(mNowWow.getString(R.string.nowwow_phone_invalid), alert());
		fill("2175550199", -1, false);
		submit();
		assertEquals(mNowWow.getString(R.string.nowwow_time_required), alert());
		// A valid phone and time with the box unchecked leaves only the agreement to fail.
		fill("2175550199", 2, false);
		submit();
		assertEquals(mNowWow.getString(R.string.nowwow_agreement_required), alert());
	}

	@Test
	public void numberTheServerRefusesGivesTheError()
	{
		int before = MoreArea.NOWWOW_SIGNUPS.size();
		// Ten characters pass the screen's check, but they are not ten digits.
		fill("(217)55501", 1, true);
		submit();
		TestServer.idleUntil(() -> alert().equals(mNowWow.getString(R.string.nowwow_submit_error)));
		// The refused number must not be recorded by the server.
		assertEquals(before, MoreArea.NOWWOW_SIGNUPS.size());
	}

	private void fill(String phone, int time, boolean agree)
	{
		((EditText)mNowWow.findViewById(R.id.phone_number)).setText(phone);
		// A negative time means the spinner is not touched, keeping whatever state the screen gave
		// it.
		if (time >= 0)
		{
			((NoDefaultSpinner)mNowWow.findViewById(R.id.spinner)).setSelection(time);
		}
		((CheckBox)mNowWow.findViewById(R.id.check_option)).setChecked(agree);
	}

	private void submit()
	{
		TestServer.click(mNowWow, mNowWow.getString(R.string.submit));
	}

	private static String alert()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// An empty string is returned while no dialog exists, so idleUntil can poll with equals()
		// before any alert appears.
		return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
	}
}
