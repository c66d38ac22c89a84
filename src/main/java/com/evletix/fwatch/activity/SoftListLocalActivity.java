/*
 * Lists locally stored items in two pager tabs: study apps, and listen items grouped into one row
 * per itemId. Each tab has its own Boolean list of checkbox states, parallel to softApps or
 * listenGroups. checkedItems points at the list of the visible tab and is re-pointed by tab
 * clicks, reloads and onResume. The title-bar button toggles editMode. Select-all and delete work
 * through checkedItems; delete removes records through LocalAppDao and then reloads the tab from
 * the DAO. A result of 1 from a child screen makes onResume rebuild the listen groups.
 */
package com.evletix.fwatch.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.adapter.AppListAdapter;
import com.evletix.fwatch.app.LocalAppDao;
import com.evletix.fwatch.data.AppDetail;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.view.FixedViewPager;
import com.evletix.fwatch.view.TitleBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 应用列表
 */
public class SoftListLocalActivity extends BaseActivitySoft implements OnClickListener {

	private Context context;

	private TitleBar titleBar;
	private ListView softListView, listenListView;
	FixedViewPager viewPager;
	/**
	 * Index 0 is the study page and index 1 the listen page, matching softTabIndex and
	 * listenTabIndex.
	 */
	private ArrayList<View> pageViews = new ArrayList<View>();
	private TextView softEmptyView;

	AppListAdapter softAdapter; // 学习应用
	ListenGroupAdapter listenAdapter; // 听读应用

	private TextView deleteButton;
	TextView editButton, selectAllButton; // 标题栏编辑按钮、底栏全选按钮
	/**
	 * Shares the same list object as softChecked or listenChecked, so writes through it reach the
	 * adapters.
	 */
	public ArrayList<Boolean> checkedItems; // 当前显示的选中项
	public ArrayList<Boolean> softChecked = new ArrayList<Boolean>();
	public ArrayList<Boolean> listenChecked = new ArrayList<Boolean>();
	RelativeLayout deleteBar; // 底部操作栏
	/**
	 * Read by ListenGroupAdapter.getView and by the listen row click handler to choose between
	 * checking and opening.
	 */
	public boolean editMode = false; // true为编辑状态

	private ArrayList<AppDetail> allApps = new ArrayList<AppDetail>(); // 所有app列表
	ArrayList<AppDetail> softApps = new ArrayList<AppDetail>(); // 学习用app列表
	private ArrayList<AppDetail> listenApps = new ArrayList<AppDetail>(); // 听读用book列表
	/**
	 * listenApps 按 itemId 分组的显示列表
	 */
	ArrayList<ArrayList<AppDetail>> listenGroups = new ArrayList<ArrayList<AppDetail>>();

	/**
	 * Lets the first onResume skip the reload that later resumes may do.
	 */
	public boolean firstResume = true;
	/**
	 * Set from the "result" extra of an OK activity result; 1 makes onResume reload the listen
	 * tab, and choosing the study tab resets it to 0.
	 */
	public int resultState = 0;

	private static int listenTabIndex = 1;

	static int softTabIndex = 0;

	/**
	 * 加载学习应用列表
	 */
	final void loadSoftApps() {
		allApps.clear();
		softApps.clear();
		softChecked.clear();

		LocalAppDao localAppDao = FWApplication.getInstance().getLocalAppDao();
		// Replaces allApps with the DAO's list, so the clear above only empties the previous list.
		allApps = localAppDao.loadAllLocalApps();
		int size = allApps.size();
		// Removing at i shifts the next app into slot i, so i and size are stepped back to check
		// it; with appTypes [0,0,1] both zeros go and only the third app stays.
		for (int i = 0; i < size; i++) {
			// 过滤 appType 为 0 的应用
			if (allApps.get(i).getAppType() == 0) {
				allApps.remove(i);
				--i;
				--size;
			}
		}
		if (allApps != null) {
			for (AppDetail app : allApps) {
				// Any type other than "listen", null included, goes to the study tab.
				if (!"listen".equals(app.getType())) {
					softApps.add(app);
				}
			}
		}

		if (softApps.size() > 0) {
			softListView.setVisibility(View.VISIBLE);
			softEmptyView.setVisibility(View.GONE);
			editButton.setEnabled(true);
			editButton.setTextColor(getResources().getColor(R.color.white));
			editButton.setOnClickListener(this);
		} else {
			softListView.setVisibility(View.GONE);
			softEmptyView.setVisibility(View.VISIBLE);
			editButton.setEnabled(false);
			editButton.setTextColor(getResources().getColor(R.color.textcolor5));
		}

		if (softApps != null) {
			// One false per app keeps softChecked aligned by position with softApps.
			for (int i = 0; i < softApps.size(); i++) {
				softChecked.add(false);
			}
		}
		softAdapter.setSelection(editMode, softChecked);

		softAdapter.updateList(softApps, true, null);
		// Loading this tab makes its check list the current selection.
		checkedItems = softChecked;
		softAdapter.notifyDataSetChanged();
	}

	final void loadListenApps() {
		listenApps.clear();
		listenGroups.clear();
		listenChecked.clear();

		LocalAppDao localAppDao = FWApplication.getInstance().getLocalAppDao();
		List<AppDetail> tempApps = new ArrayList<AppDetail>();
		ArrayList<AppDetail> allApps = localAppDao.loadAllLocalApps();
		// Items with a null or empty type are skipped; only "listen" items are kept.
		for (int i = 0; i < allApps.size(); i++) {
			if (CommonUtils2.isNullOrEmpty(allApps.get(i).getType())) {
				continue;
			} else {
				if (allApps.get(i).getType().equals("listen")) {
					tempApps.add(allApps.get(i));
				}
			}
		}
		listenApps = (ArrayList<AppDetail>) tempApps;

		// 统计itemIds
		Set<String> itemIds = new HashSet<String>();
		if (listenApps != null) {
			for (AppDetail app : listenApps) {
				itemIds.add(app.getItemId());
			}
		}

		// 根据itemIds进行分组
		if (itemIds.size() > 0) {
			listenGroups.clear();
			// Example: itemIds X, Y, X give two groups, [X, X] and [Y].
			for (String item : itemIds) {
				ArrayList<AppDetail> list = new ArrayList<AppDetail>();
				for (AppDetail app : listenApps) {
					if (item.equals(app.getItemId())) {
						list.add(app);
					}
				}
				if (list.size() > 0) {
					listenGroups.add(list);
				}
			}
		}

		if (listenGroups.size() > 0) {
			editButton.setEnabled(true);
			editButton.setTextColor(getResources().getColor(R.color.white));
			editButton.setOnClickListener(this);
		} else {
			editButton.setEnabled(false);
			editButton.setTextColor(getResources().getColor(R.color.textcolor5));
		}
		// One false per group, so listen check positions match list rows.
		if (listenGroups != null) {
			for (int i = 0; i < listenGroups.size(); i++) {
				listenChecked.add(false);
			}
		}
		checkedItems = listenChecked;
		// The adapter holds the same list object, so checks made through checkedItems show on
		// redraw.
		listenAdapter.checkedStates = listenChecked;
		listenAdapter.notifyDataSetChanged();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_local_soft;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case RESULT_OK:
			// Only an OK result is read here, and it must carry extras holding "result".
			Bundle bun = data.getExtras();
			resultState = bun.getInt("result");
			break;

		default:
			break;
		}
		if (requestCode == 0) {
			if (data != null) {
				showToast(R.string.not_exist_resource);
				String appId = data.getStringExtra("appid");
				String path = data.getStringExtra("path");
				FWApplication.getInstance().getLocalAppDao().deleteLocalAppById(appId, path, "common");
				softAdapter.markAppRemoved(appId);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_delete:
			boolean flag = false;
			int i = 0;
			// Scans for any checked row; with none, a toast is shown instead of the dialog.
			while (i < checkedItems.size()) {
				if (checkedItems.get(i)) {
					flag = true;
					break;
				}
				i++;
			}
			if (flag) {
				showDeleteDialog(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (viewPager.getCurrentItem() == softTabIndex) {
							if (checkedItems.size() > 0 && editMode) {
								// Removing at i from both checkedItems and softApps, then stepping
								// i back, keeps the lists aligned; with checks [F,T,T] over
								// [a,b,c], b goes, then c, which has shifted into slot 1.
								for (int i = 0; i < checkedItems.size(); i++) {
									if (checkedItems.get(i)) {
										checkedItems.remove(i);
										FWApplication.getInstance().getLocalAppDao()
												.removeLocalApp(softApps.get(i), "common");
										softApps.remove(i);
										i--;
									}
								}
							}
							// The reload rebuilds softApps and an all-false softChecked, so
							// checkedItems is re-pointed; with nothing left, edit mode ends.
							loadSoftApps();
							checkedItems = softChecked;
							if (checkedItems.size() == 0) {
								editButton.setText(R.string.edit);
								selectAllButton.setText(R.string.select_all);
								deleteBar.setVisibility(View.GONE);
								editMode = false;
							}

							softAdapter.updateList(softApps, true, null);
							softAdapter.setSelection(editMode, checkedItems);
							softAdapter.notifyDataSetChanged();
						} else {
							if (checkedItems.size() > 0 && editMode) {
								for (int i = 0; i < checkedItems.size(); i++) {
									if (checkedItems.get(i)) {
										checkedItems.remove(i);
										LocalAppDao localAppDao = FWApplication.getInstance().getLocalAppDao();
										// Deleting a group removes every app in it under the
										// "listen" tag.
										ArrayList<AppDetail> bookContents = listenGroups.get(i);
										for (int j = 0; j < bookContents.size(); j++) {
											localAppDao.removeLocalApp(bookContents.get(j), "listen");
										}
										listenGroups.remove(i);
										i--;
									}
								}
							}
							loadListenApps();
							checkedItems = listenChecked;
							if (checkedItems.size() == 0) {
								editButton.setText(R.string.edit);
								selectAllButton.setText(R.string.select_all);
								deleteBar.setVisibility(View.GONE);
								editMode = false;
							}

							listenAdapter.checkedStates = checkedItems;
							listenAdapter.notifyDataSetChanged();
						}
						dismissDeletePopup();
					}
				});
			} else {
				showToast(R.string.unselect);
			}
			break;
		case R.id.tv_delete_all:
			// The button's own label records the state: "select all" checks every row, "cancel
			// all" clears them.
			String text = ((TextView) v).getText().toString();
			if (text != null && text.equals(getResources().getString(R.string.select_all))) {
				selectAllButton.setText(R.string.cancel_all);
				for (int i1 = 0; i1 < checkedItems.size(); i1++) {
					checkedItems.set(i1, true);
				}
			} else if (text != null && text.equals(getResources().getString(R.string.cancel_all))) {
				selectAllButton.setText(R.string.select_all);
				for (int i1 = 0; i1 < checkedItems.size(); i1++) {
					checkedItems.set(i1, false);
				}
			}
			if (viewPager.getCurrentItem() == softTabIndex) {
				softAdapter.setSelection(editMode, checkedItems);
				softAdapter.notifyDataSetInvalidated();
			} else {
				listenAdapter.checkedStates = checkedItems;
				listenAdapter.notifyDataSetInvalidated();
			}
			break;
		case R.id.btn_text:
			// The label switches between edit and cancel, while editMode flips separately below;
			// leaving edit mode clears every check.
			String text2 = ((TextView) v).getText().toString();
			if (text2 != null && text2.equals(getResources().getString(R.string.edit))) {
				editButton.setText(getResources().getString(R.string.cancel));
				deleteBar.setVisibility(View.VISIBLE);
			} else if (text2 != null && text2.equals(getResources().getString(R.string.cancel))) {
				editButton.setText(getResources().getString(R.string.edit));
				selectAllButton.setText(R.string.select_all);
				deleteBar.setVisibility(View.GONE);
			}

			int currentItem = viewPager.getCurrentItem();
			if (editMode) {
				editMode = false;
				for (int i1 = 0; i1 < checkedItems.size(); i1++) {
					checkedItems.set(i1, false);
				}
			} else {
				editMode = true;
			}
			if (currentItem == softTabIndex) {
				softAdapter.setSelection(editMode, checkedItems);
				softAdapter.updateList(softApps, true, null);
				softAdapter.notifyDataSetInvalidated();
			} else {
				listenAdapter.checkedStates = checkedItems;
				listenAdapter.notifyDataSetInvalidated();
			}

			break;
		case R.id.radio0:
			// Switching tabs re-points checkedItems and sets the edit button from that tab's
			// contents.
			viewPager.setCurrentItem(softTabIndex);
			checkedItems = softChecked;
			resultState = 0;
			if (softApps.size() > 0) {
				editButton.setEnabled(true);
				editButton.setTextColor(getResources().getColor(R.color.white));
				editButton.setOnClickListener(this);
			} else {
				editButton.setEnabled(false);
				editButton.setTextColor(getResources().getColor(R.color.textcolor5));
			}
			break;
		case R.id.radio1:
			viewPager.setCurrentItem(listenTabIndex);
			checkedItems = listenChecked;
			if (listenGroups.size() > 0) {
				editButton.setEnabled(true);
				editButton.setTextColor(getResources().getColor(R.color.white));
				editButton.setOnClickListener(this);
			} else {
				editButton.setEnabled(false);
				editButton.setTextColor(getResources().getColor(R.color.textcolor5));
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		titleBar = setTitleBar();
		titleBar.setTitle(R.string.study);
		View right = titleBar.addRightView(R.layout.layout_btn_text);
		editButton = (TextView) right.findViewById(R.id.btn_text);
		if (softApps == null) {
			editButton.setEnabled(false);
			editButton.setTextColor(getResources().getColor(R.color.textcolor5));
		}
		deleteBar = (RelativeLayout) findViewById(R.id.rl_delete);
		selectAllButton = (TextView) findViewById(R.id.tv_delete_all);
		deleteButton = (TextView) findViewById(R.id.tv_delete);
		selectAllButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		LayoutInflater inflater = getLayoutInflater();
		View softLayout = inflater.inflate(R.layout.study_list, null);
		softListView = (ListView) softLayout.findViewById(R.id.lv_list);
		softEmptyView = (TextView) softLayout.findViewById(R.id.tv_no_app);
		softAdapter = new AppListAdapter(context, 3, 0, null);
		softListView.setAdapter(softAdapter);
		View listenLayout = getLayoutInflater().inflate(R.layout.study_list, null);
		listenListView = (ListView) listenLayout.findViewById(R.id.lv_list);
		listenAdapter = new ListenGroupAdapter();
		listenListView.setAdapter(listenAdapter);
		pageViews.add(softLayout);
		pageViews.add(listenLayout);
		viewPager = (FixedViewPager) findViewById(R.id.pager);
		TabPagerAdapter tabPagerAdapter = new TabPagerAdapter();
		viewPager.setAdapter(tabPagerAdapter);

		listenListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In edit mode a tap toggles the row's box and mirrors it into checkedItems at
				// that position; otherwise it opens the detail screen with the displayed group
				// name under request code 1.
				if (editMode) {
					ItemHolder holder = (ItemHolder) view.getTag();
					holder.checkBox.toggle();
					if (holder.checkBox.isChecked()) {
						checkedItems.set(position, true);
					} else {
						checkedItems.set(position, false);
					}
				} else {
					ItemHolder holder = (ItemHolder) view.getTag();
					Intent intent = new Intent(SoftListLocalActivity.this, BookDetailLocalActivity.class);
					intent.putExtra("bookname", holder.nameView.getText().toString());
					startActivityForResult(intent, 1);
				}
			}
		});
		// Loading the listen tab first leaves checkedItems and the edit button matching the study
		// tab, which is the page shown first.
		loadListenApps();
		loadSoftApps();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only study rows are restored; listen groups are rebuilt from the DAO in onCreate.
		ArrayList appItems = (ArrayList) savedInstanceState.getSerializable("list");
		softAdapter.updateList(appItems, true, null);
	}

	@Override
	protected void onResume() {
		// The first resume only points the selection at the study list; later resumes with
		// resultState 1 rebuild the listen groups and the edit button.
		if (firstResume) {
			checkedItems = softChecked;
			firstResume = false;
		} else if (resultState == 1) {
			loadListenApps();
			if (listenGroups.size() > 0) {
				editButton.setEnabled(true);
				editButton.setTextColor(getResources().getColor(R.color.white));
				editButton.setOnClickListener(this);
			} else {
				editButton.setEnabled(false);
				editButton.setTextColor(getResources().getColor(R.color.textcolor5));
			}

		}
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves only the study adapter's rows.
		outState.putSerializable("list", softAdapter.appList);
	}

	/**
	 * Stored as the row view's tag so recycled rows and clicks reach their widgets.
	 */
	final class ItemHolder {
		public CheckBox checkBox;
		ImageView cover;
		TextView nameView;
		TextView countView;
	}

	/**
	 * Shows one row per listenGroups entry, reading the activity's lists directly.
	 */
	private final class ListenGroupAdapter extends BaseAdapter {

		private ArrayList<Boolean> checkedStates;

		@Override
		public int getCount() {
			return listenGroups == null ? 0 : listenGroups.size();
		}

		@Override
		public Object getItem(int position) {
			return listenGroups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ArrayList<AppDetail> group = listenGroups.get(position);
			ItemHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.listitem_book, null);
				holder = new ItemHolder();
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_select);
				holder.cover = (ImageView) convertView.findViewById(R.id.iv_book_cover);
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_book_name);
				holder.countView = (TextView) convertView.findViewById(R.id.tv_count);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			// An empty state list leaves each box as it is; otherwise its state is read by row
			// position.
			if (checkedStates.size() > 0) {
				holder.checkBox.setChecked(checkedStates.get(position));
			}

			if (editMode) {
				holder.checkBox.setVisibility(View.VISIBLE);
			} else {
				holder.checkBox.setVisibility(View.GONE);
			}
			// The first app supplies the cover, and the row name is its itemId; three apps show
			// "3" followed by the book_content text.
			if (!CommonUtils2.isNullOrEmpty(group.get(0).getIconUrl())) {
				ImageLoader.getInstance().displayImage(group.get(0).getIconUrl(), holder.cover);
			}
			holder.countView.setText(group.size() + getResources().getString(R.string.book_content));
			holder.nameView.setText(group.get(0).getItemId());

			return convertView;
		}
	}

	/**
	 * Serves the two pre-inflated pages, adding and removing the same view objects, so each page
	 * object is its own view.
	 */
	private final class TabPagerAdapter extends PagerAdapter {

		private TabPagerAdapter() {
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pageViews.get(position));
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (object);
		}
	}

}
