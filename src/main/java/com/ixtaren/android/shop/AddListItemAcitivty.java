package com.ixtaren.android.shop;

import com.ixtaren.android.app.MainActivity;

/**
 * Adds an item to a list (extra list_id) or edits one (extras item_id, and list_id -1).
 */
public class AddListItemAcitivty extends MainActivity
{

}
