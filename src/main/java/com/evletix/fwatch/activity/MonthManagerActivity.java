/*
 * Shows the apps returned by ApiRequests.fetchNearDeadlineApps in a ListView, or an empty-state
 * text when the list is empty or the result is not positive. loadApps runs from onCreate and again
 * from every onResume, so opening the screen issues two fetches and returning to it refreshes the
 * list. Each fetch is covered by the progress dialog. The static onBuyAppResult reloads the same
 * data through WatchManager, not through this screen's adapter.
 */
package com.evletix.fwatch.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.adapter.AppListAdapter;
import com.evletix.fwatch.app.AppOperations;
import com.evletix.fwatch.app.ResultListener;
import com.evletix.fwatch.data.api.BuyAppRsp;
import com.evletix.fwatch.data.api.NearDeadlineAppListRsp;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.ApiRequests;
import com.evletix.fwatch.session.WatchManager;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.rs.R;

public class MonthManagerActivity extends BaseActivitySoft {
	private Context context;

	private ListView appList;
	private AppListAdapter adapter;
	private TextView emptyView;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_month_manager;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setTitleBar(R.string.month_manage);
		emptyView = (TextView) findViewById(R.id.tv_no_month);
		appList = (ListView) findViewById(R.id.lv_month_manager);
		adapter = new AppListAdapter(context, 2, 0, null);
		appList.setAdapter(adapter);
		loadApps();
	}

	@Override
	protected void onDestroy() {
		// Clears the shared AppOperations singleton when this screen is destroyed.
		AppOperations.getInstance().clear();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// On first start this follows the call in onCreate, so two fetches overlap and each one
		// shows and hides the dialog.
		loadApps();
		super.onResume();
	}

	private void loadApps() {
		ApiRequests.fetchNearDeadlineApps(new AccountErrorListener() {
			@Override
			public final void onStart(AbstractRequest request) {
				showProgressDialog();
				super.onStart(request);
			}

			@Override
			public final void onFailure(HttpException arg0, Response arg1) {
				hideProgressDialog();
				showToast(R.string.get_data_fail_retry);
				super.onFailure(arg0, arg1);
			}

			@Override
			public final void onSuccess(Object o, Response response) {
				NearDeadlineAppListRsp rsp = (NearDeadlineAppListRsp) o;
				// Only a positive result with a non-empty app list fills the adapter. A positive
				// result with a null or empty list, or any other result, shows emptyView instead.
				if (rsp != null && rsp.getResult() > 0) {
					if (rsp.getApps() != null && rsp.getApps().size() > 0) {
						emptyView.setVisibility(View.GONE);
						appList.setVisibility(View.VISIBLE);

						adapter.updateList(rsp.getApps(), true, null);
						adapter.notifyDataSetChanged();
					} else {
						emptyView.setVisibility(View.VISIBLE);
						appList.setVisibility(View.GONE);
					}
				} else {
					emptyView.setVisibility(View.VISIBLE);
					appList.setVisibility(View.GONE);
					String errorMsg = null;
					if (rsp != null) {
						errorMsg = rsp.getErrMsg();
					}
					// A server message is appended directly after the text, with no separator.
					if (!CommonUtils2.isNullOrEmpty(errorMsg)) {
						showToast(getResources().getString(R.string.get_data_fail) + errorMsg);
					} else {
						showToast(getResources().getString(R.string.get_data_fail));
					}
				}
				// Hides the dialog on every success path; onFailure hides it for failures.
				hideProgressDialog();
				super.onSuccess(o, response);
			}
		});
	}

	public static void onBuyAppResult(BuyAppRsp rsp) {
		// rsp must be non-null. Only a result of exactly 1 triggers the reload, and the null
		// listener means nothing here is told when it completes.
		if (rsp.getResult() == 1) {
			WatchManager.getInstance().loadNearDeadlineApps((ResultListener) null);
		}
	}
}
