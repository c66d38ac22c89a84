/*
 * Request for one watch user's habit task history, fetched in pages. The constructor hands count,
 * index and watch_userid to their setters unchanged, with no range checks, so null or negative
 * values pass through.
 */
package com.evletix.fwatch.data.api;

public class HabitHisTaskReq extends BaseReq {
    private Integer count ;//一页的最大数目
    private Integer index;//上一次显示的最小任务id
    /**
     * Held on this class itself, because it extends BaseReq rather than WatchBaseReq.
     */
    private Integer watch_userid;

    public HabitHisTaskReq(String mobile, Integer app_userid, String token, Integer count, Integer index, Integer watch_userid){
        super(mobile, app_userid, token);
        this.setCount(count);
        this.setIndex(index);
        this.setWatch_userid(watch_userid);
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Integer getWatch_userid() {
        return watch_userid;
    }

    public void setWatch_userid(Integer watch_userid) {
        this.watch_userid = watch_userid;
    }
}
