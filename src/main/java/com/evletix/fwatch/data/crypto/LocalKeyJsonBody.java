/*
 * Request body holding an object's JSON, AES-encrypted with SeedHolder's local seed and
 * hex-encoded, sent as text/plain in UTF-8.
 */
package com.evletix.fwatch.data.crypto;

import android.util.Log;

import com.litesuits.http.data.Json;
import com.litesuits.http.request.content.StringBody;

import java.security.NoSuchAlgorithmException;

public class LocalKeyJsonBody extends StringBody {
 final String tag = LocalKeyJsonBody.class.getSimpleName();
    public LocalKeyJsonBody(Object json) throws NoSuchAlgorithmException {
        // this(...) must be the first statement, so serializing and encrypting happen inside its
        // argument. If encrypt fails, the body string is null. The next lines serialize and
        // encrypt again, only to log the result.
        this(AesUtil.encrypt(SeedHolder.getInstance().getSeed(), Json.get().toJson(json)), "UTF-8");
        String jsonStr = Json.get().toJson(json);
       String aesStr = AesUtil.encrypt(SeedHolder.getInstance().getSeed(), jsonStr);
        Log.i(tag, "aesStr:" + aesStr);
    }

    private LocalKeyJsonBody(String encryJson, String charset) {
        super(encryJson, "text/plain", charset);
    }

    @Override
    public String toString() {
        // Prints the stored hex string, charset and content type.
        return "StringEntity{" + "string='" + string + '\''
                + ", charset='" + charset + '\'' + ", contentType='"
                + contentType + '\'' + '}';
    }
}
