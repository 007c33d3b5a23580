package com.ixtaren.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

/**
 * Reads and writes rows of shopping_list_item through mDb. Booleans are stored as 1/0, and a null
 * date, note or image is stored as "".
 */
public class ShoppingListItemDbAdapter extends MasterDbAdapter {
		
	public static final String KEY_NAME = "name";
	public static final String KEY_IS_AD = "isAd";
	public static final String KEY_ROWID = "_id";
	public static final String KEY_START_DATE = "startDate";
	public static final String KEY_END_DATE = "endDate";
	public static final String KEY_IS_CHECKED = "isChecked";
	public static final String KEY_IS_OUT_OF_STOCK = "isOutOfStock";
	public static final String KEY_LIST_ID = "listId";
	public static final String KEY_QTD = "quantity";
	public static final String KEY_NOTE = "note";
	public static final String KEY_IMAGE = "image";

	private static final String DATABASE_TABLE = "shopping_list_item";

	public ShoppingListItemDbAdapter(Context ctx) {
		super(ctx);
	}

	/**
	 * Create a new shopping list item from the values provided. If the
	 * item is successfully created return the new rowId for that item,
	 * otherwise return a -1 to indicate failure.
	 * 
	 * @param name
	 *            the name of the item
	 * @return rowId or -1 if failed
	 */
	public long createShoppingListItem(String name, boolean isAd, String startDate, String endDate, long listId, int qtd, boolean isChecked, boolean isOutOfStock, String note, String image) {
		// Readers see "" instead of SQL NULL for startDate, endDate, note and image.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_IS_AD, (isAd ? 1 : 0));
		initialValues.put(KEY_START_DATE, (startDate != null ? startDate : ""));
		initialValues.put(KEY_END_DATE, (endDate != null ? endDate : ""));
		initialValues.put(KEY_IS_CHECKED, (isChecked ? 1 : 0));
		initialValues.put(KEY_IS_OUT_OF_STOCK, (isOutOfStock ? 1 : 0));
		initialValues.put(KEY_LIST_ID, listId);
		initialValues.put(KEY_QTD, qtd);
		initialValues.put(KEY_NOTE, (note != null ? note : ""));
		initialValues.put(KEY_IMAGE, (image != null ? image : ""));		
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Delete the shopping list item with the given rowId
	 * 
	 * @param rowId
	 *            id of item to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteShoppingListItem(long rowId) {
		// The long id is concatenated into the where clause. Returns true only if at least one row
		// was removed.
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Removes every item of the list. Returns false when the list had no items.
	 */
	public boolean deleteItems(long listId) {
		return mDb.delete(DATABASE_TABLE, KEY_LIST_ID + "=" + listId, null) > 0;
	}
	
	/**
	 * Removes the ad items of every list, not just one.
	 */
	public boolean deleteAdsItems() {
		return mDb.delete(DATABASE_TABLE, KEY_IS_AD + "=1", null) > 0;
	}
	

	/**
	 * Return a Cursor over all shopping list items in the database
	 * 
	 * @return Cursor over all items
	 */
	public Cursor getAllShoppingListItems() {
		// All three queries use the same column list, so their cursors have the same shape; change
		// them together.
		return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_NAME, KEY_IS_AD, KEY_START_DATE, KEY_END_DATE, KEY_IS_CHECKED, KEY_IS_OUT_OF_STOCK, KEY_LIST_ID, KEY_QTD, KEY_NOTE, KEY_IMAGE}, null, null, null, null, null);
	} 
	
	/**
	 * Return a Cursor over the shopping list items of the given list
	 * 
	 * @return Cursor over the items of the list
	 */
	public Cursor getAllShoppingListItems(long listID) {
		return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_NAME, KEY_IS_AD, KEY_START_DATE, KEY_END_DATE, KEY_IS_CHECKED, KEY_IS_OUT_OF_STOCK, KEY_LIST_ID, KEY_QTD, KEY_NOTE, KEY_IMAGE }, KEY_LIST_ID + "=" + listID, null, null, null, null);
	}

	/**
	 * Return a Cursor positioned at the item that matches the given rowId
	 * 
	 * @param rowId
	 *            id of item to retrieve
	 * @return Cursor positioned to matching item, if found
	 * @throws SQLException
	 *             if item could not be retrieved
	 */
	public Cursor getShoppingListItem(long rowId) throws SQLException {
		// If no row matches, moveToFirst fails and the cursor is empty, so callers must check it
		// before reading. The caller owns the cursor and closes it.
		Cursor cursor = mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID, KEY_NAME, KEY_IS_AD, KEY_START_DATE, KEY_END_DATE, KEY_IS_CHECKED, KEY_IS_OUT_OF_STOCK, KEY_LIST_ID, KEY_QTD, KEY_NOTE, KEY_IMAGE }, KEY_ROWID + "=" + rowId, null, null, null, null, null);

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;

	}

	/**
	 * Update the shopping list item using the details provided. The item to
	 * be updated is specified using the rowId, and it is altered to use the
	 * values passed in
	 * 
	 * @param rowId
	 *            id of item to update
	 * @param name
	 *            value to set shopping list item name to
	 * @return true if the item was successfully updated, false otherwise
	 */
	public boolean updateShoppingListItem(long rowId, String name, boolean isAd, String startDate, String endDate, boolean isChecked, boolean isOutOfStock, long listId, int qtd, String note, String image) {
		// Every column is overwritten, so callers must pass the current values for fields that
		// should not change.
		ContentValues args = new ContentValues();
		args.put(KEY_NAME, name);
		args.put(KEY_IS_AD, (isAd ? 1 : 0));
		args.put(KEY_START_DATE, (startDate != null ? startDate : ""));
		args.put(KEY_END_DATE, (endDate != null ? endDate : ""));
		args.put(KEY_IS_CHECKED, (isChecked ? 1 : 0));
		args.put(KEY_IS_OUT_OF_STOCK, (isOutOfStock ? 1 : 0));
		args.put(KEY_LIST_ID, listId);
		args.put(KEY_QTD, qtd);
		args.put(KEY_NOTE, (note != null ? note : ""));
		args.put(KEY_IMAGE, (image != null ? image : ""));

		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
}
