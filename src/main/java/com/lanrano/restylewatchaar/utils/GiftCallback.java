/*
 * Delivers a parsed GiftRsp on success, or a bare error signal.
 */
package com.lanrano.restylewatchaar.utils;

public interface GiftCallback {
    void onSuccess(GiftRsp gift);

    void onError();
}
