/*
 * Request for one page of an expanded list. item_id selects the entry, and index and count are set
 * only in the constructor, together with the BaseReq device and user fields.
 */
package com.evletix.fwatch.data.api;

/**
 * 专题展开列表请求
 *
 */
public class AppItemListReq extends BaseReq {

    private int item_id;
    private int index;
    private int count;

    public AppItemListReq(String mobile, int app_userid, String token,
                          int item_id, int index, int count) {
        super(mobile, app_userid, token);
        this.item_id = item_id;
        this.index = index;
        this.count = count;
    }

}
