/*
 * Handles the result of the bound-watch list request for WatchManager: a usable list replaces the
 * manager's watches, anything else empties them, and the optional ResultListener is told the
 * outcome after the manager has been updated. On a network failure in Wi-Fi-only mode it
 * substitutes a generated list and reports success. Each handler finishes by passing the call on
 * to AccountErrorListener.
 */
package com.evletix.fwatch.session;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.app.ResultListener;
import com.evletix.fwatch.data.BindWatchListRsp;
import com.evletix.fwatch.data.WatchInfoRsp;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.util.AppState;
import com.evletix.fwatch.util.CommonUtils2;

import java.util.ArrayList;

public final class BindListCallback extends AccountErrorListener {
    final ResultListener listener;
    final WatchManager manager;

    public BindListCallback(WatchManager manager, ResultListener l) {
        this.manager = manager;
        this.listener = l;
    }

    @Override
    public void onSuccess(Object data, Response response) {
        BindWatchListRsp rsp = (BindWatchListRsp) data;

        // Success needs a positive result code and a non-empty bind list; an empty list counts as
        // failure, so the manager is cleared rather than given an empty list.
        if (rsp != null
                && rsp.getResult().intValue() > 0
                && rsp.getBindList() != null
                && rsp.getBindList().size() > 0) {
            manager.replaceWatches(rsp.getBindList());
            if (listener != null) {
                listener.onSuccess(rsp.getBindList());
            }
        } else {
            manager.clear();
            if (listener != null) {
                // A missing response or an empty error message is reported to the listener as an
                // empty string, never null.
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
            // fill the list with placeholder watches
            ArrayList<WatchInfoRsp> watches = new ArrayList<>();
            // Builds 24 placeholder watches, constructed with 1 through 24.
            for (int i = 0; i < 24; i++) {
                watches.add(new WatchInfoRsp(i + 1));
            }
            manager.replaceWatches(watches);
            if (listener != null) {
                listener.onSuccess(watches);
            }
        } else {
            manager.clear();
            if (listener != null) {
                int code = (response == null || response.getHttpStatus() == null) ? 100 : response.getHttpStatus().getCode();
                String.valueOf(code);
                listener.onFailure("获取数据失败，请检查网络！");
            }
        }
        super.onFailure(e, response);
    }
}
