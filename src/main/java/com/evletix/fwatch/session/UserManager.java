/*
 * Keeps the signed-in user's details in a process-wide singleton. The constructor loads them from
 * preferences: the global store holds voice mode and mobile, and a per-user store named "u" plus
 * the mobile holds user id, password, nickname, head URL and token. applyLogin overwrites fields
 * from a login response in memory only, and save writes the same loaded subset back, so login data
 * survives a restart only after save.
 */
package com.evletix.fwatch.session;

import android.content.Context;

import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.data.api.LoginRsp;
import com.evletix.fwatch.util.Logger;
import com.evletix.fwatch.util.PreferenceHelper;
import com.evletix.fwatch.util.PrefsHelper;

/**
 * 用户管理器
 */
public class UserManager {
    private static final String TAG = UserManager.class.getSimpleName();

    /**
     * Taken from FWApplication once in the constructor; when it is null nothing is loaded or
     * saved, and fields keep their defaults, such as userId 0.
     */
    private Context context;
    private String notice;
    private static UserManager instance;
    public String mobile;
    public Integer payDest;
    public Integer paySource;
    public Integer payTime;
    public Integer userId = 0;
    public Boolean firstLogin;
    public String password;
    public String nickname;
    public String headUrl;
    public String userNote;
    public int voiceMode = 0;
    public String token;
    public int sessionFlag;

    /**
     * Copies the login fields into memory only; call save to persist them. payDest, paySource,
     * payTime, firstLogin and notice are never written by save. Returns this so that calls can be
     * chained.
     */
    public UserManager applyLogin(LoginRsp rsp) {
        userId = rsp.getAppUserId();
        nickname = rsp.getNickname();
        headUrl = rsp.getHeadUrl();
        token = rsp.getToken();
        payDest = rsp.getPayDest();
        firstLogin = rsp.isFirst();
        notice = rsp.getNotice();
        paySource = rsp.getPaySource();
        payTime = rsp.getPayTime();
        return this;
    }

    /**
     * @return 实例
     */
    public static UserManager getInstance() {
        // Lazily creates the single instance; the synchronized re-check stops two threads that
        // both saw null from each building one.
        if (instance == null) {
            synchronized (UserManager.class) {
                if (instance == null) {
                    instance = new UserManager();
                }
            }
        }
        return instance;
    }

    protected UserManager() {
        Logger.logInfo(TAG, "UserManager()");
        context = FWApplication.getAppContext();
        if (context != null) {
            PreferenceHelper global_prefs = PrefsHelper.getPrefs(context);
            voiceMode = global_prefs.getInt("voicemode", 0);
            mobile = global_prefs.getString("mobile", "");
            // Mobile must be read first because it selects the per-user store that the remaining
            // fields come from.
            PreferenceHelper u_prefs = PreferenceHelper.getInstance(context, "u" + mobile); // 在用户空间操作
            userId = u_prefs.getInt("userid", 0);
            password = u_prefs.getString("password", "");
            nickname = u_prefs.getString("nickname", "");
            headUrl = u_prefs.getString("headurl", "");
            token = u_prefs.getString("token", "");
        }
        Logger.logInfo(TAG, "load(): " + toString());
    }

    /**
     * 保存用户信息到本地
     */
    public void save() {
        if (context != null) {
            PreferenceHelper global_prefs = PrefsHelper.getPrefs(context);
            global_prefs.putInt("voicemode", voiceMode);
            global_prefs.putString("mobile", mobile);
            // Uses the current mobile, so changing mobile before save writes the user fields into
            // a different user's store, and the old store keeps its values.
            PreferenceHelper u_prefs = PreferenceHelper.getInstance(context, "u" + mobile); // 在用户空间操作
            u_prefs.putInt("userid", userId);
            u_prefs.putString("password", password);
            u_prefs.putString("nickname", nickname);
            u_prefs.putString("headurl", headUrl);
            u_prefs.putString("token", token);
        }
        Logger.logInfo(TAG, "save(): " + toString());
    }

    @Override
    public String toString() {
        String format = "";
        // Password is left out of this text.
        format = format + "\nmobile=" + mobile;
        format = format + "\nuserid=" + userId;
        format = format + "\nnickname=" + nickname;
        format = format + "\nheadurl=" + headUrl;
        // the token is masked because this text is written to the log
        format = format + "\ntoken=" + (token != null ? "***" : null);
        return "\n----------- user info start ------------" + format + "\n----------- user info end   ------------";
    }
}
