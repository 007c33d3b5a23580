package com.ixtaren.android.store;

import com.ixtaren.android.app.MainActivity;
import com.ixtaren.android.model.Store;

/**
 * Lists the departments of the store with their hours.
 */
public class StoreLocatorDepartmentHoursActivity extends MainActivity
{
	public static Store store;
	public static boolean isPharmacySearch;
}
