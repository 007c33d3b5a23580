/*
 * Shows the phrases in the static results list, which must be filled before this screen starts;
 * tapping one opens ProductLocatorListActivity to search that phrase in the same store.
 */
package com.ixtaren.android.productlocator;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtaren.android.R;

import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Lists the phrases the speech recognizer heard; a tap searches one.
 */
public class ProductLocatorSpeechResultsActivity extends ProductLocatorBaseActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Shared static list read here without a copy, so the rows and the tapped positions in
	 * onItemClick both refer to it.
	 */
	public static List<String> results;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.productlocator_speechresult);

		if (storeName != null) {
			((TextView) findViewById(R.id.header_title)).setText(storeName);
		}

		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.productlocator_speechresult_item, R.id.product_locator_name, results));
		list.setOnItemClickListener(this);

		super.requestBanner();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Opens the search for the phrase as openProductLocatorList does, with a new level.
		Intent i = new Intent(this, ProductLocatorListActivity.class);
		i.putExtra("storeCode", storeCode);
		i.putExtra("storeName", storeName);
		i.putExtra("query", results.get(position));
		// The level extra is a random non-negative int from a generator seeded with the current
		// time, sent as a string.
		i.putExtra("level", String.valueOf(new Random((new Date()).getTime()).nextInt(Integer.MAX_VALUE)));
		startActivity(i);
	}
}
