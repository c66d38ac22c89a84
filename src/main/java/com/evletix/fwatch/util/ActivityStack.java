/*
 * Tracks the app's open Activity objects in one static stack so they can all be closed together
 * when the app exits. getInstance must run once before any static method, because only the private
 * constructor creates the stack. Closing also asks the player module's own activity stack to
 * finish first.
 */
package com.evletix.fwatch.util;

import android.app.Activity;

import java.util.Stack;

/**
 * 应用程序Activity管理类：用于Activity管理和应用程序退出
 * 
 */
public final class ActivityStack {
	/**
	 * Shared by every caller and created only by the constructor, so it is null until getInstance
	 * has been called.
	 */
	public static Stack<Activity> activityStack; // Activity栈
	private static ActivityStack instance;

	/**
	 * 单一实例
	 */
	private ActivityStack() {
		// The guard keeps one stack even if the constructor runs again.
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

	public static void removeActivity(Activity activity) {
		if (activity != null) {
			activityStack.remove(activity);
		}
	}

	/**
	 * 获取当前Activity（堆栈中最后一个压入的）
	 */
	public static Activity getTopActivity() {
		// The most recently pushed element is the top; an empty stack gives null instead of an
		// exception.
		return activityStack.size() > 0 ? activityStack.lastElement() : null;
	}

	/**
	 * 结束所有Activity
	 */
	public static void finishAllActivities() {
		// The com.evletix.player.activity stack is finished first. Then every Activity here is
		// finished and the stack is emptied.
		com.evletix.player.activity.ActivityStack.getInstance();
		com.evletix.player.activity.ActivityStack.finishAll();

		// The size is read once before the loop and clear runs only afterwards, so finishing an
		// Activity does not change which entries are visited.
		for (int i = 0, size = activityStack.size(); i < size; i++) {
			Activity activity = activityStack.get(i);
			if (activity != null) {
				activity.finish();
			}
		}
		activityStack.clear();
	}
}
