// Stands in for com.zm.cccharge.ccuser.ZMPayGetOrderFromServer (vendor carrier-billing jar, not
// public). Carrier billing cannot be had here: setContext has nothing to set up, and no carrier
// payment is ever made through it.
package com.zm.cccharge.ccuser;

import android.content.Context;

public class ZMPayGetOrderFromServer {
    private static ZMPayGetOrderFromServer inst;

    public static synchronized ZMPayGetOrderFromServer getInst() {
        if (inst == null) {
            inst = new ZMPayGetOrderFromServer();
        }
        return inst;
    }

    public void setContext(Context context) {
    }
}
