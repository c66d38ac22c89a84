/*
 * Stores downloaded app records for the signed-in user in the localsoft SQLite table and turns
 * them into player playlists. open() builds an AppDbHelper and puts its writable handle in a
 * static field, which every static query and instance write then uses, so open() must run first.
 * Each row holds the app detail as Gson JSON plus item id, type and file path. Reads decode the
 * JSON and overlay the item id and path from their columns. Playlist builders first check the
 * app's file on disk and delete the record and file when it is gone; otherwise they list the
 * item's apps and pick the starting index.
 */
package com.evletix.fwatch.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.data.AppDetail;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.AppState;
import com.evletix.fwatch.util.FileUtils;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.Logger;
import com.evletix.player.util.ToastUtil;
import com.evletix.player.bean.MusicItem;
import com.evletix.player.bean.MusicResource;
import com.evletix.player.bean.Playlist;

import java.io.File;
import java.util.ArrayList;

public final class LocalAppDao {

    /**
     * Static, so every LocalAppDao instance and all the static methods share the handle most
     * recently set by open(); it is null until open() runs.
     */
    private static SQLiteDatabase database;
    private AppDbHelper dbHelper;
    private Context context;

    public LocalAppDao(Context context) {
        this.context = context;
    }

    /**
     * Linear scan comparing getAppIdInt. When nothing matches, including on an empty list, it
     * returns 0, so the playlist starts at its first item.
     */
    private static int indexOfApp(AppDetail AppDetail, ArrayList<AppDetail> localMp3List) {
        for (int i = 0; i < localMp3List.size(); i++) {
            AppDetail current = localMp3List.get(i);
            if (current.getAppIdInt() == AppDetail.getAppIdInt()) {
                return i;
            }
        }
        return 0;
    }

    // 构建普通播放列表
    public static Playlist buildCommonPlayList(AppDetail AppDetail, MissingAppCallback cb) {
        if (! ensureAppFileExists(AppDetail, "common")){
            ToastUtil.showResource(FWApplication.getAppContext(), R.string.not_exist_resource);
            if (cb != null) {
                cb.onAppMissing(AppDetail.getAppId());
            }
            return null;
        }
        ArrayList<AppDetail> localMp3List = loadLocalAppsByItem(AppDetail.getItemId());
        ArrayList<MusicItem> items = new ArrayList<MusicItem>();
        for (int i = 0; i < localMp3List.size(); i++) {
            MusicItem item = new MusicItem();
            item.lrcPath = localMp3List.get(i).getAppId();
            item.title = localMp3List.get(i).getIconUrl();
            item.imagePath = localMp3List.get(i).getAppName();
            item.audioPath = localMp3List.get(i).getPath();
            items.add(item);
        }
        Playlist playlist = new Playlist();
        playlist.name = AppDetail.getItemId();
        playlist.items = items;
        // The index is looked up in the same list the items were built from, so index i in
        // localMp3List is index i in items.
        playlist.position = indexOfApp(AppDetail, localMp3List);

        return playlist;

    }

    /**
     * Any exception, including the NullPointerException from a null database before open(), is
     * printed and swallowed, so callers get the rows read so far or an empty list.
     */
    public static ArrayList<AppDetail> loadAllLocalApps() {
        ArrayList<AppDetail> localMp3s = new ArrayList<AppDetail>();

        try {
            String[] columns = {"app_userid", "app_id", "app_detail", "item_id", "path"};
            // Only the current user's rows are read. app_type is not selected, so getAppType later
            // reflects the value stored inside the JSON. app_id is an integer column, so the order
            // is numeric.
            Cursor cursor = database.query("localsoft", columns, "app_userid=?", new String[]{UserManager.getInstance().userId.toString()}, null, null,
                    "app_id asc");
            while (cursor.moveToNext()) {
                String detailStr = cursor.getString(2);
                // A new Gson is made for each row. The decoded detail then has exist reset to
                // null, and its item id and path are replaced by the column values, which separate
                // updates can make differ from the serialized ones.
                Gson gson = new Gson();
                AppDetail AppDetail = gson.fromJson(detailStr, AppDetail.class);
                AppDetail.setExist(null);
                AppDetail.setItemId(cursor.getString(3));
                AppDetail.setPath(cursor.getString(4));
                localMp3s.add(AppDetail);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return localMp3s;
    }

    /**
     * Filters the ascending list to this item and to getAppType() == 1. Stored item ids come from
     * a NOT NULL column, so a null argument just matches nothing.
     */
    public static ArrayList<AppDetail> loadLocalAppsByItem(String itemId) {
        ArrayList<AppDetail> localMp3s = new ArrayList<AppDetail>();
        ArrayList<AppDetail> all = LocalAppDao.loadAllLocalApps();
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).getItemId().equals(itemId) && all.get(i).getAppType() == 1) {
                localMp3s.add(all.get(i));
            }
        }

        return localMp3s;
    }

    // 构建收听播放列表, 每项附带音频资源和背景图路径
    public static Playlist buildListenPlayList(AppDetail AppDetail, MissingAppCallback cb) {

        if (! ensureAppFileExists(AppDetail, "listen")){
            ToastUtil.showResource(FWApplication.getAppContext(), R.string.not_exist_resource);
            if (cb != null) {
                cb.onAppMissing(AppDetail.getAppId());
            }
            return null;
        }

        ArrayList<AppDetail> localMp3List = loadLocalAppsByItem(AppDetail.getItemId());
        ArrayList<MusicItem> items = new ArrayList<MusicItem>();
        for (int i = 0; i < localMp3List.size(); i++) {
            MusicItem item = new MusicItem();
            item.lrcPath = localMp3List.get(i).getAppId();
            item.title = localMp3List.get(i).getIconUrl();
            item.imagePath = localMp3List.get(i).getAppName();
            item.audioPath = localMp3List.get(i).getPath();
            MusicResource mp3Src  = new MusicResource();
            mp3Src.title = localMp3List.get(i).getAppName();
            mp3Src.type = 1;
            mp3Src.audioPath = localMp3List.get(i).getPath();
            String itemId  =  AppDetail.getItemId();
            // Built by plain concatenation, so the separator before the user id must come from
            // downloadDir itself. For userId 7 and item "42" this gives downloadDir +
            // "7/42/42.jpg". It uses the selected app's item id, which matches every listed entry
            // after the filter.
            mp3Src.bgPath = AppState.downloadDir  + UserManager.getInstance().userId + File.separator + itemId + File.separator + itemId + ".jpg";
            mp3Src.setLrcPath("");
            item.resource = mp3Src;

            items.add(item);
        }
        Playlist playlist = new Playlist();
        playlist.name = AppDetail.getItemId();
        playlist.items = items;
        playlist.position = indexOfApp(AppDetail, localMp3List);

        return playlist;
    }


    /**
     * Descending-order counterpart of loadLocalAppsByItem, with the same item id and type-1
     * filter.
     */
    public static ArrayList<AppDetail> loadLocalAppsByItemDesc(String itemId) {
        ArrayList<AppDetail> localMp3s = new ArrayList<AppDetail>();
        ArrayList<AppDetail> all = LocalAppDao.loadAllLocalAppsDesc();
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).getItemId().equals(itemId) && all.get(i).getAppType() == 1) {
                localMp3s.add(all.get(i));
            }
        }

        return localMp3s;
    }

    /**
     * When no file exists at the stored path, it removes the row of the given appType through the
     * application's shared DAO instance, which also tries to delete that path. It then marks the
     * detail as not existing and returns false.
     */
    private static boolean ensureAppFileExists(AppDetail AppDetail, String appType) {
        if (! FileUtils.fileExists(AppDetail.getPath())){
            FWApplication.getInstance().getLocalAppDao().removeLocalApp(AppDetail, appType);
            AppDetail.setExist(false);
            return false;
        }
        return true;
    }

    /**
     * Mirrors loadAllLocalApps with app_id desc ordering but has no try block, so query and JSON
     * errors reach the caller.
     */
    private static ArrayList<AppDetail> loadAllLocalAppsDesc() {
        ArrayList<AppDetail> localMp3s = new ArrayList<AppDetail>();
        String[] columns = {"app_userid", "app_id", "app_detail", "item_id", "path"};
        Cursor cursor = database.query("localsoft", columns, "app_userid=?",
                new String[]{UserManager.getInstance().userId.toString()}, null, null,
                "app_id desc");
        while (cursor.moveToNext()) {
            String detailStr = cursor.getString(2);
            Gson gson = new Gson();
            AppDetail AppDetail = gson.fromJson(detailStr, AppDetail.class);
            AppDetail.setExist(null);
            AppDetail.setItemId(cursor.getString(3));
            AppDetail.setPath(cursor.getString(4));
            localMp3s.add(AppDetail);
        }
        cursor.close();
        return localMp3s;
    }


    /**
     * 判断本地数据库是否已经有了这个app
     * (当前用户下只要app_id相同，就认为是有了这个app)
     * @param appId
     * @return
     */
    public static boolean isAppInLocalDb(String appId) {
        try {
            String[] columns = {"app_userid", "app_id", "app_detail", "item_id", "path"};
            Cursor cursor = database.query("localsoft", columns, "app_userid = ? and " +
                            "app_id = ?",
                    new String[]{UserManager.getInstance().userId.toString(), appId}, null, null,
                    null);

            if (cursor.moveToFirst()) {
                cursor.close();
                return true;
            } else {
                cursor.close();
                return false;
            }
        } catch (Exception e) {
            return false;
        }

    }

    // ==========================================
    // ------ 下面是 插; 删; 更新数据库的操作方法
    // ==========================================

    public final void removeLocalApp(AppDetail AppDetail, String appType) {
        // Locks on this instance, so it serializes only callers sharing the same LocalAppDao; the
        // file step after it runs outside the lock.
        synchronized (this) {
            database.beginTransaction();
            try {
                database.delete("localsoft",
                        "app_userid = ? and app_id = ? and app_type = ?",
                        new String[]{ UserManager.getInstance().userId.toString(),
                                AppDetail.getAppId(), appType });
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
        if (!CommonUtils2.isNullOrEmpty(AppDetail.getPath())){
            File file = new File(AppDetail.getPath());
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Rewrites user, app id, JSON detail, type and item id on every row of the current user with
     * this app_id, whatever their app_type. The path column is left unchanged.
     */
    public final void updateLocalApp(AppDetail AppDetail, String appType, String itemId) {
        ContentValues value = new ContentValues();
        Gson gson = new Gson();
        value.put("app_userid", UserManager.getInstance().userId.toString());
        value.put("app_id", AppDetail.getAppId());

        value.put("app_detail", gson.toJson(AppDetail));
        value.put("app_type", appType);
        value.put("item_id", itemId);
        synchronized (this) {
            database.beginTransaction();
            try {
                database.update("localsoft", value, "app_userid = ? and app_id = ?",
                        new String[]{ UserManager.getInstance().userId.toString(),
                                AppDetail.getAppId() });
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Insert-or-update keyed on user and app_id. A new record is inserted with all six columns; an
     * existing one is updated through updateLocalApp and then gets its path in a second update.
     */
    public final void saveLocalApp(AppDetail AppDetail, String path, String appType,
                                   String itemId) {
        if (! isAppInLocalDb(AppDetail.getAppId())){

            ContentValues value = new ContentValues();
            Gson gson = new Gson();
            value.put("app_userid", UserManager.getInstance().userId.toString());
            value.put("app_id", AppDetail.getAppId());

            value.put("app_detail", gson.toJson(AppDetail));
            value.put("app_type", appType);
            value.put("item_id", itemId);
            value.put("path", path);
            synchronized (this) {
                database.beginTransaction();
                try {
                    // Writes the handle's open, read-only and transaction state to the log file
                    // before the insert, so failures can be matched to the handle used.
                    String log = String.format("in transaction: Got writable database (%s): isOpen: (%s) isReadOnly: (%s) inTransaction: (%s)",
                                 database.hashCode(), database.isOpen(), database.isReadOnly(), database.inTransaction());
                    Logger.writeLogToFile("DbInsert", log);
                    database.insertOrThrow("localsoft", null, value);
                    database.setTransactionSuccessful();
                }
                catch (SQLiteConstraintException e1) {
                    ToastUtil.show(FWApplication.getAppContext(), "插入数据库失败");

                    Logger.writeLogToFile("DbInsert", e1.toString());

                    Logger.writeLogToFile("DbInsert", e1.getMessage());
                }
                catch (Exception e2) {
                    ToastUtil.show(FWApplication.getAppContext(), "插入数据库失败");
                    Logger.writeLogToFile("DbInsert", e2.toString());
                    Logger.writeLogToFile("DbInsert", e2.getMessage());
                }
                finally {
                    database.endTransaction();
                }
            }
        } else {
            updateLocalApp(AppDetail, appType, itemId);
            ContentValues pathValue = new ContentValues();
            pathValue.put("path", path);
            synchronized (this) {
                // This path update runs outside any transaction, after updateLocalApp has already
                // committed, so if it fails the new detail stays with the old path.
                database.update("localsoft", pathValue, "app_userid = ? and app_id = ?",
                        new String[]{ UserManager.getInstance().userId.toString(),
                                AppDetail.getAppId() });
            }
        }
    }

    /**
     * Same steps as removeLocalApp, but takes the app id and file path directly instead of an
     * AppDetail.
     */
    public final void deleteLocalAppById(String appId, String path, String appType) {
        synchronized (this) {
            database.beginTransaction();
            try {
                database.delete("localsoft",
                        "app_userid = ? and app_id = ? and app_type = ?",
                        new String[]{ UserManager.getInstance().userId.toString(), appId, appType });
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
        // 删除文件
        if (!CommonUtils2.isNullOrEmpty(path)){
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Must be called before any other method. Each call creates a new helper and replaces the
     * static handle shared by all instances; the helper creates the table on the first open.
     */
    public final LocalAppDao open() {
        dbHelper = new AppDbHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

}
