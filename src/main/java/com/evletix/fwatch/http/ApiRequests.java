/*
 * Builds requests and queues them on the shared LiteHttpHolder client, returning each one right
 * after executeAsync, so its listener gets the result later. sendBaseRequest and sendLoginRequest
 * post a LocalKeyJsonBody with key headers and read no session value. The other POST methods read
 * mobile, userId or token from UserManager at call time and post a SessionKeyJsonBody with encrypt
 * headers. sendSetHeadIconRequest instead sends encrypted image bytes with the ids in headers, and
 * getChapterList is a plain GET to an external URL.
 */
package com.evletix.fwatch.http;

import android.graphics.Bitmap;

import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.StringRequest;
import com.litesuits.http.request.content.StringBody;
import com.litesuits.http.request.param.HttpMethods;
import com.evletix.fwatch.data.SetHeadIconRsp;
import com.evletix.fwatch.data.WatchBindAppListRsp;
import com.evletix.fwatch.data.WatchID_AppID;
import com.evletix.fwatch.data.api.AppItemListReq;
import com.evletix.fwatch.data.api.AppItemListRsp;
import com.evletix.fwatch.data.api.AppRecomListReq;
import com.evletix.fwatch.data.api.AppRecomListRsp;
import com.evletix.fwatch.data.api.BaseReq;
import com.evletix.fwatch.data.api.BaseRsp;
import com.evletix.fwatch.data.api.BindWatchQuickReq;
import com.evletix.fwatch.data.api.BuyAppReq;
import com.evletix.fwatch.data.api.BuyAppRsp;
import com.evletix.fwatch.data.api.LoginReq;
import com.evletix.fwatch.data.api.NearDeadlineAppListRsp;
import com.evletix.fwatch.data.api.ReportAppStatReq;
import com.evletix.fwatch.data.api.SearchAppReq;
import com.evletix.fwatch.data.api.SearchAppRsp;
import com.evletix.fwatch.data.api.SyncWatchAppReq;
import com.evletix.fwatch.data.api.WatchBindAppReq;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.LocalKeyJsonBody;
import com.evletix.fwatch.data.crypto.SessionKeyJsonBody;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.PinyinUtils;
import com.evletix.fwatch.util.ServerConfig;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class ApiRequests
{
    /**
     * Posts a BaseReq built from name to the verify-code URL; any exception thrown while building
     * the headers or the body propagates before anything is queued.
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
        StringRequest req = new StringRequest(ServerConfig.loginUrl);
        req.setMethod(HttpMethods.Post);
        // Uses the same local-key headers and body wrapper as sendBaseRequest and reads nothing
        // from the session.
        req.setHeaders(AesUtil.buildKeyHeaders());
        req.setHttpBody(new LocalKeyJsonBody(new LoginReq(phone, password)));
        req.setHttpListener(listener);
        LiteHttpHolder.getClient().executeAsync(req);
        return req;
    }

    /**
     * 设置头像
     */
    public static TypedJsonRequest<SetHeadIconRsp> sendSetHeadIconRequest(Integer userId, Integer watchUserId,
                                                                          String imgType, Bitmap bitmap,
                                                                          AccountErrorListener<SetHeadIconRsp> listener)
    {
        // Only the token comes from the session. userId, watchUserId, imgType and token all go
        // into headers added to the encrypt headers, not into the body.
        String token = UserManager.getInstance().token;
        LinkedHashMap<String, String> headers = AesUtil.buildEncryptHeaders();
        headers.put("app_userid", userId.toString());
        headers.put("watch_userid", watchUserId.toString());
        headers.put("head_type", imgType);
        headers.put("token", token);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The bitmap is compressed in memory to JPEG at quality 100; the whole byte array is then
        // encrypted with the session's userNote and sent as a string body.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        byte[] bytes = baos.toByteArray();

        TypedJsonRequest<SetHeadIconRsp> request = new TypedJsonRequest<SetHeadIconRsp>(ServerConfig.setHeadUrl,
                SetHeadIconRsp.class);
        request.setMethod(HttpMethods.Post);
        request.setHeaders(headers);
        String codebytes = AesUtil.encryptRaw(UserManager.getInstance().userNote, bytes);
        request.setHttpBody(new StringBody(codebytes));
        request.setHttpListener(listener);
        LiteHttpHolder.getClient().executeAsync(request);
        return request;
    }

    /**
     * The caller's mobile, userId and watchUserId go into WatchBindAppReq together with the
     * session token.
     */
    public static TypedJsonRequest<WatchBindAppListRsp> sendWatchBindAppListRequest(String mobile, Integer userId, Integer watchUserId,
                                                                                    AccountErrorListener<WatchBindAppListRsp> listener)
    {
        String token = UserManager.getInstance().token;
        TypedJsonRequest<WatchBindAppListRsp> req = new TypedJsonRequest<WatchBindAppListRsp>(ServerConfig.getWatchBindAppListUrl, WatchBindAppListRsp.class);
        req.setMethod(HttpMethods.Post);
        req.setHeaders(AesUtil.buildEncryptHeaders());
        req.setHttpBody(new SessionKeyJsonBody(new WatchBindAppReq(mobile, userId, token, watchUserId)));
        req.setHttpListener(listener);
        LiteHttpHolder.getClient().executeAsync(req);
        return req;
    }

    public static TypedJsonRequest<BaseRsp> sendBindWatchQuickRequest(String mobile, Integer userId,
                                                                      Integer watchUserId, String bindMobile, Integer bindUserId,
                                                                      String bindNickname,
                                                                      AccountErrorListener<BaseRsp> listener)
    {
        String token = UserManager.getInstance().token;
        // The server receives the pinyin initials, not the nickname the caller passed.
        bindNickname = PinyinUtils.getPinyinInitial(bindNickname);
        // mobile, userId, watchUserId and the bind fields are passed through unchanged; only the
        // token is taken from UserManager.
        TypedJsonRequest<BaseRsp> request = new TypedJsonRequest<BaseRsp>(ServerConfig.quickBindUrl, BaseRsp.class);
        request.setMethod(HttpMethods.Post);
        request.setHeaders(AesUtil.buildEncryptHeaders());
        request.setHttpBody(new SessionKeyJsonBody(
                new BindWatchQuickReq(mobile, userId, token, watchUserId, bindMobile,
                        bindUserId, bindNickname)));
        request.setHttpListener(listener);
        LiteHttpHolder.getClient().executeAsync(request);
        return request;
    }

    // 按页获取书籍章节列表
    public static AbstractRequest getChapterList(String classId,
                                                              String token,
                                                              String pageIdx,
                                                              String pageSize,
                                                              String order,
                                                              HttpListener httpListener) {
        // Each parameter is URL-encoded on its own and appended to a fixed GET URL whose
        // WD_CLIENT_TYPE and OutRequestSource values never change. No encrypt headers or body
        // wrapper are used here.
        String url = "http://wap.cmread.com/tingbase/publish/clt/resource/cltif/ZM/getChapterListByBook.jsp?"
                + "OutRequestSource=YOUR_SOURCE_ID"
                + "&WD_CLIENT_TYPE=12"
                + "&bookId="+ encodeParam(classId)
                + "&authToken="+encodeParam(token)
                + "&pageidx="+encodeParam(pageIdx)
                + "&pagecnt="+encodeParam(pageSize)
                + "&sortType="+encodeParam(order);
        // setMethod and setHttpListener are chained on the new StringRequest, which is why the
        // variable is typed only as AbstractRequest.
        AbstractRequest request= new StringRequest(url).setMethod(HttpMethods.Get).setHttpListener(httpListener);
        LiteHttpHolder.getClient().executeAsync(request);
        return request;
    }

    /**
     * String.valueOf turns null into the text "null", which is then encoded like any value; for
     * example, "a b&c" becomes "a+b%26c". Every Java platform must support UTF-8, so the unencoded
     * fallback applies only if the charset lookup itself fails.
     */
    private static String encodeParam(String value) {
        String text = String.valueOf(value);
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    //首页列表页
    public static TypedJsonRequest<AppItemListRsp> fetchAppItemList(int appCategory,
                                                       int pageIdx, int reqCount,
                                                       AccountErrorListener<AppItemListRsp> httpListener) {

        // appCategory, pageIdx and reqCount pass unchanged into AppItemListReq, next to the
        // session values.
        UserManager user = UserManager.getInstance();
        String phone = user.mobile;
        int uid = user.userId;
        String session = user.token;
        String url = ServerConfig.getItemListUrl;
        TypedJsonRequest<AppItemListRsp> request = new TypedJsonRequest<>(url, AppItemListRsp.class);
        request.setMethod(HttpMethods.Post).setHeaders(AesUtil.buildEncryptHeaders()).
                setHttpBody(new SessionKeyJsonBody(new AppItemListReq(phone, uid, session, appCategory,pageIdx, reqCount))).
                setHttpListener(httpListener);
        LiteHttpHolder.getClient().executeAsync(request);
        return request;
    }


    // 获取轮播列表
    public static TypedJsonRequest<AppRecomListRsp> fetchAppRecomList(int pageIdx, int reqCount,
                                                           AccountErrorListener<AppRecomListRsp> httpListener) {


        // Uses the same session reads and encrypted body as fetchAppItemList, but carries only
        // paging values.
        UserManager user = UserManager.getInstance();
        String phone = user.mobile;
        int uid = user.userId;
        String session = user.token;
        String url = ServerConfig.getRecommendListUrl;
        TypedJsonRequest<AppRecomListRsp> request = new TypedJsonRequest<>(url, AppRecomListRsp.class);
        request.setMethod(HttpMethods.Post).setHeaders(AesUtil.buildEncryptHeaders()).
                setHttpBody(new SessionKeyJsonBody(new AppRecomListReq(phone, uid, session, pageIdx,reqCount))).
                setHttpListener(httpListener);
        LiteHttpHolder.getClient().executeAsync(request);

        return request;
    }

    // 设备同步
    public static TypedJsonRequest<BaseRsp> syncWatchApps(int watchId, ArrayList<WatchID_AppID> myappList_sync, AccountErrorListener<BaseRsp> httpListener) {

        // watchId and the app list go into SyncWatchAppReq as given, without any check here.
        UserManager user = UserManager.getInstance();
        String phone = user.mobile;
        int uid = user.userId;
        String session = user.token;

        String url = ServerConfig.syncWatchAppUrl;
        TypedJsonRequest<BaseRsp> request = new TypedJsonRequest<>(url, BaseRsp.class);
        request.setMethod(HttpMethods.Post).setHeaders(AesUtil.buildEncryptHeaders()).
                setHttpBody(new SessionKeyJsonBody(new SyncWatchAppReq(phone, uid, session, watchId, myappList_sync))).
                setHttpListener(httpListener);
        LiteHttpHolder.getClient().executeAsync(request);

        return request;
    }

    // 获取即将到期的应用列表
    public static TypedJsonRequest<NearDeadlineAppListRsp> fetchNearDeadlineApps(AccountErrorListener<NearDeadlineAppListRsp> httpListener) {

        // Needs no caller data: the body is a BaseReq holding only the session's mobile, userId
        // and token.
        UserManager user = UserManager.getInstance();
        String phone = user.mobile;
        int uid = user.userId;
        String session = user.token;

        String url = ServerConfig.queryExpireAppUrl;
        TypedJsonRequest<NearDeadlineAppListRsp> request = new TypedJsonRequest<>(url, NearDeadlineAppListRsp.class);
        request.setMethod(HttpMethods.Post).setHeaders(AesUtil.buildEncryptHeaders()).
                setHttpBody(new SessionKeyJsonBody(new BaseReq(phone, uid, session))).
                setHttpListener(httpListener);
        LiteHttpHolder.getClient().executeAsync(request);

        return request;
    }

    public static TypedJsonRequest<BuyAppRsp> buyApp(String appId, int payType, int price, AccountErrorListener<BuyAppRsp> httpListener) {

        UserManager user = UserManager.getInstance();
        String phone = user.mobile;
        int uid = user.userId;
        String session = user.token;

        String url = ServerConfig.buyWatchAppUrl;
        TypedJsonRequest<BuyAppRsp> request = new TypedJsonRequest<>(url, BuyAppRsp.class);
        // In BuyAppReq the token comes last, after appId, payType and price, unlike the other
        // session request bodies.
        request.setMethod(HttpMethods.Post).setHeaders(AesUtil.buildEncryptHeaders()).
                setHttpBody(new SessionKeyJsonBody(new BuyAppReq(phone, uid, appId, payType, price, session))).
                setHttpListener(httpListener);
        LiteHttpHolder.getClient().executeAsync(request);
        return request;
    }

    public static TypedJsonRequest<SearchAppRsp> searchApps(String searchKey, int pageIdx, AccountErrorListener<SearchAppRsp> httpListener) {

        UserManager user = UserManager.getInstance();
        String phone = user.mobile;
        int uid = user.userId;
        String session = user.token;

        String url = ServerConfig.searchAppUrl;
        TypedJsonRequest<SearchAppRsp> request = new TypedJsonRequest<>(url, SearchAppRsp.class);
        // The page size is fixed at 20; only searchKey and pageIdx vary between calls.
        request.setMethod(HttpMethods.Post).setHeaders(AesUtil.buildEncryptHeaders()).
                setHttpBody(new SessionKeyJsonBody(new SearchAppReq(phone, uid, session, searchKey, pageIdx, 20))).
                setHttpListener(httpListener);
        LiteHttpHolder.getClient().executeAsync(request);
        return request;
    }

    // 上报应用统计, 不关心结果
    public static TypedJsonRequest<BaseRsp> reportAppStat(String appId, String act, int elapse) {

        UserManager user = UserManager.getInstance();
        String phone = user.mobile;
        int uid = user.userId;
        String session = user.token;

        String url = ServerConfig.reportAppStatUrl;
        TypedJsonRequest<BaseRsp> request = new TypedJsonRequest<>(url, BaseRsp.class);
        // No listener is attached, so no callback sees the response, including any -201 account
        // error.
        request.setMethod(HttpMethods.Post).setHeaders(AesUtil.buildEncryptHeaders()).
                setHttpBody(new SessionKeyJsonBody(new ReportAppStatReq(phone, uid, session, appId, act, elapse))).
                setHttpListener(null);
        LiteHttpHolder.getClient().executeAsync(request);
        return request;
    }
}
