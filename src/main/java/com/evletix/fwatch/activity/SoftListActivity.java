/*
 * Shows the apps of one category, fetched from the server in pages of pageSize rows. onCreate
 * sends the first request, which shows a progress dialog. onScrollStateChanged sends each later
 * page when the list stops with its last row in view, and those pages show the footer instead of a
 * dialog. ListLoadCallback advances pageIndex, stores the server total, feeds rows to the adapter
 * and sets the footer and loading flag, which all later page decisions read. The category, title,
 * page count and rows survive recreation through the saved-state bundle.
 */
package com.evletix.fwatch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.adapter.AppListAdapter;
import com.evletix.fwatch.app.AppOperations;
import com.evletix.fwatch.data.api.AppItemListRsp;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.ApiRequests;
import com.evletix.fwatch.rs.R;
import com.evletix.player.util.ToastUtil;
import com.evletix.fwatch.view.TitleBar;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * 应用列表
 */
public class SoftListActivity extends BaseActivitySoft implements OnScrollListener {

	/** 分类id */
	private int itemId;
	/** 标题 */
	private String title = "";

	/**
	 * Copied from the launching intent and passed unchanged to the adapter.
	 */
	private String analytics;
	/**
	 * Also the paging stride: the request offset is pageIndex * pageSize, so the third page starts
	 * at row 40.
	 */
	private int pageSize = 20; // 单页加载数量
	/**
	 * Counts successful responses; it is raised in onSuccess and restored from saved state.
	 */
	private int pageIndex = 0;
	private int lastPageSize; // 末页加载的数据量
	/**
	 * True from a request's onStart until its onEnd, so a scroll stop during a fetch never starts
	 * an overlapping page.
	 */
	private boolean loading = false;

	/**
	 * Holds the server's total row count, which is compared with adapter.getCount() to decide
	 * whether more pages exist.
	 */
	private AppItemListRsp appList;
	private AppListAdapter adapter;

	private ListView listView;
	private View emptyView;
	private View footerView;
	/**
	 * The latest page request; being non-null also tells onScrollStateChanged that the first fetch
	 * was issued.
	 */
	private TypedJsonRequest loadRequest;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result with request code 0 that carries data deletes the local record for the returned
		// app id and path and greys out that row.
		if (requestCode == 0) {
			if (data != null) {
				ToastUtil.showResource(this, R.string.not_exist_resource);
				String appId = data.getStringExtra("appid");
				String path = data.getStringExtra("path");
				FWApplication.getInstance().getLocalAppDao().deleteLocalAppById(appId, path, "common");
				adapter.markAppRemoved(appId);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_softlist);

		Intent intent = getIntent();
		if (intent != null) {
			itemId = intent.getIntExtra("item_id", 0);
			title = intent.getStringExtra("title");
			analytics = intent.getStringExtra("analytics");
		}

		TitleBar bar = new TitleBar(this);
		bar.setTitle(title);

		listView = (ListView) findViewById(R.id.listview_soft);

		adapter = new AppListAdapter(this, 0, itemId, analytics);
		listView.setAdapter(adapter);

		// Image loading pauses during flings but not during slow scrolls, and scroll events still
		// reach this activity's onScrollStateChanged.
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true, this));

		footerView = LayoutInflater.from(this).inflate(R.layout.list_footer_more, null);
		// The footer is not selectable; its presence is checked later before paging.
		listView.addFooterView(footerView, null, false);
		footerView.setVisibility(View.GONE);
		// Before layout getHeight() returns 0, so this collapse only bites once the footer has
		// been measured.
		footerView.setPadding(0, -footerView.getHeight(), 0, 0);
		listView.setFooterDividersEnabled(false);

		emptyView = findViewById(R.id.ll_no_app);

		// On a restore, rows come from onRestoreInstanceState and no request is issued here.
		// loadRequest then stays null, and onScrollStateChanged continues from the restored page count.
		if (savedInstanceState == null) {
			appList = new AppItemListRsp();
			loadRequest = ApiRequests.fetchAppItemList(itemId, 0, pageSize, new ListLoadCallback(true));
		}
	}

	@Override
	protected void onDestroy() {
		AppOperations.getInstance().clear();
		if (loadRequest != null && !loadRequest.isCancelled()) {
			loadRequest.cancel();
			loadRequest = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		itemId = savedInstanceState.getInt("item_id");
		title = savedInstanceState.getString("title");
		// Restores the adapter rows and the total-holding response together, so the "more rows"
		// test in onScrollStateChanged works without a new request.
		ArrayList appItems = (ArrayList) savedInstanceState.getSerializable("list");
		appList = (AppItemListRsp) savedInstanceState.getSerializable("appList");
		adapter.updateList(appItems, true, appList);
		pageIndex = savedInstanceState.getInt("page_index");
	}

	@Override
	protected void onResume() {
		if (adapter != null) {
			// Reattaches a download listener through AppOperations for each bound row whose app
			// has smart info and a nonzero download id.
			Set<Map.Entry<AppListAdapter.ViewHolder, String>> set = adapter.holderAppIds.entrySet();
			for (Map.Entry<AppListAdapter.ViewHolder, String> entry : set) {
				AppListAdapter.ViewHolder holder = entry.getKey();
				if (holder.appDetail != null && holder.appDetail.getSmartInfo() != null
						&& holder.getDownloadId(holder.appDetail) != 0) {
					AppOperations.getInstance().getDownloadListener(holder.getDownloadId(holder.appDetail), holder,
							holder.watchStatus);
				}
			}
		}
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("item_id", itemId);
		outState.putInt("page_index", pageIndex);
		outState.putString("title", title);
		// adapter.appList carries the rows; appList carries the total.
		outState.putSerializable("list", adapter.appList);
		outState.putSerializable("appList", appList);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * showLoading is true only for the first page: it shows the dialog, decides the empty view,
	 * and is passed to adapter.updateList.
	 */
	private final class ListLoadCallback extends AccountErrorListener {

		private boolean showLoading;

		public ListLoadCallback(boolean showLoading) {
			this.showLoading = showLoading;
		}

		@Override
		public final void onEnd(Response sourceResponse) {
			loading = false;
			// Collapses the footer once every row is loaded; with a total of 45 and 45 rows it is
			// hidden and padded shut.
			if (adapter.getCount() >= appList.getTotal()) {
				if (footerView.getVisibility() == View.VISIBLE) {
					footerView.setVisibility(View.GONE);
				}
				footerView.setPadding(0, -footerView.getHeight(), 0, 0);
			} else {
				if (footerView.getVisibility() == View.GONE) {
					footerView.setVisibility(View.VISIBLE);
					footerView.setPadding(0, 0, 0, 0);
				}
			}
			// Each branch ends with the footer invisible; it keeps its space but shows nothing
			// until the next onStart makes it visible.
			footerView.setVisibility(View.INVISIBLE);
			hideProgressDialog();
			super.onEnd(sourceResponse);
		}

		@Override
		public final void onFailure(HttpException e, Response sourceResponse) {
			super.onFailure(e, sourceResponse);
		}

		@Override
		public final void onStart(AbstractRequest absReq) {
			loading = true;
			if (!showLoading) {
				if (footerView.getVisibility() == View.GONE || footerView.getVisibility() == View.INVISIBLE) {
					footerView.setVisibility(View.VISIBLE);
				}
			} else {
				showProgressDialog();
			}
			super.onStart(absReq);
		}

		@Override
		public final void onSuccess(Object data, Response sourceResponse) {
			AppItemListRsp result = (AppItemListRsp) data;
			if (showLoading && (result == null || result.getApps() == null || result.getApps().size() == 0)) {
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}
			// Counts the page even when the result is null.
			pageIndex++;
			if (result != null) {
				lastPageSize = result.getApps().size();
				appList.setTotal(result.getTotal());
				adapter.updateList(result.getApps(), showLoading, appList);
				if (result == null || result.getApps() == null || result.getApps().size() == 0) {
					emptyView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
				super.onSuccess(result, sourceResponse);
			}
		}
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Pages only when idle, more rows exist, a fetch was made or pages were restored, and no
		// fetch is running.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& (appList != null && adapter != null && appList.getTotal() > adapter.getCount())
				&& (loadRequest != null || pageIndex > 0) && !loading) {
			// The list count includes the footer, so last position == count - 1 means the footer
			// is on screen.
			if (view.getLastVisiblePosition() == view.getCount() - 1 && listView.getFooterViewsCount() > 0) {
				// Example: total 45, pageIndex 2 gives offset 40 < 45, so rows from 40 are
				// requested.
				if (this.pageIndex * pageSize < appList.getTotal()) {
					loadRequest = ApiRequests.fetchAppItemList(itemId, this.pageIndex * pageSize, pageSize,
							new ListLoadCallback(false));
				}
			}
		}
	}

}
