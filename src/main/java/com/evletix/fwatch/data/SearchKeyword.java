/*
 * Response holding the hot app-search keywords, returned by reference through its single getter.
 */
package com.evletix.fwatch.data;

import com.evletix.fwatch.data.api.BaseRsp;

import java.util.ArrayList;

/**
 * 应用搜索的热门关键字
 */
public class SearchKeyword extends BaseRsp {
    private ArrayList<String> keywords;

    public ArrayList<String> getKeywords() {
        return keywords;
    }
}
