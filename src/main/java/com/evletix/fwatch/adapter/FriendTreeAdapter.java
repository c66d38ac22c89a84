/*
 * Feeds an expandable list of friends split into named groups: groupNames fixes the group order
 * and friendsByGroup maps each name to that group's friends. Every row view is tagged with a click
 * type (1 for a group row, 0 for a friend row) and its positions, so a click handler can find the
 * entry from the view alone. Each name in groupNames must be a key of the map, because child
 * lookups use the map result directly.
 */
package com.evletix.fwatch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.talk.ChatFriend;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.view.HeadImageOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;
import java.util.Map;

public class FriendTreeAdapter extends BaseExpandableListAdapter {

	/**
	 * Keyed by group name; the map and list are stored as given by the constructor.
	 */
	protected Map<String, List<ChatFriend>> friendsByGroup = null;
	protected List<String> groupNames = null;
	protected Context context = null;
	protected LayoutInflater inflater;

	public FriendTreeAdapter(Map<String, List<ChatFriend>> friendsByGroup,
			Context context, List<String> groupNames) {
		this.friendsByGroup = friendsByGroup;
		this.context = context;
		this.groupNames = groupNames;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return friendsByGroup.get(groupNames.get(groupPosition)).get(
				childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are child positions within a group, matching hasStableIds only while the lists keep
		// their order.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// An out-of-range group yields a null view rather than an exception.
		if (groupPosition >= groupNames.size()) {
			return null;
		}
		String groupname = groupNames.get(groupPosition);
		ChatFriend friend = friendsByGroup.get(groupname).get(childPosition);
		View view;
		// The icon and name views are looked up by id on every bind, so convertView must come from
		// the same layout.
		if (convertView == null) {
			view = inflater.inflate(R.layout.address_book_item, null);
		} else {
			view = convertView;
		}

		CircleImageView friend_icon = (CircleImageView) view
				.findViewById(R.id.friend_icon);

		TextView nicname = (TextView) view
				.findViewById(R.id.nicname);

		String iconUrl = friend.getIconUrl();
		// With no icon URL, the image view is cleared to the empty-URI image of the options.
		if (!CommonUtils2.isNullOrEmpty(iconUrl)) {

			ImageLoader.getInstance().displayImage(iconUrl, friend_icon, HeadImageOptions.getDefaultOptions());
		} else {
			ImageLoader.getInstance().displayImage(null, friend_icon, HeadImageOptions.getDefaultOptions());
		}

		nicname.setText(friend.getShowName());
		// Tag 0 marks a friend row; getGroupView tags group rows with 1, and child_pos is only set
		// on friend rows.
		view.setTag(R.id.click_type, 0);
		view.setTag(R.id.group_pos, groupPosition);
		view.setTag(R.id.child_pos, childPosition);
		return view;

	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return friendsByGroup.get(groupNames.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupNames.get(groupPosition);

	}

	@Override
	public int getGroupCount() {

		return groupNames.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return (long) groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		View view = null;

		// For a position past the end, view stays null and null is returned.
		if (groupPosition < groupNames.size()) {
			if (null == convertView) {
				view = inflater.inflate(R.layout.friends_tree_parent, null);
			} else {
				view = convertView;
			}
			// The arrow is set on every bind because a recycled view may come from a group in the
			// other state.
			if (isExpanded) {
				((ImageView) view.findViewById(R.id.iv_arrow))
						.setImageResource(R.drawable.arrow_down);
			} else {
				((ImageView) view.findViewById(R.id.iv_arrow))
						.setImageResource(R.drawable.arrow_right);
			}

			((TextView) view.findViewById(R.id.friendtree_parent_textview))
					.setText(groupNames.get(groupPosition));
			view.setTag(R.id.click_type, 1);
			view.setTag(R.id.group_pos, groupPosition);

			return view;
		}
		return view;

	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {

		return true;
	}
}
