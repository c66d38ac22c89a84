/*
 * Response whose list of BindConfirm entries is returned by reference, and which stays null if the
 * reply has none.
 */
package com.evletix.fwatch.data.api;

import com.evletix.fwatch.data.BindConfirm;

import java.util.ArrayList;

/**
 * 待处理的绑定验证消息
 */
public class QueryConfirmRsp extends BaseRsp {
    private ArrayList<BindConfirm> confirm_msg;

    public ArrayList<BindConfirm> getConfirm_msg() {
        return confirm_msg;
    }
}
