/*
 * Feeds a PinnedHeaderExpandableListView with address-book groups: groupTitles[i] names group i
 * and friendGroups.get(i) lists its entries, so both must share order and length. Besides the
 * usual adapter calls, the list view asks for pinned-header states: setGroupClickState records a
 * state per group that getPinnedHeaderState returns, and getPinnedChildState uses the list view's
 * expansion state to say how a row relates to the header. Child rows choose an avatar source and a
 * device badge from each ChatFriend, while group rows show the title and entry count.
 */
package com.evletix.fwatch.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.talk.ChatFriend;
import com.evletix.fwatch.talk.ChatGroup;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.GroupHeadLoader;
import com.evletix.fwatch.view.HeadImageOptions;
import com.evletix.fwatch.view.PinnedHeaderExpandableListView;

import java.util.HashMap;
import java.util.List;

public final class PinnedAddressBookAdapter extends BaseExpandableListAdapter
		implements PinnedHeaderExpandableListView.PinnedHeaderAdapter {

	private List<List<ChatFriend>> friendGroups;
	private String[] groupTitles;
	private Context context;
	private LayoutInflater inflater;

	/**
	 * Click state per group position; a group never set reads as 0, and a negative position clears
	 * the whole table.
	 */
	private SparseIntArray groupClickStates = new SparseIntArray();
	private PinnedHeaderExpandableListView listView;

	/**
	 * Records the user id last bound to each child holder; holders are reused, so entries are
	 * replaced rather than added when rows recycle.
	 */
	private HashMap<ChildViewHolder,Integer> userIdByHolder = new HashMap<ChildViewHolder,Integer>();

	public PinnedAddressBookAdapter(List<List<ChatFriend>> friendGroups,
			String[] groupTitles, Context context,
			PinnedHeaderExpandableListView listView) {
		this.friendGroups = friendGroups;
		this.groupTitles = groupTitles;
		this.context = context;
		this.listView = listView;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public final int getPinnedHeaderState(int groupPosition) {
		// A negative position resets every stored state and reads as 0.
		if (groupPosition < 0) {
			groupClickStates.clear();
			return 0;
		}

		if (groupClickStates.indexOfKey(groupPosition) >= 0) {
			return groupClickStates.get(groupPosition);
		}

		return 0;

	}

	@Override
	public final int getPinnedChildState(int groupPosition, int childPosition) {
		if (groupPosition < 0) {

			return 0;

		} else {

			// Returns 2 for a group's last child and 1 for other children; for the group row
			// itself (childPosition -1) it returns 1 when expanded and 0 when collapsed. For a
			// group of 3, child 2 gives 2 and child 0 gives 1. In an empty group the count minus
			// one is -1, so its group row gives 2.
			if (childPosition == getChildrenCount(groupPosition) - 1) {

				return 2;
			} else if (childPosition != -1
					|| listView.isGroupExpanded(groupPosition)) {

				return 1;
			}
		}
		return 0;

	}

	@Override
	public final void configurePinnedHeader(View headerView, int groupPosition) {

		// groupPosition must be a valid index into groupTitles.
		String headerValue = groupTitles[groupPosition];
		TextView groupto = (TextView) headerView.findViewById(R.id.groupto);
		groupto.setText(headerValue);
	}

	@Override
	public final void setGroupClickState(int groupPosition, int state) {
		if (groupPosition >= 0) {
			groupClickStates.put(groupPosition, state);
		}
	}

	@Override
	public final Object getChild(int groupPosition, int childPosition) {

		return friendGroups.get(groupPosition).get(childPosition);

	}

	@Override
	public final long getChildId(int groupPosition, int childPosition) {
		return 0L;
	}

	@Override
	public final View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// A recycled view carries its ChildViewHolder as tag; a new holder inflates and tags its
		// own view.
		ChildViewHolder viewHolder = (convertView != null) ? (ChildViewHolder) convertView
				.getTag() : new ChildViewHolder(inflater);

		// Checked after the holder exists; an out-of-range child returns null and a newly inflated
		// row goes unused.
		if (childPosition >= friendGroups.get(groupPosition).size()) {
			return null;
		}
		
		ChatFriend friend = friendGroups.get(groupPosition).get(childPosition);
		userIdByHolder.put(viewHolder, friend.getUserId());
		viewHolder.friend = friend;
		// Avatar choice: a non-empty URL is loaded; user id 0 still goes through the image loader,
		// whose options decide what shows for the empty URL; a positive group id builds a
		// composite head from the members, which requires the entry to be a ChatGroup; any other
		// entry gets a drawable chosen by device type.
		if (!CommonUtils2.isNullOrEmpty(viewHolder.friend.getIconUrl())) {
			ImageLoader.getInstance().displayImage(
					viewHolder.friend.getIconUrl(), viewHolder.iconView,
					HeadImageOptions.getDefaultOptions());
		} else if (viewHolder.friend.getUserId() == 0) {

			ImageLoader.getInstance().displayImage(
					viewHolder.friend.getIconUrl(), viewHolder.iconView,
					HeadImageOptions.getDefaultOptions());
		} else {

			if (viewHolder.friend.getGrounpId() > 0) {
				GroupHeadLoader.loadGroupHead(
						((ChatGroup) viewHolder.friend).getMembers(),
						viewHolder.iconView, viewHolder.friend.getGrounpId());
			} else {
				if (viewHolder.friend.getDeviceType() == ChatFriend.DEVICE_PHONE) {
					viewHolder.iconView
							.setImageResource(R.drawable.ic_headuser);
				} else if (viewHolder.friend.getDeviceType() == ChatFriend.DEVICE_WACTH) {
					viewHolder.iconView.setImageResource(R.drawable.default_watch_head);
				} else {

					viewHolder.iconView
							.setImageResource(R.drawable.default_head);
				}
			}

		}

		String userId = String.valueOf(viewHolder.friend.getUserId());
		String showName = viewHolder.friend.getShowName();
		viewHolder.nameView.setText(showName);

		// Device badges are for single entries only, so group entries always hide it. A phone
		// shows its badge only when it has a nickname, watch, MTK and toy types always show
		// theirs, and any other type hides it.
		if (viewHolder.friend.getGrounpId() <= 0) {

			if (viewHolder.friend.getDeviceType() == ChatFriend.DEVICE_PHONE
					&& viewHolder.friend.getNicName() != null) {
				viewHolder.selectBox.setVisibility(View.VISIBLE);
				viewHolder.selectBox.setImageResource(R.drawable.ic_phone4);
			} else if (viewHolder.friend.getDeviceType() == ChatFriend.DEVICE_WACTH) {
				viewHolder.selectBox.setVisibility(View.VISIBLE);
				viewHolder.selectBox.setImageResource(R.drawable.ic_watch4);
			} else if (viewHolder.friend.getDeviceType() == ChatFriend.DEVICE_MTK) {
				viewHolder.selectBox.setVisibility(View.VISIBLE);
				viewHolder.selectBox.setImageResource(R.drawable.ic_mtk);

			} else if (viewHolder.friend.getDeviceType() == ChatFriend.DEVICE_TOY) {
				viewHolder.selectBox.setVisibility(View.VISIBLE);
				viewHolder.selectBox.setImageResource(R.drawable.ic_toy);

			} else {
				viewHolder.selectBox.setVisibility(View.GONE);
			}
		} else {
			viewHolder.selectBox.setVisibility(View.GONE);
		}

		return viewHolder.rootView;

	}

	@Override
	public final int getChildrenCount(int groupPosition) {
		// A null group list or a null group both count as zero children.
		if (friendGroups == null) {
			return 0;
		}
		List<ChatFriend> friends = friendGroups.get(groupPosition);
		return friends != null ? friends.size() : 0;
	}

	@Override
	public final Object getGroup(int groupPosition) {
		return groupTitles[groupPosition];

	}

	@Override
	public final int getGroupCount() {
		// The group count comes from the titles, so friendGroups needs at least as many entries.
		return groupTitles != null ? groupTitles.length : 0;
	}

	@Override
	public final long getGroupId(int groupPosition) {
		return 0L;
	}

	@Override
	public final View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolder groupViewHolder = convertView != null ? (GroupViewHolder) convertView
				.getTag() : new GroupViewHolder(inflater);
		String groupName = groupTitles[groupPosition];
		// The count shown beside the title is the group's current size, read on each bind.
		int childCount = friendGroups.get(groupPosition).size();
		groupViewHolder.groupName = groupName;
		groupViewHolder.childCount = childCount;
		// Set on every bind because a recycled view may come from a group in the other state.
		if (isExpanded) {
			groupViewHolder.indicatorIcon
					.setImageResource(R.drawable.arrow_down);
		} else {
			groupViewHolder.indicatorIcon
					.setImageResource(R.drawable.arrow_right);
		}
		groupViewHolder.titleView.setText(groupViewHolder.groupName);

		groupViewHolder.countView.setText(groupViewHolder.childCount + "");

		return groupViewHolder.rootView;
	}

	@Override
	public final boolean hasStableIds() {
		return true;
	}

	@Override
	public final boolean isChildSelectable(int groupPosition, int childPosition) {

		return true;
	}

	/**
	 * Holds one child row's views; getChildView relies on the constructor tagging rootView with
	 * the holder so recycled views lead back to it.
	 */
	private final class ChildViewHolder {

		View rootView;
		ImageView iconView;
		public TextView nameView;
		ChatFriend friend;
		ImageView selectBox;

		public ChildViewHolder(LayoutInflater inflater) {
			rootView = inflater.inflate(R.layout.address_book_item, null);
			rootView.setTag(this);
			iconView = (ImageView) rootView.findViewById(R.id.friend_icon);
			iconView.setBackgroundColor(Color.WHITE);
			nameView = (TextView) rootView.findViewById(R.id.nicname);
			selectBox = (ImageView) rootView.findViewById(R.id.checkBox);

		}

	}

	/**
	 * Group row counterpart of ChildViewHolder; groupName and childCount keep the last values
	 * bound to the row.
	 */
	private final class GroupViewHolder {

		ImageView indicatorIcon;
		TextView titleView;
		TextView countView;
		String groupName;
		int childCount;
		View rootView;

		public GroupViewHolder(LayoutInflater inflater) {
			rootView = inflater.inflate(R.layout.group, null);
			rootView.setTag(this);
			indicatorIcon = (ImageView) rootView.findViewById(R.id.groupIcon);
			titleView = (TextView) rootView.findViewById(R.id.groupto);
			countView = (TextView) rootView.findViewById(R.id.tv_count);

		}

	}

}
