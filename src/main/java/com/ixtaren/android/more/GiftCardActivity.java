/*
 * Collects gift card numbers in an editable list, one row per card, between an inflated header and
 * footer, and forwards the non-blank numbers to GiftCardDetailsActivity. Two parallel lists hold
 * the state per card: the typed number and whether the row's delete button is shown; they share
 * length and index order and are saved in the instance state. A row's text reaches its list entry
 * when the input loses focus, and updateGiftCardsList copies the visible rows again before a
 * submit. Because the header occupies list position 0, each method that maps a row view to a card
 * subtracts one. Adding and deleting rows keeps the submit button's visibility in step with an
 * empty or non-empty list.
 */
package com.ixtaren.android.more;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.foound.widget.AmazingAdapter;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ixtaren.android.R;
import com.ixtaren.android.app.MainActivity;
import com.ixtaren.android.util.GoogleAnalyticsSessionManager;
import com.ixtaren.android.util.Utils;

import java.util.ArrayList;

public class GiftCardActivity extends MainActivity {

    /**
     * Card numbers in row order, where "" marks a blank row; kept the same length as
     * mGiftCardShowDelete.
     */
    private ArrayList<String> mGiftCardNumbers;
    /**
     * View.VISIBLE or View.GONE per row for the delete button, so a recycled row view can be put
     * back into the right state when bound.
     */
    private ArrayList<Integer> mGiftCardShowDelete;
    private ListView mListView;
	private GiftCardListAdapter mListAdapter;
	/**
	 * Set by deleteGiftCard so that the next focus-change callback skips writing text back, since
	 * an input's tag can still hold an index from before the removal; that callback clears it.
	 */
	private static boolean hasDeleted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_gift_card);

        // Header title
        TextView tv = (TextView) findViewById(R.id.header_title);
        tv.setText(R.string.more_gift_card_balance);

    	// Restaura valores
    	if (savedInstanceState != null) {
    		// Restores both lists under the same keys that onSaveInstanceState writes.
    		this.mGiftCardNumbers = savedInstanceState.getStringArrayList("card_numbers");
    		this.mGiftCardShowDelete = savedInstanceState.getIntegerArrayList("card_delete_button");
    	} else {
            this.mGiftCardNumbers = new ArrayList<>();
            this.mGiftCardShowDelete = new ArrayList<>();
            // A fresh screen starts with one blank row with its delete button hidden.
            this.mGiftCardNumbers.add("");
            this.mGiftCardShowDelete.add(View.GONE);
    	}

    	// Configurando a List
        mListView = (ListView) findViewById(android.R.id.list);

        // The header takes list position 0, which is why row positions are reduced by one
        // elsewhere.
        TextView headerView = (TextView) getLayoutInflater().inflate(R.layout.header_gift_card_list, null);
        mListView.addHeaderView(headerView);

        // Inflated with the list as parent only for layout parameters; false leaves attaching to
        // addFooterView.
        LinearLayout footerView = (LinearLayout) getLayoutInflater().inflate(R.layout.footer_gift_card_list, mListView, false);
        mListView.addFooterView(footerView);

        mListView.setAdapter(mListAdapter = new GiftCardListAdapter());

        // Google Analytics tracking
        if (savedInstanceState == null) {
            // Increment activity count
            GoogleAnalyticsSessionManager.getInstance().incrementActivityCount();
    		GoogleAnalyticsTracker.getInstance().trackPageView("/Gift Card Home Screen");
        }
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            // Decrement activity count
        	GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
       // Salva os dados do formulário
       outState.putStringArrayList("card_numbers", this.mGiftCardNumbers);
       outState.putIntegerArrayList("card_delete_button", this.mGiftCardShowDelete);
       super.onSaveInstanceState(outState);
    }

    public void submitGiftCards(View view) {
    	ArrayList<String> giftCardNumbers = new ArrayList<>();
        boolean foundGiftNumber = false;
        // Blank rows are skipped. The inputs' text is copied in first, since a focus change has
        // not saved the one just typed.
        updateGiftCardsList();
        // Blank entries are dropped while order is kept, e.g. ["123", "", "456"] gives ["123",
        // "456"].
        for (String giftCardNumber : this.mGiftCardNumbers) {
            if (!giftCardNumber.equals("")) {
                foundGiftNumber = true;
                giftCardNumbers.add(giftCardNumber);
            }
        }

        if (foundGiftNumber) {
            // Handed over through the static field, which the details screen reads in onCreate
            // before sending its request.
            GiftCardDetailsActivity.mGiftCardDetailNumbers = giftCardNumbers;
            Intent i = new Intent(this, GiftCardDetailsActivity.class);
            startActivity(i);

        } else {
            // Every row blank: a dialog is shown and nothing is started; the analytics event below
            // is sent in both cases.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Please, enter one valid giftcard")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

        // Google analitics
        GoogleAnalyticsTracker.getInstance().trackEvent(
                "Gift Card Home Screen",
                String.format("%s/%s", "Gift Card Home Screen", "Submit Button Tapped"),
                "",
                1);
    }

    public void showDeleteButton(View view) {
        // getPositionForView counts the header as 0, so the second card row, at position 2, maps
        // to card index 1.
        int position = mListView.getPositionForView(view) - 1;
        // The tapped view's parent row holds both the rotating symbol and the delete button.
        LinearLayout linear = (LinearLayout) view.getParent();
        final ImageView deleteSymbol = (ImageView) linear.findViewById(R.id.delete_symbol);
    	final TextView deleteButton = (TextView) linear.findViewById(R.id.delete_button);
    	Animation animationDelete;
    	Animation animationDeleteSymbol;
    	// Hidden button: show it and slide it in while the symbol rotates clockwise. Shown button:
    	// the state is recorded as GONE at once, but the view is hidden only when the hide
    	// animation ends so the animation stays visible.
    	if (deleteButton.getVisibility() == View.GONE) {
            animationDelete = AnimationUtils.loadAnimation(this, R.anim.btn_delete_show);
    		animationDeleteSymbol = AnimationUtils.loadAnimation(this, R.anim.btn_delete_rotate_clockwise);
    		deleteButton.setVisibility(View.VISIBLE);
    		this.mGiftCardShowDelete.set(position, View.VISIBLE);
    	} else {
            animationDelete = AnimationUtils.loadAnimation(this, R.anim.btn_delete_hide);
            animationDelete.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					deleteButton.setVisibility(View.GONE);
				}
            });
    		animationDeleteSymbol = AnimationUtils.loadAnimation(this, R.anim.btn_delete_rotate_anticlockwise);
    		this.mGiftCardShowDelete.set(position, View.GONE);
    	}
    	deleteButton.startAnimation(animationDelete);
    	deleteSymbol.startAnimation(animationDeleteSymbol);
    }

    public void deleteGiftCard(View view) {
    	int position = mListView.getPositionForView(view) - 1;
        // The same index is removed from both lists to keep them aligned.
        this.mGiftCardNumbers.remove(position);
        this.mGiftCardShowDelete.remove(position);
        hasDeleted = true;
		this.mListAdapter.notifyDataSetChanged();

		// Removing the last row leaves a count of 0, so the submit button is hidden;
		// addMoreGiftCards shows it again when the count returns to 1.
		if (this.mListAdapter.getCount() == 0) {
	    	// Esconde o button Submit
	    	findViewById(R.id.submit_button).setVisibility(View.GONE);
		}
    }

    public void addMoreGiftCards(View view) {
    	// Appends a blank row, delete button hidden, at the end of both lists.
    	this.mGiftCardNumbers.add("");
        this.mGiftCardShowDelete.add(View.GONE);
    	this.mListAdapter.notifyDataSetChanged();

    	// A count of exactly 1 after the add means the list was empty, the only case where submit
    	// was hidden.
    	if (this.mListAdapter.getCount() == 1) {
        	// Mostra o button Submit
        	findViewById(R.id.submit_button).setVisibility(View.VISIBLE);
    	}
    	
    	// Google analitics
        GoogleAnalyticsTracker.getInstance().trackEvent(
                "Gift Card Home Screen",
                String.format("%s/%s", "Gift Card Home Screen", "Add Button Tapped"),
                "",
                1);

        // Fecha o teclado
        if (findViewById(R.id.gift_card_input) != null)
        {
            // Closes the keyboard only if some row input exists in the window.
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(findViewById(R.id.gift_card_input).getWindowToken(), 0);
        }
    }
    
    public void updateGiftCardsList() {
    	// Card i is at list position i + 1 (the header is 0); only rows on screen are children,
    	// and the others kept their text when their input lost focus.
    	ListView list = (ListView) findViewById(android.R.id.list);
    	for (int i = 0, size = mGiftCardNumbers.size(); i < size; i++) {
            // The child index is the card index plus one for the header minus the first visible
            // position; with position 2 first visible, card 3 is child 2. Off-screen rows give
            // null and are skipped.
            LinearLayout parent = (LinearLayout) list.getChildAt(i + 1 - list.getFirstVisiblePosition());
            if (parent == null) continue;
            EditText input = (EditText) parent.findViewById(R.id.gift_card_input);
            String value = input.getText().toString();
            mGiftCardNumbers.set(i, value);
    	}
    }

    /**
     * ListAdapter
     */
    private class GiftCardListAdapter extends AmazingAdapter {
        @Override
        public int getCount() {
            // Counts only card rows; the ListView handles the header and footer itself.
            return GiftCardActivity.this.mGiftCardNumbers.size();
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
                convertView = getLayoutInflater().inflate(R.layout.more_gift_card_item, parent, false);
            }

            final EditText input = (EditText) convertView.findViewById(R.id.gift_card_input);
            // Always rebinds the text from the list, since a recycled view still shows the
            // previous row's number.
            input.setText(GiftCardActivity.this.mGiftCardNumbers.get(position));
            input.requestFocusFromTouch();
            // The tag carries this row's card index to the focus listener below, which reads the
            // tag rather than the bind-time position.
            input.setTag(position);

            input.clearFocus();
            convertView.findViewById(R.id.gift_card_line).requestFocus();
            input.requestFocusFromTouch();

            // Setting a listener replaces the one left by the view's previous use, so only the
            // current binding writes back.
            input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// On focus loss the text is stored at the tagged index unless a delete just
					// happened; any focus event while the flag is set only clears it.
					if (!hasFocus && !hasDeleted) {
			            String newNumber = ((EditText) v).getText().toString();
			            GiftCardActivity.this.mGiftCardNumbers.set((Integer) input.getTag(), newNumber);
		            } else if (hasDeleted) {
		            	hasDeleted = false;
		            }
				}
            });

            // Button
            int showDelete = GiftCardActivity.this.mGiftCardShowDelete.get(position);
        	// Acts only when the recycled view's button state differs from the stored one; the
        	// zero duration turns the symbol without a visible animation during binding.
        	if (convertView.findViewById(R.id.delete_button).getVisibility() != showDelete) {
        		convertView.findViewById(R.id.delete_button).setVisibility(showDelete);
	            Animation animationDeleteSymbol;
	            if (showDelete == View.VISIBLE) {
	            	animationDeleteSymbol = AnimationUtils.loadAnimation(GiftCardActivity.this, R.anim.btn_delete_rotate_clockwise);
	            } else {
	            	animationDeleteSymbol = AnimationUtils.loadAnimation(GiftCardActivity.this, R.anim.btn_delete_rotate_anticlockwise);
	            }
	            animationDeleteSymbol.setDuration(0);
	            convertView.findViewById(R.id.delete_symbol).startAnimation(animationDeleteSymbol);
        	}

        	// Positions are shown one-based, so position 0 reads "#1:".
        	String giftPosition = String.format("#%s:", String.valueOf(position + 1));
        	Utils.setViewText((TextView) convertView.findViewById(R.id.gift_card_position), giftPosition);

            return convertView;
        }

        @Override
        public void configurePinnedHeader(View header, int position, int alpha) {
        }

        /**
         * The list has no sections, so the section methods return fixed values.
         */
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
    };
}
