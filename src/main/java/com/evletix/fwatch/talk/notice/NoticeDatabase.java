/*
 * SQLite helper for the per-user notice table, with one row per url. It opens a writable database
 * when built and creates the table itself, because onCreate and onUpgrade are empty. loadNotices
 * turns every row into a NoticeData, newest first.
 */
package com.evletix.fwatch.talk.notice;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evletix.fwatch.data.NoticeData;

import java.util.ArrayList;
import java.util.List;

public final class NoticeDatabase extends SQLiteOpenHelper {
    /**
     * This field initializer runs before the constructor body, so the database is open by the time
     * the table is created.
     */
    SQLiteDatabase db = getWritableDatabase();

    public NoticeDatabase(Context paramContext, String paramString) {
        super(paramContext, paramString, null, 2);
        // "if not exists" lets every construction run this safely. The url primary key makes
        // inserting an already stored url fail, which NoticeDialog relies on to skip duplicates.
        this.db.execSQL("create table if not exists Notice (url text primary key, title text, body text, " +
                "times integer, flag integer)");
    }

    public final List<NoticeData> loadNotices() {
        List<NoticeData> ret = null;
        Cursor cursor = db.rawQuery("SELECT * FROM Notice ORDER BY times desc", null);
        // Returns null, not an empty list, when the table has no rows, and callers must check for
        // that.
        if (cursor != null && cursor.moveToFirst()) {
            // Column indexes are looked up once and reused for each row.
            int iTitle = cursor.getColumnIndex("title");
            int iBody = cursor.getColumnIndex("body");
            int iTime = cursor.getColumnIndex("times");
            int iUrl = cursor.getColumnIndex("url");
            int iFlag = cursor.getColumnIndex("flag");
            ret = new ArrayList<>();
            do {
                NoticeData item = new NoticeData();
                String title = cursor.getString(iTitle);
                String body = cursor.getString(iBody);
                int time = cursor.getInt(iTime);
                String url = cursor.getString(iUrl);
                int flag = cursor.getInt(iFlag);
                item.setTipsHeading(title);
                item.setTime(time);
                item.setTipsBody(body);
                item.setFlag(flag);
                item.setUrl(url);
                ret.add(item);
            }
            while (cursor.moveToNext() != false);
        }
        if (cursor != null) {
            cursor.close();
        }
        return ret;
    }

    public void onCreate(SQLiteDatabase paramSQLiteDatabase) {
    }

    public void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int paramInt1, int paramInt2) {
    }
}
