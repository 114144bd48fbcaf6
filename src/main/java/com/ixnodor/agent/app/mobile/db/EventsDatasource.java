package com.ixnodor.agent.app.mobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The agent's local store: one SQLite table of records, each with an id, a type (the upload array
 * it belongs to) and its text. Rows stay until an upload that carried them succeeds.
 */
public class EventsDatasource {
	private static final String DB_NAME = "ixnodor_events.db";
	private static final String TABLE = "events";
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_TYPE = "type";
	private static final String COLUMN_EVENT = "event";

	private final Helper helper;
	private SQLiteDatabase database;

	public EventsDatasource(Context context) {
		helper = new Helper(context.getApplicationContext());
	}

	public synchronized void open() {
		database = helper.getWritableDatabase();
	}

	public synchronized void insert(String json, String type) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_TYPE, type);
		values.put(COLUMN_EVENT, json);
		database.insert(TABLE, null, values);
	}

	/**
	 * The rows of one type, oldest first.
	 */
	public synchronized List<MEvent> getEventsByType(String type) {
		List<MEvent> rtn = new ArrayList<MEvent>();
		Cursor c = database.query(TABLE, new String[] { COLUMN_ID, COLUMN_EVENT }, COLUMN_TYPE + "=?",
				new String[] { type }, null, null, COLUMN_ID);
		try {
			while (c.moveToNext()) {
				rtn.add(new MEvent(c.getLong(0), c.getString(1)));
			}
		} finally {
			c.close();
		}
		return rtn;
	}

	/**
	 * Deletes the rows of one type whose id is at most maxId, that is the rows an upload carried.
	 */
	public synchronized void deleteCommentsById(String type, long maxId) {
		database.delete(TABLE, COLUMN_TYPE + "=? AND " + COLUMN_ID + "<=?",
				new String[] { type, String.valueOf(maxId) });
	}

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			super(context, DB_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COLUMN_TYPE + " TEXT NOT NULL, " + COLUMN_EVENT + " TEXT NOT NULL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
