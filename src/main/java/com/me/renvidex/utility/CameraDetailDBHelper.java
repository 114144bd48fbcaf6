package com.me.renvidex.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Last known settings of each camera: table CameraDetailMSG(_uid, _name, _mico, _lamp, _mirror,
 * _motion), one row per uid. _mico holds the voice switch inverted (0 = on); the other switches
 * are 1 for on. A column the caller leaves out of a row reads 0.
 */
public class CameraDetailDBHelper extends SQLiteOpenHelper {
	private static final String TABLE = "CameraDetailMSG";

	public CameraDetailDBHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table " + TABLE + "(_id integer primary key autoincrement, _uid text, _name text,"
				+ " _mico integer default 0, _lamp integer default 0, _mirror integer default 0, _motion integer default 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists " + TABLE);
		onCreate(db);
	}

	/** Runs a select with its values bound as parameters. */
	public Cursor query(String sql, String[] selectionArgs) {
		return getReadableDatabase().rawQuery(sql, selectionArgs);
	}

	public long insert(String table, ContentValues values) {
		return getWritableDatabase().insert(table, null, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return getWritableDatabase().update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return getWritableDatabase().delete(table, whereClause, whereArgs);
	}
}
