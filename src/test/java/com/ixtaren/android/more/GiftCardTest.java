/*
 * Tests gift card balances, reached from More's "Gift Card" button. Cards are typed into the rows
 * of a list whose position 0 is a header, so card i sits at position i+1. The button with id
 * botao_amarelo adds a row, and submit_button sends every number to the stub server. The details
 * screen lists one row per card, with its balance or "Invalid card", and shows the sum once the
 * total becomes visible. The helpers idle the main looper after every click, because the list's
 * changes are applied through posted work.
 */
package com.ixtaren.android.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtaren.android.R;
import com.ixtaren.android.Screens;
import com.ixtaren.android.TestServer;
import com.ixtaren.android.tab.MoreActivity;

/** Job: gift card balances, from More's Gift Card button. */
@RunWith(RobolectricTestRunner.class)
public class GiftCardTest
{
	@Rule
	public final Screens mScreens = new Screens();
	private GiftCardActivity mGift;
	private ListView mList;

	@Before
	public void setUp() throws Exception
	{
		TestServer.start();
		MoreActivity more = mScreens.start(MoreActivity.class, new Intent());
		TestServer.click(more, "Gift Card");
		mGift = mScreens.next(more, GiftCardActivity.class);
		mList = (ListView)mGift.findViewById(android.R.id.list);
	}

	@Test
	public void submitListsEachBalanceAndTheTotal()
	{
		type(0, "6006491234");
		// Each click of this button adds one more card row, so the next type() call finds its
		// input.
		click(R.id.botao_amarelo);
		type(1, "6006495678");
		click(R.id.botao_amarelo);
		// The last number is still in its focused input when Submit is tapped.
		type(2, "1111111111");
		// The third number has not left its input when Submit is tapped, so it is still read and
		// becomes row #3.
		click(R.id.submit_button);

		GiftCardDetailsActivity details = mScreens.next(mGift, GiftCardDetailsActivity.class);
		TestServer.idleUntil(() -> details.findViewById(R.id.total).getVisibility() == View.VISIBLE);
		ListView list = (ListView)details.findViewById(android.R.id.list);
		// The details adapter wraps headers and footers, so the wrapped count gives just the card
		// rows.
		assertEquals(3, ((HeaderViewListAdapter)list.getAdapter()).getWrappedAdapter().getCount());
		assertEquals("#1: $ 25.50", row(list.getChildAt(0)));
		assertEquals("#2: $ 10.00", row(list.getChildAt(1)));
		assertEquals("#3: Invalid card", row(list.getChildAt(2)));
		// An invalid card adds nothing to the total: 25.50 + 10.00 = 35.50.
		assertEquals("$ 35.50", ((TextView)details.findViewById(R.id.total_value)).getText().toString());
	}

	@Test
	public void submitReadsEachCardOnceTheListHasScrolled()
	{
		String[] numbers = {"6006491234", "6006495678", "6006490042", "1111111111", "6006490042", "6006495678", "6006491234"};
		for (int i = 0; i < numbers.length; i++)
		{
			if (i > 0)
			{
				// From the second card on, a row is added first. The first card uses the row the
				// screen starts with.
				click(R.id.botao_amarelo);
			}
			// Scrolls down to the new row and the buttons below it.
			mList.setSelection(i + 1);
			// The main looper is idled so the scroll is laid out before type() looks up the child.
			ShadowLooper.idleMainLooper();
			type(i, numbers[i]);
		}
		// This confirms that some rows are off screen, so Submit must read cards that are not laid
		// out.
		assertTrue("the list has scrolled", mList.getFirstVisiblePosition() > 1);
		click(R.id.submit_button);

		GiftCardDetailsActivity details = mScreens.next(mGift, GiftCardDetailsActivity.class);
		TestServer.idleUntil(() -> details.findViewById(R.id.total).getVisibility() == View.VISIBLE);
		ListView list = (ListView)details.findViewById(android.R.id.list);
		String[] balances = {"$ 25.50", "$ 10.00", "$ 100.25", "Invalid card", "$ 100.25", "$ 10.00", "$ 25.50"};
		for (int i = 0; i < balances.length; i++)
		{
			// getView with a null convertView builds each row fresh, so all seven are read even
			// when the details list lays out fewer.
			assertEquals("#" + (i + 1) + ": " + balances[i], row(list.getAdapter().getView(i, null, list)));
		}
		assertEquals(7, ((HeaderViewListAdapter)list.getAdapter()).getWrappedAdapter().getCount());
		// Duplicate numbers are each counted: 25.50 + 10.00 + 100.25 + 0 + 100.25 + 10.00 + 25.50
		// = 271.50.
		assertEquals("$ 271.50", ((TextView)details.findViewById(R.id.total_value)).getText().toString());
	}

	@Test
	public void deleteRemovesThatRow()
	{
		click(R.id.botao_amarelo);
		type(0, "6006491234");
		type(1, "6006495678");
		// Child 2 is the second card, because child 0 is the header and nothing has scrolled.
		View second = mList.getChildAt(2);
		second.findViewById(R.id.delete_symbol).performClick();
		// Tapping the delete symbol only reveals the row's delete button. The row goes only when
		// that button is tapped.
		assertEquals(View.VISIBLE, second.findViewById(R.id.delete_button).getVisibility());
		second.findViewById(R.id.delete_button).performClick();
		ShadowLooper.idleMainLooper();

		// One card is left. Its row is now at child 1, renumbered "#1:", and it keeps the first
		// number.
		assertEquals(1, ((HeaderViewListAdapter)mList.getAdapter()).getWrappedAdapter().getCount());
		View left = mList.getChildAt(1);
		assertEquals("#1:", ((TextView)left.findViewById(R.id.gift_card_position)).getText().toString());
		assertEquals("6006491234", ((EditText)left.findViewById(R.id.gift_card_input)).getText().toString());

		// With no row left Submit hides, and the next row brings it back.
		left.findViewById(R.id.delete_symbol).performClick();
		left.findViewById(R.id.delete_button).performClick();
		assertEquals(View.GONE, mGift.findViewById(R.id.submit_button).getVisibility());
		click(R.id.botao_amarelo);
		assertEquals(View.VISIBLE, mGift.findViewById(R.id.submit_button).getVisibility());
	}

	@Test
	public void submitWithNoNumberAsksForOne()
	{
		click(R.id.submit_button);
		assertEquals("Please, enter one valid giftcard",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(null, shadowOf(mGift).getNextStartedActivity());
	}

	private void click(int id)
	{
		mGift.findViewById(id).performClick();
		// Idling after the click runs whatever work the click posted, such as adding or removing a
		// row, before the next lookup.
		ShadowLooper.idleMainLooper();
	}

	/** Types into card i's input, on screen, as a user does: tap it, then type. */
	private void type(int i, String number)
	{
		// The child index is the card's list position, i+1, minus the first visible position. When
		// position 3 is first visible, card 4 is child 2.
		EditText input = (EditText)mList.getChildAt(i + 1 - mList.getFirstVisiblePosition()).findViewById(R.id.gift_card_input);
		// Focus comes first, as a user's tap would give it. Submit then reads the number while the
		// input still has focus.
		input.requestFocus();
		input.setText(number);
	}

	private static String row(View row)
	{
		return ((TextView)row.findViewById(R.id.gift_card_position)).getText() + " "
				+ ((TextView)row.findViewById(R.id.gift_card_value)).getText();
	}
}
