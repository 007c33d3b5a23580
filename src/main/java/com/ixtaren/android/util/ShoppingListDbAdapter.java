package com.ixtaren.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

/**
 * Reads and writes rows of shopping_list (_id, name) through mDb.
 */
public class ShoppingListDbAdapter extends MasterDbAdapter {

	public static final String KEY_ROWID = "_id";
	public static final String KEY_NAME = "name";

	private static final String DATABASE_TABLE = "shopping_list";

	public ShoppingListDbAdapter(Context ctx) {
		super(ctx);
	}

	/**
	 * @return rowId or -1 if failed
	 */
	public long createShoppingList(String name) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, name);
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteShoppingList(long rowId) {
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=?", new String[] { String.valueOf(rowId) }) > 0;
	}

	public Cursor getAllShoppingLists() {
		return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_NAME }, null, null, null, null, null);
	}

	/**
	 * @return Cursor positioned at the list, or empty if there is none
	 */
	public Cursor getShoppingList(long rowId) throws SQLException {
		Cursor cursor = mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID, KEY_NAME }, KEY_ROWID + "=?", new String[] { String.valueOf(rowId) }, null, null, null, null);

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}

	/**
	 * @return true if the list was renamed, false otherwise
	 */
	public boolean updateShoppingList(long rowId, String name) {
		ContentValues args = new ContentValues();
		args.put(KEY_NAME, name);
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=?", new String[] { String.valueOf(rowId) }) > 0;
	}
}
