/*
 * Decrypts a string response, parses it with Gson into the class given at construction, hands the
 * result to onParsed and then passes the decrypted text to the parent listener. useTokenKey picks
 * the key. When it is false, the key comes from the key-token header, decrypted with the stored
 * seed. When it is true, a new seed is stored from the headers and the body is decrypted with the
 * session's userNote.
 */
package com.evletix.fwatch.http;

import android.util.Log;

import com.google.gson.Gson;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.data.api.BaseRsp;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.SeedHolder;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.CommonUtils2;

public abstract class BaseRspListener extends HttpListener<String>
{

    private Class responseClass;

    private boolean useTokenKey;

    public BaseRspListener(Class responseClass, boolean useTokenKey)
    {
        this.responseClass = responseClass;
        this.useTokenKey = useTokenKey;
    }

    /**
     * Hook for subclasses; it receives null when the body is empty or cannot be parsed or cast.
     */
    public void onParsed(BaseRsp rsp)
    {
    }

    @Override
    public void onSuccess(String data, Response<String> res)
    {
        String result = (String) data;
        String decrypted;
        if (!useTokenKey)
        {
            // Only the first key-token header is used; with no such header, or when its key cannot
            // be decrypted, the body stays as it was received.
            for (int i = 0; i < res.getHeaders().length; i++)
            {
                if (res.getHeaders()[i].getName().equals("key-token"))
                {
                    try
                    {
                        decrypted = AesUtil.decrypt(SeedHolder.getInstance().getSeed(), res.getHeaders()[i].getValue()).trim();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        decrypted = null;
                    }

                    if (decrypted != null)
                    {
                        String tokenKey = decrypted;
                        result = AesUtil.decrypt(tokenKey, result);
                    }
                    else
                    {
                        Log.e("seed", " seed is null");
                    }

                    break;
                }
            }
        }
        else
        {
            try
            {
                // A failure while storing the seed is printed and ignored, and the body is still
                // decrypted.
                SeedHolder.storeSeedFromPairs(res.getHeaders());
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            result = AesUtil.decrypt(UserManager.getInstance().userNote, result);

        }

        BaseRsp tempRsp = null;
        if (CommonUtils2.isNullOrEmpty(result))
        {
            onParsed(tempRsp);
        }
        else
        {
            try
            {
                result = result.trim();
                Gson gson = new Gson();
                tempRsp = (BaseRsp) gson.fromJson(result, responseClass);
            }
            catch (Exception ex)
            {
                // an unparsable body is reported as a null response
            }
            onParsed(tempRsp);
        }
        super.onSuccess(result, res);
    }

}
