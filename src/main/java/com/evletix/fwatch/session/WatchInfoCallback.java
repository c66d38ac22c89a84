/*
 * Handles the result of a single-watch info request for WatchManager: a positive result is stamped
 * with the requested user id, upserted into the manager's watches and passed to the optional
 * ResultListener, while other results only reach the listener as an error message. Unlike
 * BindListCallback, failures never clear the manager's list.
 */
package com.evletix.fwatch.session;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.app.ResultListener;
import com.evletix.fwatch.data.WatchInfoRsp;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.util.AppState;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.Logger;

public final class WatchInfoCallback extends AccountErrorListener {
    final ResultListener listener;
    final WatchManager manager;
    final Integer userId;

    public WatchInfoCallback(WatchManager manager, Integer targetUserId, ResultListener l) {
        this.manager = manager;
        this.userId = targetUserId;
        this.listener = l;
    }

    @Override
    public void onSuccess(Object data, Response response) {
        WatchInfoRsp rsp = (WatchInfoRsp) data;

        if (rsp != null && rsp.getResult().intValue() > 0) {
            // The id given to the constructor overrides whatever the response carries, so
            // upsertWatch matches the watch that was asked for.
            rsp.setUserId(userId);
            Logger.logInfo("BindWatchListRsp", "获取手表列表" + rsp.getWatchMobile());
            manager.upsertWatch(rsp);
            if (listener != null) {
                listener.onSuccess(rsp);
            }
        } else {
            if (listener != null) {
                String msg = rsp != null ? rsp.getErrMsg() : null;
                if (CommonUtils2.isNullOrEmpty(msg)) {
                    msg = "";
                }
                listener.onFailure(msg);
            }
        }
        super.onSuccess(rsp, response);
    }

    @Override
    public void onFailure(HttpException e, Response response) {
        if (AppState.isWifiOnly()) {
            // use a placeholder watch for the requested user id
            WatchInfoRsp rsp = new WatchInfoRsp(userId);
            manager.upsertWatch(rsp);
            if (listener != null) {
                listener.onSuccess(rsp);
            }
        } else {
            if (listener != null) {
                int code = (response == null || response.getHttpStatus() == null) ? 100 : response.getHttpStatus().getCode();
                String.valueOf(code);
                listener.onFailure("获取数据失败，请检查网络！");
            }
        }
        super.onFailure(e, response);
    }
}
