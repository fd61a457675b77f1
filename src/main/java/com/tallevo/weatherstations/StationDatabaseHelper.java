/*
 * Opens stations.db at schema version 1 and creates one stations table, keyed by a four-character
 * station id, that holds position, elevation and name.
 */
package com.tallevo.weatherstations;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StationDatabaseHelper extends SQLiteOpenHelper {
	final static String db_name = "stations.db";

	public StationDatabaseHelper(Context context) {
		super(context, db_name, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE stations(id CHAR(4) PRIMARY KEY," +
			"latitude DOUBLE, longitude DOUBLE, elevation INTEGER, name VARCHAR(128))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

}
