package com.ixtaren.android.productlocator;

import java.util.List;

/**
 * Lists the phrases the speech recognizer heard; a tap searches one.
 */
public class ProductLocatorSpeechResultsActivity extends ProductLocatorBaseActivity
{
	public static List<String> results;
}
