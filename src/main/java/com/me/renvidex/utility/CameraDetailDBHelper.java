package com.me.renvidex.utility;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

/**
 * Last known settings of each camera: table CameraDetailMSG(_uid, _name, _mico, _lamp, _mirror,
 * _motion), one row per uid. _mico holds the voice switch inverted (0 = on); the other switches
 * are 1 for on. A column the caller leaves out of a row reads 0.
 */
public class CameraDetailDBHelper extends CameraInfoDBHelper {

	public CameraDetailDBHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version, "CameraDetailMSG", "_uid text, _name text,"
				+ " _mico integer default 0, _lamp integer default 0, _mirror integer default 0, _motion integer default 0");
	}
}
