/*
 * Notice reply whose bullein_list of NoticeData entries is returned by getBulleinList as the same
 * list object.
 */
package com.evletix.fwatch.talk.notice;

import com.evletix.fwatch.data.NoticeData;
import com.evletix.fwatch.data.api.BaseRsp;

import java.util.List;

/**
 * 公告查询返回
 *
 */
public class NoticeRsp extends BaseRsp {

    private List<NoticeData> bullein_list;

    public List<NoticeData> getBulleinList() {
        return bullein_list;
    }

}
