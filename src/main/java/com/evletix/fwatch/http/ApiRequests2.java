package com.evletix.fwatch.http;

import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.StringRequest;
import com.litesuits.http.request.param.HttpMethods;
import com.evletix.fwatch.data.WatchID_AppID;
import com.evletix.fwatch.data.api.AppItemListReq;
import com.evletix.fwatch.data.api.AppItemListRsp;
import com.evletix.fwatch.data.api.AppRecomListReq;
import com.evletix.fwatch.data.api.AppRecomListRsp;
import com.evletix.fwatch.data.api.BaseReq;
import com.evletix.fwatch.data.api.BaseRsp;
import com.evletix.fwatch.data.api.BuyAppReq;
import com.evletix.fwatch.data.api.BuyAppRsp;
import com.evletix.fwatch.data.api.NearDeadlineAppListRsp;
import com.evletix.fwatch.data.api.ReportAppStatReq;
import com.evletix.fwatch.data.api.SearchAppReq;
import com.evletix.fwatch.data.api.SearchAppRsp;
import com.evletix.fwatch.data.api.SyncWatchAppReq;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.SessionKeyJsonBody;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.ServerConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

//使用 liteHttp， 发起 请求
public final class ApiRequests2{

    // 按页获取书籍章节列表
    public static AbstractRequest getChapterList(String classId,
                                                              String token,
                                                              String pageIdx,
                                                              String pageSize,
                                                              String order,
                                                              HttpListener httpListener) {
        String url = "http://wap.cmread.com/tingbase/publish/clt/resource/cltif/ZM/getChapterListByBook.jsp?"
                + "OutRequestSource=YOUR_SOURCE_ID"
                + "&WD_CLIENT_TYPE=12"
                + "&bookId="+ encodeParam(classId)
                + "&authToken="+encodeParam(token)
                + "&pageidx="+encodeParam(pageIdx)
                + "&pagecnt="+encodeParam(pageSize)
                + "&sortType="+encodeParam(order);
        AbstractRequest request= new StringRequest(url).setMethod(HttpMethods.Get).setHttpListener(httpListener);
        LiteHttpHolder.getClient().executeAsync(request);
        return request;
    }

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
        request.setMethod(HttpMethods.Post).setHeaders(AesUtil.buildEncryptHeaders()).
                setHttpBody(new SessionKeyJsonBody(new ReportAppStatReq(phone, uid, session, appId, act, elapse))).
                setHttpListener(null);
        LiteHttpHolder.getClient().executeAsync(request);
        return request;
    }

}
