/*
 * Binds a flat list of friends to rows with an avatar, a display name and a check image. The
 * avatar comes from ImageLoader when an icon URL is set, and is the default head image otherwise.
 * Each row's state is read from checkStates by userId. bindCheckBox is shared with
 * ExpandableFriendAdapter, so both lists draw states the same way.
 */
package com.evletix.fwatch.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.talk.ChatFriend;
import com.evletix.fwatch.view.HeadImageOptions;

import java.util.HashMap;
import java.util.List;

/**
 * 选择群成员时的搜索结果列表：头像、名字和选择框。
 * checkStates: userId -> 0 已选，1 未选，2 已是群成员。
 */
public class FriendSelectAdapter extends BaseAdapter {

	private List<ChatFriend> friends;
	private HashMap<Integer, Integer> checkStates;
	private LayoutInflater inflater;

	public FriendSelectAdapter(List<ChatFriend> friends, Context context,
			HashMap<Integer, Integer> checkStates) {
		this.friends = friends;
		this.checkStates = checkStates;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return friends.size();
	}

	@Override
	public Object getItem(int position) {
		return friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.address_book_item, null);
		}
		ChatFriend friend = friends.get(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.friend_icon);
		// The else branch sets the default image explicitly, so a recycled row doesn't keep the
		// previous friend's avatar.
		if (!TextUtils.isEmpty(friend.getIconUrl())) {
			ImageLoader.getInstance().displayImage(friend.getIconUrl(), icon,
					HeadImageOptions.getDefaultOptions());
		} else {
			icon.setImageResource(R.drawable.default_head);
		}
		((TextView) convertView.findViewById(R.id.nicname)).setText(friend.getShowName());
		bindCheckBox(convertView, checkStates.get(friend.getUserId()));
		return convertView;
	}

	/**
	 * 选择框：已选和已是群成员显示勾选，已是群成员的行置灰。
	 */
	static void bindCheckBox(View row, Integer state) {
		ImageView checkBox = (ImageView) row.findViewById(R.id.checkBox);
		checkBox.setVisibility(View.VISIBLE);
		// State 1 and a missing entry both draw an empty box. Only state 2 dims the row to half
		// opacity, and alpha is reset to 1 otherwise, so recycled rows aren't left dimmed.
		if (state != null && (state == 0 || state == 2)) {
			checkBox.setImageResource(R.drawable.icon_box_checked);
		} else {
			checkBox.setImageResource(R.drawable.icon_box_empty);
		}
		row.setAlpha(state != null && state == 2 ? 0.5f : 1.0f);
	}
}
