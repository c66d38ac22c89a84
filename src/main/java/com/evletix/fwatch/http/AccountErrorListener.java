/*
 * Base listener for typed responses that prints each finished response and checks successful ones
 * for an account error. When the data is a BaseRsp whose result is -201, it shows the account_err
 * dialog on the top activity. Every response is then passed on to the parent listener.
 */
package com.evletix.fwatch.http;

import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.activity.BaseActivity;
import com.evletix.fwatch.data.api.BaseRsp;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.util.ActivityStack;

public abstract class AccountErrorListener<Data> extends HttpListener<Data>
{
    @Override
    public void onEnd(Response<Data> response)
    {
        if (response != null)
        {
            response.printInfo();
        }
        super.onEnd(response);
    }

    @Override
    public void onSuccess(Data data, Response<Data> res)
    {
        if (data instanceof BaseRsp)
        {
            BaseRsp response = (BaseRsp) data;
            // -201: the account is no longer valid
            if (response.getResult() != null && response.getResult().intValue() == -201)
            {
                ActivityStack.getInstance();
                // The dialog appears only when the top activity is a BaseActivity; otherwise the
                // error code is ignored.
                if (ActivityStack.getTopActivity() instanceof BaseActivity)
                {
                    ActivityStack.getInstance();
                    ((BaseActivity) ActivityStack.getTopActivity()).showNetErrorDialog(R.string.account_err);
                }
            }
        }
        super.onSuccess(data, res);
    }
}
