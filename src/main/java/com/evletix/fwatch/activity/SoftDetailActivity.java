/*
 * Shows the detail page of one app item and runs its phone download, install, open, watch-sync and
 * renewal actions. onCreate reads the intent extras and wires the click handlers. It then either
 * fetches the item through DetailResponseHandler or takes the detail AppOperations already holds;
 * both paths end in bindDetail, which derives the local file path and download id before filling
 * the header, screenshots and texts. The mobile button's Integer tag (0 not installed, 1 openable,
 * 2 update, 3 downloading, 4 paused) is the state shared by the update methods, the click handler
 * and the DownloadCallback methods, and AppOperations calls those methods back with this activity
 * as the callback.
 */
package com.evletix.fwatch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.app.AppOperations;
import com.evletix.fwatch.app.DownloadCallback;
import com.evletix.fwatch.app.MissingAppCallback;
import com.evletix.fwatch.data.AppDetail;
import com.evletix.fwatch.data.WatchID_AppID;
import com.evletix.fwatch.data.api.AppItemListRsp;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.ApiRequests;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.session.WatchManager;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.DisplayUtils;
import com.evletix.fwatch.util.FileUtils;
import com.evletix.fwatch.util.PackageUtils;
import com.evletix.fwatch.util.PreferenceHelper;
import com.evletix.fwatch.util.PrefsHelper;
import com.evletix.fwatch.view.CaptionImageButton;
import com.evletix.fwatch.view.HeadImageOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * AppOperations receives this activity as both its download callback and its missing-app callback
 * from the click handlers below, and reports download progress and watch-side state changes
 * through them.
 */
public class SoftDetailActivity extends BaseActivitySoft implements DownloadCallback, MissingAppCallback {

	private ImageView coverImage;
	private TextView appNameView;
	private RatingBar ratingBar;
	private TextView sizeAndCountView;
	private TextView priceOrDateView;

	// mobile
	private RelativeLayout pinkButtonLayout;
	/**
	 * The blue layout is hidden for show type 0 and for source 1, and the pink layout for show
	 * type 2 and in most price-button states.
	 */
	private RelativeLayout blueButtonLayout;
	/**
	 * The Integer tag holds the mobile state 0 to 4 that the click handler switches on.
	 * updateMobileButton, showDownloadProgress, onProgress and refreshMobileStatus write it.
	 */
	CaptionImageButton mobileButton;
	/**
	 * Action label used only when fromSource is 1; updatePriceButton sets its visibility, text,
	 * background and colour.
	 */
	private TextView localButtonType;
	/**
	 * Visible only in price state 3, where it replaces the other buttons.
	 */
	private TextView localButtonTypeWait;
	private ProgressBar mobileProgress;
	private ImageView buttonTypeIcon;
	// watch
	ImageButton watchButton;
	private ProgressBar watchProgress;

	private LinearLayout mobileScreenshots;
	private LinearLayout watchScreenshots;

	TextView descriptionView;
	TextView moreDescriptionView;
	private TextView versionView;
	private TextView developerView;
	
	private LinearLayout renewalLayout;
	private Button renewButton;

	/**
	 * Server item id, 0 when the intent has none. In that case bindDetail takes the detail's item
	 * id if it is non-empty and not "0".
	 */
	private int itemId;
	/**
	 * Only tested for emptiness. Empty or absent means the detail is fetched from the server;
	 * otherwise the detail cached in AppOperations is reused.
	 */
	private String appId;

	/**
	 * Value of the "from" extra. 1 selects the price-label layout; 0, 2 and 3 select the mobile
	 * and watch state buttons; only 0 also stores localPath on the detail.
	 */
	int fromSource;
	/**
	 * Paired with the app id in a WatchID_AppID when this app is synced to the watch.
	 */
	int watchUserId;
	/**
	 * Target file of the phone download, set by bindDetail to downloadDir plus app id plus ".apk"
	 * for app type 0, or ".zip" for any other type.
	 */
	String localPath;
	/**
	 * Boxed so it stays null until a detail provides it; onCreate and DetailResponseHandler copy
	 * it from the detail before bindDetail runs.
	 */
	private Integer showType;

	/**
	 * Detail being shown, from the server reply or from AppOperations; most methods below read it
	 * directly.
	 */
	AppDetail appDetail;
	/**
	 * Passed through unchanged to every downloadAppWithStats call.
	 */
	String analytics;

	/**
	 * User directory plus item id plus separator, set in bindDetail. getDownloadPath builds on it,
	 * so it is only meaningful after binding.
	 */
	private String downloadDir;
	/**
	 * FileDownloader task id. It is derived from the app URL and localPath when a URL exists,
	 * otherwise read from preferences under "downloadId" plus the app id; 0 means none is known.
	 */
	int downloadId;
	/**
	 * 0 for a fresh download, 2 for an update. The mobile click handler sets it, and it is passed
	 * into the download, sync and fee calls.
	 */
	int downloadType = 0;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_soft_detail;
	}

	/**
	 * initViews must run before the listeners are attached, because every setOnClickListener call
	 * uses a view field that initViews assigns. Binding comes last, so the handlers exist before
	 * any state is shown.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// With no intent every extra keeps its default (itemId 0, fromSource 0, appId null), which
		// leads to a server fetch for item 0.
		if (intent != null) {
			itemId = intent.getIntExtra("item_id", 0);
			fromSource = intent.getIntExtra("from", 0);
			appId = intent.getStringExtra("appid");
			watchUserId = intent.getIntExtra("watchUserId", 0);
			analytics = intent.getStringExtra("analytics");
		}
		setTitleBar(R.string.app_detial);
		initViews();

		// Branches on the mobile button's tag, which the update methods and download callbacks
		// keep in step with the install and download state.
		mobileButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks before a detail is bound do nothing.
				if (appDetail != null) {
					// The id is recomputed on each click because the URL-based id depends on
					// localPath; apps without a URL reuse the id stored in preferences.
					if (!CommonUtils2.isNullOrEmpty(appDetail.getSmartInfo().getApp_url())) {
						downloadId = FileDownloadUtils.generateId(appDetail.getSmartInfo().getApp_url(), localPath);
					} else {
						PreferenceHelper p = PrefsHelper.getPrefs(SoftDetailActivity.this);
						downloadId = p.getInt("downloadId" + appDetail.getAppId(), 0);
					}
					switch ((Integer) mobileButton.getTag()) {
					case 0: // not installed
						downloadType = 0;
						// Free items (charge 0) and items with a direct URL resume or start at
						// once. Any other item goes through downloadAppWithStats with 2 as its
						// third argument; the watch button passes 1 and the local label passes 0.
						if (appDetail.getCharge() == 0 || !CommonUtils2.isNullOrEmpty(appDetail.getSmartInfo().getApp_url())) {
							AppOperations.getInstance().resumeOrStartDownload(appDetail, downloadId, localPath,
									SoftDetailActivity.this, downloadType);
						} else {
							AppOperations.getInstance().downloadAppWithStats(SoftDetailActivity.this, appDetail,
									2, downloadId, localPath,
									SoftDetailActivity.this, downloadType, analytics);
						}
						break;
					case 1: // installed, can be opened
						// App type 0 is an APK. When AppOperations reports it installed but the
						// package manager lacks the package, the button drops back to the
						// not-installed state instead of opening it.
						if (appDetail.getAppType() == 0) {
							if (AppOperations.isInstalled(SoftDetailActivity.this, appDetail)) {
								if (!PackageUtils.isPackageInstalled(SoftDetailActivity.this, appDetail.getSmartInfo()
										.getPackage_name())) {
									updateMobileButton(0);
								} else {
									AppOperations.getInstance().openApp(SoftDetailActivity.this, appDetail,
											SoftDetailActivity.this);
								}
							} else {
								// Not reported as installed: install the downloaded file if it is
								// still on disk, otherwise tell the user the resource is missing
								// and reset the button.
								if (FileUtils.fileExists(localPath)) {
									PackageUtils.installApk(SoftDetailActivity.this, new File(localPath));
								} else {
									showToast(R.string.not_exist_resource);
									updateMobileButton(0);
								}
							}
						} else {
							// Any other app type is opened through AppOperations without a package
							// check.
							AppOperations.getInstance().openApp(SoftDetailActivity.this, appDetail,
									SoftDetailActivity.this);
						}
						break;

					case 2: // update available
						// Same as the not-installed case except for downloadType 2, so the later
						// calls see an update.
						downloadType = 2;
						if (appDetail.getCharge() == 0 || !CommonUtils2.isNullOrEmpty(appDetail.getSmartInfo().getApp_url())) {
							AppOperations.getInstance().resumeOrStartDownload(appDetail, downloadId, localPath,
									SoftDetailActivity.this, downloadType);
						} else {
							AppOperations.getInstance().downloadAppWithStats(SoftDetailActivity.this, appDetail,
									2, downloadId, localPath,
									SoftDetailActivity.this, downloadType, analytics);
						}
						break;
					case 3: // downloading
						// The downloading and paused states both pass the existing id and path
						// back to resumeOrStartDownload, so the task is found under the id it was
						// started with.
						AppOperations.getInstance().resumeOrStartDownload(appDetail, downloadId, localPath,
								SoftDetailActivity.this, downloadType);
						break;
					case 4: // paused
						AppOperations.getInstance().resumeOrStartDownload(appDetail, downloadId, localPath,
								SoftDetailActivity.this, downloadType);
						break;
					}
				}
			}
		});

		watchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tag 0 means the app is not compatible; the toast only tells apart whether any
				// watch is bound.
				if (watchButton.getTag() != null && (Integer) watchButton.getTag() == 0) {
					if (WatchManager.getInstance().watches != null && WatchManager.getInstance().watches.size() > 0) {
						showToast(R.string.not_support);
					} else {
						showToast(R.string.pls_bind_watch);
					}
				} else {
					if (appDetail != null) {
						// Tag 2 (the update look, set by updateWatchButton or price state 0) syncs
						// this one app to the watch given by watchUserId. Any other tag sends paid
						// apps through downloadAppWithStats with 1 and opens the sync dialog for
						// free ones.
						Integer tag = ((Integer) watchButton.getTag());
						if (tag != null && tag == 2) {
							ArrayList<WatchID_AppID> ids = new ArrayList<WatchID_AppID>();
							ids.add(new WatchID_AppID(watchUserId, appDetail.getAppId()));
							AppOperations.getInstance().syncWatchApps(SoftDetailActivity.this, ids,
									1, appDetail, SoftDetailActivity.this);
						} else {
							if (appDetail.getCharge() != 0) {
								AppOperations.getInstance().downloadAppWithStats(SoftDetailActivity.this,
										appDetail, 1, downloadId, localPath,
										SoftDetailActivity.this, downloadType, analytics);
							} else {
								showSyncDialog(appDetail);
							}
						}
					}
				}
			}
		});

		localButtonType.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Other sources go straight to downloadAppWithStats with 0, building the id and
				// path from the detail instead of reading the fields.
				if (fromSource == 1) {
					// Charge-2 items with smart info restart the download with the final flag true
					// when they are near the deadline, or when the smart-side month deadline is
					// not later than the watch one. When the smart-side deadline compares greater,
					// the watch copy is synced with 3 instead.
					if (appDetail.getSmartInfo() != null && appDetail.getCharge() == 2) {
						if (appDetail.getSmartInfo().isNear_deadline()) {
							AppOperations.getInstance().startDownload(SoftDetailActivity.this, appDetail,
									getDownloadId(appDetail), getDownloadPath(appDetail), SoftDetailActivity.this,
									downloadType, true);
						} else if (appDetail.getSmartInfo().getMonth_deadline()
								.compareTo(appDetail.getWatchInfo().getMonth_deadline()) > 0) {
							ArrayList<WatchID_AppID> ids = new ArrayList<WatchID_AppID>();
							ids.add(new WatchID_AppID(watchUserId, appDetail.getAppId()));
							AppOperations.getInstance().syncWatchApps(SoftDetailActivity.this, ids,
									3, appDetail, SoftDetailActivity.this);
						} else {
							AppOperations.getInstance().startDownload(SoftDetailActivity.this, appDetail,
									getDownloadId(appDetail), getDownloadPath(appDetail), SoftDetailActivity.this,
									downloadType, true);
						}
					} else {
						// Items that are not charge 2, or have no smart info, start the download
						// with the final flag false.
						AppOperations.getInstance().startDownload(SoftDetailActivity.this, appDetail,
								getDownloadId(appDetail), getDownloadPath(appDetail), SoftDetailActivity.this,
								downloadType, false);
					}
				} else {
					AppOperations.getInstance().downloadAppWithStats(SoftDetailActivity.this, appDetail,
							0, getDownloadId(appDetail), getDownloadPath(appDetail),
							SoftDetailActivity.this, downloadType, analytics);
				}
			}
		});
		
		renewButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Renewal passes the cached downloadId, localPath and current downloadType, with 0
				// and false as the remaining arguments.
				AppOperations.requestFeePoints(
						SoftDetailActivity.this, 
						appDetail, 0, 
						downloadId, localPath, 
						SoftDetailActivity.this, downloadType,false);
				
			}
		});

		// An empty appId means the item is fetched by itemId and bound in
		// DetailResponseHandler.onSuccess. Otherwise the detail held by AppOperations is bound at
		// once, with showType copied from it first because bindDetail reads it.
		if (CommonUtils2.isNullOrEmpty(appId)) {
			fetchDetail();
		} else {
			appDetail = AppOperations.getInstance().appDetail;
			if (appDetail != null) {
				showType = appDetail.getShowType();
			}
			bindDetail();
		}
	}

	@Override
	protected void onDestroy() {
		// Calls clear on the AppOperations singleton, which this page read its cached detail from
		// and passed itself to as a callback, before the base teardown.
		AppOperations.getInstance().clear();
		super.onDestroy();
	}

	/**
	 * Assigns every view field once. It must run before any click listener or bind method, because
	 * those use these fields directly.
	 */
	private void initViews() {
		coverImage = (ImageView) findViewById(R.id.iv_app_cover);
		appNameView = (TextView) findViewById(R.id.tv_app_name);
		ratingBar = (RatingBar) findViewById(R.id.rating_bar);
		sizeAndCountView = (TextView) findViewById(R.id.tv_size_and_count);
		priceOrDateView = (TextView) findViewById(R.id.tv_price_or_date);
		pinkButtonLayout = (RelativeLayout) findViewById(R.id.btn_pink);
		blueButtonLayout = (RelativeLayout) findViewById(R.id.btn_blue);
		localButtonType = (TextView) findViewById(R.id.tv_local_app_buttontype);
		localButtonTypeWait = (TextView) findViewById(R.id.tv_local_app_buttontype_wait);
		mobileButton = (CaptionImageButton) findViewById(R.id.ib_cmd_mobile);
		mobileProgress = (ProgressBar) findViewById(R.id.progress_download_mobile);
		buttonTypeIcon = (ImageView) findViewById(R.id.iv_buttontype_small);
		watchButton = (ImageButton) findViewById(R.id.ib_cmd_watch);
		watchProgress = (ProgressBar) findViewById(R.id.progress_download_watch);
		mobileScreenshots = (LinearLayout) findViewById(R.id.ll_screenshot_mobile);
		watchScreenshots = (LinearLayout) findViewById(R.id.ll_screenshot_watch);
		descriptionView = (TextView) findViewById(R.id.tv_description);
		moreDescriptionView = (TextView) findViewById(R.id.tv_more_description);
		versionView = (TextView) findViewById(R.id.tv_version);
		developerView = (TextView) findViewById(R.id.tv_developer);
		renewalLayout = (LinearLayout) findViewById(R.id.ll_renewal);
		renewButton = (Button) findViewById(R.id.btn_renewal);
	}

	private void bindDetail() {
		// With a null detail nothing is bound; this happens, for example, when the first server
		// reply had no apps.
		if (appDetail != null) {
			Integer userId = UserManager.getInstance().userId;
			// Reconciles itemId with the detail. A zero itemId is replaced by the detail's item id
			// when that is non-empty and not "0"; in every other case the current itemId is
			// written onto the detail, so itemId 0 with detail id "0" stores "0".
			if (itemId == 0 && !CommonUtils2.isNullOrEmpty(appDetail.getItemId())
					&& !appDetail.getItemId().equals("0")) {
				itemId = Integer.parseInt(appDetail.getItemId());
			} else {
				appDetail.setItemId(Integer.toString(itemId));
			}
			// Example: for user directory D, item 12 and app id A of type 0, the path is D + "12"
			// + separator + "A.apk".
			downloadDir = FileUtils.getUserDirectory(userId) + Integer.toString(itemId) + File.separator;
			if (appDetail.getAppType() == 0) {
				localPath = downloadDir + appDetail.getAppId() + ".apk";
			} else {
				localPath = downloadDir + appDetail.getAppId() + ".zip";
			}
			if (fromSource == 0) {
				appDetail.setPath(localPath);
			}
			// A URL yields a deterministic id from URL and path, the same one the mobile click
			// handler computes. Without a URL the id keeps its value, and refreshMobileStatus may
			// load it from preferences.
			if (appDetail.getSmartInfo() != null
					&& !CommonUtils2.isNullOrEmpty(appDetail.getSmartInfo().getApp_url())) {
				downloadId = FileDownloadUtils.generateId(appDetail.getSmartInfo().getApp_url(), localPath);
			}

			// The screenshot methods read showType, so it must already be set at this point.
			bindHeader();
			showMobileScreenshots();
			showWatchScreenshots();
			// The line count is only known after layout, so the check runs before each draw. It
			// re-runs when the count changes, until the view is capped. More than 4 lines shows the expand toggle, and
			// the view is then capped at 4 lines. Returning true lets the frame draw.
			descriptionView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				// False until the first pre-draw, so the first pass always decides.
				private boolean layoutDone = false;
				private int lastLineCount;

				@Override
				public boolean onPreDraw() {
					int lineCount = descriptionView.getLineCount();
					// Example: 3 lines, then 6 after the text is set, caps the view at 4. A later
					// count of 4 is then ignored because lastLineCount is 6 and above 4.
					if (!layoutDone || (lastLineCount != lineCount && lastLineCount <= 4)) {
						lastLineCount = lineCount;
						if (lastLineCount > 4) {
							moreDescriptionView.setVisibility(View.VISIBLE);
							moreDescriptionView.setText("展开");
							descriptionView.setMaxLines(4);
						} else {
							moreDescriptionView.setVisibility(View.GONE);
							moreDescriptionView.setText("收起");
						}
						layoutDone = true;
					}
					return true;
				}
			});
			moreDescriptionView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The label doubles as the state. The text the pre-draw check sets when it
					// caps the view means collapsed, so a click raises the cap to 50 lines and
					// swaps the label; any other text restores the 4-line cap.
					if (moreDescriptionView.getText().toString().contains("展开")) {
						moreDescriptionView.setText("收起");
						descriptionView.setMaxLines(50);
					} else {
						moreDescriptionView.setText("展开");
						descriptionView.setMaxLines(4);
					}
				}
			});
			// An empty description falls back to fixed placeholder text, which the line-count
			// check then measures like any other.
			if (!CommonUtils2.isNullOrEmpty(appDetail.getDescription())) {
				descriptionView.setText(appDetail.getDescription());
			} else {
				descriptionView.setText("暂无简介");
			}
			// Show types 1 and 2 take the version name from smart info and hide the view when it
			// is empty. Any other type shows the watch info's integer max version and hides the
			// view when that is 0.
			if (showType == 1) {
				if (!CommonUtils2.isNullOrEmpty(appDetail.getSmartInfo().getVersion_name())) {
					versionView.setText("版本：" + appDetail.getSmartInfo().getVersion_name());
				} else {
					versionView.setVisibility(View.GONE);
				}
			} else if (showType == 2) {
				if (!CommonUtils2.isNullOrEmpty(appDetail.getSmartInfo().getVersion_name())) {
					versionView.setText("版本：" + appDetail.getSmartInfo().getVersion_name());
				} else {
					versionView.setVisibility(View.GONE);
				}
			} else {
				if (appDetail.getWatchInfo().getMaxVersion() != 0) {
					versionView.setText("版本：" + Integer.toString(appDetail.getWatchInfo().getMaxVersion()));
				} else {
					versionView.setVisibility(View.GONE);
				}
			}
			if (!CommonUtils2.isNullOrEmpty(appDetail.getDeveloper())) {
				developerView.setText("开发者：" + appDetail.getDeveloper());
			} else {
				developerView.setVisibility(View.GONE);
			}
			// Charge 0 and 1 hide the renewal row. Any other charge shows it, styled red when near
			// the deadline and normal otherwise; the deadline comes from smart info for show types
			// 1 and 2 and from watch info for the rest.
			if(appDetail.getCharge() == 0){
				renewalLayout.setVisibility(View.GONE);
			}else if(appDetail.getCharge() == 1){
				renewalLayout.setVisibility(View.GONE);
			}else{
				renewalLayout.setVisibility(View.VISIBLE);
				if(showType == 1 || showType == 2){
					if(appDetail.getSmartInfo().isNear_deadline()){
						renewButton.setText("过期");
						renewButton.setBackgroundResource(R.drawable.btn_renew_red);
						renewButton.setTextColor(getResources().getColor(R.color.red2));
					}else{
						renewButton.setText("续费");
						renewButton.setBackgroundResource(R.drawable.btn_renew);
						renewButton.setTextColor(getResources().getColor(R.color.titlebg));
					}
				}else{
					if(appDetail.getWatchInfo().isNear_deadline()){
						renewButton.setText("过期");
						renewButton.setBackgroundResource(R.drawable.btn_renew_red);
						renewButton.setTextColor(getResources().getColor(R.color.red2));
					}else{
						renewButton.setText("续费");
						renewButton.setBackgroundResource(R.drawable.btn_renew);
						renewButton.setTextColor(getResources().getColor(R.color.titlebg));
					}
					
				}
				
			}
		}
	}

	private void bindHeader() {
		// Without an icon URL the cover keeps its layout default.
		if (!CommonUtils2.isNullOrEmpty(appDetail.getIconUrl())) {
			ImageLoader.getInstance().displayImage(appDetail.getIconUrl(), coverImage, HeadImageOptions.createOptions(R.drawable.default_app));
		}
		appNameView.setText(appDetail.getAppName());
		ratingBar.setRating(appDetail.getMark());
		AppOperations.getInstance().setDownloadCountText(sizeAndCountView, appDetail.getShowType(), appDetail);
		// Action buttons are derived here, so onAppMissingType's call to bindHeader also refreshes
		// them.
		bindActions();
	}

	private void bindActions() {
		// Sources 0, 2 and 3 use the state buttons; source 1 uses the price label; any other
		// source changes no button. Show type 0 sets only the watch button and hides the blue
		// layout, 1 sets both, and 2 sets the mobile one and hides the pink layout. The price/date
		// text is set for every source.
		if (fromSource == 0 || fromSource == 2
				|| fromSource == 3) {
			if (showType == 0) {
				updateWatchButton(getChargeState());
				blueButtonLayout.setVisibility(View.GONE);
			} else if (showType == 1) {
				// getMobileState is evaluated twice here, so its install lookups run twice per
				// bind.
				updateMobileButton(getMobileState());
				refreshMobileStatus(getMobileState());
				updateWatchButton(getChargeState());
			} else if (showType == 2) {
				updateMobileButton(getMobileState());
				refreshMobileStatus(getMobileState());
				pinkButtonLayout.setVisibility(View.GONE);
			}
		} else if (fromSource == 1) {
			blueButtonLayout.setVisibility(View.GONE);
			updatePriceButton(getPriceButtonType());
		}
		AppOperations.getInstance().setPriceText(priceOrDateView, fromSource, appDetail);
	}

	/**
	 * Maps button type and charge to an updatePriceButton state. Button type 0 gives 0. Type 1
	 * gives 5 for charge 1, 4 or 1 for charge 2 depending on the watch deadline flag, and 3 for
	 * any other charge. Type 2 gives 1 for charge 2 and 2 otherwise. Any other type gives 3.
	 * Example: button type 1, charge 2, watch near deadline gives 4.
	 */
	private int getPriceButtonType() {
		int type;
		if (appDetail.getButtonType() == 0) {
			type = 0;
		} else if (appDetail.getButtonType() == 1) {
			if (appDetail.getCharge() == 1) {
				type = 5;
			} else if (appDetail.getCharge() == 2) {
				if (appDetail.getWatchInfo().isNear_deadline()) {
					type = 4;
				} else {
					type = 1;
				}
			} else {
				type = 3;
			}
		} else if (appDetail.getButtonType() == 2) {
			if (appDetail.getCharge() == 2) {
				type = 1;
			} else {
				type = 2;
			}
		} else {
			type = 3;
		}
		return type;
	}

	/**
	 * Non-APK types count as installed when the local app database has the id. For an APK that
	 * AppOperations reports installed, the package's versionCode is compared with the smart info
	 * version: installed 5 against offered 7 gives 2 (update), equal or higher gives 1.
	 */
	private int getMobileState() {
		int type;
		if (appDetail.getAppType() != 0) {
			if (isMobileInstalled()) {
				type = 1;
			} else {
				type = 0;
			}
		} else {
			if (AppOperations.isInstalled(this, appDetail)) {
				int newversion = appDetail.getSmartInfo().getVersion();
				boolean flag = PackageUtils.getPackageInfo(SoftDetailActivity.this,
						appDetail.getSmartInfo().getPackage_name()).versionCode < newversion;
				if (flag) {
					type = 2;
				} else {
					type = 1;
				}
			} else {
				type = 0;
			}
		}
		return type;
	}

	/**
	 * Returns 1 when AppOperations reports the app compatible with the watch, else 0. The watch
	 * update look (tag 2) is reached only through updatePriceButton.
	 */
	private int getChargeState() {
		int type;
		if (AppOperations.isCompatibleWithWatch(appDetail)) {
			type = 1;
		} else {
			type = 0;
		}
		return type;
	}

	/**
	 * Sets the artwork and the tag that the watch click handler branches on; a type outside 0 to 2
	 * changes nothing.
	 */
	private void updateWatchButton(int type) {
		switch (type) {
		case 0: // not compatible with the watch
			watchButton.setBackgroundResource(R.drawable.half_round_rectangle_left_gray);
			watchButton.setImageResource(R.drawable.icon_watch_gray);
			watchProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_download_gray));
			watchButton.setTag(0);
			// The incompatibility toast fires only when at least one watch is bound, so users
			// without a watch see no message while the page binds.
			if (WatchManager.getInstance().watches != null && WatchManager.getInstance().watches.size() > 0) {
				showToast(R.string.not_support);
			}
			break;
		case 1: // compatible
			watchButton.setBackgroundResource(R.drawable.half_round_rectangle_left_pink);
			watchButton.setImageResource(R.drawable.icon_watch);
			watchProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_download_pink));
			watchButton.setTag(1);
			break;
		case 2: // update available
			watchButton.setBackgroundResource(R.drawable.half_round_rectangle_left_pink);
			watchButton.setImageResource(R.drawable.icon_watch_update);
			watchProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_download_pink));
			watchButton.setTag(2);
			break;
		}

	}

	/**
	 * States 0 to 2 show a full bar; state 3 shows an empty bar with the zero-rate text. The tag
	 * is written after the switch for any type, so the click handler sees exactly the value
	 * passed.
	 */
	private void updateMobileButton(int type) {
		switch (type) {
		case 0: // not installed
			mobileButton.setImageResource(R.drawable.icon_mobile);
			buttonTypeIcon.setImageResource(R.drawable.icon_download);
			mobileButton.setText("");
			mobileProgress.setProgress(100);
			break;
		case 1: // installed, can be opened
			mobileButton.setImageResource(R.drawable.icon_mobile_play);
			buttonTypeIcon.setImageResource(R.drawable.icon_mobile_small_white);
			mobileButton.setText("");
			mobileProgress.setProgress(100);
			break;
		case 2: // update available
			mobileButton.setImageResource(R.drawable.icon_mobile_update);
			buttonTypeIcon.setImageResource(R.drawable.icon_mobile_small_white);
			mobileButton.setText("");
			mobileProgress.setProgress(100);
			break;
		case 3: // downloading
			mobileButton.setImageResource(R.drawable.gif_download);
			buttonTypeIcon.setImageResource(R.drawable.icon_mobile_small_blue);
			mobileButton.setText(getResources().getString(R.string.zero_rate) + "+");
			mobileProgress.setProgress(0);
			break;
		}
		mobileButton.setTag(type);
	}

	/**
	 * Price-label layout for source 1. State 0 shows the pink layout and gives the watch button
	 * the update look with tag 2, so a click syncs the app. States 1 to 5 hide the pink layout and
	 * show the action label, the wait label or nothing. Types outside 0 to 5 change nothing.
	 */
	private void updatePriceButton(int type) {
		switch (type) {
		case 0: // waiting for download to the watch
			pinkButtonLayout.setVisibility(View.VISIBLE);
			localButtonTypeWait.setVisibility(View.GONE);
			localButtonType.setVisibility(View.GONE);
			watchButton.setBackgroundResource(R.drawable.half_round_rectangle_left_pink);
			watchProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_download_pink));
			watchButton.setImageResource(R.drawable.icon_watch_update);
			watchButton.setTag(2);
			break;
		case 1: // renew
			pinkButtonLayout.setVisibility(View.GONE);
			localButtonTypeWait.setVisibility(View.GONE);
			localButtonType.setVisibility(View.VISIBLE);
			localButtonType.setBackgroundResource(R.drawable.textview_softlist_blue);
			localButtonType.setText("续费");
			localButtonType.setTextColor(getResources().getColor(R.color.titlebg));
			break;
		case 2: // no action
			pinkButtonLayout.setVisibility(View.GONE);
			localButtonTypeWait.setVisibility(View.GONE);
			localButtonType.setVisibility(View.GONE);
			break;
		case 3: // waiting for sync
			pinkButtonLayout.setVisibility(View.GONE);
			localButtonTypeWait.setVisibility(View.VISIBLE);
			localButtonType.setVisibility(View.GONE);
			break;
		case 4: // expired
			pinkButtonLayout.setVisibility(View.GONE);
			localButtonTypeWait.setVisibility(View.GONE);
			localButtonType.setVisibility(View.VISIBLE);
			localButtonType.setBackgroundResource(R.drawable.textview_softlist_red);
			localButtonType.setText("过期");
			localButtonType.setTextColor(getResources().getColor(R.color.red));
			break;
		case 5: // buy
			pinkButtonLayout.setVisibility(View.GONE);
			localButtonTypeWait.setVisibility(View.GONE);
			localButtonType.setVisibility(View.VISIBLE);
			localButtonType.setBackgroundResource(R.drawable.textview_softlist_blue);
			// Charges 1 and 2 use the same buy text; for any other charge the label keeps whatever
			// text it had.
			if(appDetail.getCharge() == 1){
				localButtonType.setText(getResources().getString(R.string.buy));
			}else if(appDetail.getCharge() == 2){
				localButtonType.setText(getResources().getString(R.string.buy));
			}
			
			break;
		}
	}

	/**
	 * Installed here means recorded in the local app database, which onCompleted writes through
	 * saveLocalApp.
	 */
	private boolean isMobileInstalled() {
		return FWApplication.getInstance().getLocalAppDao().isAppInLocalDb(appDetail.getAppId());
	}

	/**
	 * Restores the download display after binding. It falls back to the preference-stored id when
	 * none was derived, re-registers this page for that id's events, then reads FileDownloader's
	 * status: paused shows the paused look; pending, started, connected or progress show the
	 * running look with a percentage. Installed state is applied last and overrides the icon.
	 */
	private void refreshMobileStatus(int type) {
		if (appDetail.getSmartInfo() != null) {
			if (downloadId == 0) {
				PreferenceHelper p = PrefsHelper.getPrefs(SoftDetailActivity.this);
				downloadId = p.getInt("downloadId" + appDetail.getAppId(), 0);
			}
			if (downloadId != 0) {
				// Registers this page with AppOperations for that id, so further events for an
				// existing task reach these buttons.
				AppOperations.getInstance().getDownloadListener(downloadId, this, downloadType);
				int flag = FileDownloader.getImpl().getStatus(downloadId, localPath);
				if (flag == FileDownloadStatus.paused) {
					showDownloadProgress((int) FileDownloader.getImpl().getSoFar(getDownloadId(appDetail)),
							(int) FileDownloader.getImpl().getTotal(getDownloadId(appDetail)));
				} else if (flag == FileDownloadStatus.progress || flag == FileDownloadStatus.pending
						|| flag == FileDownloadStatus.started || flag == FileDownloadStatus.connected) {
					updateMobileButton(3);
					long so = FileDownloader.getImpl().getSoFar(getDownloadId(appDetail));
					long to = FileDownloader.getImpl().getTotal(getDownloadId(appDetail));
					// Byte counts are narrowed to int before dividing; 3,000,000 of 12,000,000
					// gives 0.25 and 25 on the bar.
					int soFar = (int) so;
					int total = (int) to;
					float percent = 0;
					if (total != 0) {
						percent = ((float) soFar) / ((float) total);
						mobileProgress.setProgress((int) (percent * 100));
					}
					// A zero total leaves percent at 0, which shows the animated icon instead of
					// percentage text.
					if (percent == 0) {
						mobileButton.setImageResource(R.drawable.gif_download);
						mobileButton.setText("");
					} else {
						mobileButton.setImageDrawable(null);
						mobileButton.setText((int) (percent * 100) + "%+");
					}
					buttonTypeIcon.setImageResource(R.drawable.icon_mobile_small_blue);
				}
				// isExist caches the database answer on the detail. Null means not yet looked up,
				// so the database is checked once and the result stored; true shows the installed
				// look over any download display and re-tags with the passed type.
				if (appDetail.isExist() != null) {
					if (appDetail.isExist()) {
						mobileButton.setImageResource(R.drawable.icon_mobile_play);
						buttonTypeIcon.setImageResource(R.drawable.icon_mobile_small_white);
						mobileProgress.setProgress(100);
						mobileButton.setTag(type);
					}
				} else {
					if (isMobileInstalled()) {
						mobileButton.setImageResource(R.drawable.icon_mobile_play);
						buttonTypeIcon.setImageResource(R.drawable.icon_mobile_small_white);
						mobileProgress.setProgress(100);
						mobileButton.setTag(type);
						appDetail.setExist(true);
					} else {
						appDetail.setExist(false);
					}
				}

			}
		}
	}

	/**
	 * Same rule as localPath in bindDetail but taken from the argument; it depends on downloadDir,
	 * so it needs bindDetail to have run.
	 */
	private String getDownloadPath(AppDetail appDetail) {
		if (appDetail.getAppType() == 0) {
			return downloadDir + appDetail.getAppId() + ".apk";
		} else {
			return downloadDir + appDetail.getAppId() + ".zip";
		}
	}

	/**
	 * Mirrors the id rule used in bindDetail: URL-based when a URL exists, preference-stored
	 * otherwise, and 0 without smart info.
	 */
	private int getDownloadId(AppDetail detail) {
		if (detail.getSmartInfo() != null) {
			if (!CommonUtils2.isNullOrEmpty(detail.getSmartInfo().getApp_url())) {
				return FileDownloadUtils.generateId(detail.getSmartInfo().getApp_url(), getDownloadPath(detail));
			} else {
				return PrefsHelper.getPrefs(this).getInt("downloadId" + detail.getAppId(), 0);
			}
		} else {
			return 0;
		}
	}

	private void hideMobileScreenshots() {
		findViewById(R.id.divier_smartshot).setVisibility(View.GONE);
		mobileScreenshots.setVisibility(View.GONE);
	}

	private void showMobileScreenshots() {
		// Phone screenshots appear only when showType is not 0 and the first entry is present and
		// does not contain "NULL". Each becomes a 120x200 dp rounded thumbnail showing a
		// placeholder until the image loader fills it.
		if (showType != 0 && appDetail.getSmartShot() != null && !appDetail.getSmartShot().isEmpty()
				&& !((String) appDetail.getSmartShot().get(0)).contains("NULL")) {
			final ArrayList<String> shots = appDetail.getSmartShot();
			if (shots != null && shots.size() != 0) {
				findViewById(R.id.divier_smartshot).setVisibility(View.VISIBLE);
				mobileScreenshots.setVisibility(View.VISIBLE);
				for (int i = 0; i < shots.size(); i++) {
					int width = (int) DisplayUtils.dpToPx(this, 120);
					int height = (int) DisplayUtils.dpToPx(this, 200);
					int margin = (int) DisplayUtils.dpToPx(this, 12);
					int margin2 = (int) DisplayUtils.dpToPx(this, 15);

					RoundedImageView image = new RoundedImageView(this);
					image.setCornerRadius(8);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
					params.setMargins(0, margin2, margin, margin2);
					image.setLayoutParams(params);
					image.setScaleType(ImageView.ScaleType.CENTER_CROP);
					image.setImageDrawable(getResources().getDrawable(R.drawable.def_appcenter_screen_hot));
					if (!CommonUtils2.isNullOrEmpty(shots.get(i))) {
						ImageLoader.getInstance().displayImage(shots.get(i), image,
								HeadImageOptions.createOptions(R.drawable.def_appcenter_screen_hot));
					}
					// The anonymous listener can capture only a final variable, so the loop index
					// is copied; a tap opens ImagePagerActivity on this index with the full list.
					final int index = i;
					image.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(SoftDetailActivity.this, ImagePagerActivity.class);
							intent.putExtra("image_urls", shots);
							intent.putExtra("image_index", index);
							startActivity(intent);
						}
					});
					// Thumbnails are appended in list order.
					mobileScreenshots.addView(image);
				}
			} else {
				hideMobileScreenshots();
			}
		} else {
			hideMobileScreenshots();
		}
	}

	private void hideWatchScreenshots() {
		findViewById(R.id.tv_FWatch).setVisibility(View.GONE);
		findViewById(R.id.divier_watchshot).setVisibility(View.GONE);
		watchScreenshots.setVisibility(View.GONE);
	}

	private void showWatchScreenshots() {
		// Show type 2 hides the whole watch section, and show type 0 hides only its title view.
		// Thumbnails are 120x120 dp and have no tap handler.
		if (showType == 2) {
			hideWatchScreenshots();
		} else {
			if (showType == 0) {
				findViewById(R.id.tv_FWatch).setVisibility(View.GONE);
			}
			List<String> shots = appDetail.getWatchShot();
			if (shots != null && shots.size() != 0) {
				findViewById(R.id.divier_watchshot).setVisibility(View.VISIBLE);
				watchScreenshots.setVisibility(View.VISIBLE);

				for (int i = 0; i < shots.size(); i++) {
					int width = (int) DisplayUtils.dpToPx(this, 120);
					int height = (int) DisplayUtils.dpToPx(this, 120);
					int margin = (int) DisplayUtils.dpToPx(this, 12);
					int margin2 = (int) DisplayUtils.dpToPx(this, 15);

					RoundedImageView image = new RoundedImageView(this);
					image.setCornerRadius(8);
					image.setScaleType(ImageView.ScaleType.CENTER_CROP);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
					params.setMargins(0, margin2, margin, margin2);
					image.setLayoutParams(params);
					image.setImageDrawable(getResources().getDrawable(R.drawable.def_watch_appcenter_screen_hot));
					if (!CommonUtils2.isNullOrEmpty(shots.get(i))) {
						ImageLoader.getInstance().displayImage(shots.get(i), image,
								HeadImageOptions.createOptions(R.drawable.def_watch_appcenter_screen_hot));
					}
					watchScreenshots.addView(image);
				}
			} else {
				hideWatchScreenshots();
			}
		}
	}

	/**
	 * Shows a progress dialog for the request's lifetime; it is hidden before the parent's onEnd
	 * runs.
	 */
	private final class DetailResponseHandler extends AccountErrorListener {

		@Override
		public void onStart(AbstractRequest rq) {
			super.onStart(rq);
			showProgressDialog();
		}

		@Override
		public void onEnd(Response r) {
			hideProgressDialog();
			super.onEnd(r);
		}

		@Override
		public void onSuccess(Object t, Response r) {
			// Only the first app of the reply is used. An empty list keeps the current detail, and
			// bindDetail still runs, doing nothing if that detail is null. The parent's onSuccess
			// runs after binding.
			AppItemListRsp body = (AppItemListRsp) t;
			if (body != null) {
				if(body.getApps() != null && body.getApps().size() > 0 ){
					appDetail = (AppDetail) body.getApps().get(0);
					showType = ((AppDetail) body.getApps().get(0)).getShowType();
				}
				bindDetail();
			}
			super.onSuccess(body, r);
		}

		@Override
		public void onFailure(HttpException error, Response response) {
			super.onFailure(error, response);
			// The failure toast follows the parent's handling.
			showToast(R.string.loadDetail_fail);
		}

	}

	private void fetchDetail() {
		// Requests the item list for itemId with 0 and 20 as the remaining arguments; the handler
		// binds the first result.
		ApiRequests.fetchAppItemList(itemId, 0, 20,
				new DetailResponseHandler());
	}

	/**
	 * Sets the downloading look and notifies the app's listener with state 3, matching the new
	 * tag.
	 */
	@Override
	public void onPending(BaseDownloadTask task) {
		updateMobileButton(3);
		AppOperations.getInstance().notifyListener(appDetail.getAppId(), 3);
	}

	@Override
	public void onProgress(BaseDownloadTask task, int soFar, int total) {
		// The tag is forced to 3 so a click during the download takes the downloading branch; the
		// null check guards only this block.
		if (mobileButton != null) {
			if ((Integer) mobileButton.getTag() != 3) {
				mobileButton.setImageResource(R.drawable.gif_download);
				buttonTypeIcon.setImageResource(R.drawable.icon_mobile_small_blue);
				mobileButton.setTag(3);
			}
		}
		// Example: 512 of 2048 bytes gives 25 on the bar, the text "25%+", and 25 passed to the
		// app's registered listener in AppOperations.
		float percent = ((float) soFar) / ((float) total);
		mobileProgress.setProgress((int) (percent * 100));
		mobileButton.setImageDrawable(null);
		mobileButton.setText((int) (percent * 100) + "%+");
		AppOperations operations = AppOperations.getInstance();
		String id = appDetail.getAppId();
		int progress = (int) (percent * 100);
		if (operations.listeners != null && operations.listeners.containsKey(id)) {
			operations.listeners.get(id).onProgress(progress);
		}
	}

	@Override
	public void onPaused(BaseDownloadTask task, int soFar, int total) {
		showDownloadProgress(soFar, total);
	}

	/**
	 * Paused look: tag 4 and percentage text with a trailing minus. With a zero total only the
	 * icon and tag change. The app's registered listener receives onFinish.
	 */
	private void showDownloadProgress(int soFar, int total) {
		mobileButton.setImageResource(R.drawable.icon_downloading);
		buttonTypeIcon.setImageResource(R.drawable.icon_mobile_small_blue);
		mobileButton.setTag(4);
		float percent = 0;
		if (total != 0) {
			percent = ((float) soFar) / ((float) total);
			mobileProgress.setProgress((int) (percent * 100));
			mobileButton.setImageDrawable(null);
			mobileButton.setText((int) (percent * 100) + "%-");
		}
		AppOperations operations = AppOperations.getInstance();
		String id = appDetail.getAppId();
		if (operations.listeners != null && operations.listeners.containsKey(id)) {
			operations.listeners.get(id).onFinish();
		}
	}

	@Override
	public void onError(BaseDownloadTask task) {
		showToast(R.string.get_data_fail_retry);
		updateMobileButton(0);
		AppOperations.getInstance().notifyListener(appDetail.getAppId(), 0);
	}

	@Override
	public void onWarn(BaseDownloadTask task) {
		showToast(R.string.already_in_download);
	}

	@Override
	public void onStarted(BaseDownloadTask task) {
		mobileButton.setImageDrawable(null);
		mobileButton.setText("0%+");
		AppOperations operations = AppOperations.getInstance();
		String id = appDetail.getAppId();
		if (operations.listeners != null && operations.listeners.containsKey(id)) {
			operations.listeners.get(id).onDownloadStarted();
		}
	}

	@Override
	public void onCompleted(BaseDownloadTask task, int downloadType) {
		updateMobileButton(1);
		FWApplication.getInstance().getLocalAppDao()
				.saveLocalApp(appDetail, localPath, "common", Integer.toString(itemId));
		AppOperations.getInstance().notifyListener(appDetail.getAppId(), 1);
		ApiRequests.reportAppStat(appDetail.getAppId(), appDetail.getAppName(), downloadType);
		if (appDetail.getAppType() == 0) {
			PackageUtils.installApk(this, new File(localPath));
		}
	}

	@Override
	public void onAppMissing(String appId) {
		// Recomputes every action button from the current state.
		bindActions();
	}

	@Override
	public void onStateChanged(String appId, boolean isFreeDays) {
		AppOperations.getInstance().setPriceText(priceOrDateView, fromSource, appDetail);
		AppOperations operations = AppOperations.getInstance();
		String id = appDetail.getAppId();
		if (operations.listeners != null && operations.listeners.containsKey(id)) {
			operations.listeners.get(id).onError();
		}
	}

	@Override
	public void onAppMissingType(String appId, int currentPage) {
		if (currentPage == 3) {
			bindHeader();
			updatePriceButton(getPriceButtonType());
		} else if (currentPage == 1) {
			updatePriceButton(3);
		}
	}
	
}
