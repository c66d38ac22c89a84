/*
 * Runs one version-check request at a time and hands the result to a single caller-supplied
 * callback. checkVersion cancels any request still running, posts a CheckVersionReq as a
 * LocalKeyJsonBody with AesUtil key headers to the version URL, and keeps the request until its
 * listener's onEnd cancels and drops it. The callback field is cleared after its first use, so
 * each check reports at most once, whether from a parsed response or a synthesized failure.
 */
package com.evletix.fwatch.session;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.StringRequest;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.data.api.BaseRsp;
import com.evletix.fwatch.data.api.CheckVersionReq;
import com.evletix.fwatch.data.api.CheckVersionRsp;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.LocalKeyJsonBody;
import com.evletix.fwatch.http.BaseRspListener;
import com.evletix.fwatch.http.LiteHttpHolder;
import com.evletix.fwatch.util.ServerConfig;

import java.security.NoSuchAlgorithmException;

/**
 * 版本检查
 */
public class VersionChecker {
    public interface VersionCallback {
        void onVersionResult(CheckVersionRsp rsp);
    }

    private static final String TAG = VersionChecker.class.getSimpleName();
    private StringRequest request;
    private VersionCallback callback;

    /**
     * Callers must handle the declared NoSuchAlgorithmException; the new callback replaces any
     * earlier one before the old request is cancelled.
     */
    public final void checkVersion(VersionCallback cb) throws NoSuchAlgorithmException {
        callback = cb;
        if (request != null) request.cancel();
        BaseRspListener rspListener = new BaseRspListener(CheckVersionRsp.class, false) {
            @Override
            public void onParsed(BaseRsp baseRsp) {
                final CheckVersionRsp rsp = (CheckVersionRsp) baseRsp;
                if (callback != null) {
                    callback.onVersionResult(rsp);
                    callback = null;
                }
                super.onParsed(rsp);
            }

            @Override
            public void onStart(AbstractRequest<String> request) {
                super.onStart(request);
            }

            @Override
            public void onEnd(Response<String> response) {
                super.onEnd(response);
                // Here request is the checker's field, not onStart's parameter; clearing it lets
                // the next checkVersion skip cancelling a finished request.
                if (request != null) {
                    request.cancel();
                    request = null;
                }
            }

            @Override
            public void onFailure(HttpException e, Response<String> response) {
                if (callback != null) {
                    // A failure reaches the callback as a CheckVersionRsp with result -1 and a
                    // fixed message, so callers handle one result type.
                    CheckVersionRsp rsp = new CheckVersionRsp();
                    rsp.setResult(-1);
                    rsp.setErrMsg("版本检查请求失败！");
                    callback.onVersionResult(rsp);
                    callback = null;
                }
                super.onFailure(e, response);
            }
        };
        StringRequest req = new StringRequest(ServerConfig.newVersionUrl)
                .setMethod(HttpMethods.Post)
                .setHeaders(AesUtil.buildKeyHeaders())
                .setHttpBody(new LocalKeyJsonBody(new CheckVersionReq()))
                .setHttpListener(rspListener);
        LiteHttpHolder.getClient().executeAsync(req);
        request = req;
    }
}
