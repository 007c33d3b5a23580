package com.ixtaren.android.productlocator;

import com.ixtaren.android.model.Productlocatoritem;

/**
 * Shows the product on the store's indoor map.
 */
public class ProductLocatorMapActivity extends ProductLocatorBaseActivity
{
	public static Productlocatoritem product;
}
