/*
 * Keeps a process-wide stack of live activities so that callers can finish every activity of one
 * class, or all of them at once. The state lives in static fields. The stack is created only when
 * getInstance first builds the singleton, so getInstance must run once before push, remove or
 * either finish method is called.
 */
package com.evletix.player.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Stack;

public final class ActivityStack {
    private static Stack<Activity> activityStack;
    private static ActivityStack instance;

    private ActivityStack() {
        if (activityStack == null) {
            activityStack = new Stack<Activity>();
        }
    }

    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public static void push(Activity activity) {
        if (activity != null) {
            activityStack.add(activity);
        }
    }

    public static void finishActivitiesOfClass(Class<?> cls) {
        Activity mActivity;
        // 遍历副本,避免在遍历时修改栈
        for (Activity activity : new ArrayList<Activity>(activityStack)) {
            mActivity = activity;
            // The class must match exactly, so subclasses of cls are left open. Each match is
            // removed from the stack before finish is called on it.
            if (mActivity.getClass().equals(cls)) {
                remove(mActivity);
                mActivity.finish();
            }
        }
    }

    public static void finishAll() {
        Activity activity;
        int size = activityStack.size();
        for (int i = 0; i < size; i++) {
            activity = activityStack.get(i);
            if (activity != null) {
                activity.finish();
            }
        }
        // Clearing after the loop leaves the stack empty, so it holds no finished activities for
        // later calls.
        activityStack.clear();
    }

    public static void remove(Activity edito) {
        if (edito != null) {
            activityStack.remove(edito);
        }
    }
}
