/*
 * Grid screen that lists either subjects (items) or apps for the item id passed in the intent,
 * loading them in pages of 18 through ApiRequests.fetchAppItemList. The first page's response
 * becomes listResponse, which the adapter reads and later pages are merged into. Lifting a finger
 * near the bottom of the ScrollView requests the next page, using the adapter's count as the
 * offset. Tapping a cell's icon opens a nested grid, a list, a detail screen, a book chapter view
 * or a web page, depending on the entry.
 */
package com.evletix.fwatch.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.app.AppOperations;
import com.evletix.fwatch.data.AppDetail;
import com.evletix.fwatch.data.AppSubject;
import com.evletix.fwatch.data.api.AppItemListRsp;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.ApiRequests;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.view.HeadImageOptions;
import com.evletix.fwatch.view.TitleBar;

import java.util.ArrayList;

/**
 * 应用列表Grid（支持展示书籍和App两种详情）
 */
public class SoftGridActicity extends BaseActivity {

	/**
	 * Intent "mode", default 1: 1 gives two columns and banner cells, 2 three columns and book
	 * cells, 3 three columns and simple cells with no description.
	 */
	private int displayMode;
	// 标题
	private String title;
	private View emptyView;
	// 接口返回结果
	AppItemListRsp listResponse;
	// 列表控件
	private GridView gridView;
	// 适配器
	GridAdapter adapter;
	// 条目ID
	int itemId;
	// 统计标记
	private String analyticsTag;
    // 分页长度
	int pageSize = 18;
	// scrollView
	ScrollView scrollView;
	/**
	 * Content inside the scroll view; its height is used to tell when the user has reached the
	 * bottom.
	 */
	LinearLayout gridContainer;

	// 初始化
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_appgrid);
		Intent intent = this.getIntent();
		if (intent != null) {
			// Missing extras leave mode 1 and item id 0.
			this.displayMode = intent.getIntExtra("mode", 1);
			this.itemId = intent.getIntExtra("item_id", 0);
			this.title = intent.getStringExtra("title");
			this.analyticsTag = intent.getStringExtra("analytics");
		}
		//设置标题
		 new TitleBar(this).setTitle(title);
		//无数据提示
		this.emptyView = this.findViewById(R.id.ll_no_app);
		//GridView与ScrollView
		this.gridView = (GridView) this.findViewById(R.id.gridview_subject);
		this.scrollView = (ScrollView) this.findViewById(R.id.MainGridViewScroll);
		this.gridContainer = (LinearLayout) this.findViewById(R.id.MainGridViewScrollLinear);
		// 设置列数
		switch (this.displayMode) {
		case 1:
			this.gridView.setNumColumns(2);
			break;
		case 2:// 书籍
			this.gridView.setNumColumns(3);
			break;
		case 3:
			this.gridView.setNumColumns(3);
			break;
		default:
			break;
		}

		//滚动监听
		this.scrollView.setOnTouchListener(new View.OnTouchListener() {
			// Scroll position read on each finger lift.
			private int scrollY = 0;
			@Override
			public boolean onTouch(View v, MotionEvent event) {				
				if (event.getAction() == MotionEvent.ACTION_UP) {
					scrollY = scrollView.getScrollY();					
					// Near the bottom means within 50 px of the maximum scroll: with a 2000 px
					// container and an 800 px viewport the threshold is 1150, so a scrollY of 1160
					// fetches more.
					if(scrollY > gridContainer.getHeight() - scrollView.getHeight() - 50){						
						// Fetches only while the server total is above the loaded count; the
						// offset is that count, so the next page starts after the last loaded
						// entry.
						if(listResponse != null && listResponse.getTotal() > adapter.getCount()){
							ApiRequests.fetchAppItemList(itemId,
									adapter.getCount(), pageSize, new ItemListCallback(true));
						}						
					}
				}
				// Returning false leaves the touch to the ScrollView, so normal scrolling still
				// works.
				return false;
			}
		});
		
		//初始化数据
		ApiRequests
				.fetchAppItemList(this.itemId, 0, pageSize, new ItemListCallback(false));
	}

	// 私有类：返回结果监听类
	private final class ItemListCallback extends AccountErrorListener {
		
		/**
		 * False for the first page, which replaces listResponse; true for later pages, which are
		 * merged into it.
		 */
		boolean append = false;
		public ItemListCallback(boolean append) {
			this.append = append;
		}
		@Override
		public void onEnd(Response response) {
			// The progress dialog shown in onStart is hidden here when the request ends.
			hideProgressDialog();
			super.onEnd(response);
		}

		@Override
		public void onFailure(HttpException e, Response response) {
			super.onFailure(e, response);
		}

		@Override
		public void onStart(AbstractRequest request) {
			showProgressDialog();
			super.onStart(request);
		}

		@Override
		public void onSuccess(Object t, Response response) {
			AppItemListRsp resp = (AppItemListRsp) t;
			if (resp != null) {
				if(!this.append){//第一次初始化
					// A first page with neither apps nor items swaps the grid for the empty view,
					// but is still stored as listResponse.
					if ((resp.getApps() == null || resp.getApps().size() == 0)
							&& (resp.getItems() == null || resp.getItems().size() == 0)) {
						emptyView.setVisibility(View.VISIBLE);
						scrollView.setVisibility(View.GONE);
					}
					listResponse = resp;									
				}else{//加载更多
					// Later pages extend the first page's lists; apps are tried first, so a page
					// that has both only adds its apps.
					if(listResponse.getApps() != null && resp.getApps() != null && resp.getApps().size() > 0){
						listResponse.getApps().addAll(resp.getApps());
					}else if(listResponse.getItems() != null && resp.getItems() != null && resp.getItems().size() > 0){
						listResponse.getItems().addAll(resp.getItems());
					}
				}
				// The adapter is created on the first successful response with a transparent
				// selector; later responses only refresh it.
				if (adapter == null) {
					adapter = new GridAdapter();
					gridView.setSelector(new ColorDrawable(0)); // 去掉点击颜色
					gridView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				// The parent handler runs only for a non-null response.
				super.onSuccess(resp, response);
			}
		}
	}

	// 列表Item控件容器类
	private final class ViewHolder {
		ImageView iconView;// 图标
		TextView titleView;// 标题
		TextView descView;// 描述
	}

	// 列表适配器
	private final class GridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Items take priority over apps when items is non-empty, the same order getView uses:
			// 5 items and 10 apps give a count of 5.
			return listResponse == null
					|| (listResponse.getApps() == null && listResponse
							.getItems() == null) ? 0 : (listResponse.getItems() != null && listResponse
					.getItems().size() > 0 ? listResponse.getItems().size()
					: (listResponse.getApps() != null ? listResponse.getApps().size() : 0));
		}

		@Override
		public Object getItem(int position) {
			// Cells read their data straight from listResponse, so no item object is returned
			// here.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New cells get a ViewHolder stored in their tag; recycled cells reuse it.
			if (convertView == null) {
				holder = new ViewHolder();
				if (displayMode == 1) {
					convertView = View.inflate(SoftGridActicity.this,
							R.layout.griditem_app_banner, null);
				} else if (displayMode == 3) {
					convertView = View.inflate(SoftGridActicity.this,
							R.layout.griditem_app_simple, null);
				} else if (displayMode == 2) {
					convertView = View.inflate(SoftGridActicity.this,
							R.layout.griditem_app_book, null);
				}
				holder.iconView = (ImageView) convertView
						.findViewById(R.id.iv_subject);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.tv_subject);
				// 前面做判断
				if (displayMode != 3) {
					holder.descView = (TextView) convertView
							.findViewById(R.id.tv_subject_desc);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Placeholder image for each mode while the icon loads; other modes pass 0.
			int imgId = 0;
			switch (displayMode) {
			case 2:
				imgId = R.drawable.default_book;
				break;
			case 3:
				imgId = R.drawable.default_app_griditem;
				break;
			case 1:
				imgId = R.drawable.default_recommend;
				break;
			default:
				break;
			}
			// 获取数据
			final ArrayList<AppSubject> appSubjects = listResponse.getItems();
			final ArrayList<AppDetail> appDetails = listResponse.getApps();
			if (appSubjects != null && appSubjects.size() > 0) {
				ImageLoader.getInstance().displayImage(appSubjects.get(position).getItem_url(),
						holder.iconView, HeadImageOptions.createOptions(imgId));
				holder.titleView.setText(appSubjects.get(position)
						.getItem_name());
				if (holder.descView != null) {
					if (!CommonUtils2.isNullOrEmpty(appSubjects.get(position)
							.getDesc())) {
						holder.descView.setVisibility(View.VISIBLE);
						holder.descView.setText(appSubjects.get(position)
								.getDesc());
					} else {
						holder.descView.setVisibility(View.GONE);
					}
				}
				// Tag 0 marks a subject cell and tag 1 an app cell; it is set on every bind
				// because cells are recycled, and the click listener uses it to choose the list to
				// read.
				holder.iconView.setTag(0);
			} else if (appDetails != null && appDetails.size() > 0) {
				final AppDetail appDetail = appDetails.get(position);
				ImageLoader.getInstance().displayImage(appDetail.getIconUrl(), holder.iconView,
						HeadImageOptions.createOptions(imgId));
				holder.titleView.setText(appDetail.getAppName());
				if (holder.descView != null) {
					if (!CommonUtils2.isNullOrEmpty(appDetail.getDescription())) {
						holder.descView.setVisibility(View.VISIBLE);
						holder.descView.setText(appDetail.getDescription());
					} else {
						holder.descView.setVisibility(View.GONE);
					}
				}
				holder.iconView.setTag(1);
			}
			// A new listener on each bind captures this cell's current position.
			holder.iconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Integer tag = (Integer) v.getTag();
					if (tag != null && tag == 0) {
						// 集合不为空 - 应用专辑
						final int mode = listResponse.getItems().get(position)
								.getShow_type();
						int itemId = listResponse.getItems().get(position)
								.getItem_id();
						Intent intent = null;
						// show_type 1 to 3 open another grid in that mode, 4 a list, 5 a detail
						// screen and 6 a web page from the item's H5 link; any other value shows a
						// toast.
						if (mode == 1
								|| mode == 3
								|| mode == 2) {
							intent = new Intent(SoftGridActicity.this,
									SoftGridActicity.class);
							intent.putExtra("mode", mode);
							intent.putExtra("from", 0);
							intent.putExtra("item_id", itemId);
							intent.putExtra("title", listResponse.getItems()
									.get(position).getItem_name());
							intent.putExtra("analytics", analyticsTag);
							startActivity(intent);
						} else if (mode == 4) {
							intent = new Intent(SoftGridActicity.this,
									SoftListActivity.class);
							intent.putExtra("from", 0);
							intent.putExtra("item_id", itemId);
							intent.putExtra("title", listResponse.getItems()
									.get(position).getItem_name());
							intent.putExtra("analytics", analyticsTag);
							startActivity(intent);
						} else if (mode == 5) {
							intent = new Intent(SoftGridActicity.this,
									SoftDetailActivity.class);
							intent.putExtra("from", 0);
							intent.putExtra("item_id", itemId);
							intent.putExtra("title", listResponse.getItems()
									.get(position).getItem_name());
							intent.putExtra("analytics", analyticsTag);
							startActivity(intent);
						} else if (mode == 6) {
							intent = new Intent(SoftGridActicity.this,
									ZMBookActivity.class);
							intent.putExtra("title", listResponse.getItems()
									.get(position).getItem_name());
							intent.putExtra("url", listResponse.getItems()
									.get(position).getH5_href());
							startActivity(intent);
						} else {
							showToast(R.string.not_support2);
						}
					} else if (tag != null && tag == 1) {
						// 应用
						AppDetail appDetail = listResponse.getApps().get(
								position);
						String appType = appDetail.getType();
						Intent intent = null;
						// Types "common" and "migu" open the app detail screen; every other type
						// is opened as a book using its migu info.
						if (appType.equals("common")
								|| appType.equals("migu")) {
							intent = new Intent(SoftGridActicity.this,
									SoftDetailActivity.class);
							intent.putExtra("from", 0);
							// 应用ID
							intent.putExtra("appid", appDetail.getAppId());
							// SoftDetailActivity reads the detail of an "appid" from AppOperations.
							AppOperations.getInstance().appDetail = appDetail;
						} else {
							intent = new Intent(SoftGridActicity.this,
									BookChapterActivity.class);
							// 书籍ID
							intent.putExtra("bookid", appDetail.getMiguInfo()
									.getBookid());
							intent.putExtra("authToken", appDetail
									.getMiguInfo().getAuthtoken());
							intent.putExtra("bookName", appDetail.getAppName());
							intent.putExtra("bookDesc",
									appDetail.getDescription());
						}
						// The analytics tag is forwarded whichever screen the app entry opens.
						intent.putExtra("analytics", analyticsTag);
						startActivity(intent);
					}
				}
			});
			return convertView;
		}
	}
}
