/*
 * Wraps one SQLite file with three tables keyed by a unique cpOrderId: orders with product, price
 * and status columns, plus missed orders and issued rewards. Callers construct it with a Context,
 * call open() to create or upgrade the schema and get a writable handle, use the thin insert,
 * update, delete and query wrappers, then closeConnection(). The helper and the handle are static,
 * so every instance shares the connection opened last, and any query method used before open()
 * throws on the null handle.
 */
package com.dalnezo.common.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper {

	private static final String DATABASE_NAME = "dalnezo.sqlite.db";
	/**
	 * cpOrderId is unique, so inserting a second row with the same value fails;
	 * SQLiteDatabase.insert reports that by returning -1 instead of throwing.
	 */
	private static final String SQL_CREATE_GAME_ORDER_RECORD_TABLE = "CREATE TABLE game_order_record(" + "id integer primary key autoincrement, "
			+ "cpOrderId text not null unique, " + "productId text, productName text, productCode text, "
			+ "productCount integer, price integer, " + "cpExtra text, transNo text, extData text, rewardStatus integer, payStatus integer, "
			+ "addTime text);";
	private static final String SQL_CREATE_GAME_MISS_ORDER_RECORD_TABLE = "CREATE TABLE game_miss_order_record(" + "id integer primary key autoincrement, "
			+ "cpOrderId text not null unique);";
	private static final String SQL_CREATE_GAME_REWARD_ISSUED_RECORD_TABLE = "CREATE TABLE game_reward_issued_record(" + "id integer primary key autoincrement, "
			+ "cpOrderId text not null unique);";
	/**
	 * Files stored below this version go through onUpgrade; new installs run onCreate, which makes
	 * all three tables at once.
	 */
	private static final int DATABASE_VERSION = 2;
	private static DatabaseHelper mDbHelper;
	private static SQLiteDatabase mDb;
	private final Context mCtx;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(SQL_CREATE_GAME_ORDER_RECORD_TABLE);
			db.execSQL(SQL_CREATE_GAME_MISS_ORDER_RECORD_TABLE);
			db.execSQL(SQL_CREATE_GAME_REWARD_ISSUED_RECORD_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only the two cpOrderId-only tables are created, leaving an existing
			// game_order_record and its rows in place; plain CREATE TABLE throws if either table
			// already exists.
			if (oldVersion < 2) {
				db.execSQL(SQL_CREATE_GAME_MISS_ORDER_RECORD_TABLE);
				db.execSQL(SQL_CREATE_GAME_REWARD_ISSUED_RECORD_TABLE);
			}
		}
	}

	public DBHelper(Context ctx) {
		this.mCtx = ctx;
	}

	public DBHelper open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		// getWritableDatabase creates the file and runs onCreate or onUpgrade on first use, and
		// throws if the database can't be opened.
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void closeConnection() {
		if (mDb != null && mDb.isOpen()) {
			mDb.close();
		}
		if (mDbHelper != null) {
			mDbHelper.close();
		}
	}

	public long insert(String tableName, ContentValues contentValues) {
		return mDb.insert(tableName, null, contentValues);
	}

	public boolean delete(String tableName, String whereClause, String[] whereArgs) {
		return mDb.delete(tableName, whereClause, whereArgs) > 0;
	}

	public boolean update(String tableName, ContentValues contentValues, String whereClause, String[] whereArgs) {
		return mDb.update(tableName, contentValues, whereClause, whereArgs) > 0;
	}

	public Cursor findList(boolean distinct, String tableName, String[] columns, String whereClause, String[] whereArgs, String groupBy, String having,
			String orderBy, String limit) {
		return mDb.query(distinct, tableName, columns, whereClause, whereArgs, groupBy, having, orderBy, limit);
	}

	public Cursor findOne(boolean distinct, String tableName, String[] columns, String whereClause, String[] whereArgs, String groupBy, String having,
			String orderBy, String limit) throws SQLException {
		Cursor cursor = findList(distinct, tableName, columns, whereClause, whereArgs, groupBy, having, orderBy, limit);
		if (cursor != null) {
			// Moves to the first row; on an empty result moveToFirst returns false and reading a
			// column then fails, so check the count first. The caller owns the cursor and must
			// close it.
			cursor.moveToFirst();
		}
		return cursor;
	}

	public void execSQL(String sql, Object[] params) {
		mDb.execSQL(sql, params);
	}

	public void execSQL(String sql) {
		mDb.execSQL(sql);
	}

	public boolean isTableExist(String tableName) {
		if (tableName == null)
			return false;
		boolean isExist = false;
		// Counts sqlite_master rows for a table whose trimmed name is bound as a parameter; any
		// exception, such as one from a closed database, is swallowed and gives false.
		String sql = "select count(1) as c from sqlite_master where type ='table' and name =?";
		Cursor cursor = null;
		try {
			cursor = mDb.rawQuery(sql, new String[] { tableName.trim() });
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					isExist = true;
				}
			}
			cursor.close();
		} catch (Exception e) {
		}
		return isExist;
	}

	public boolean isColumnExist(String tableName, String columnName) {
		if (tableName == null)
			return false;
		boolean isExist = false;
		// Column names match case-insensitively through collate nocase; a null columnName throws
		// inside the try and so also gives false.
		String sql = "select count(1) as c from pragma_table_info(?) where name = ? collate nocase";
		Cursor cursor = null;
		try {
			cursor = mDb.rawQuery(sql, new String[] { tableName.trim(), columnName.trim() });
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					isExist = true;
				}
			}
			cursor.close();
		} catch (Exception e) {
		}
		return isExist;
	}
}
