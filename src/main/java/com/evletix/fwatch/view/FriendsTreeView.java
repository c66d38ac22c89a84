/*
 * Holds friend groups for an expandable list. parentStrings keeps the group names in the order
 * they were first added, and map holds each name's friend list. Both fields are public and their
 * getters return them as they are, so callers can change them directly.
 */
package com.evletix.fwatch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

import com.evletix.fwatch.talk.ChatFriend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 分组的好友树：按加入顺序保存分组名，每个分组名对应一个好友列表。
 */
public class FriendsTreeView extends ExpandableListView {

	public Map<String, List<ChatFriend>> map = new HashMap<String, List<ChatFriend>>();

	public List<String> parentStrings = new ArrayList<String>();

	public FriendsTreeView(Context context) {
		super(context);
	}

	public FriendsTreeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 添加一个分组；同名分组只保留最后的列表。
	 */
	public void addGroup(String name, List<ChatFriend> friends) {
		// A repeated name keeps its first position in parentStrings, while its list is replaced.
		if (!map.containsKey(name)) {
			parentStrings.add(name);
		}
		map.put(name, friends);
	}

	public Map<String, List<ChatFriend>> getMap() {
		return map;
	}

	public List<String> getParentStrings() {
		return parentStrings;
	}
}
