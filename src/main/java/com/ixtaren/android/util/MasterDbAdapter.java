/*
 * Wraps SQLiteOpenHelper: open builds the helper and fetches a writable database into mDb, and
 * close shuts the helper, so subclasses must call open before touching mDb. The helper runs both
 * create statements only when the database does not yet exist.
 */
package com.ixtaren.android.util;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database, creating its tables shopping_list and shopping_list_item on first
 * use; the table adapters extend it and work on mDb.
 */
public class MasterDbAdapter {

	private static final String DATABASE_NAME = "ixtaren.db";
	/**
	 * Passed to the helper, which compares it with the stored version to decide whether onCreate
	 * or onUpgrade runs.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String CREATE_SHOPPING_LIST = "create table shopping_list (_id integer primary key autoincrement, name text not null);";
	/**
	 * With autoincrement, ids are never reused after a delete.
	 */
	private static final String CREATE_SHOPPING_LIST_ITEM = "create table shopping_list_item (_id integer primary key autoincrement, name text, isAd integer, startDate text, endDate text, isChecked integer, isOutOfStock integer, listId integer, quantity integer, note text, image text);";

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_SHOPPING_LIST);
			db.execSQL(CREATE_SHOPPING_LIST_ITEM);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private final Context mCtx;
	private DatabaseHelper mDbHelper;
	protected SQLiteDatabase mDb;

	public MasterDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	public MasterDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		// Opens the file and, on first use, creates the tables; this throws if the database cannot
		// be opened.
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}
}
