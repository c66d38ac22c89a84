/*
 * Process-wide store of notices for the signed-in user. The constructor opens a per-user database,
 * loads its rows, drops and deletes those 90 or more days old, and reads the saved lastTime.
 * markRead copies a read flag into memory and the database, and countUnread counts notices still
 * flagged 0.
 */
package com.evletix.fwatch.talk.notice;

import android.content.ContentValues;
import android.content.Context;

import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.data.NoticeData;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

public final class NoticeManager {
    public static NoticeManager instance;
    /**
     * Package-visible so NoticeDialog can insert new rows directly.
     */
    NoticeDatabase dbHelper;
    /**
     * Time in seconds of the newest notice seen, also kept in preferences per user.
     */
    public long lastTime;
    public List<NoticeData> notices;

    private NoticeManager() {
        notices = new ArrayList<>();
        load();
    }

    public static NoticeManager getInstance() {
        if (instance == null)
            instance = new NoticeManager();
        return instance;
    }

    private void load() {
        Context ctx = FWApplication.getAppContext();
        // The database name includes the user id read at first use, so this instance stays bound
        // to that user for its lifetime.
        dbHelper = new NoticeDatabase(ctx, "notice "+ UserManager.getInstance().userId);
        List<NoticeData> list = dbHelper.loadNotices();
        lastTime = PrefsHelper.getPrefs(ctx).getLong("notice_last_time"+UserManager.getInstance().userId);
        // loadNotices returns null for an empty table, and notices then stays empty.
        if (list != null) {
            List<NoticeData> expired = new ArrayList<>();
            for (NoticeData notice: list){
                int curTime = (int) (System.currentTimeMillis()/1000);
                if(curTime - notice.getTime() >= 7776000L){ //90天后丢弃数据
                    expired.add(notice);
                }
            }

            // Expired rows are deleted by url, which is the table's key, before being dropped from
            // the list.
            for (NoticeData item:expired){
                dbHelper.db.delete("Notice", "url=?", new String[] { item.getUrl() });
            }
            list.removeAll(expired);
            notices.addAll(list);
        }
    }

    //标记为已读
    public final void markRead(NoticeData paramNoticeData) {
        // A call with flag 0 does nothing, so this can never mark a notice unread.
        if (paramNoticeData.getFlag() != 0) { //已读状态
            String url = paramNoticeData.getUrl();
            NoticeData updateNotice = null;
            // The match is by url, so the cached copy in notices is updated even when the argument
            // is a different object, such as the dialog's copy.
            if (url != null) {
                for (NoticeData notice : notices) {
                    if (url.equals(notice.getUrl())) {
                        updateNotice = notice;
                        break;
                    }
                }
                if (updateNotice != null) {
                    updateNotice.setFlag(paramNoticeData.getFlag());
                    ContentValues values = new ContentValues();
                    values.put("flag", Integer.valueOf(updateNotice.getFlag()));
                    dbHelper.db.update("Notice", values, "url=?", new String[] { updateNotice.getUrl() });
                }
            }
        }
    }

    //统计未读通知
    public final int countUnread() {
        // Example: flags [0, 1, 0] give 2.
        int ret = 0;
        for (int i = 0; i < notices.size(); i++) {
            NoticeData notice = notices.get(i);
            if (notice.getFlag() == 0) { //未读
                ret++;
            }
        }
        return ret;
    }
}
