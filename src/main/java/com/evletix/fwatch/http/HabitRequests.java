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

/**
 * Habit task calls. Phone, userId and token are read from UserManager when each request is built,
 * not taken from the caller.
 */
public final class HabitRequests
{
    /**
     * appUserId is sent as given, next to the session's userId. startCount is passed through
     * unchanged.
     */
    public static TypedJsonRequest<HabitHisTaskRsp> sendHabitHisTaskRequest(Integer habitId,
                                                                            Integer appUserId, Integer startCount,
                                                                            AccountErrorListener<HabitHisTaskRsp> listener)
    {
        Integer userId = UserManager.getInstance().userId;
        String phone = UserManager.getInstance().mobile;
        String token = UserManager.getInstance().token;
        TypedJsonRequest<HabitHisTaskRsp> request =
                new TypedJsonRequest<HabitHisTaskRsp>(ServerConfig.queryTaskHisUrl, HabitHisTaskRsp.class);
        request.setMethod(HttpMethods.Post);
        request.setHeaders(AesUtil.buildEncryptHeaders());
        // Constructor order is phone, userId, token, then habitId, appUserId and startCount.
        request.setHttpBody(new SessionKeyJsonBody(new HabitHisTaskReq(phone, userId, token, habitId, appUserId, startCount)));
        request.setHttpListener(listener);
        LiteHttpHolder.getClient().executeAsync(request);
        return request;
    }

    /**
     * Only habitId, taskName and status come from the caller. The rest is taken from the session.
     */
    public static TypedJsonRequest<HabitSetTaskRsp> sendHabitSetTaskRequest(Integer habitId,
                                                                            String taskName,
                                                                            Integer status,
                                                                            AccountErrorListener<HabitSetTaskRsp> listener)
    {
        Integer userId = UserManager.getInstance().userId;
        String phone = UserManager.getInstance().mobile;
        String token = UserManager.getInstance().token;
        TypedJsonRequest<HabitSetTaskRsp> request =
                new TypedJsonRequest<HabitSetTaskRsp>(ServerConfig.setTaskUrl, HabitSetTaskRsp.class);
        request.setMethod(HttpMethods.Post);
        request.setHeaders(AesUtil.buildEncryptHeaders());
        // In this constructor status comes before habitId, unlike in this method's parameter list.
        request.setHttpBody(new SessionKeyJsonBody(new HabitSetTaskReq(phone, userId, token, status, habitId, taskName)));
        request.setHttpListener(listener);
        LiteHttpHolder.getClient().executeAsync(request);
        return request;
    }
}
