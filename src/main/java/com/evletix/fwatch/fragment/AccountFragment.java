/*
 * Builds the account screen: a header with nickname, balance and avatar, above a list of menu rows
 * that each open another screen or the feedback page. onCreateView inflates the layout once and
 * keeps it in rootView, fills the header through loadOnce, builds the items list and the
 * ListAdapter, and starts an unread-feedback query. ListAdapter draws rows from items and adds
 * badge dots for the month-management, feedback and notice rows, using unreadFeedbackCount,
 * WatchManager and NoticeManager. The feedback query stores its result in unreadFeedbackCount and
 * posts message 0 to refreshHandler, which refreshes the activity badges and the list. onResume
 * reloads the header, and onVisible and onLazyLoad reattach the adapter so the badges are redrawn.
 */
package com.evletix.fwatch.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;
import com.evletix.fwatch.activity.AccountSettingsActivity;
import com.evletix.fwatch.activity.ConsumeRecordActivity;
import com.evletix.fwatch.activity.HelpActivity;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.activity.MonthManagerActivity;
import com.evletix.fwatch.activity.NoticeActivity;
import com.evletix.fwatch.activity.RechargeActivity;
import com.evletix.fwatch.activity.RechargeUtils;
import com.evletix.fwatch.activity.SettingActivity;
import com.evletix.fwatch.activity.SoftListLocalActivity;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.session.WatchManager;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.talk.notice.NoticeManager;
import com.evletix.fwatch.util.DisplayUtils;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.view.HeadImageOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的页面
 * 
 */
public final class AccountFragment extends BaseFragment implements AdapterView.OnItemClickListener{
	/**
	 * Cached inflated layout; it stays non-null after the first onCreateView, so later calls reuse
	 * it instead of rebuilding views, listeners and menu items.
	 */
	private View rootView;
	Context context;
	private LayoutInflater inflater;
	private ListView listView;
	private LinearLayout editView;
	
	private TextView nicknameView, balanceView;
	private ImageView avatarView;

	/**
	 * Fills the header from UserManager; it runs from onCreateView and again on every onResume, so
	 * changes made in other screens show up when the user returns. It needs the header views found
	 * in onCreateView, so it must not run before them.
	 */
	private void loadOnce() {
		RechargeUtils.queryBalance(balanceView);
		
		nicknameView.setText(UserManager.getInstance().nickname);
		balanceView.setText(String.valueOf(UserManager.getInstance().sessionFlag));
		
		String headUrl = UserManager.getInstance().headUrl;
		// With an empty or null headUrl no load is started, and the avatar keeps whatever image
		// the view already holds.
		if (!CommonUtils2.isNullOrEmpty(headUrl)) {
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(headUrl,
					avatarView, HeadImageOptions.getDefaultOptions());
		}
	}


	/**
	 * Menu rows in display order; onItemClick indexes this list by list position, so the order of
	 * the adds in onCreateView fixes which action each row runs.
	 */
	private List<MenuItem> items = new ArrayList<AccountFragment.MenuItem>();
	private ListAdapter adapter;

	/**
	 * Uses listView and adapter, which are only assigned inside onCreateView, so this needs the
	 * view to have been created first.
	 */
	@Override
	protected void onLazyLoad() {
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		super.onLazyLoad();
	}
	
	@Override
	protected void onVisible() {
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		// context stays null until onCreateView first runs; the cast assumes the host activity is
		// a MainActivity.
		if(context != null) {
			((MainActivity)context).refreshBadges();
		}
		
		super.onVisible();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept in a field because ListAdapter.getView inflates its rows with it; it is replaced on
		// every call, not only the first.
		this.inflater = inflater;

		// Builds everything once; because later calls skip this block, items is never filled twice
		// and listeners are never registered again.
		if (rootView == null) {
			context = getActivity();
			rootView = inflater.inflate(R.layout.fragment_account, null, false);

			nicknameView = (TextView) rootView.findViewById(R.id.tv_nickname);
			balanceView = (TextView) rootView.findViewById(R.id.tv_balance);
			((GradientDrawable)balanceView.getBackground()).setColor(getResources().getColor(R.color.location_color));
			avatarView = (ImageView) rootView.findViewById(R.id.iv_head);
			editView = (LinearLayout) rootView.findViewById(R.id.ll_edit);
			
			loadOnce();
			
			editView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View paramView) {
					if(context != null) {
						Intent intent = new Intent(context, AccountSettingsActivity.class);
						context.startActivity(intent);
					}
				}
			});
			
			balanceView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View paramView) {
					if(context != null) {
						Intent intent = new Intent(context, ConsumeRecordActivity.class);
						context.startActivity(intent);
					}
				}
			});

			listView = (ListView) rootView.findViewById(R.id.account_list);
			listView.setOnItemClickListener(this);
			listView.setDividerHeight(0);
			
			{
				// showTopDivider true starts a group: rows 0, 3 and 6 (local software, help,
				// settings) show the top divider, and rows 1, 2, 4 and 5 show divider2 instead.
				MenuItem item = new MenuItem(true, R.drawable.ic_local_soft,
						R.string.local_soft, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(context != null) {
									Intent intent = new Intent(context, SoftListLocalActivity.class);
									context.startActivity(intent);
								}
							}
						});
				items.add(item);
			}
			
			{
				MenuItem item = new MenuItem(false, R.drawable.ic_month_manage,
						R.string.month_manage, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(context != null) {
									Intent intent = new Intent(context, MonthManagerActivity.class);
									context.startActivity(intent);
								}
							}
						});
				items.add(item);
			}
			
			{
				MenuItem item = new MenuItem(false, R.drawable.ic_recharge,
						R.string.title_recharge, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(context != null) {
									Intent intent = new Intent(context, RechargeActivity.class);
									context.startActivity(intent);
								}
							}
						});
				items.add(item);
			}
			
			{
				MenuItem item = new MenuItem(true, R.drawable.ic_help,
						R.string.title_help, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(context != null) {
									Intent intent = new Intent(context, HelpActivity.class);
									context.startActivity(intent);
								}
							}
						});
				items.add(item);
			}
			
			{
				MenuItem item = new MenuItem(false, R.drawable.notice_icon,
						R.string.software_tip, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(context != null) {
									Intent intent = new Intent(context, NoticeActivity.class);
									context.startActivity(intent);
								}
							}
						});
				items.add(item);
			}
			
			{
				MenuItem item = new MenuItem(false, R.drawable.ic_feedback,
						R.string.feedback, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// User id and mobile are passed as extra info before the feedback
								// page opens; unreadFeedbackCount is then zeroed so the feedback
								// badge is hidden on the next redraw of the list.
								try {
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("user_id", UserManager.getInstance().userId);
									jsonObject.put("mobile", UserManager.getInstance().mobile);
									FeedbackAPI.setAppExtInfo(jsonObject);
									FeedbackAPI.openFeedbackActivity();
									if(context != null) {
										((MainActivity)context).refreshBadges();
									}
									unreadFeedbackCount = 0;
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
				items.add(item);
			}
			
			// Runs once per view creation. The result goes through refreshHandler so the count is
			// acted on by the Handler; onError leaves unreadFeedbackCount unchanged, so no badge
			// appears.
			FeedbackAPI.getFeedbackUnreadCount(new IUnreadCountCallback() {
				
				@Override
				public void onSuccess(int count) {
					unreadFeedbackCount = count;
					refreshHandler.sendEmptyMessage(0);
				}
				
				@Override
				public void onError(int paramInt, String paramString) {
				}
			});
			
			{
				MenuItem item = new MenuItem(true, R.drawable.ic_watch_cmd,
						R.string.setting, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(context != null) {
									Intent intent = new Intent(context, SettingActivity.class);
									context.startActivity(intent);
								}
							}
						});
				items.add(item);
			}
			
			adapter = new ListAdapter();
			listView.setAdapter(adapter);
		}

		// A reused rootView may still be attached to the container of an earlier view; Android
		// throws IllegalStateException when a view that has a parent is added again, so it is
		// detached first.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		return rootView;
	}

	/**
	 * Nonzero shows the feedback badge; written by the unread-count callback and set to 0 when the
	 * feedback row is clicked.
	 */
	public int unreadFeedbackCount;
	
	/**
	 * Created with no Looper argument, so it is bound to the looper of the thread that constructs
	 * the fragment.
	 */
	RefreshHandler refreshHandler = new RefreshHandler();
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Stored as the tag of each row view; the three badges are created lazily, only for the row
	 * whose title matches, and then stay with that recycled view.
	 */
	private final class ViewHolder {
		LinearLayout container;
		View divider, divider2;
		ImageView iconView;
		TextView titleView, subtitleView;
		ImageView arrowView;
		com.badge.widget.BadgeView monthBadge, feedbackBadge, noticeBadge;
	}

	private final class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when Android passes one, so a holder can come from any earlier row
		 * and every field it sets must be set again for the current row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (null == convertView) {
				convertView = inflater.inflate(R.layout.listitem_account, null);
				holder = new ViewHolder();
				holder.container = (LinearLayout) convertView.findViewById(R.id.linear);
				holder.divider = convertView.findViewById(R.id.divider);
				holder.divider2 = convertView.findViewById(R.id.divider2);
				holder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
				holder.titleView = (TextView) convertView.findViewById(R.id.itemname);
				holder.subtitleView = (TextView) convertView.findViewById(R.id.itemtext);
				holder.arrowView = (ImageView) convertView.findViewById(R.id.iv_list_go);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			MenuItem item = items.get(position);

			if (item.showTopDivider) {
				holder.divider.setVisibility(View.VISIBLE);
				holder.divider2.setVisibility(View.GONE);
			} else {
				holder.divider.setVisibility(View.GONE);
				holder.divider2.setVisibility(View.VISIBLE);
			}

			holder.iconView.setImageResource(item.iconRes);
			holder.titleView.setText(item.titleRes);
			// The title's string resource ID is stored as the tag so the badge branches below can
			// tell which row this is; the boxed Integer is compared with equals against the int
			// IDs.
			holder.titleView.setTag(item.titleRes);
			
			if (!TextUtils.isEmpty(item.subtitle)) {
				holder.subtitleView.setText(item.subtitle);
				holder.subtitleView.setTextColor(Color.rgb(255, 87, 88));
				holder.subtitleView.setVisibility(View.VISIBLE);
			} else {
				holder.subtitleView.setVisibility(View.GONE);
			}
			
			// A recycled view may still show a badge from the row it last displayed, so all badges
			// are hidden first and only the matching branch below may show one again.
			if (holder.monthBadge != null) {
				holder.monthBadge.setVisibility(View.GONE);
			}
			if (holder.feedbackBadge != null) {
				holder.feedbackBadge.setVisibility(View.GONE);
			}
			if (holder.noticeBadge != null) {
				holder.noticeBadge.setVisibility(View.GONE);
			}
			
			if (holder.titleView.getTag().equals(R.string.month_manage)) {
				// setTargetView is called only for a newly created badge, so reusing the holder
				// never attaches the same badge a second time.
				boolean created = holder.monthBadge == null;
				if (created) {
					holder.monthBadge = new com.badge.widget.BadgeView(context);
				}
				com.badge.widget.BadgeView badgeView = holder.monthBadge;
				// An 8 dp square dot; on a screen with density 2 this is 16 by 16 px.
				int widthAndHeight = (int) DisplayUtils.dpToPx(context, 8f);
				badgeView.setWidth(widthAndHeight);
				badgeView.setHeight(widthAndHeight);
				badgeView.setHideOnNull(false);
				badgeView.setBadgeGravity(Gravity.RIGHT
						| Gravity.CENTER_VERTICAL);
				if (created) {
					badgeView.setTargetView(holder.container);
				}
				
				// The dot appears only while WatchManager reports an app close to its deadline.
				if (WatchManager.getInstance().hasNearDeadlineApp()) {
					badgeView.setVisibility(View.VISIBLE);
				} else {
					badgeView.setVisibility(View.GONE);
				}
			}
			
			if (holder.titleView.getTag().equals(R.string.feedback)) {
				boolean created = holder.feedbackBadge == null;
				if (created) {
					holder.feedbackBadge = new com.badge.widget.BadgeView(context);
				}
				com.badge.widget.BadgeView badgeView = holder.feedbackBadge;
				int widthAndHeight = (int) DisplayUtils.dpToPx(context, 8f);
				badgeView.setWidth(widthAndHeight);
				badgeView.setHeight(widthAndHeight);
				badgeView.setHideOnNull(false);
				badgeView.setBadgeGravity(Gravity.RIGHT
						| Gravity.CENTER_VERTICAL);
				if (created) {
					badgeView.setTargetView(holder.container);
				}
				// Right margin of 36 keeps the feedback dot inside the row's right edge.
				badgeView.setBadgeMargin(0, 0, 36, 0);
				if (unreadFeedbackCount != 0) {
					badgeView.setVisibility(View.VISIBLE);
				} else {
					badgeView.setVisibility(View.GONE);
				}
			}
			
			if (holder.titleView.getTag().equals(R.string.software_tip)) {
				boolean created = holder.noticeBadge == null;
				if (created) {
					holder.noticeBadge = new com.badge.widget.BadgeView(context);
				}
				com.badge.widget.BadgeView badgeView = holder.noticeBadge;
				badgeView.setBadgeGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				if (created) {
					badgeView.setTargetView(holder.titleView);
				}
				// The notice badge shows a number rather than a dot; with zero unread notices it
				// is hidden.
				int count = NoticeManager.getInstance().countUnread();
				if (count != 0) {
					badgeView.setBadgeCount(count);
				} else{
					badgeView.setVisibility(View.GONE);
				}
			} 

			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// List position maps directly to an index in items; no header views are added to listView,
		// so there is no offset.
		items.get(position).onClick();
	}

	@Override
	public void onResume() {
		super.onResume();
		loadOnce();
	}

	private final class MenuItem {
		boolean showTopDivider;
		int iconRes;
		int titleRes;
		String subtitle;
		View.OnClickListener action;

		public MenuItem(boolean showTopDivider, int iconRes, int titleRes,
				View.OnClickListener action) {
			this.action = action;
			this.showTopDivider = showTopDivider;
			this.iconRes = iconRes;
			this.titleRes = titleRes;
		}

		/**
		 * The stored listener gets null as its View; none of the listeners created in onCreateView
		 * read that argument.
		 */
		public void onClick() {
			if (action != null) {
				action.onClick(null);
			}
		}
	}

	/**
	 * Handles only what 0, sent after the unread-feedback count arrives; other message codes are
	 * ignored.
	 */
	public final class RefreshHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 0:
				// Redraws only when the count is positive, so a zero count from the query leaves
				// the badges as they were.
				if (unreadFeedbackCount > 0) {
					if (context instanceof MainActivity) {
						((MainActivity)context).refreshBadges();
					}
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			}
		}
	}
}
