/*
 * Opens the local SQLite database. On first creation it makes two tables: favorite, holding an
 * account, a photo id and a country code, and good, holding a photo id. Each table has an integer
 * _id and text created and updated times. At version 1 onUpgrade does nothing.
 */
package jp.qualevel.pricamfree.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * お気に入り(favorite)といいね(good)のデータベース
 */
public class DataBaseOpenHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "pricamera.db";
	private static final int DATABASE_VERSION = 1;

	private Context mContext;

	public DataBaseOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table favorite (_id integer primary key, account text, good_photoid integer,"
				+ " country_code text, created_at text, updated_at text)");
		db.execSQL("create table good (_id integer primary key, good_photoid integer,"
				+ " created_at text, updated_at text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public boolean isDataBaseExists() {
		// Checks only for the database file on disk, without opening it, so calling this never
		// triggers onCreate.
		return mContext.getDatabasePath(DATABASE_NAME).exists();
	}
}
