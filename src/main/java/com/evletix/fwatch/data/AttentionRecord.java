/*
 * Fixes every value when the record is built. The watch name is looked up through WatchManager and
 * becomes empty if unknown. insertTime is the current time to the millisecond. key joins the watch
 * id, rail name, type and start time with underscores.
 */
package com.evletix.fwatch.data;

import com.evletix.fwatch.session.WatchManager;
import com.evletix.fwatch.util.DateUtils;

import java.util.Date;

/**
 * 一条围栏进出记录。type "1" 为进入，"0" 为离开；startTime 为越界时间，endTime 为下一个定位点的时间。
 * 同一次越界（同一手表、围栏、类型和越界时间）得到相同的 key，查询时据此去重。
 */
public class AttentionRecord {
    public Integer watchId;
    public Integer appId;
    public String type;
    public String startTime;
    public String endTime;
    public String railName;
    public String watchName;
    public String insertTime;
    public String key;

    public AttentionRecord(Integer watchId, Integer appId, String type, String startTime, String endTime,
                           String railName) {
        this.watchId = watchId;
        this.appId = appId;
        this.type = type;
        this.startTime = startTime;
        this.endTime = endTime;
        this.railName = railName;
        watchName = WatchManager.getInstance().getDisplayName(watchId);
        if (watchName == null) {
            watchName = "";
        }
        insertTime = DateUtils.formatDate("yyyy-MM-dd HH:mm:ss.SSS", new Date());
        // appId and endTime are not part of the key. Example: watch 12, rail "School", type "1"
        // and start "08:30" give "12_School_1_08:30".
        key = watchId + "_" + railName + "_" + type + "_" + startTime;
    }
}
