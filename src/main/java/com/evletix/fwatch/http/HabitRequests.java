/*
 * Builds and queues the two habit-task requests on the shared LiteHttpHolder client: one fetches a
 * page of task history, the other sets a target count and a reward for a watch. Both read phone,
 * userId and token from UserManager at call time and post a SessionKeyJsonBody with encrypt
 * headers. Each returns the request once it is queued, and results arrive later through the
 * AccountErrorListener.
 */
package com.evletix.fwatch.http;

import com.litesuits.http.request.param.HttpMethods;
import com.evletix.fwatch.data.api.HabitHisTaskReq;
import com.evletix.fwatch.data.api.HabitHisTaskRsp;
import com.evletix.fwatch.data.api.HabitSetTaskReq;
import com.evletix.fwatch.data.api.HabitSetTaskRsp;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.SessionKeyJsonBody;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.ServerConfig;

public final class HabitRequests
{
    /**
     * count (page size), index and watchUserId are sent unchanged, next to the session's
     * userId.
     */
    public static TypedJsonRequest<HabitHisTaskRsp> sendHabitHisTaskRequest(Integer count,
                                                                            Integer index, Integer watchUserId,
                                                                            AccountErrorListener<HabitHisTaskRsp> listener)
    {
        // Session values are read on every call, so a token that changes after login is used by
        // the next request.
        Integer userId = UserManager.getInstance().userId;
        String phone = UserManager.getInstance().mobile;
        String token = UserManager.getInstance().token;
        TypedJsonRequest<HabitHisTaskRsp> request =
                new TypedJsonRequest<HabitHisTaskRsp>(ServerConfig.queryTaskHisUrl, HabitHisTaskRsp.class);
        request.setMethod(HttpMethods.Post);
        // The encrypt headers go with the session-key body, the same pairing used by the session
        // requests in ApiRequests.
        request.setHeaders(AesUtil.buildEncryptHeaders());
        // Constructor order is phone, userId, token, then count, index and watchUserId.
        request.setHttpBody(new SessionKeyJsonBody(new HabitHisTaskReq(phone, userId, token, count, index, watchUserId)));
        request.setHttpListener(listener);
        // executeAsync returns at once; the listener, including its -201 account check, runs when
        // the response arrives.
        LiteHttpHolder.getClient().executeAsync(request);
        return request;
    }

    /**
     * Only targetCount, reward and watchUserId come from the caller. The rest is taken from the
     * session.
     */
    public static TypedJsonRequest<HabitSetTaskRsp> sendHabitSetTaskRequest(Integer targetCount,
                                                                            String reward,
                                                                            Integer watchUserId,
                                                                            AccountErrorListener<HabitSetTaskRsp> listener)
    {
        Integer userId = UserManager.getInstance().userId;
        String phone = UserManager.getInstance().mobile;
        String token = UserManager.getInstance().token;
        // Posts to setTaskUrl and expects HabitSetTaskRsp; apart from the body, this is the only
        // setup that differs from the history request.
        TypedJsonRequest<HabitSetTaskRsp> request =
                new TypedJsonRequest<HabitSetTaskRsp>(ServerConfig.setTaskUrl, HabitSetTaskRsp.class);
        request.setMethod(HttpMethods.Post);
        request.setHeaders(AesUtil.buildEncryptHeaders());
        // In this constructor watchUserId comes before targetCount, unlike in this method's
        // parameter list.
        request.setHttpBody(new SessionKeyJsonBody(new HabitSetTaskReq(phone, userId, token, watchUserId, targetCount, reward)));
        request.setHttpListener(listener);
        LiteHttpHolder.getClient().executeAsync(request);
        return request;
    }
}
