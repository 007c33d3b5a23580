package com.ixtaren.android.store;

import com.ixtaren.android.app.MainActivity;
import com.ixtaren.android.model.Store;

/**
 * The stores map: the stores near the device, or the driving directions to mStore.
 */
public class StoreLocatorCurrentActivity extends MainActivity
{
	public static Store mStore;
}
