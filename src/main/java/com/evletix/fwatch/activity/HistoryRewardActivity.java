/*
 * Lists a watch user's completed habit rewards, loading them page by page from the habit-history
 * request. onCreate fetches the first page, and later pages are requested from
 * onScrollStateChanged when the footer row becomes the last visible item. Each request gets a
 * HabitHistoryCallback that appends tasks, advances pageIndex and clears the loading flag in
 * onEnd. The watch user id comes from the intent or saved state and is saved again on rotation.
 */
package com.evletix.fwatch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.data.api.HabitHisTaskRsp;
import com.evletix.fwatch.data.api.Habit_task;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.HabitRequests;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.util.Logger;
import com.evletix.fwatch.view.TitleBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * 奖励记录
 */
public class HistoryRewardActivity extends BaseActivity implements
		AbsListView.OnScrollListener {

	private final static String TAG = HistoryRewardActivity.class
			.getSimpleName();
	private ListView listView;

	private TextView emptyTipView;

	private RewardAdapter adapter;

	private View footerView, dividerView;

	/**
	 * Page length; also used to detect when the footer row is reached.
	 */
	private int pageSize = 20;

	/**
	 * Number of successful responses so far; the next request's offset is pageIndex * pageSize.
	 */
	private int pageIndex = 0;

	/**
	 * Guards against a second page request while one is in flight; cleared only in onEnd.
	 */
	private boolean loading = false;

	private ArrayList<Habit_task> tasks = new ArrayList<Habit_task>();

	private TitleBar titleBar;

	private Integer watchUserId;

	private final class RewardViewHolder {
		TextView dateView;
		TextView rewardCountView;
		TextView rewardView;
	}

	private final class RewardAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return tasks.size();
		}

		@Override
		public Object getItem(int position) {
			return tasks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RewardViewHolder holder;
			if (convertView == null) {
				holder = new RewardViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.listitem_history, null);
				holder.dateView = (TextView) convertView
						.findViewById(R.id.tv_data);
				holder.rewardCountView = (TextView) convertView
						.findViewById(R.id.tv_reward_count);
				holder.rewardView = (TextView) convertView
						.findViewById(R.id.tv_reward);
				convertView.setTag(holder);
			} else {
				holder = (RewardViewHolder) convertView.getTag();
			}
			Habit_task habit_task = tasks.get(position);
			holder.rewardView.setText(habit_task.getReward());
			holder.rewardCountView.setText(habit_task.getTarget_count()
					+ getResources().getString(R.string.reward));
			// finish_time is in seconds, so 86400 becomes 86400000 ms and is printed as a
			// yyyy-MM-dd date in the device's time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// finish time is in seconds
			String date = sdf.format(Long.valueOf(1000L * habit_task
					.getFinish_time().intValue()));
			holder.dateView.setText(date);
			return convertView;
		}

	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_reward_history;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state is read first, but any non-null intent then overwrites the id below, so the
		// intent value (default 0) wins.
		readWatchUserId(savedInstanceState);
		Intent intent = getIntent();

		if (intent != null) {
			watchUserId = intent.getIntExtra("watch_userid", 0);
		}

		titleBar = setTitleBar(R.string.reward_record);
		listView = (ListView) findViewById(R.id.lv_history);
		dividerView = findViewById(R.id.divider);
		emptyTipView = (TextView) findViewById(R.id.tv_record_tip);
		adapter = new RewardAdapter();
		listView.setOnScrollListener(this);
		footerView = LayoutInflater.from(this).inflate(
				R.layout.list_footer_more, null);
		// Non-selectable footer used as the "loading more" row; it stays hidden except while a
		// later page loads.
		listView.addFooterView(footerView, null, false);
		footerView.setVisibility(View.GONE);
		listView.setFooterDividersEnabled(false);
		listView.setAdapter(adapter);
		// First page: pageIndex is 0 here, so this offset equals pageIndex * pageSize as in later
		// requests.
		HabitRequests.sendHabitHisTaskRequest(pageSize, pageIndex, watchUserId,
				new HabitHistoryCallback(true));

	}

	private final class HabitHistoryCallback extends AccountErrorListener {
		/**
		 * True only for the first page: it uses the progress dialog instead of the footer, and
		 * only it shows the empty tip.
		 */
		private boolean initialLoad;

		public HabitHistoryCallback(boolean userTrigger) {
			super();
			initialLoad = userTrigger;
		}

		@Override
		public void onStart(AbstractRequest request) {
			super.onStart(request);
			if (!initialLoad) {
				if (footerView.getVisibility() == View.GONE
						|| footerView.getVisibility() == View.INVISIBLE) {
					footerView.setVisibility(View.VISIBLE);
				}
			} else {
				showProgressDialog();
			}
		}

		@Override
		public void onSuccess(Object t, Response response) {
			HabitHisTaskRsp habitHisTaskRsp = (HabitHisTaskRsp) t;
			super.onSuccess(habitHisTaskRsp, response);
			if ((habitHisTaskRsp != null)
					&& (habitHisTaskRsp.getResult().intValue() > 0)) {
				dividerView.setVisibility(View.VISIBLE);
				pageIndex++;
				if (habitHisTaskRsp.getTask_his() != null) {
					tasks.addAll(habitHisTaskRsp.getTask_his());
				} else if (initialLoad) {
					dividerView.setVisibility(View.GONE);
					emptyTipView.setVisibility(View.VISIBLE);
				}
				adapter.notifyDataSetChanged();
			} else if (habitHisTaskRsp != null) {
				showToast(habitHisTaskRsp.getErrMsg());
			}
		}

		@Override
		public void onFailure(HttpException e, Response response) {
			super.onFailure(e, response);
			showToast(R.string.get_data_fail);
			if (initialLoad) {
				dividerView.setVisibility(View.GONE);
				emptyTipView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onEnd(Response response) {
			// Runs after success and failure alike, so the loading flag and both spinners are
			// always reset.
			super.onEnd(response);
			loading = false;
			footerView.setVisibility(View.GONE);
			hideProgressDialog();
		}
	}

	private void readWatchUserId(Bundle bundle) {
		if (bundle != null) {
			watchUserId = bundle.getInt("watch_userid");
		}
		Logger.logInfo(TAG, "initData():watch_userid=" + watchUserId);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Logger.logInfo(TAG, "onRestoreInstanceState():watch_userid="
				+ watchUserId);
		readWatchUserId(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Logger.logInfo(TAG, "onSaveInstanceState():watch_userid=" + watchUserId);
		// Stored under the same key readWatchUserId reads on recreation.
		outState.putInt("watch_userid", watchUserId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (tasks == null) {
			return;
		}
		// With 20 tasks after one page, the footer sits at position 20 = 1 * 20, so reaching it
		// loads more; a short page leaves tasks.size() below pageIndex * pageSize and paging
		// stops.
		if (listView.getLastVisiblePosition() == pageIndex * pageSize) {

			if (listView.getFooterViewsCount() > 0 && !loading) {
				loading = true;
				// The second argument here is an item offset, e.g. 20 for the second page.
				HabitRequests.sendHabitHisTaskRequest(pageSize, pageIndex
						* pageSize, watchUserId, new HabitHistoryCallback(
						false));
			}

		}
	}

}
