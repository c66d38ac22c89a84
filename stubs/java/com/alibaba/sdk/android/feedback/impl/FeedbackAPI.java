// Stand-in for Alibaba feedback's com.alibaba.sdk.android.feedback.impl.FeedbackAPI. There is no
// feedback service, so no replies ever arrive: the unread count is 0, given on a worker thread as
// the real SDK does. openFeedbackActivity has no feedback page to open and does nothing, and the
// extra info has no page to go to.
package com.alibaba.sdk.android.feedback.impl;

import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;

import org.json.JSONObject;

public class FeedbackAPI {
    public static void setAppExtInfo(JSONObject info) {
    }

    public static void openFeedbackActivity() {
    }

    public static void getFeedbackUnreadCount(final IUnreadCountCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(0);
            }
        }, "feedback-unread").start();
    }
}
