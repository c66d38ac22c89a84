/*
 * Creates and versions the newrail.db file at schema version 3: onCreate builds the rail and
 * attention tables, and onUpgrade rebuilds only attention.
 */
package com.evletix.fwatch.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class RailDbHelper extends SQLiteOpenHelper {
	public RailDbHelper(Context context) {
		super(context, "newrail.db", null,
				3);
	}

	public final void onCreate(SQLiteDatabase sqlitedatabase) {
		// Every value is stored as varchar text except railid, the autoincrement primary key, and
		// every rail column is NOT NULL.
		String str = "CREATE TABLE [rail] ([watch_userid] varchar(32) NOT NULL, [app_userid] varchar(32) NOT NULL, [rail_name] varchar(32) NOT NULL, [radius] varchar(32) NOT NULL, [address] varchar(32) NOT NULL, [railid] integer PRIMARY KEY autoincrement, [lat] varchar(32) NOT NULL, [lng] varchar(32) NOT NULL);";
		sqlitedatabase.execSQL(str);
		// start_time is the only attention column that may be null, and the table has no primary
		// key, so duplicate rows are allowed.
		String str2 = "CREATE TABLE [attention] ([watch_userid] varchar(32) NOT NULL, [app_userid] varchar(32) NOT NULL, [type] varchar(32) NOT NULL, [start_time] varchar(32), [end_time] varchar(32) NOT NULL, [key] varchar(32) NOT NULL , [rail_name] varchar(32) NOT NULL, [insert_time] varchar(32) NOT NULL, [watch_name] varchar(32) NOT NULL);";
		sqlitedatabase.execSQL(str2);
	}

	public final void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		if (oldVersion == newVersion) {
			return;
		}
		// only the attention table is recreated; rails are kept
		db.execSQL("DROP TABLE IF EXISTS attention" );
		// This must stay identical to the definition in onCreate, so the two are edited together.
		String str2 = "CREATE TABLE [attention] ([watch_userid] varchar(32) NOT NULL, [app_userid] varchar(32) NOT NULL, [type] varchar(32) NOT NULL, [start_time] varchar(32), [end_time] varchar(32) NOT NULL, [key] varchar(32) NOT NULL , [rail_name] varchar(32) NOT NULL, [insert_time] varchar(32) NOT NULL, [watch_name] varchar(32) NOT NULL);";
		db.execSQL(str2);
	}
}
