/*
 * Response with a boxed balance, which stays null if the reply omits it.
 */
package com.evletix.fwatch.data.api;

/**
 * 学习币余额
 */
public class GetBalanceRsp extends BaseRsp {
    private Integer balance;

    public Integer getBalance() {
        return balance;
    }
}
