/*
 * Lists the notices held by NoticeManager, drawing unread ones (flag 0) with an unread icon and a
 * badge dot. The notices field points at the manager's own list object, so changes to it appear
 * once notifyDataSetChanged runs, which onResume does on every return. Tapping a row opens
 * NoticeDetailActivity with that notice's URL, sets its flag to 1 and reports it through markRead,
 * so the row appears read when the user comes back.
 */
package com.evletix.fwatch.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.data.NoticeData;
import com.evletix.fwatch.talk.notice.NoticeManager;
import com.evletix.fwatch.util.DateUtils;
import com.evletix.fwatch.util.DisplayUtils;
import com.evletix.fwatch.rs.R;

import java.util.Date;
import java.util.List;

public class NoticeActivity extends BaseActivity {
	private ListView listView;
	private NoticeAdapter adapter;
	private TextView emptyView;
	private Context context;

	/**
	 * Null until onCreate assigns it; the adapter's count and item methods return 0 and null until
	 * then.
	 */
	List<NoticeData> notices;
	String url;

	@Override
	protected int getLayoutId() {
		return R.layout.tips_layout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleBar(R.string.software_tip);
		listView = (ListView) findViewById(R.id.lv_tips);
		emptyView = (TextView) findViewById(R.id.tv_no_notice);
		adapter = new NoticeAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				url = notices.get(position).getUrl();
				Intent in = new Intent();
				in.putExtra("url", url);
				in.setClass(NoticeActivity.this, NoticeDetailActivity.class);
				NoticeActivity.this.startActivity(in);
				// The flag changes on the shared object after the detail screen starts, and
				// onResume redraws the row as read.
				notices.get(position).setFlag(1);
				NoticeManager.getInstance().markRead(notices.get(position));
			}
		});
		notices = NoticeManager.getInstance().notices;
		adapter.notifyDataSetChanged();
		context = NoticeActivity.this;
		// The empty view is set only here, from the count at creation, and is not hidden again if
		// notices arrive later.
		if (notices.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		adapter.notifyDataSetChanged();
	}

	private final class ViewHolder {
		ImageView icon;
		TextView heading;
		TextView body;
		TextView time;
		com.badge.widget.BadgeView badge;
	}

	private final class NoticeAdapter extends BaseAdapter {
		public NoticeAdapter() {

		}

		@Override
		public final int getCount() {
			return notices == null ? 0 : notices.size();
		}

		@Override
		public final Object getItem(int arg0) {
			return notices == null ? null : notices.get(arg0);
		}

		@Override
		public final long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(NoticeActivity.this).inflate(R.layout.software_tips_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.tips_icon);
				holder.heading = (TextView) convertView.findViewById(R.id.tips_heading);
				holder.body = (TextView) convertView.findViewById(R.id.main_body);
				holder.time = (TextView) convertView.findViewById(R.id.tips_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			NoticeData data = notices.get(position);
			data.getTime();
			if (data.getFlag() == 0) {
				holder.icon.setImageResource(R.drawable.notice_unread);
			} else {
				holder.icon.setImageResource(R.drawable.notice_read);
			}
			// The notice time is in seconds and is scaled to milliseconds for Date; for example
			// 86,400 becomes 86,400,000 before formatting as yyyy-MM-dd.
			long dateline = data.getTime() * 1000L;
			String time = DateUtils.formatDate("yyyy-MM-dd", new Date(dateline));
			holder.body.setText(data.getTipsBody());
			holder.time.setText(time);
			holder.heading.setText(data.getTipsHeading());
			// The badge is built once per inflated row and reused through the holder: an 8 dp
			// square dot on the icon, kept visible without text by setHideOnNull(false).
			if (holder.badge == null) {
				holder.badge = new com.badge.widget.BadgeView(FWApplication.getAppContext());
				int pxWidth = (int) DisplayUtils.dpToPx(FWApplication.getAppContext(), 8.0F);
				holder.badge.setWidth(pxWidth);
				holder.badge.setHeight(pxWidth);
				holder.badge.setHideOnNull(false);
				holder.badge.setBadgeGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				holder.badge.setTargetView(holder.icon);
				holder.badge.setBadgeMargin(36, 0, 0, 18);
			}
			// Visibility is set on every bind because a recycled row can move between read and
			// unread notices.
			if (data.getFlag() == 0) {
				holder.badge.setVisibility(View.VISIBLE);
			} else {
				holder.badge.setVisibility(View.GONE);
			}
			return convertView;

		}
	}

}
