/*
 * Builds the app-store tab: a title bar with a search button, an auto-playing banner slider, paged
 * grids of subjects, and an expandable list of recommendation groups that loads more pages as the
 * scroll view reaches its bottom. onCreateView starts two async requests: the common-list request,
 * whose CommListListener fills banners and subject pages, and the first recommendation page, whose
 * RecommendListener appends groups to recommendInfos, the list that recommendRsp wraps. The
 * adapters read these shared fields by position, so the views they build depend on those replies
 * having arrived. Clicks on banners, subjects, recommended items and group "more" links all branch
 * on the item's show type to open one of four activities, after logging an analytics event with
 * the item id. onDestroy cancels the most recent recommendation request.
 */
package com.evletix.fwatch.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import com.umeng.analytics.MobclickAgent;
import com.evletix.fwatch.activity.SearchAppActivity;
import com.evletix.fwatch.activity.SoftDetailActivity;
import com.evletix.fwatch.activity.SoftGridActicity;
import com.evletix.fwatch.activity.SoftListActivity;
import com.evletix.fwatch.activity.ZMBookActivity;
import com.evletix.fwatch.data.AppRecommendInfo;
import com.evletix.fwatch.data.AppSubject;
import com.evletix.fwatch.data.api.AppCommListRsp;
import com.evletix.fwatch.data.api.AppRecomListRsp;
import com.evletix.fwatch.data.api.BaseReq;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.SessionKeyJsonBody;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.ApiRequests;
import com.evletix.fwatch.http.LiteHttpHolder;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.ServerConfig;
import com.evletix.fwatch.util.DisplayUtils;
import com.evletix.fwatch.view.HeadImageOptions;
import com.evletix.fwatch.view.ScrollBottomScrollView;
import com.evletix.fwatch.view.SlideViewAd;
import com.evletix.fwatch.view.SlideViewSub;
import com.evletix.fwatch.view.TitleBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SoftFragment extends BaseFragment {

	private static final String TAG = SoftFragment.class.getName();

	private LayoutInflater inflater;
	Context context;

	private ViewGroup rootView;

	private SlideViewAd adSlideView;

	private SlideViewSub subjectSlideView;

	/**
	 * Both lists are replaced by CommListListener on a successful reply, and the click handlers
	 * and ClassificationAdapter index into them by position, so they stay null until that reply
	 * arrives.
	 */
	ArrayList<AppSubject> banners;
	ArrayList<AppSubject> subjects;

	ExpandableListView recommendList;

	RecommendExpandAdapter recommendAdapter;

	/**
	 * Accumulated state for every recommendation page loaded so far; its recommend list is the
	 * same object as recommendInfos, so appending to recommendInfos grows what
	 * RecommendExpandAdapter shows.
	 */
	private AppRecomListRsp recommendRsp;

	private ArrayList<AppRecommendInfo> recommendInfos;

	/**
	 * Server-reported total number of recommendation groups, taken from the last successful page;
	 * it starts at 0, so the scroll listener requests nothing more until the first reply sets it.
	 */
	int totalCount;

	/**
	 * Set in RecommendListener.onStart and cleared in onEnd, so a scroll to the bottom while a
	 * page is in flight does not start a second, overlapping request.
	 */
	boolean loading = false;

	/**
	 * Holds the most recently issued recommendation request so onDestroy can cancel it; each
	 * load-more call overwrites it.
	 */
	TypedJsonRequest currentRequest;

	private View footerView;

	private ScrollBottomScrollView scrollView;

	/**
	 * Paired with onInvisible so the banner carousel runs only while the tab is shown and pauses
	 * when the user switches away.
	 */
	@Override
	protected final void onVisible() {
		super.onVisible();
		adSlideView.startAutoPlay();
	}

	@Override
	protected final void onInvisible() {
		super.onInvisible();
		adSlideView.stopAutoPlay();
	}

	private ImageButton iconButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// titleViewIds is built before super.onCreate is called, so it is already set while the
		// base class's onCreate runs.
		titleViewIds = new ArrayList<>();
		titleViewIds.add(R.id.ll_title_root);
		MobclickAgent.setScenarioType(getContext(),
				MobclickAgent.EScenarioType.E_UM_NORMAL);
		MobclickAgent.setDebugMode(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater2, ViewGroup container, Bundle savedInstanceState) {
		inflater = inflater2;
		context = getActivity();
		// Inflated without a parent, so the layout root gets no layout params from the container.
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_soft, null);
		scrollView = (ScrollBottomScrollView) rootView.findViewById(R.id.scroll_view_soft);
		TitleBar titleBar = new TitleBar(getActivity(), rootView);
		titleBar.setLeftVisible(false).setTitle(R.string.main_tab_app_manage);
		// Next-page trigger: it fires only once the adapter exists, fewer groups are loaded than
		// totalCount, no request is in flight, and the footer is still attached. With 4 groups
		// loaded and a total of 10, it calls fetchAppRecomList(6, 4, ...); the first page uses (2,
		// 0).
		scrollView.onScrollBottomListener = new ScrollBottomScrollView.ScrollBottomListener() {
			@Override
			public void onScrollToBottom() {
				if (recommendAdapter != null && recommendList != null) {
					if (totalCount > recommendAdapter.getGroupCount() && !loading) {
						if (recommendList.getFooterViewsCount() > 0) {
							currentRequest = ApiRequests.fetchAppRecomList(
									recommendAdapter.getGroupCount() + 2,
									recommendAdapter.getGroupCount(), new RecommendListener());
							Log.i("SoftText", "加载更多");
						}
					}
				}
			}
		};
		iconButton = (ImageButton) titleBar.addRightView(R.layout.layout_btn_icon).findViewById(R.id.btn_icon);
		iconButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, SearchAppActivity.class));
			}
		});
		adSlideView = (SlideViewAd) rootView.findViewById(R.id.slide_view_ad);
		adSlideView.setNavHorizontalGravity(Gravity.CENTER_HORIZONTAL| Gravity.BOTTOM);
		subjectSlideView = (SlideViewSub) rootView.findViewById(R.id.slide_view_sub);
		subjectSlideView.setNavHorizontalGravity(Gravity.CENTER_HORIZONTAL| Gravity.BOTTOM);
		recommendList = (ExpandableListView) rootView.findViewById(R.id.listview_recommend);
		// The footer is attached as a non-selectable view with no data and starts hidden;
		// RecommendListener shows it while a page loads and keeps it while more groups remain.
		footerView = inflater.inflate(R.layout.list_footer_more, null);
		footerView.setPadding(0, -footerView.getHeight(), 0, 0);
		footerView.setVisibility(View.GONE);
		recommendList.addFooterView(footerView, null, false);
		recommendList.setFooterDividersEnabled(false);
		recommendList.setFocusableInTouchMode(false);
		recommendList.setFastScrollEnabled(false);
		recommendList.setFocusable(false);
		CommListListener commListListener = new CommListListener();
		UserManager userManager = UserManager.getInstance();
		String userId = userManager.mobile;
		int userType = userManager.userId;
		String token = userManager.token;
		String url = ServerConfig.getCommonListUrl;
		// Posts the mobile, user id and token from UserManager in a session-key JSON body with the
		// AES headers. CommListListener fills the banners and subject pages from the reply.
		TypedJsonRequest commListRequest = (TypedJsonRequest) new TypedJsonRequest<>(url,
				AppCommListRsp.class).setMethod(HttpMethods.Post).setHeaders(AesUtil.buildEncryptHeaders())
				.setHttpBody(new SessionKeyJsonBody(new BaseReq(userId, userType, token))).setHttpListener(commListListener);
		LiteHttpHolder.getClient().executeAsync(commListRequest);
		// recommendRsp is created around the empty recommendInfos list before the first page
		// request, so the adapter's getGroupCount works and replies only need to append to that
		// list.
		recommendRsp = new AppRecomListRsp();
		recommendInfos = new ArrayList<>();
		recommendRsp.setRecommend(recommendInfos);
		currentRequest = ApiRequests.fetchAppRecomList(2, 0, new RecommendListener());
		adSlideView.setOnItemClickListener(new SlideViewAd.AdClickListener() {
			@Override
			public void onClick(int index) {
				// show_type picks the target: 1, 2 or 3 open SoftGridActicity with the mode; 4
				// opens SoftListActivity; 5 opens SoftDetailActivity; 6 opens ZMBookActivity with
				// the H5 link; anything else shows a not-supported toast. For example, show_type 4
				// with item_id 12 opens the list screen for item 12.
				int mode = banners.get(index).getShow_type();
				int id = banners.get(index).getItem_id();
				String title = banners.get(index).getItem_name();
				String analytics = "Click_Banner";
				String url = banners.get(index).getH5_href();
				// The analytics event carries only the clicked item's id, under the key "itemid".
				Map<String, String> map = new HashMap<>();
				map.put("itemid", Integer.toString(id));
				MobclickAgent.onEvent(context, analytics, map);
				if (mode == 1 || mode == 3 || mode == 2) {
					Intent intent = new Intent(getActivity(), SoftGridActicity.class);
					intent.putExtra("mode", mode);
					intent.putExtra("item_id", id);
					intent.putExtra("title", title);
					intent.putExtra("analytics", analytics);
					startActivity(intent);
				} else if (mode == 4) {
					Intent intent = new Intent(getActivity(), SoftListActivity.class);
					intent.putExtra("item_id", id);
					intent.putExtra("title", title);
					intent.putExtra("analytics", analytics);
					startActivity(intent);
				} else if (mode == 5) {
					Intent intent = new Intent(getActivity(), SoftDetailActivity.class);
					intent.putExtra("item_id", id);
					intent.putExtra("title", title);
					intent.putExtra("analytics", analytics);
					startActivity(intent);
				} else if (mode ==6) {
					Intent intent = new Intent(getActivity(),ZMBookActivity.class);
					intent.putExtra("title",title);
					intent.putExtra("url",url);
					startActivity(intent);
				} else {
					showToast(R.string.not_support2);
				}
			}
		});
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only the latest recommendation request is tracked, so this cancels at most that one; the
		// common-list request is not held in a field.
		if (currentRequest != null) {
			currentRequest.cancel();
			currentRequest = null;
		}
	}

	private ArrayList<Integer> titleViewIds;

	/**
	 * Handles the banner and subject reply; its onEnd, onFailure and onStart overrides only defer
	 * to AccountErrorListener.
	 */
	private class CommListListener extends AccountErrorListener {
		private final String TAG = CommListListener.class.getSimpleName();

		@Override
		public void onEnd(Response response) {
			super.onEnd(response);
		}

		@Override
		public void onFailure(HttpException e, Response response) {
			super.onFailure(e, response);
		}

		@Override
		public void onStart(AbstractRequest request) {
			super.onStart(request);
		}

		@Override
		public void onSuccess(Object t, Response response) {
			AppCommListRsp rsp = (AppCommListRsp) t;
			if (rsp != null) {
				// Result 1 means success and 0 means a server error; for any other result code the
				// views are left as they are.
				if (rsp.getResult() == 1) {
					if (rsp.getAds() != null) {
						ArrayList<AppSubject> ads = rsp.getAds();
						// banners is replaced before the image views are built, so a banner index
						// always refers to the list the slider was built from.
						banners = ads;
						bannerViews:
						if (adSlideView != null) {
							// Old pages are removed first, so a repeated reply replaces the slides
							// rather than adding to them.
							adSlideView.removeAllViews();
							for (int i = 0; i < ads.size(); i++) {
								// detached from the activity: stop without starting the slide show
								if (getActivity() == null) {
									break bannerViews;
								}
								ImageView imageView = new ImageView(getActivity());
								ImageLoader.getInstance().displayImage(ads.get(i).getItem_url(), imageView,
										HeadImageOptions.createOptions(R.drawable.default_banner));
								imageView.setLayoutParams(new LinearLayout.LayoutParams(
										ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
								imageView.setScaleType(ImageView.ScaleType.FIT_XY);
								// Each slide is tagged with its item's show type.
								imageView.setTag(ads.get(i).getShow_type());
								adSlideView.addView(imageView);
							}
							adSlideView.startAutoPlay();
						}
					} else {
						// A null ad list hides the slider entirely.
						adSlideView.setVisibility(View.GONE);
					}
					if (rsp.getSubjects() != null) {
						ArrayList<AppSubject> soms = rsp.getSubjects();
						subjects = soms;
						if (subjectSlideView != null) {
							subjectSlideView.removeAllViews();
							// one grid page per eight subjects
							for (int i = 0; i < soms.size(); i++) {
								// A page starts at every multiple of 8. With 19 subjects, pages
								// begin at i = 0, 8 and 16, giving ClassificationAdapter pages 0,
								// 1 and 2.
								if (i % 8 == 0) {
									GridView v = new GridView(context);
									v.setGravity(14);
									v.setNumColumns(4);
									// Four columns of 90dp each, and a fixed page height of 146dp.
									v.setColumnWidth((int) DisplayUtils.dpToPx(context, 90.0F));
									v.setAdapter(new ClassificationAdapter(i / 8));
									LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) DisplayUtils.dpToPx(context, 146.0F));
									v.setLayoutParams(params);
									v.setFocusableInTouchMode(false);
									v.setFastScrollEnabled(false);
									v.setFocusable(false);
									subjectSlideView.addView(v);
								}
							}
						}
					} else {
						subjectSlideView.setVisibility(View.GONE);
					}

				} else if (rsp.getResult() == 0) {
					if (!CommonUtils2.isNullOrEmpty(rsp.getErrMsg())) {
						showToast(rsp.getErrMsg());
					}
					adSlideView.setVisibility(View.GONE);
					subjectSlideView.setVisibility(View.GONE);
				}
			} else {
				adSlideView.setVisibility(View.GONE);
				subjectSlideView.setVisibility(View.GONE);
			}
			// The base listener's onSuccess runs after this fragment has updated its views.
			super.onSuccess(rsp, response);
		}
	}

	/**
	 * Shows one page of up to eight subjects; position is the page index, not an item index.
	 */
	private class ClassificationAdapter extends BaseAdapter {
		private final String TAG = ClassificationAdapter.class.getName();
		private int position;

		public ClassificationAdapter(int po) {
			Log.i(TAG, "ClassificationAdapter: position=" + po);
			position = po;
		}

		@Override
		public int getCount() {
			// With 19 subjects, pages 0 and 1 return 8 and page 2 returns 19 % 8 = 3; with fewer
			// than 8 subjects, for example 5, the only page returns all 5.
			if (subjects.size() >= 8 && position < subjects.size() / 8) {
				return 8;
			} else if (subjects.size() >= 8 && position >= subjects.size() / 8) {
				return subjects.size() % 8;
			} else {
				return subjects.size();
			}
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			// The id is the subject's index in the full subjects list, for example page 1 item 3
			// gives 11.
			return position * 8 + i;
		}

		@Override
		public View getView(int v, View view, ViewGroup viewGroup) {
			final ClassificationHolder holder;
			// Converts the grid cell position to a subjects index: page 2, cell 1 gives 17.
			final int index = v + position * 8;
			if (view == null) {
				holder = new ClassificationHolder();
				view = View.inflate(context, R.layout.griditem_soft_classification, null);
				holder.iconView = (ImageView) view.findViewById(R.id.iv_soft_classification);
				holder.nameView = (TextView) view.findViewById(R.id.tv_soft_classification);
				view.setTag(holder);
				// The click listener is created only when a new cell is inflated, and it captures
				// the index computed for that call.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int mode = subjects.get(index).getShow_type();
						int id = subjects.get(index).getItem_id();
						String title = subjects.get(index).getItem_name();
						String analytics = "Click_Subject";
						String url = subjects.get(index).getH5_href();
						Map<String, String> map = new HashMap<>();
						map.put("itemid", Integer.toString(id));
						MobclickAgent.onEvent(context, analytics, map);
						if (mode == 1 || mode == 3 || mode == 2) {
							Intent intent = new Intent(getActivity(), SoftGridActicity.class);
							intent.putExtra("mode", mode);
							intent.putExtra("item_id", id);
							intent.putExtra("title", title);
							intent.putExtra("analytics", analytics);
							startActivity(intent);
						} else if (mode == 4) {
							Intent intent = new Intent(getActivity(), SoftListActivity.class);
							intent.putExtra("item_id", id);
							intent.putExtra("title", title);
							intent.putExtra("analytics", analytics);
							startActivity(intent);
						} else if (mode == 5) {
							Intent intent = new Intent(getActivity(), SoftDetailActivity.class);
							intent.putExtra("item_id", id);
							intent.putExtra("title", title);
							intent.putExtra("analytics", analytics);
							startActivity(intent);
						} else if (mode ==6) {
							Intent intent = new Intent(getActivity(),ZMBookActivity.class);
							intent.putExtra("title",title);
							intent.putExtra("url",url);
							startActivity(intent);
						} else {
							showToast(R.string.not_support2);
						}
					}
				});
			} else {
				holder = (ClassificationHolder) view.getTag();
			}
			// The icon and name are rebound on every call, whether or not the view was reused.
			ImageLoader.getInstance().displayImage(subjects.get(index).getItem_url(), holder.iconView,
					HeadImageOptions.createOptions(R.drawable.default_classfication));
			holder.nameView.setText(subjects.get(index).getItem_name());
			return view;
		}
	}

	private final class ClassificationHolder {
		ImageView iconView;
		TextView nameView;
	}

	/**
	 * Each group is one recommendation section whose header shows its name and a "more" link, and
	 * whose single child is a grid of that section's items.
	 */
	class RecommendExpandAdapter extends BaseExpandableListAdapter {
		private final String TAG = RecommendExpandAdapter.class.getName();

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Returns an item of the group's rec list, although getChildrenCount reports a single
			// grid child per group.
			return recommendRsp.getRecommend().get(groupPosition).getRec().get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			GridHolder holder;
			if (convertView == null) {
				holder = new GridHolder();
				convertView = inflater.inflate(R.layout.layout_recommend_gridview, null);
				holder.gridView = (GridView) convertView.findViewById(R.id.gridview_subject);
				convertView.setTag(holder);
			} else {
				holder = (GridHolder) convertView.getTag();
			}
			// A transparent selector removes the grid's default press highlight.
			holder.gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			// A fresh grid adapter is made on every bind, so a reused child view always shows the
			// current group's items.
			holder.gridView.setAdapter(new RecommendGridAdapter(groupPosition));
			holder.gridView.setFocusableInTouchMode(false);
			holder.gridView.setFastScrollEnabled(false);
			holder.gridView.setFocusable(false);
			holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// position is the cell in this group's grid, so it indexes directly into that
					// group's rec list.
					int mode = recommendRsp.getRecommend().get(groupPosition).getRec().get(position).getShow_type();
					int cateId = recommendRsp.getRecommend().get(groupPosition).getRec().get(position).getItem_id();
					String title = recommendRsp.getRecommend().get(groupPosition).getRec().get(position).getItem_name();
					String analytics = "Click_Recommend";
					String url = recommendRsp.getRecommend().get(groupPosition).getRec().get(position).getH5_href();
					Map<String, String> map = new HashMap<>();
					map.put("itemid", Integer.toString(cateId));
					MobclickAgent.onEvent(context, analytics, map);
					if (mode == 1 || mode == 3 || mode == 2) {
						Intent intent = new Intent(getActivity(), SoftGridActicity.class);
						intent.putExtra("mode", mode);
						intent.putExtra("item_id", cateId);
						intent.putExtra("title", title);
						intent.putExtra("analytics", analytics);
						startActivity(intent);
					} else if (mode == 4) {
						Intent intent = new Intent(getActivity(), SoftListActivity.class);
						intent.putExtra("item_id", cateId);
						intent.putExtra("title", title);
						intent.putExtra("analytics", analytics);
						startActivity(intent);
					} else if (mode == 5) {
						Intent intent = new Intent(getActivity(), SoftDetailActivity.class);
						intent.putExtra("item_id", cateId);
						intent.putExtra("title", title);
						intent.putExtra("analytics", analytics);
						startActivity(intent);
					} else if (mode ==6) {
						Intent intent = new Intent(getActivity(),ZMBookActivity.class);
						intent.putExtra("title",title);
						intent.putExtra("url",url);
						startActivity(intent);
					} else {
						showToast(R.string.not_support2);
					}
				}
			});
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Always one child per group: the grid holding all of the group's items.
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return recommendRsp.getRecommend().get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			// recommendRsp is set in onCreateView before any request is made, so the count is the
			// number of groups loaded so far.
			return recommendRsp != null ? recommendRsp.getRecommend().size() : 0;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			TitleHolder holder;
			if (convertView == null) {
				holder = new TitleHolder();
				convertView = inflater.inflate(R.layout.layout_soft_subject, null);
				holder.titleView = (TextView) convertView.findViewById(R.id.tv_item_name);
				convertView.setTag(holder);
			} else {
				holder = (TitleHolder) convertView.getTag();
			}
			// The "more" link uses the group's own show type, recid and recname instead of an
			// item's; url stays null, so show type 6 opens ZMBookActivity with a null url.
			convertView.findViewById(R.id.tv_more_app).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int mode = recommendRsp.getRecommend().get(groupPosition).getShow_type();
					int cateId = recommendRsp.getRecommend().get(groupPosition).getRecid();
					String title = recommendRsp.getRecommend().get(groupPosition).getRecname();
					String analytics = "Click_Recommend";
					String url = null;
					Map<String, String> map = new HashMap<>();
					map.put("itemid", Integer.toString(cateId));
					MobclickAgent.onEvent(context, analytics, map);
					if (mode == 1 || mode == 3 || mode == 2) {
						Intent intent = new Intent(getActivity(), SoftGridActicity.class);
						intent.putExtra("mode", mode);
						intent.putExtra("item_id", cateId);
						intent.putExtra("title", title);
						intent.putExtra("analytics", analytics);
						startActivity(intent);
					} else if (mode == 4) {
						Intent intent = new Intent(getActivity(), SoftListActivity.class);
						intent.putExtra("item_id", cateId);
						intent.putExtra("title", title);
						intent.putExtra("analytics", analytics);
						startActivity(intent);
					} else if (mode == 5) {
						Intent intent = new Intent(getActivity(), SoftDetailActivity.class);
						intent.putExtra("item_id", cateId);
						intent.putExtra("title", title);
						intent.putExtra("analytics", analytics);
						startActivity(intent);
					} else if (mode ==6) {
						Intent intent = new Intent(getActivity(),ZMBookActivity.class);
						intent.putExtra("title",title);
						intent.putExtra("url",url);
						startActivity(intent);
					} else {
						showToast(R.string.not_support2);
					}
				}
			});
			// The header text is the group's recname.
			holder.titleView.setText(recommendRsp.getRecommend().get(groupPosition).getRecname());
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are plain positions from getGroupId and getChildId.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	private final class TitleHolder {
		TextView titleView;
	}

	private final class GridHolder {
		GridView gridView;
	}

	/**
	 * Drives paging: onStart marks a load and shows the footer, onSuccess appends the page and
	 * updates totalCount, and onEnd clears the flag and decides whether the footer stays.
	 */
	private class RecommendListener extends AccountErrorListener {
		private final String TAG = RecommendListener.class.getName();

		@Override
		public void onEnd(Response response) {
			// loading is cleared here, after the reply has been handled, so the next scroll to the
			// bottom can request another page.
			loading = false;
			// When all groups are loaded the footer is hidden and collapsed; otherwise it stays
			// visible with no padding. With a total of 10 and 6 loaded, the footer stays shown.
			if (totalCount <= recommendInfos.size()) {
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
			super.onEnd(response);
		}

		@Override
		public void onFailure(HttpException e, Response response) {
			Log.i(TAG, "onFailure: ");
			super.onFailure(e, response);
		}

		@Override
		public void onStart(AbstractRequest request) {
			// loading is set before the base listener runs, so it covers the whole time the
			// request is in flight.
			loading = true;
			if (footerView.getVisibility() == View.GONE) {
				footerView.setVisibility(View.VISIBLE);
			}
			super.onStart(request);
		}

		@Override
		public void onSuccess(Object t, Response response) {
			AppRecomListRsp rsp = (AppRecomListRsp) t;
			if (rsp != null) {
				if (rsp.getResult() == 1) {
					// totalCount is updated only on result 1, so failures and error results leave
					// the previous total in place.
					totalCount = rsp.getTotal();
					recommendRsp.setTotal(rsp.getTotal());
					recommendRsp.setResult(rsp.getResult());
					if (!CommonUtils2.isNullOrEmpty(rsp.getErrMsg())) {
						recommendRsp.setErrMsg(rsp.getErrMsg());
					}
					if (rsp.getRecommend() != null) {
						// The page's groups are appended to the shared list; a null page list adds
						// nothing but the total is still updated.
						recommendInfos.addAll(rsp.getRecommend());
					}
					recommendRsp.setRecommend(recommendInfos);

					// The first successful page creates the adapter, removes dividers and the
					// group indicator, and consumes group clicks by returning true so that
					// sections cannot be collapsed; later pages only notify the adapter.
					if (recommendAdapter == null) {
						Log.i(SoftFragment.TAG, "showRecommend: ");
						recommendList.setDivider(null);
						recommendList.setChildDivider(null);
						recommendList.setGroupIndicator(null);
						recommendAdapter = new RecommendExpandAdapter();
						recommendList.setAdapter(recommendAdapter);
						recommendList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
							@Override
							public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
								return true;
							}
						});
					} else {
						recommendAdapter.notifyDataSetChanged();
					}
					// Every group is expanded after each page, which covers the groups just
					// appended.
					for (int i = 0; i < recommendAdapter.getGroupCount(); i++) {
						recommendList.expandGroup(i);
					}
				} else if (rsp.getResult() == 0) {
					if (!CommonUtils2.isNullOrEmpty(rsp.getErrMsg())) {
						showToast(rsp.getErrMsg());
					}
					// An error result hides the whole recommendation list, including groups loaded
					// earlier.
					recommendList.setVisibility(View.GONE);
				}
			} else {
				recommendList.setVisibility(View.GONE);
			}
			super.onSuccess(rsp, response);
		}
	}

	/**
	 * Adapts one recommendation group's rec list, taken once when the adapter is built; a null
	 * list yields zero cells.
	 */
	private class RecommendGridAdapter extends BaseAdapter {
		private final String TAG = RecommendGridAdapter.class.getName();

		private ArrayList<AppSubject> items;

		public RecommendGridAdapter(int po) {
			items = recommendRsp.getRecommend().get(po).getRec();
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int v, View view, ViewGroup viewGroup) {
			BannerHolder holder;
			if (view == null) {
				holder = new BannerHolder();
				try {
					// Inflation is wrapped in try; if it throws, view stays null.
					view = View.inflate(context, R.layout.griditem_app_banner, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				holder.imageView = (ImageView) view.findViewById(R.id.iv_subject);
				holder.titleView = (TextView) view.findViewById(R.id.tv_subject);
				holder.descView = (TextView) view.findViewById(R.id.tv_subject_desc);
				view.setTag(holder);
			} else {
				holder = (BannerHolder) view.getTag();
			}
			// Image, title and description are rebound on every call; an empty description hides
			// its TextView so the cell shows no blank line.
			ImageLoader.getInstance().displayImage(items.get(v).getItem_url(),
					holder.imageView, HeadImageOptions.createOptions(R.drawable.default_recommend));
			holder.titleView.setText(items.get(v).getItem_name());
			if (!CommonUtils2.isNullOrEmpty(items.get(v).getDesc())) {
				holder.descView.setVisibility(View.VISIBLE);
				holder.descView.setText(items.get(v).getDesc());
			} else {
				holder.descView.setVisibility(View.GONE);
			}
			return view;
		}
	}

	/**
	 * Holds the views of one recommended-item cell, so getView avoids repeated findViewById
	 * lookups when a view is reused.
	 */
	private static final class BannerHolder {
		ImageView imageView;
		TextView titleView;
		TextView descView;
	}
}
