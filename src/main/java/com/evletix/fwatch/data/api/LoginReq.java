/*
 * Login request built from only a mobile number and an already hashed password.
 */
package com.evletix.fwatch.data.api;

/**
 * 登录请求，password 为 MD5 后的密码。
 */
public class LoginReq extends BaseReq {
    private String password;

    public LoginReq(String mobile, String password) {
        super(mobile);
        this.password = password;
    }
}
