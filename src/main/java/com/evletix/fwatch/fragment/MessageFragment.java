/*
 * Shows the recent-conversation list drawn from ChatManager's shared friend list and keeps it
 * current. onCreateView builds the view once, reuses it afterwards and registers the fragment for
 * chat packages; onDestroyView unregisters it. refresh reloads the conversations, redraws the
 * rows, toggles the empty text and updates the host's unread badge. It runs on resume, when the
 * page becomes visible, and when packages 2002, 2005 or 2045 arrive. Tapping a row opens
 * ChatActivity with that conversation's user and group ids.
 */
package com.evletix.fwatch.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.fwatch.activity.ChatActivity;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.socket.PackageListener;
import com.evletix.fwatch.socket.PackageListenerRegistry;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct;
import com.evletix.fwatch.talk.ChatFriend;
import com.evletix.fwatch.talk.ChatManager;
import com.evletix.fwatch.view.HeadImageOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * 会话列表（聊天页的第一页）：最近聊过的好友和群，最新的在前，显示最后一条消息、时间和未读数，
 * 点击进入聊天界面。收到消息时刷新。
 */
public final class MessageFragment extends BaseFragment implements PackageListener {

	/**
	 * Kept after onDestroyView, so a recreated view reuses the same inflated layout, listeners and
	 * adapter.
	 */
	private View rootView = null;
	private ListView listView;
	private TextView emptyView;
	/**
	 * Holds ChatManager's list object, not a copy. The adapter reads it on every call, so the rows
	 * show whatever ChatManager keeps in that object.
	 */
	private List<ChatFriend> friends;
	private MessageAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_message, null, false);
			listView = (ListView) rootView.findViewById(R.id.lv_message);
			emptyView = (TextView) rootView.findViewById(R.id.tv_no_message);
			friends = ChatManager.getInstance().allFriends;
			adapter = new MessageAdapter(inflater);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ChatFriend friend = friends.get(position);
					Intent intent = new Intent(getActivity(), ChatActivity.class);
					intent.putExtra("user_id", friend.getUserId());
					intent.putExtra("group_id", friend.getGrounpId());
					startActivity(intent);
				}
			});
		}
		// A reused rootView may still be attached to its previous container. A view can have only
		// one parent, so it is detached before being returned.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		// Registration here is paired with the removal in onDestroyView.
		PackageListenerRegistry.getInstance().addListener(this);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	protected void onVisible() {
		super.onVisible();
		refresh();
	}

	@Override
	public void onDestroyView() {
		PackageListenerRegistry.getInstance().removeListener(this);
		super.onDestroyView();
	}

	@Override
	public void onPackageReceived(WatchChatNetBaseStruct.BasePackage pkg) {
		switch (pkg.mTradeCode) {
		case 2002: // 签到, 带离线消息
		case 2005: // 新消息
		case 2045: // 群通知
			refresh();
			break;
		}
	}

	private void refresh() {
		// onVisible or a package can arrive before the first onCreateView, when there is no
		// adapter or view yet.
		if (adapter == null) {
			return;
		}
		// 从数据库合并最近会话（新消息、未读数），再刷新主界面的未读角标
		ChatManager.getInstance().loadFriends();
		adapter.notifyDataSetChanged();
		// This check runs after loadFriends, so the empty text matches the reloaded list.
		emptyView.setVisibility(friends.isEmpty() ? View.VISIBLE : View.GONE);
		// Only a MainActivity host has an unread badge to update.
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).refreshUnreadCount();
		}
	}

	/**
	 * Stored in the row's tag, so a recycled row skips findViewById.
	 */
	static final class MessageViewHolder {
		CircleImageView iconView;
		TextView nicknameView;
		TextView lastMsgView;
		TextView timeView;
		TextView countView;
	}

	private final class MessageAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		MessageAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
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
			// The row position serves as the id, so ids do not follow a conversation when the list
			// reorders.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			MessageViewHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.friend_msg_item, null);
				holder = new MessageViewHolder();
				holder.iconView = (CircleImageView) view.findViewById(R.id.friend_icon);
				holder.nicknameView = (TextView) view.findViewById(R.id.tv_nicname);
				holder.lastMsgView = (TextView) view.findViewById(R.id.tv_msg);
				holder.timeView = (TextView) view.findViewById(R.id.tv_msg_time);
				holder.countView = (TextView) view.findViewById(R.id.tv_msg_count);
				view.setTag(holder);
			} else {
				holder = (MessageViewHolder) view.getTag();
			}
			ChatFriend friend = friends.get(position);
			holder.nicknameView.setText(friend.getShowName());
			holder.lastMsgView.setText(friend.getLastMsg());
			holder.timeView.setText(friend.getLastChatTime());
			// A non-empty URL loads through ImageLoader. Otherwise a positive group id gets the
			// group placeholder, and anything else gets the single-user default. Each branch sets
			// an image, so a recycled row never keeps a stale icon.
			if (!TextUtils.isEmpty(friend.getIconUrl())) {
				ImageLoader.getInstance().displayImage(friend.getIconUrl(), holder.iconView,
						HeadImageOptions.getDefaultOptions());
			} else if (friend.getGrounpId() > 0) {
				holder.iconView.setImageResource(R.drawable.ic_default_group_head);
			} else {
				holder.iconView.setImageResource(R.drawable.default_head);
			}
			int count = friend.getUnreadMsgCount();
			// A zero count hides the badge, and any other value shows, for example 3 as "3".
			// Visibility is set on every bind so recycled rows are reset.
			if (count == 0) {
				holder.countView.setVisibility(View.GONE);
			} else {
				holder.countView.setVisibility(View.VISIBLE);
				holder.countView.setText(Integer.toString(count));
			}
			return view;
		}
	}
}
