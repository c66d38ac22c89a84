// Stand-in for Umeng push's com.umeng.message.PushAgent. There is no push service: onAppStart (the
// launch report the real agent sends) has no one to report to and does nothing.
package com.umeng.message;

import android.content.Context;

public class PushAgent {
    private static PushAgent instance;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void onAppStart() {
    }
}
