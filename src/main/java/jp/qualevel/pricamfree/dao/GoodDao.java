/*
 * Reads and writes rows of the good table in the app's SQLite database, mapping each row to a
 * GoodData with an id, a good_photoid and created/updated timestamp strings. Every public method
 * opens a database through the DataBaseOpenHelper made in the constructor and closes it before
 * returning, so no state is shared between calls beyond that helper. Problems are logged and
 * swallowed: counts become 0, lists empty, single lookups null, and writes return false.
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

import jp.qualevel.pricamfree.data.GoodData;
import jp.qualevel.pricamfree.util.Common;
import jp.qualevel.pricamfree.util.DataBaseOpenHelper;
import jp.qualevel.pricamfree.util.Logger;

/**
 * @see いいね
 *
 */
public class GoodDao {

	/**
	 * Kept for the DAO's lifetime; methods open and close their own databases through it.
	 */
	private DataBaseOpenHelper mDatabaseHelper = null;
	private Context mContext;

	public static final int SEARCH_NORMAL = 0;
	public static final int SEARCH_AND = 1;
	public static final int SEARCH_OR = 2;

	public GoodDao(Context context) {
		mDatabaseHelper = new DataBaseOpenHelper(context);
		mContext = context;
	}

	/**
	 * @return count テーブルの総数
	 */
	public int getCount() {
		// 0 is returned both for an empty table and for a failed query.
		int count = 0;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = mDatabaseHelper.getReadableDatabase();
			String sql = "select count(*) from good";
			Log.d("DEBUG", "sql="+sql);

			cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
			// count(*) always produces one row, read from column 0.
			count = cursor.getInt(0);

			cursor.close();
			// Set to null so the catch block skips a cursor that is already closed.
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
    public List<GoodData> search(String col, Object data, String order, int perPage, int page) {
    	List<GoodData> dataList = new ArrayList<GoodData>();

    	try {
			// SQLiteopen and readable
    		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			if (db == null) {
				throw new SQLiteException("can't open writeable database");
			}
    		// The four names fix the indices used below: _id 0, good_photoid 1, created_at 2,
    		// updated_at 3.
    		String[] columns = {"_id", "good_photoid", "created_at", "updated_at"};
    		StringBuilder columnsSb = new StringBuilder();
    		// Produces "_id, good_photoid, created_at, updated_at" with no trailing comma.
    		for(int i = 0; i < columns.length; i++) {
    			columnsSb.append(columns[i]);
    			if (i != columns.length -1) {
    				columnsSb.append(", ");
    			}
    		}
    		// col is placed into the SQL text unchanged and must name a column of good; only the
    		// compared value is a bound parameter. Rows come back newest _id first.
    		String sql = "select " + columnsSb.toString() + " from good where " + col + " = ? order by _id desc";
    		Logger.d("sql="+sql);

    		// The value is bound as its toString() text; passing null throws here and the caller
    		// gets an empty list.
    		Cursor cursor = db.rawQuery(sql, new String[] { data.toString() });

    		// With no rows the cursor is already past the end, so nothing is added.
    		cursor.moveToFirst();
    		while(!cursor.isAfterLast()) {
    			GoodData goodData = new GoodData();

    			goodData.setId(                    cursor.getLong(  0));
    			goodData.setGood_photoid(          cursor.getInt(   1));
    			goodData.setCreatedAt(             cursor.getString(2));
    			goodData.setUpdatedAt(             cursor.getString(3));

				dataList.add(goodData);

				cursor.moveToNext();
			}

    		cursor.close();
			db.close();
			// Only the success path returns this list; after an exception a new empty list is
			// returned, so callers see no difference from "no match".
			return dataList;
		} catch (SQLException e) {
			Logger.e(getClass() + "#findAll, error=" + e.getMessage() + ", stackTrace="+e.getStackTrace());
		} catch (Exception e) {
			Logger.e(getClass() + "#findAll, error=" + e.getMessage());
		}
        return new ArrayList<GoodData>();
	}

	/**
	 * 全件取得
	 * @return list いいねの一覧
	 */
	public List<GoodData> findAll() {
		List<GoodData> dataList =new ArrayList<GoodData>();

    	try {
			// SQLite open for readable
    		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			if (db == null) {
				throw new SQLiteException("can't open writeable database");
			}
    		String[] columns = {"_id", "good_photoid", "created_at", "updated_at"};
    		StringBuilder columnsSb = new StringBuilder();
    		for(int i = 0; i < columns.length; i++) {
    			columnsSb.append(columns[i]);
    			if (i != columns.length -1) {
    				columnsSb.append(", ");
    			}
    		}
    		// Same four columns and descending _id order as search, with no filter.
    		String sql = "select " + columnsSb.toString() + " from good order by _id desc";
    		Logger.d("sql="+sql);

    		Cursor cursor = db.rawQuery(sql, null);

    		cursor.moveToFirst();
    		while(!cursor.isAfterLast()) {
    			GoodData goodData = new GoodData();

    			goodData.setId(                    cursor.getLong(  0));
    			goodData.setGood_photoid(          cursor.getInt(   1));
    			goodData.setCreatedAt(             cursor.getString(2));
    			goodData.setUpdatedAt(             cursor.getString(3));

				dataList.add(goodData);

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
        return new ArrayList<GoodData>();
	}

	/**
	 * ID に該当するデータを削除
	 * @return boolean true:OK, false:NG
	 */
	public boolean deleteById(Long id) {
    	boolean fResult = false;

    	// A null id returns false without opening the database.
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
    		String sql = "select * from good where _id = ?";
    		cursor = db.rawQuery(sql, new String[] { String.valueOf(id) });
    		// Zero rows means the id is absent, which is reported as true, so deleting an unknown
    		// id succeeds.
    		if(cursor.getCount() == 0){
    			cursor.close();
    			cursor = null;
    			db.close();
    			// Clearing the handle after closing it stops the finally block from closing it
    			// twice.
    			db = null;
    			return true;
    		} else {
    			//ID があるので該当行削除
    			cursor.close();
    			cursor = null;
    			int affectedRows = 0;
    			affectedRows = db.delete("good", "_id = ?",
    					new String[] { String.valueOf(id) });
    			db.close();
    			db = null;

    			// 削除行数のチェック
    			if (affectedRows != 1) {
    				// Exactly one deleted row is required; any other count becomes an SQLException
    				// that the catch logs, leaving false.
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

			String sql = "delete from good";

			// execSQL reports no affected-row count, so a count(*) afterwards checks that the
			// table is empty.
			db.execSQL(sql);

			sql = "select count(*) from good";
			Log.d("DEBUG", "sql="+sql);

			cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
			int count = cursor.getInt(0);

			cursor.close();
			cursor = null;
			db.close();

			// Returns true only if the recount is 0.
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
	public boolean save(GoodData goodData) {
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
			Long id = goodData.getId();
			// Without an id the row is new and both timestamps are set to now; with an id only
			// updated_at changes. The caller's object is modified before the write, whether or not
			// the write succeeds.
			if (id == null) {
				goodData.setCreatedAt(now);
				goodData.setUpdatedAt(now);
			} else {
				// IDがある場合は upadte_at のみセット
				goodData.setUpdatedAt(now);
			}

			// ContentValues にセット
			ContentValues cv = new ContentValues();
			cv.put("good_photoid",     goodData.getGood_photoid());
			// On update created_at is taken from the object as it is, so it must still hold the
			// stored creation time.
			cv.put("created_at",       goodData.getCreatedAt());
			cv.put("updated_at",       goodData.getUpdatedAt());

			// idがない場合は、insert, goodData に id をセット
			if (id == null) {
				// The new row id returned by insertOrThrow is written into goodData; if the insert
				// fails it throws instead, and save returns false.
				id = db.insertOrThrow("good", null, cv);
				goodData.setId(id);
			} else {
				// idがある場合, 該当idを更新
				db.update("good", cv, "_id=?", new String[] {String.valueOf(id)});
			}

			// データ保存, 存在チェック
			String sql = "select _id from good where _id = " + id;
			Logger.d("sql="+sql);

			// Success is decided by finding the id in the table, not by the update's result; an
			// update for an id that does not exist finds 0 rows and gives false.
			cursor = db.rawQuery(sql, null);
			int count = 0;
			if (cursor != null) {
				count = cursor.getCount();
			}

			cursor.close();
			cursor = null;
			db.close();
			db = null;

			// count is 1 when the row exists after the insert or update.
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
	 * @return goodData goodData/null
	 */
	public GoodData findById(Long id) {
		GoodData goodData = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			// SQLiteOpen for readonly
			db = mDatabaseHelper.getReadableDatabase();

			// Selecting all columns relies on the table's column order matching the indices read
			// by getGoodData: _id, good_photoid, created_at, updated_at.
			cursor = db.query(
					"good", null, "_id=?", new String[] {String.valueOf(id)}, null, null, null);

			// An absent id returns null; a thrown exception also ends with null.
			if (cursor.getCount() == 0) {
				cursor.close();
				db.close();
				return null;
			}

			cursor.moveToFirst();
			// Maps the first row only.
			goodData = getGoodData(cursor);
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
		return goodData;
	}

	/**
	 * Cursor から1行分を GoodData にセットして返す
	 * @return goodData
	 */
	private GoodData getGoodData(Cursor cursor) {
		// Reads by column position from the cursor's current row; the caller must have moved it
		// onto a row whose first four columns are in the order listed above.
		GoodData goodData = new GoodData();

		goodData.setId(               cursor.getLong(  0));
		goodData.setGood_photoid(     cursor.getInt(  1));
		goodData.setCreatedAt(        cursor.getString(2));
		goodData.setUpdatedAt(        cursor.getString(3));

		return goodData;
	}
}
