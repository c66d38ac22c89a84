/*
 * Extends the grouped friend tree so that each child row also gets the selection box drawn by
 * FriendSelectAdapter.bindCheckBox. It uses the checkStates map the caller keeps and reads it on
 * every draw, so a change shows once the adapter is refreshed.
 */
package com.evletix.fwatch.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evletix.fwatch.talk.ChatFriend;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择群成员时的分组好友树：在好友树的每一行加上选择框。
 * checkStates: userId -> 0 已选，1 未选，2 已是群成员。
 */
public class ExpandableFriendAdapter extends FriendTreeAdapter {

	private HashMap<Integer, Integer> checkStates;

	public ExpandableFriendAdapter(Map<String, List<ChatFriend>> friendsByGroup,
			Context context, List<String> groupNames,
			HashMap<Integer, Integer> checkStates) {
		super(friendsByGroup, context, groupNames);
		this.checkStates = checkStates;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View view = super.getChildView(groupPosition, childPosition, isLastChild,
				convertView, parent);
		if (view != null) {
			ChatFriend friend = (ChatFriend) getChild(groupPosition, childPosition);
			// A friend with no entry gets null, which bindCheckBox draws as an empty box.
			FriendSelectAdapter.bindCheckBox(view, checkStates.get(friend.getUserId()));
		}
		return view;
	}
}
