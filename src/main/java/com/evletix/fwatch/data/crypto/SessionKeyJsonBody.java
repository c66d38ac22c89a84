/*
 * Request body like LocalKeyJsonBody, but encrypted with UserManager.userNote, the session key
 * that SeedHolder.storeSeedFromPairs stores. It therefore needs that exchange to have happened
 * first; the JSON is encrypted to hex and sent as text/plain.
 */
package com.evletix.fwatch.data.crypto;

import android.util.Log;

import com.litesuits.http.data.Json;
import com.litesuits.http.request.content.StringBody;
import com.evletix.fwatch.session.UserManager;

public class SessionKeyJsonBody extends StringBody {
    final String tag = SessionKeyJsonBody.class.getSimpleName();

    public SessionKeyJsonBody(Object json) {
            // While userNote is null, AesUtil.encrypt logs the problem and returns null, which
            // leaves the body holding a null string.
            this(AesUtil.encrypt(UserManager.getInstance().userNote, Json.get().toJson(json)), "UTF-8");
        String jsonStr = Json.get().toJson(json);
        String aesStr = AesUtil.encrypt(UserManager.getInstance().userNote, jsonStr);
        Log.i(tag,"aesStr:"+aesStr);
    }

    private SessionKeyJsonBody(String encryJson, String charset) {
        super(encryJson, "text/plain", charset);
    }

    @Override
    public String toString()
    {
        return "StringEntity{" +
                "string='" + string + '\'' +
                ", charset='" + charset + '\'' +
                ", contentType='" + contentType + '\'' +
                '}';
    }
}
