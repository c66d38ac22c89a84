/*
 * Builds a searchable contact list: onCreate merges mobile friends, other friends and groups from
 * ChatManager into one sorted list, attaches a FriendAdapter to the inherited resultList and
 * handles row taps. search filters that list case-insensitively, first by pinyin and then by
 * display name. It then replaces filteredFriends, toggles the no-result label and refreshes the
 * adapter. search uses friends, noResultView and adapter, so it needs onCreate to have run first.
 * A tap opens a chat or a friend detail screen and closes this activity.
 */
package com.evletix.fwatch.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.talk.ChatFriend;
import com.evletix.fwatch.talk.ChatManager;
import com.evletix.fwatch.view.HeadImageOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddrSearchActivity extends CommonSearchActivity {
	private List<ChatFriend> friends;
	private FriendAdapter adapter;
	private TextView noResultView;
	Context context;

	/**
	 * Shared by the adapter and the click listener, so list positions always index this list;
	 * search replaces it with a new list instead of changing it in place.
	 */
	List<ChatFriend> filteredFriends = new ArrayList<ChatFriend>();

	
	@Override
	protected final Object search(String param) {
		Log.i("initFilterList", param);
			ArrayList<ChatFriend> newFilteredFriends = null;
		// On an empty query nothing changes: the previous results and the no-result label stay as
		// they were, and null is returned.
		if (TextUtils.isEmpty(param)) {
			
		} else {
			newFilteredFriends = new ArrayList<ChatFriend>();
			newFilteredFriends.clear();
			Pattern pattern1,pattern2;
			Matcher matcher1,matcher2;
			for (ChatFriend friend : friends) {
				// match the pinyin first, then the display name
				String pinyin = friend.getPinYin();
				// Pattern.quote makes the query literal, so "a.b" matches only that exact text,
				// and find matches substrings: query "zh" matches pinyin "ZhangSan". A friend that
				// matches by pinyin is added once and never checked by name.
				pattern1 = Pattern.compile(Pattern.quote(param), Pattern.CASE_INSENSITIVE);
				matcher1 = pattern1.matcher(pinyin);
				if(matcher1.find())
				{
					newFilteredFriends.add(friend);
				}
				else
				{
					pattern2 = Pattern.compile(Pattern.quote(param), Pattern.CASE_INSENSITIVE);
					matcher2 = pattern2.matcher(friend.getShowName());
					if(matcher2.find())
					{
						newFilteredFriends.add(friend);
					}
				}
			}
			// The label shows only when a non-empty query matches nobody.
			if (newFilteredFriends.size() == 0) {
				noResultView.setVisibility(View.VISIBLE);
			} else {
				noResultView.setVisibility(View.GONE);
			}
			filteredFriends = newFilteredFriends;
			adapter.notifyDataSetChanged();
		}
		return newFilteredFriends;
	}

	public final class FriendAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return filteredFriends.size();
		}

		@Override
		public Object getItem(int position) {
			return filteredFriends.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The position comes from the current filteredFriends, which search may have just
			// replaced before notifyDataSetChanged.
			ChatFriend friend = filteredFriends.get(position);

			// A recycled row is reused as it is, and a new row is inflated only when none is
			// passed in.
			if (convertView == null) {
				LayoutInflater factory = LayoutInflater.from(context);
				convertView = factory.inflate(R.layout.address_book_item, null);
			}
			CircleImageView imageView = (CircleImageView) convertView
					.findViewById(R.id.friend_icon);
			TextView nameView = (TextView) convertView
					.findViewById(R.id.nicname);
			String iconUrl = friend.getIconUrl();
			// Picks the icon: a non-empty URL is loaded through ImageLoader; otherwise user id 0
			// gets the default head, a positive group id gets the group head, and all others get
			// the default head.
			if (!TextUtils.isEmpty(iconUrl)) {
				ImageLoader.getInstance().displayImage(iconUrl, imageView,
						HeadImageOptions.getDefaultOptions());
			} else {
				if (friend.getUserId() == 0) {
					imageView
							.setImageResource(R.drawable.default_head);
				} else if (friend.getGrounpId() > 0) {
					imageView.setImageResource(R.drawable.ic_default_group_head);
				} else {
					imageView.setImageResource(R.drawable.default_head);
				}
			}
			nameView.setText(friend.getShowName());
			return convertView;
		}

	}

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this.getApplicationContext();
		ChatManager chatManager = ChatManager.getInstance();
		friends = new ArrayList<ChatFriend>();
		friends.addAll(chatManager.mobileFriends);
		friends.addAll(chatManager.otherFriends);
		friends.addAll(chatManager.groups);
		// The filter keeps the iteration order, so results appear in the order of ChatManager's
		// comparator.
		Collections.sort(friends, chatManager.sortComparator);

		adapter = new FriendAdapter();
		resultList.setAdapter(adapter);
		noResultView = (TextView) this.findViewById(R.id.tv_no_result);
		noResultView.setText(R.string.without_this_user);

		resultList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> view, View v,
							int position, long id) {

						ChatFriend f = filteredFriends.get(position);
						if (f != null) {
							// A group id of 0 or more opens a chat with the user and group ids. A
							// negative id opens the friend detail screen with the current user's
							// id, the friend's id and send_msg set to true.
							if (f.getGrounpId() >= 0) {
								Intent intent = new Intent(context,
										ChatActivity.class);
								intent.putExtra("user_id", f.getUserId());
								intent.putExtra("group_id", f.getGrounpId());
								startActivity(intent);
							} else {
								Intent intent = new Intent(context,
										FriendDetailActivity.class);
								intent.putExtra("user_id", UserManager
										.getInstance().userId.intValue());
								intent.putExtra("friend_id", f.getUserId());
								intent.putExtra("send_msg", true);
								startActivity(intent);
							}
							// The search screen closes after either screen starts.
							AddrSearchActivity.this.finish();

						}

					}
				});
	}
}
