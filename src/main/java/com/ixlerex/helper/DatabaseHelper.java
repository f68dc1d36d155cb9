/*
 * Opens the app's SQLite file at version 1 and, the first time the file is made, creates two cache
 * tables whose columns are all TEXT.
 */
package com.ixlerex.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * The app's local database, which caches the hot deals and top websites lists that DBAdapter
 * writes and reads.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "ixlerex.db";
	/**
	 * Set on each construction to the file's full path and shared by every instance through the
	 * static field.
	 */
	public static String DB_NEWPATH;

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, 1);
		DB_NEWPATH = context.getDatabasePath(DB_NAME).getPath();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE hot_deals (retailer_id TEXT, img_path TEXT, cash_back TEXT, our_price TEXT, store_price TEXT, title TEXT, diff TEXT, offer_url_id TEXT)");
		db.execSQL("CREATE TABLE top_websites (retailer_id TEXT, img_path TEXT, cash_back TEXT, title TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Makes the database with its tables when it is missing. */
	public void CreateDatabase() throws IOException {
		// Opening the writable database makes the file and runs onCreate if it does not exist yet;
		// the returned handle is not kept.
		getWritableDatabase();
	}

	public SQLiteDatabase openDB() {
		return getWritableDatabase();
	}
}
