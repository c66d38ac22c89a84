/*
 * Opens the localsoft.db SQLite database at version 1 and creates the single localsoft table the
 * first time it is opened; onUpgrade does nothing.
 */
package com.evletix.fwatch.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class AppDbHelper extends SQLiteOpenHelper {

    public AppDbHelper(Context context) {
        super(context, "localsoft.db", null, 1);
    }

    // 创建数据表
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table has no primary key or unique index, so keeping one row per user and app_id is
        // left to LocalAppDao's existence check before inserting.
        String sql = "CREATE TABLE IF NOT EXISTS [localsoft] ([app_userid] varchar(32) NOT NULL, [app_id] integer NOT NULL, [app_detail] text NOT NULL, [app_type] varchar(32) NOT NULL, [item_id] varchar(32) NOT NULL, [path] varchar(32) NOT NULL);";
        db.execSQL(sql);
    }

    // 数据库 版本升级
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
