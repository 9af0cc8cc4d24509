/*
 * Reads and writes rows of the favorite table in the app's SQLite database, mapping each row to a
 * FavoriteData with id, account, good_photoid, country_code and two timestamp strings. Each public
 * method gets its own database handle from the shared DataBaseOpenHelper, runs its query or write,
 * and closes the handle before returning. No connection is kept between calls, so the methods can
 * be called in any order. Errors are caught and logged instead of thrown: reads fall back to 0, an
 * empty list or null, and writes report false.
 */
package jp.qualevel.pricamfree.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.qualevel.pricamfree.data.FavoriteData;
import jp.qualevel.pricamfree.util.Common;
import jp.qualevel.pricamfree.util.DataBaseOpenHelper;
import jp.qualevel.pricamfree.util.Logger;

/**
 * @see お気に入り
 *
 */
public class FavoriteDao {

	/**
	 * Made once in the constructor; each method asks it for a readable or writable database and
	 * closes what it gets back.
	 */
	private DataBaseOpenHelper mDatabaseHelper = null;
	private Context mContext;

	public FavoriteDao(Context context) {
		mDatabaseHelper = new DataBaseOpenHelper(context);
		mContext = context;
	}

	/**
	 * @return count テーブルの総数
	 */
	public int getCount() {
		// Stays 0 when the query throws, so a caller cannot tell a failure from an empty table.
		int count = 0;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDatabaseHelper.getReadableDatabase();
			String sql = "select count(*) from favorite";
			Log.d("DEBUG", "sql="+sql);

			cursor = db.rawQuery(sql, null);
			// count(*) yields exactly one row, so moving to it and reading column 0 gives the
			// total.
			cursor.moveToFirst();
			count = cursor.getInt(0);

			cursor.close();
			// Cleared so the catch block does not close the cursor a second time if db.close()
			// throws.
			cursor = null;
			db.close();
		} catch (Exception e) {
			Logger.e(getClass() + "#getCount, error=" + e.getMessage());
			try {
				if (cursor != null) cursor.close();
				if (db     != null) db.close();
			} catch (Exception ex){}
		}
		return count;
	}

    /**
     * @return List 検索結果の一覧
     * @param col 検索するカラム名
     * @param data 検索値
     * @param order 未使用
     * @param perPage 未使用
     * @param page 未使用
     */
    public List<FavoriteData> search(String col, Object data, String order, int perPage, int page) {
    	List<FavoriteData> dataList = new ArrayList<FavoriteData>();

    	try {
			// SQLiteopen and readable
    		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			if (db == null) {
				throw new SQLiteException("can't open writeable database");
			}
    		// The order of this array fixes the indices read below: _id 0, account 1, good_photoid
    		// 2, country_code 3, created_at 4, updated_at 5; reordering it means changing the
    		// getters to match.
    		String[] columns = {"_id", "account", "good_photoid", "country_code", "created_at", "updated_at"};
    		StringBuilder columnsSb = new StringBuilder();
    		// Joins the names with ", " and skips the separator after the last one, giving "_id,
    		// account, good_photoid, country_code, created_at, updated_at".
    		for(int i = 0; i < columns.length; i++) {
    			columnsSb.append(columns[i]);
    			if (i != columns.length -1) {
    				columnsSb.append(", ");
    			}
    		}
    		// Only the value is bound as a parameter; col goes into the SQL text as given, so it
    		// must be an existing column name of favorite. Descending _id puts the most recently
    		// inserted rows first.
    		String sql = "select " + columnsSb.toString() + " from favorite where " + col + " = ? order by _id desc";
    		Logger.d("sql="+sql);

    		// data is passed through toString(), so a number such as 5 is bound as the string "5";
    		// a null data throws here and the method ends with an empty list.
    		Cursor cursor = db.rawQuery(sql, new String[] { data.toString() });

    		// On an empty result moveToFirst leaves the cursor after the last row, so the loop
    		// body never runs and the list stays empty.
    		cursor.moveToFirst();
    		while(!cursor.isAfterLast()) {
    			FavoriteData accountData = new FavoriteData();

    			accountData.setId(                    cursor.getLong(  0));
    			accountData.setAccount(               cursor.getString(1));
    			accountData.setGood_photoid(          cursor.getInt(   2));
    			accountData.setCountry_code(          cursor.getString(3));
    			accountData.setCreatedAt(             cursor.getString(4));
    			accountData.setUpdatedAt(             cursor.getString(5));

				dataList.add(accountData);

				cursor.moveToNext();
			}

    		cursor.close();
			db.close();
			// Reached only on success; any exception falls through to a fresh empty list, so an
			// error and "no match" look the same to the caller.
			return dataList;
		} catch (SQLException e) {
			Logger.e(getClass() + "#findAll, error=" + e.getMessage() + ", stackTrace="+e.getStackTrace());
		} catch (Exception e) {
			Logger.e(getClass() + "#findAll, error=" + e.getMessage());
		}
        return new ArrayList<FavoriteData>();
	}

	/**
	 * 全件取得
	 * @return list お気に入りの一覧
	 */
	public List<FavoriteData> findAll() {
		List<FavoriteData> dataList =new ArrayList<FavoriteData>();

    	try {
			// SQLite open for readable
    		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			if (db == null) {
				throw new SQLiteException("can't open writeable database");
			}
    		String[] columns = {"_id", "account", "good_photoid", "country_code", "created_at", "updated_at"};
    		StringBuilder columnsSb = new StringBuilder();
    		for(int i = 0; i < columns.length; i++) {
    			columnsSb.append(columns[i]);
    			if (i != columns.length -1) {
    				columnsSb.append(", ");
    			}
    		}
    		// Same column list and newest-first order as search, without a filter.
    		String sql = "select " + columnsSb.toString() + " from favorite order by _id desc";
    		Logger.d("sql="+sql);

    		Cursor cursor = db.rawQuery(sql, null);

    		cursor.moveToFirst();
    		while(!cursor.isAfterLast()) {
    			FavoriteData accountData = new FavoriteData();

    			accountData.setId(                    cursor.getLong(  0));
    			accountData.setAccount(               cursor.getString(1));
    			accountData.setGood_photoid(          cursor.getInt(   2));
    			accountData.setCountry_code(          cursor.getString(3));
    			accountData.setCreatedAt(             cursor.getString(4));
    			accountData.setUpdatedAt(             cursor.getString(5));

				dataList.add(accountData);

				cursor.moveToNext();
			}

    		cursor.close();
			db.close();
			return dataList;
		} catch (SQLException e) {
			Logger.e(getClass() + "#findAll, error=" + e.getMessage() + ", stackTrace="+e.getStackTrace());
		} catch (Exception e) {
			Logger.e(getClass() + "#findAll, error=" + e.getMessage());
		}
        return new ArrayList<FavoriteData>();
	}

	/**
	 * ID に該当するデータを削除
	 * @return boolean true:OK, false:NG
	 */
	public boolean deleteById(Long id) {
    	boolean fResult = false;

    	// A null id gives false before the database is opened.
    	if (id == null) {
    		return fResult;
    	}
    	SQLiteDatabase db = null;
    	Cursor cursor = null;
    	try {
			// SQLiteOpen For Write
    		db = mDatabaseHelper.getWritableDatabase();
    		if (db == null) {
    			throw new SQLiteException("can't open writeable database");
    		}

    		// ID のデータ存在チェック
    		String sql = "select * from favorite where _id = ?";
    		cursor = db.rawQuery(sql, new String[] { String.valueOf(id) });
    		// A missing id counts as success, so deleting an id that is not stored returns true.
    		if(cursor.getCount() == 0){
    			cursor.close();
    			cursor = null;
    			db.close();
    			// Nulling each handle after closing it keeps the finally block from closing it
    			// again.
    			db = null;
    			return true;
    		} else {
    			//ID があるので該当行削除
    			cursor.close();
    			cursor = null;
    			int affectedRows = 0;
    			affectedRows = db.delete("favorite", "_id = ?",
    					new String[] { String.valueOf(id) });
    			db.close();
    			db = null;

    			// 削除行数のチェック
    			if (affectedRows != 1) {
    				// Any count other than exactly one deleted row is raised as an SQLException,
    				// so the catch logs it and the method returns false.
    				throw new SQLException("affectedRows must be 1. affectedRows=" + affectedRows);
    			}
    			fResult = true;
    		}
		} catch (SQLException e) {
			Logger.e(getClass() + "#delete, sql error=" + e.getMessage() + ", stackTrace="+e.getStackTrace());
		} catch (Exception e) {
			Logger.e(getClass() + "#delete, error=" + e.getMessage());
		} finally {
			// SQLite Close
			try {
				if (cursor != null) cursor.close();
				if (db != null)     db.close();
			} catch (Exception ex){}
		}
		return fResult;

	}

	/**
	 * すべてのデータを削除する
	 * @return boolean true:OK, false:NG
	 */
	public boolean deleteAll() {
		boolean fResult = false;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			// SQLiteOpen For Write
			db = mDatabaseHelper.getWritableDatabase();

			String sql = "delete from favorite";

			// execSQL gives back no row count, so the count(*) query below is what decides the
			// result.
			db.execSQL(sql);

			sql = "select count(*) from favorite";
			Log.d("DEBUG", "sql="+sql);

			cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
			int count = cursor.getInt(0);

			cursor.close();
			cursor = null;
			db.close();

			// true only when no rows remain; an exception anywhere leaves fResult false.
			if (count == 0) {
				fResult = true;
			}

		} catch (Exception e) {
			Logger.e(getClass() + "#delteAll, error=" + e.getMessage() + ", stackTrace="+e.getStackTrace());

			// SQLite close
			try {
				if (cursor != null) cursor.close();
				if (db != null)     db.close();
			} catch (Exception ex){}
		}
		return fResult;
	}

	/**
	 * データを保存
	 * @return boolean true:OK, false:NG
	 */
	public boolean save(FavoriteData accountData) {
		boolean fResult = false;

    	SQLiteDatabase db = null;
    	Cursor cursor = null;
    	try {
			// SQLite Open For write
			db = mDatabaseHelper.getWritableDatabase();
			if (db == null) {
				throw new SQLiteException("can't open writeable database");
			}

			// 現在時刻をセット
			String now = Common.getSystemDate();

			// IDがない場合, create_at のセット
			Long id = accountData.getId();
			// A null id marks a new row: created_at and updated_at get the same timestamp. For an
			// existing id only updated_at is refreshed. The caller's object is changed either way,
			// even if the save later fails.
			if (id == null) {
				accountData.setCreatedAt(now);
				accountData.setUpdatedAt(now);
			} else {
				// IDがある場合は upadte_at のみセット
				accountData.setUpdatedAt(now);
			}

			// ContentValues にセット
			ContentValues cv = new ContentValues();
			cv.put("account",          accountData.getAccount());
			cv.put("good_photoid",     accountData.getGood_photoid());
			cv.put("country_code",     accountData.getCountry_code());
			// created_at is written on update too, taken from the object, so an object being
			// updated must still carry its stored creation time.
			cv.put("created_at",       accountData.getCreatedAt());
			cv.put("updated_at",       accountData.getUpdatedAt());

			// idがない場合は、insert, accountData に id をセット
			if (id == null) {
				// insertOrThrow returns the new row id and throws on failure; the id is stored
				// back into the caller's object. For example, an insert returning 7 sets id 7, and
				// the check below looks for _id = 7.
				id = db.insertOrThrow("favorite", null, cv);
				accountData.setId(id);
			} else {
				// idがある場合, 該当idを更新
				db.update("favorite", cv, "_id=?", new String[] {String.valueOf(id)});
			}

			// データ保存, 存在チェック
			String sql = "select _id from favorite where _id = " + id;
			Logger.d("sql="+sql);

			// The update's affected-row count is not read; this lookup decides the result instead.
			// An update for an id that is not in the table finds 0 rows, so save returns false.
			cursor = db.rawQuery(sql, null);
			int count = 0;
			if (cursor != null) {
				count = cursor.getCount();
			}

			cursor.close();
			cursor = null;
			db.close();
			db = null;

			if (count == 1) {
				Logger.d(getClass() + "#save OK");
				fResult = true;
			}

		} catch (SQLException e) {
			Logger.e(getClass() + "#save, sql error=" + e.getMessage() + ", stackTrace="+e.getStackTrace());

		} catch (Exception e) {
			Logger.e(getClass() + "#save, error=" + e.getMessage());
		} finally {
			// SQLite close
			try {
				if (cursor != null) cursor.close();
				if (db     != null) db.close();
				} catch (Exception ex){}
		}
		return fResult;
	}

	/**
	 * ID の該当データを取得
	 * @return accountData accountData/null
	 */
	public FavoriteData findById(Long id) {
		FavoriteData accountData = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			// SQLiteOpen for readonly
			db = mDatabaseHelper.getReadableDatabase();

			// A null column list selects every column in the table's own order, and
			// getFavoriteData reads them by position 0 to 5, so that order must match _id,
			// account, good_photoid, country_code, created_at, updated_at.
			cursor = db.query(
					"favorite", null, "_id=?", new String[] {String.valueOf(id)}, null, null, null);

			// No matching row returns null; an exception also leaves accountData null.
			if (cursor.getCount() == 0) {
				cursor.close();
				db.close();
				return null;
			}

			cursor.moveToFirst();
			// Only the first row is mapped.
			accountData = getFavoriteData(cursor);
			cursor.close();
			cursor = null;
			db.close();

		} catch (Exception e) {
			Logger.e(getClass() + "#findById, error=" + e.getMessage());
			try {
				if (cursor != null) cursor.close();
				if (db != null) db.close();
			} catch (Exception ex){}
		}
		return accountData;
	}

	/**
	 * Cursor から1行分を FavoriteData にセットして返す
	 * @return accountData
	 */
	private FavoriteData getFavoriteData(Cursor cursor) {
		// Reads by index from the row the cursor currently points at, so the caller must position
		// it first and supply the six columns in the order above.
		FavoriteData accountData = new FavoriteData();

		accountData.setId(               cursor.getLong(  0));
		accountData.setAccount(          cursor.getString(1));
		accountData.setGood_photoid(     cursor.getInt(  2));
		accountData.setCountry_code(     cursor.getString(3));
		accountData.setCreatedAt(        cursor.getString(4));
		accountData.setUpdatedAt(        cursor.getString(5));

		return accountData;
	}
}
