/*
 * Stateless helpers for a quantity picker layout. Each method finds its target through the parent
 * chain or by id under the view it is given, so the layout nesting must match. The count is kept
 * as text in a view and parsed again on each tap.
 */
package com.ixtaren.android.widget;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.ixtaren.android.R;

import java.util.List;

public class SelectQuantity {

    public interface SelectQuantityListener {
        public void okButton(View rl);

        public void showAddOptions(View tv);
    }

    public void cancelButton(View tv) {

        // Hides the container two levels above the tapped view.
        LinearLayout ll = (LinearLayout) tv.getParent().getParent();
        ll.setVisibility(View.GONE);
    }

    public void minusAddButton(View bt) {

        RelativeLayout rl = (RelativeLayout) bt.getParent();
        ApplicationTextView text = (ApplicationTextView) rl.findViewById(R.id.select_qtd_ad_count);
        int num = Integer.valueOf(text.getText().toString());
        // A count of 1 is left unchanged, so pressing minus never takes it from 1 to 0.
        if (num != 1) num--;
        text.setText(String.valueOf(num));
    }

    public void plusAddButton(View bt) {

        RelativeLayout rl = (RelativeLayout) bt.getParent();
        ApplicationTextView text = (ApplicationTextView) rl.findViewById(R.id.select_qtd_ad_count);
        int num = Integer.valueOf(text.getText().toString());
        num++;
        text.setText(String.valueOf(num));
    }

    /**
     * Binds items to the spinner found under v, using the platform's simple item and dropdown
     * layouts.
     */
    public void populateLists(Context context, View v, List<String> items) {

        // Creating adapters for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        Spinner spinner = (Spinner) v.findViewById(R.id.select_qtd_ads_list_options);
        spinner.setAdapter(dataAdapter);
    }

}
