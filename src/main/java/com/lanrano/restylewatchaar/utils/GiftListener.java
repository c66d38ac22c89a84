/*
 * Connects a LiteHttp request to a GiftCallback. On success the result object is cast to GiftRsp
 * and forwarded, and on failure onError is called. Each event then still goes to the HttpListener
 * base class.
 */
package com.lanrano.restylewatchaar.utils;

import android.util.Log;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;

public final class GiftListener extends HttpListener {
  private int flag;
  private GiftCallback callback;

  public GiftListener(GiftCallback callback, int flag) {
    this.callback = callback;
    this.flag = flag;
  }

  @Override
  public final void onStart(AbstractRequest req) {
    super.onStart(req);
    Log.i("MyListener", "start");
  }

  @Override
  public final void onSuccess(Object t, Response res) {
    GiftRsp result = (GiftRsp) t;
    // A flag of 0 or a null callback skips forwarding, but the base class handling below still
    // runs.
    if (flag != 0 && callback != null) {
      callback.onSuccess(result);
    }
    super.onSuccess(result, res);
    Log.i("MyListener", "success");
  }

  @Override
  public final void onFailure(HttpException e, Response res) {
    if (flag != 0 && callback != null) {
      callback.onError();
    }
    // 抛给父类中处理
    super.onFailure(e, res);
  }
}
