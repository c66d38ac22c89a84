/*
 * Callback for apps whose file is missing; LocalAppDao's playlist builders call onAppMissing with
 * the app id.
 */
package com.evletix.fwatch.app;

// 缺失 app 时的回调
public interface MissingAppCallback {
    void onAppMissing(String itemId);
    void onAppMissingType(String itemId, int appType);
}
