/*
 * Shows the balance of each gift card number handed over by the form, plus their sum. onCreate
 * reads the static number list and sends it as numbered request parameters through ResourceParser,
 * which parses the reply into Giftcards. On success the cards go to the adapter on the main thread
 * and the ConnectionView is hidden; on failure that view switches to an error state whose retry
 * button repeats the same request. The total is recomputed from the whole card list every time a
 * row is bound.
 */
package com.ixtaren.android.more;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtaren.android.R;
import com.ixtaren.android.app.MainActivity;
import com.ixtaren.android.model.Giftcard;
import com.ixtaren.android.model.Giftcards;
import com.ixtaren.android.util.GoogleAnalyticsSessionManager;
import com.ixtaren.android.util.ResourceParser;
import com.ixtaren.android.util.Utils;
import com.ixtaren.android.widget.ConnectionView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class GiftCardDetailsActivity extends MainActivity implements ConnectionView.ConnectionViewListener {

    /**
     * Must be set before this activity starts, since onCreate sends it straight to
     * validateCardNumbers; without it onCreate finishes. Cleared when finishing.
     */
    protected static ArrayList<String> mGiftCardDetailNumbers;
    /**
     * Sum of all balances, reset to zero and rebuilt by updateTotal on each call.
     */
    private double mTotal = 0f;
    private AmazingListView mListView;
    private GiftCardDetailsListAdapter mListAdapter;
    /**
     * Covers the list while the request is running or has failed; hidden after success.
     */
    private ConnectionView mConnectionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_gift_card_details);

        // The numbers are gone if the process was killed since they were handed over; the form
        // keeps them in its saved state.
        if (mGiftCardDetailNumbers == null) {
            finish();
            return;
        }

        // Header title
        TextView tv = (TextView) findViewById(R.id.header_title);
        tv.setText(R.string.more_gift_card_balance);

    	// Configurando a List
        mListView = (AmazingListView) findViewById(android.R.id.list);

        LinearLayout footerView = (LinearLayout) getLayoutInflater().inflate(R.layout.footer_gift_card_details_list, mListView, false);
        mListView.addFooterView(footerView);

        mListView.setAdapter(mListAdapter = new GiftCardDetailsListAdapter());

        mConnectionView = (ConnectionView) findViewById(R.id.connection_view);
        mConnectionView.setConnectionViewListener(this);
        validateCardNumbers();

        // Google Analytics tracking
        if (savedInstanceState == null) {
            // Increment activity count
            GoogleAnalyticsSessionManager.getInstance().incrementActivityCount();
    		GoogleAnalyticsTracker.getInstance().trackPageView("/Gift Card Detail Screen");
        }
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            // Decrement activity count
        	GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
        	// Cleared only on a real finish, so a recreation still finds the numbers it needs.
        	mGiftCardDetailNumbers = null;
        }
        super.onDestroy();
    }

    private void validateCardNumbers() {
        RequestParams params = new RequestParams();
        for (int i = 0; i < mGiftCardDetailNumbers.size(); i++) {
            // Numbers become parameters card0, card1, ... plus their count, e.g. ["11", "22"]
            // sends card0=11, card1=22, total=2.
            params.put("card" + i, mGiftCardDetailNumbers.get(i));
        }
        params.put("total", String.valueOf(mGiftCardDetailNumbers.size()));

        ResourceParser resourceParser = new ResourceParser();
        // Both callbacks touch views, so each posts its work with runOnUiThread.
        resourceParser.getResource("giftCards/getGiftCardByNumber", params, Giftcards.class, new ResourceParser.ResourceParserHandler() {
			@Override
			public void onSuccess(Object response) {
				final List<Giftcard> giftCards = ((Giftcards) response).getList();
        		// The list is assigned, the adapter notified and the connection view hidden on the
        		// UI thread, so a layout never sees the new list before the notification.
        		runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mListAdapter.mGiftCards = giftCards;
						mListAdapter.notifyDataSetChanged();
						mConnectionView.setVisibility(View.GONE);
					}
        		});
			}

			@Override
			public void onFailure(Throwable e) {
        		runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The error state offers retry, which reaches onRetryButtonClick.
						mConnectionView.setState(ConnectionView.State.ERROR);
					}
        		});
			}
		});
    }

    private void updateTotal() {
        // Reset before summing so repeated calls do not accumulate; balances 10.5 and 4.25 show "$
        // 14.75", and a null list shows "$ 0.00".
        mTotal = 0;
        if (mListAdapter.mGiftCards != null) {
            for (Giftcard giftcard : mListAdapter.mGiftCards) {
                mTotal += giftcard.getBalance();
            }
        }
        String totalValue = String.format("$ %.2f", mTotal);
        Utils.setViewText((TextView) findViewById(R.id.total_value), totalValue);
        // The total row stays hidden until the first row has been bound.
        findViewById(R.id.total).setVisibility(View.VISIBLE);
    }

    /**
     * ListAdapter
     */
    private class GiftCardDetailsListAdapter extends AmazingAdapter {
        /**
         * Null until the first successful reply; getCount then returns 0, so no rows are bound
         * before data arrives.
         */
        List<Giftcard> mGiftCards;

        @Override
        public int getCount() {
            return mGiftCards == null ? 0 : mGiftCards.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        protected void onNextPageRequested(int page) {
        }

        @Override
        protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
        }

        @Override
        public View getAmazingView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.more_gift_card_detail_item, parent, false);
            }

            String giftPosition = String.format("#%s:", String.valueOf(position + 1));
            Utils.setViewText((TextView) convertView.findViewById(R.id.gift_card_position), giftPosition);
            String value;
            // A balance of exactly zero is shown with the "invalid" string; any other value is
            // formatted to two decimals, e.g. 7.5 becomes "$ 7.50".
            if (mGiftCards.get(position).getBalance() == 0f) {
            	value = getString(R.string.more_gift_card_invalid);
            } else {
            	value = String.format("$ %.2f", mGiftCards.get(position).getBalance());
            }
            Utils.setViewText((TextView) convertView.findViewById(R.id.gift_card_value), value);
            // Called on every row bind, but it sums the whole list, so the shown total is the same
            // whichever row triggers it.
            updateTotal();

            return convertView;
        }

        @Override
        public void configurePinnedHeader(View header, int position, int alpha) {
        }

        @Override
        public int getPositionForSection(int section) {
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }

        @Override
        public Object[] getSections() {
            return null;
        }
    }

	@Override
	public void onRetryButtonClick(ConnectionView connectionView) {
		// Puts the view back into its processing state and reruns the request with the same
		// numbers.
		connectionView.setState(ConnectionView.State.PROCESSING);
		validateCardNumbers();
	};
}
