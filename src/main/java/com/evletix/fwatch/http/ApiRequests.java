package com.evletix.fwatch.http;

import android.graphics.Bitmap;

import com.litesuits.http.request.StringRequest;
import com.litesuits.http.request.content.StringBody;
import com.litesuits.http.request.param.HttpMethods;
import com.evletix.fwatch.data.SetHeadIconRsp;
import com.evletix.fwatch.data.WatchBindAppListRsp;
import com.evletix.fwatch.data.api.BaseReq;
import com.evletix.fwatch.data.api.BaseRsp;
import com.evletix.fwatch.data.api.BindWatchQuickReq;
import com.evletix.fwatch.data.api.LoginReq;
import com.evletix.fwatch.data.api.WatchBindAppReq;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.LocalKeyJsonBody;
import com.evletix.fwatch.data.crypto.SessionKeyJsonBody;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.PinyinUtils;
import com.evletix.fwatch.util.ServerConfig;

import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;

/**
 * Each builder queues its request on the shared client asynchronously and returns that request.
 * Pre-session calls use buildKeyHeaders with LocalKeyJsonBody. Session calls use
 * buildEncryptHeaders with SessionKeyJsonBody, or with an encrypted raw body.
 */
public final class ApiRequests
{
    /**
     * Posts a BaseReq with the given name to the verify-code URL.
     */
    public static StringRequest sendBaseRequest(String name, BaseRspListener listener) throws NoSuchAlgorithmException
    {
        StringRequest req = new StringRequest(ServerConfig.getVerifyCodeUrl);
        req.setMethod(HttpMethods.Post);
        req.setHeaders(AesUtil.buildKeyHeaders());
        req.setHttpBody(new LocalKeyJsonBody(new BaseReq(name)));
        req.setHttpListener(listener);
        LiteHttpHolder.getClient().executeAsync(req);
        return req;
    }

    /**
     * 发送登录请求
     */
    public static StringRequest sendLoginRequest(String phone, String password, BaseRspListener listener) throws NoSuchAlgorithmException
    {
        // Same header and body pairing as sendBaseRequest. How the response is decrypted depends
        // on the listener's useTokenKey.
        StringRequest req = new StringRequest(ServerConfig.loginUrl);
        req.setMethod(HttpMethods.Post);
        req.setHeaders(AesUtil.buildKeyHeaders());
        req.setHttpBody(new LocalKeyJsonBody(new LoginReq(phone, password)));
        req.setHttpListener(listener);
        LiteHttpHolder.getClient().executeAsync(req);
        return req;
    }

    /**
     * 设置头像
     */
    public static TypedJsonRequest<SetHeadIconRsp> sendSetHeadIconRequest(Integer userId, Integer watchtId,
                                                                          String imgType, Bitmap bitmap,
                                                                          AccountErrorListener<SetHeadIconRsp> listener)
    {
        // The token is read from the session at call time. These header names are added after the
        // encrypt headers, so a header of the same name is overwritten. A LinkedHashMap keeps the
        // order in which they are sent.
        String token = UserManager.getInstance().token;
        LinkedHashMap<String, String> headers = AesUtil.buildEncryptHeaders();
        headers.put("app_userid", userId.toString());
        headers.put("watch_userid", watchtId.toString());
        headers.put("head_type", imgType);
        headers.put("token", token);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 100. The image is held in memory as both the bitmap and the byte array
        // while the request is built.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        byte[] bytes = baos.toByteArray();

        TypedJsonRequest<SetHeadIconRsp> request = new TypedJsonRequest<SetHeadIconRsp>(ServerConfig.setHeadUrl,
                SetHeadIconRsp.class);
        request.setMethod(HttpMethods.Post);
        request.setHeaders(headers);
        // Encrypted with the user's userNote, the same key BaseRspListener uses when useTokenKey
        // is true. The image metadata travels in the headers, not in the body.
        String codebytes = AesUtil.encryptRaw(UserManager.getInstance().userNote, bytes);
        request.setHttpBody(new StringBody(codebytes));
        request.setHttpListener(listener);
        LiteHttpHolder.getClient().executeAsync(request);
        return request;
    }

    public static TypedJsonRequest<WatchBindAppListRsp> sendWatchBindAppListRequest(String hardwarecode, Integer userId, Integer watchtId,
                                                                                    AccountErrorListener<WatchBindAppListRsp> listener)
    {
        String token = UserManager.getInstance().token;
        TypedJsonRequest<WatchBindAppListRsp> req = new TypedJsonRequest<WatchBindAppListRsp>(ServerConfig.getWatchBindAppListUrl, WatchBindAppListRsp.class);
        req.setMethod(HttpMethods.Post);
        req.setHeaders(AesUtil.buildEncryptHeaders());
        req.setHttpBody(new SessionKeyJsonBody(new WatchBindAppReq(hardwarecode, userId, token, watchtId)));
        req.setHttpListener(listener);
        LiteHttpHolder.getClient().executeAsync(req);
        return req;
    }

    public static TypedJsonRequest<BaseRsp> sendBindWatchQuickRequest(String watchSn, Integer userId,
                                                                      Integer watchId, String code, Integer role,
                                                                      String name,
                                                                      AccountErrorListener<BaseRsp> listener)
    {
        String token = UserManager.getInstance().token;
        // The server receives the pinyin initials, not the name the caller passed.
        name = PinyinUtils.getPinyinInitial(name);
        TypedJsonRequest<BaseRsp> request = new TypedJsonRequest<BaseRsp>(ServerConfig.quickBindUrl, BaseRsp.class);
        request.setMethod(HttpMethods.Post);
        request.setHeaders(AesUtil.buildEncryptHeaders());
        request.setHttpBody(new SessionKeyJsonBody(
                new BindWatchQuickReq(watchSn, userId, token, watchId, code,
                        role, name)));
        request.setHttpListener(listener);
        LiteHttpHolder.getClient().executeAsync(request);
        return request;
    }
}
