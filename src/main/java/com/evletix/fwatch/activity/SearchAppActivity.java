/*
 * Shows an app search screen with a search box in the title bar, a flow of keyword tags from the
 * server, and a paged list of matching apps. Opening the screen posts a keyword request, and its
 * reply fills the tag layout; tapping a tag copies its text into the search box. A search from the
 * keyboard action or the right-hand button resets the shared searchResponse and pageIndex and
 * fetches the first page. Scrolling to the end of the list while idle fetches the next page.
 * AppSearchListener updates the adapter, counts loaded pages and cancels its own request when it
 * ends, which the scroll handler reads as "no request in flight".
 */
package com.evletix.fwatch.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.adapter.AppListAdapter;
import com.evletix.fwatch.app.AppOperations;
import com.evletix.fwatch.data.SearchKeyword;
import com.evletix.fwatch.data.api.AppItemListRsp;
import com.evletix.fwatch.data.api.BaseReq;
import com.evletix.fwatch.data.api.SearchAppRsp;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.SessionKeyJsonBody;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.ApiRequests;
import com.evletix.fwatch.http.LiteHttpHolder;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.DisplayUtils;
import com.evletix.fwatch.util.ServerConfig;
import com.evletix.fwatch.view.FlowLayout;
import com.evletix.fwatch.view.InputFilterWatcher;
import com.evletix.fwatch.view.LengthLimitWatcher;
import com.evletix.fwatch.view.TitleBar;

import java.util.ArrayList;

public class SearchAppActivity extends BaseActivitySoft implements
		OnScrollListener {

	private ListView appListView;

	private View footerView;

	private AppListAdapter appAdapter;

	EditText searchEdit;

	TextView cancelButton;

	/**
	 * Page length used to compute the next page's start offset; the first page is always requested
	 * at offset 0.
	 */
	private final int pageSize = 20;

	/**
	 * Null until the first search; then holds the server's total, which is compared with the
	 * adapter count to decide whether more pages exist.
	 */
	AppItemListRsp searchResponse;

	/**
	 * Pages loaded since the last fresh search; with pageSize 20, two loaded pages make the next
	 * offset 40.
	 */
	private int pageIndex = 0;

	/**
	 * Latest search request; its cancelled flag, set in AppSearchListener.onEnd, marks it as
	 * finished.
	 */
	TypedJsonRequest currentRequest;

	private FlowLayout keywordLayout;

	/**
	 * Tag backgrounds; consecutive tags are given different entries.
	 */
	private final int[] colorBackgrounds = new int[] { R.drawable.textview_shape_blue,
			R.drawable.textview_shape_brown, R.drawable.textview_shape_green,
			R.drawable.textview_shape_red };

	@Override
	protected int getLayoutId() {
		return R.layout.activity_search_app;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TitleBar tb = setTitleBar().setLeftVisible(true);
		View middle = tb.addMiddleView(R.layout.layout_search_app);
		searchEdit = (EditText) middle.findViewById(R.id.edit_search);
		searchEdit.setHint(getResources().getString(R.string.hint_input_app));
		View rightView = tb.addRightView(R.layout.layout_btn_text);
		cancelButton = (TextView) rightView.findViewById(R.id.btn_text);
		cancelButton.setText(getResources().getString(R.string.cancel));

		keywordLayout = (FlowLayout) findViewById(R.id.flowlayout);

		appListView = (ListView) findViewById(R.id.listview_soft);
		appAdapter = new AppListAdapter(this, 0, 0, null);
		appListView.setAdapter(appAdapter);
		appListView.setOnScrollListener(this);
		footerView = LayoutInflater.from(this).inflate(
				R.layout.list_footer_more, null);
		// The footer is not selectable, starts hidden, and negative top padding of its current
		// height shifts it up out of view.
		appListView.addFooterView(footerView, null, false);
		footerView.setVisibility(View.GONE);
		footerView.setPadding(0, -footerView.getHeight(), 0, 0);
		appListView.setFooterDividersEnabled(false);

		// The inner watcher only swaps the button label; it is wrapped by InputFilterWatcher with
		// 255 and LengthLimitWatcher with the search_limit resource.
		searchEdit.addTextChangedListener(new LengthLimitWatcher(searchEdit,
				new InputFilterWatcher(searchEdit, new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						// Non-blank text turns the button into the search label; blank or
						// whitespace-only text restores the cancel label.
						if (!CommonUtils2.isNullOrEmpty(s.toString().trim())) {
							cancelButton.setText(getResources().getString(
									R.string.tv_search));
						} else {
							cancelButton.setText(getResources().getString(
									R.string.cancel));
						}
					}
				}, 255), getResources().getInteger(R.integer.search_limit)));
		searchEdit.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The search action is always consumed, even when the text is blank and nothing is
				// sent; other actions return false and keep their default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (!CommonUtils2.isNullOrEmpty(searchEdit.getText()
							.toString().trim())) {
						// A fresh search starts from an empty response and page 0 and shows the
						// progress dialog.
						searchResponse = new AppItemListRsp();
						pageIndex = 0;
						currentRequest = ApiRequests.searchApps(searchEdit
								.getText().toString().trim(), 0,
								new AppSearchListener(true));
					}
					return true;
				}

				return false;
			}
		});

		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The label is compared against two literal strings: the first closes the
				// activity, the second starts a fresh search, and any other label does nothing.
				if (cancelButton.getText().toString().trim().equals("取消")) {
					finish();
				} else if (cancelButton.getText().toString().trim()
						.equals("搜索")) {
					if (!CommonUtils2.isNullOrEmpty(searchEdit.getText()
							.toString().trim())) {
						searchResponse = new AppItemListRsp();
						pageIndex = 0;
						currentRequest = ApiRequests.searchApps(searchEdit
								.getText().toString().trim(), 0,
								new AppSearchListener(true));
					}
				}
			}
		});

		KeywordSearchListener listener = new KeywordSearchListener();
		UserManager um = UserManager.getInstance();
		// Keyword request: a POST with headers from AesUtil and a body carrying the user's mobile,
		// id and token, sent asynchronously to KeywordSearchListener.
		TypedJsonRequest<SearchKeyword> request = new TypedJsonRequest<SearchKeyword>(
				ServerConfig.getKeywordUrl, SearchKeyword.class)
				.setMethod(HttpMethods.Post)
				.setHeaders(AesUtil.buildEncryptHeaders())
				.setHttpBody(
						new SessionKeyJsonBody(new BaseReq(um.mobile,
								um.userId, um.token)))
				.setHttpListener(listener);
		LiteHttpHolder.getClient().executeAsync(request);
	}

	private final class KeywordSearchListener extends
			AccountErrorListener<SearchKeyword> {

		@Override
		public void onSuccess(SearchKeyword data, Response<SearchKeyword> response) {
			super.onSuccess(data, response);
			if (data != null) {
				// Result 0 hides the tags, result 1 shows and fills them, and any other value
				// leaves the layout unchanged.
				if(data.getResult() == 0){
					keywordLayout.setVisibility(View.GONE);
				}else if(data.getResult() == 1){
					keywordLayout.setVisibility(View.VISIBLE);
					ArrayList<String> tabs = data.getKeywords();
					// With four backgrounds this yields 0 to 3, so even the first tag avoids one
					// random colour.
					int	colorIndex = (int) (Math.random() * colorBackgrounds.length);
					for (int i = 0; i < tabs.size(); i++) {
						ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								(int) DisplayUtils.dpToPx(SearchAppActivity.this, 30.0f));
						lp.setMargins(0, 0, (int) DisplayUtils.dpToPx(SearchAppActivity.this, 10.0f), 0);

						final TextView valueTV1 = new TextView(SearchAppActivity.this);
						valueTV1.setPadding((int) DisplayUtils.dpToPx(SearchAppActivity.this, 15.0f),
								0, (int) DisplayUtils.dpToPx(SearchAppActivity.this, 15.0f), 0);
						valueTV1.setTextColor(getResources()
								.getColor(R.color.white));
						valueTV1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
						valueTV1.setText(tabs.get(i));
						valueTV1.setGravity(Gravity.CENTER_VERTICAL);
						valueTV1.setLines(1);
						// pick a background that differs from the previous tag's
						int	colorIndex1 = (int) (Math.random() * colorBackgrounds.length);
						// Redraws until the index differs from the previous tag's; with four
						// entries each draw succeeds with probability 3/4.
						while(colorIndex == colorIndex1){
							colorIndex1 = (int) (Math.random() * colorBackgrounds.length);
						}
						valueTV1.setBackgroundResource(colorBackgrounds[colorIndex1]);
						valueTV1.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// Only fills the box; the text watcher then switches the button to
								// search, and the user still has to start the search.
								searchEdit.setText(valueTV1.getText().toString().trim());
							}
						});
						keywordLayout.addView(valueTV1, lp);
						colorIndex = colorIndex1;
					}
					// Lays the tags out once, after all of them are added.
					keywordLayout.relayout();
				}
			}
		}

	}

	@Override
	protected void onDestroy() {
		// Clears the shared AppOperations state when the screen goes away.
		AppOperations.getInstance().clear();
		super.onDestroy();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A next page needs an idle list, a completed first search and fewer rows than the total,
		// e.g. total 45 with 40 rows.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& searchResponse != null
				&& searchResponse.getTotal() > appAdapter.getCount()) {
			// Only a finished request (cancelled in onEnd) lets another start, so scrolls never
			// stack requests.
			if (currentRequest.isCancelled()) {
				// The last position includes the footer, so the footer must be on screen.
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					if (appListView.getFooterViewsCount() > 0) {
						// With total 45 and pageIndex 2 the offset 40 is below 45, so the third
						// page is fetched from offset 40.
						if (pageIndex * 20 < searchResponse.getTotal())
							currentRequest = ApiRequests.searchApps(
									searchEdit.getText().toString().trim(),
									pageIndex * pageSize, new AppSearchListener(
											false));
					}
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	private final class AppSearchListener extends
			AccountErrorListener<SearchAppRsp> {

		/**
		 * True for a fresh search: shows the dialog and is passed to updateList; false for later
		 * pages, which show the footer instead.
		 */
		private boolean showProgress;

		private AbstractRequest startedRequest;

		public AppSearchListener(boolean showProgress) {
			this.showProgress = showProgress;
		}

		@Override
		public void onStart(AbstractRequest request) {
			// Kept so that onEnd can cancel it and mark it finished.
			startedRequest = request;
			if (!showProgress) {
				if (footerView.getVisibility() == View.GONE
						|| footerView.getVisibility() == View.INVISIBLE) {
					footerView.setVisibility(View.VISIBLE);
				}
			} else {
				showProgressDialog();
			}
			super.onStart(request);
		}

		@Override
		public void onEnd(Response<SearchAppRsp> response) {
			// Marks the request done; onScrollStateChanged checks this before paging again.
			startedRequest.cancel();
			// When every row is loaded the footer is hidden and collapsed; otherwise it is shown
			// with normal padding.
			if(appAdapter.getCount() >= searchResponse.getTotal()){
				if(footerView.getVisibility() == View.VISIBLE){
					footerView.setVisibility(View.GONE);
				}
				footerView.setPadding(0, -footerView.getHeight(), 0, 0);
			}else{
				if(footerView.getVisibility() == View.GONE){
					footerView.setVisibility(View.VISIBLE);
					footerView.setPadding(0, 0, 0, 0);
				}
			}
			// Whichever branch ran, the footer ends up invisible, keeping its space but drawing
			// nothing.
			footerView.setVisibility(View.INVISIBLE);
			hideProgressDialog();
			super.onEnd(response);
		}

		@Override
		public void onSuccess(SearchAppRsp data, Response<SearchAppRsp> response) {
			// Counted even when data is null, so the next offset still advances.
			pageIndex++;
			if (data != null) {
				// The shared response gets the new total, which the adapter also receives.
				searchResponse.setTotal(data.getTotal());
				appAdapter
						.updateList(data.getApps(), showProgress, searchResponse);
				if (showProgress) {
					// Only an empty first page shows a toast; empty later pages are silent.
					if (data.getApps() == null || data.getApps().size() == 0) {
						showToast(R.string.search_app_null);
					}
				}
			}
			super.onSuccess(data, response);
		}

		@Override
		public void onFailure(HttpException e, Response<SearchAppRsp> response) {
			super.onFailure(e, response);
		}
	}
}
