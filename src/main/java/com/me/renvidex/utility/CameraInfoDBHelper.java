package com.me.renvidex.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local names of the cameras: table CameraMSG(_uid, _name), one row per camera uid. The camera
 * list writes it; the message list and push notifications look names up by uid.
 */
public class CameraInfoDBHelper extends SQLiteOpenHelper {
	private final String tableName;
	private final String columns;

	public CameraInfoDBHelper(Context context, String name, CursorFactory factory, int version) {
		this(context, name, factory, version, "CameraMSG", "_uid text, _name text");
	}

	/** A helper of one table with the given columns after its _id. */
	protected CameraInfoDBHelper(Context context, String name, CursorFactory factory, int version,
			String table, String columns) {
		super(context, name, factory, version);
		this.tableName = table;
		this.columns = columns;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table " + tableName + "(_id integer primary key autoincrement, " + columns + ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists " + tableName);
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
