package com.evletix.fwatch.http;

import com.litesuits.http.request.param.HttpMethods;
import com.evletix.fwatch.data.api.GetRailTrailReq;
import com.evletix.fwatch.data.api.GetTrailRsp;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.SessionKeyJsonBody;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.ServerConfig;

public final class TrailRequests
{
    /**
     * mobile, password, the two user ids and backdate (the span in minutes) are passed through
     * unchanged. Only the token comes from the session.
     */
    public static TypedJsonRequest<GetTrailRsp> sendGetRailTrailRequest(String mobile, String password, Integer appUserId, Integer watchUserId,
                                                                        String backdate,
                                                                        AccountErrorListener<GetTrailRsp> listener)
    {
        String token = UserManager.getInstance().token;

        TypedJsonRequest<GetTrailRsp> request = new TypedJsonRequest<GetTrailRsp>(ServerConfig.getBackTrailUrl, GetTrailRsp.class);
        request.setMethod(HttpMethods.Post);
        request.setHeaders(AesUtil.buildEncryptHeaders());
        // In the request constructor the token sits between appUserId and watchUserId.
        request.setHttpBody(new SessionKeyJsonBody(new GetRailTrailReq(mobile, password, appUserId, token, watchUserId, backdate)));
        request.setHttpListener(listener);
        LiteHttpHolder.getClient().executeAsync(request);
        return request;
    }
}
