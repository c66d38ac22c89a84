/*
 * Nickname update that adds the new nickname and its initials string to the BaseReq credentials.
 * Neither value is checked or derived here.
 */
package com.evletix.fwatch.data.api;

/**
 * 修改昵称，pinyin 为昵称首字母。
 */
public class UpdateNicknameReq extends BaseReq {
    private String nickname;
    private String pinyin;

    public UpdateNicknameReq(String mobile, Integer app_userid, String token, String nickname, String pinyin) {
        super(mobile, app_userid, token);
        this.nickname = nickname;
        this.pinyin = pinyin;
    }
}
