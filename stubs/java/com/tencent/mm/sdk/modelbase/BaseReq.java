// Stands in for the WeChat SDK's com.tencent.mm.sdk.modelbase.BaseReq (WeChat payment cannot be had
// here): a request the app sends to WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public abstract int getType();
}
