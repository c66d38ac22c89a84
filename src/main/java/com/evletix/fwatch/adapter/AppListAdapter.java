/*
 * Shows a list of app records as rows, each with a phone download button and a watch button, and
 * keeps both in step with download and install progress. getView reuses or builds a ViewHolder,
 * binds it to one AppDetail and records it in holderAppIds under that app's id. Download callbacks
 * carry an app id as the task tag, and dispatchStatus uses holderAppIds to find every row showing
 * that app and redraw its buttons. listMode selects the button set: modes 0 and 3 use the app's
 * showType, mode 1 shows watch subscription states and mode 2 shows renewal or expiry. Selection
 * mode, turned on with setSelection, makes a row tap toggle its checkbox instead.
 */
package com.evletix.fwatch.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.activity.BaseActivitySoft;
import com.evletix.fwatch.activity.SoftDetailActivity;
import com.evletix.fwatch.app.AppOperations;
import com.evletix.fwatch.app.DownloadCallback;
import com.evletix.fwatch.app.LocalAppDao;
import com.evletix.fwatch.app.MissingAppCallback;
import com.evletix.fwatch.data.AppDetail;
import com.evletix.fwatch.data.WatchID_AppID;
import com.evletix.fwatch.data.WatchInfoRsp;
import com.evletix.fwatch.data.api.AppItemListRsp;
import com.evletix.fwatch.http.ApiRequests;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.session.WatchManager;
import com.evletix.fwatch.util.AppUtils;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.FileUtils;
import com.evletix.fwatch.util.PackageUtils;
import com.evletix.fwatch.util.PrefsHelper;
import com.evletix.player.util.ToastUtil;
import com.evletix.fwatch.view.CaptionImageButton;
import com.evletix.fwatch.rs.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapter whose rows come from appList. It also serves as the MissingAppCallback handed to the
 * watch sync calls, which lets those calls refresh the watch buttons of the matching rows.
 */
public final class AppListAdapter extends BaseAdapter implements MissingAppCallback {
    /**
     * Backing list for the rows. It is null until the first updateList run, which is why getCount
     * treats null as zero rows.
     */
    public ArrayList<AppDetail> appList;
    Context context;
    /**
     * Set only by the two-argument constructor and zero otherwise. onStateChanged syncs an app to
     * a watch only when this is non-zero, and it is also the watch id placed in every
     * WatchID_AppID order.
     */
    private int watchUserId;
    /**
     * Part of the save directory and of the local database records. When it starts at zero,
     * getView adopts the first non-zero item id it finds on a bound app, and that value then holds
     * for every row bound afterwards.
     */
    private int itemId;
    /**
     * Passed unchanged to every downloadAppWithStats call. The two-argument constructor leaves it
     * null.
     */
    private String source;
    /**
     * Time of the last accepted row tap. It is shared by all rows, so a tap on one row can cause a
     * quick tap on another row to be ignored.
     */
    long lastClickTime;
    private final int clickIntervalMs = 1200; // 点击的间隔时间
    /**
     * When true, every row shows its checkbox, and a row tap toggles that checkbox without any
     * debounce.
     */
    private boolean selectMode;
    /**
     * Checked flags indexed by list position and supplied by the caller. A tap in selection mode
     * writes to index position, so the list must be at least as long as the rows.
     */
    private ArrayList<Boolean> checkedStates;
    /**
     * The Activity is held weakly so this adapter does not keep it alive. Callers that use it cast
     * the result to BaseActivitySoft.
     */
    private WeakReference<Activity> activityRef;

    /**
     * Maps each live row holder to the app id it currently shows. A recycled holder is put again
     * under the same key, so it always points at its latest app. Each dispatch and refresh loop
     * scans this map for matching ids.
     */
    public Map<ViewHolder, String> holderAppIds = new HashMap<>();

    /**
     * 0 and 3 lay rows out by showType, with 3 also making rows not clickable and showing the play
     * icon for a not-yet-downloaded app. 1 shows subscription states on the watch side and 2 shows
     * renewal or expiry text.
     */
    private int listMode;

    /**
     * Removes apps that cannot be shown from list in place and lowers appItemListRsp's total by
     * one for each removal. showType 0 needs watch info and, when watches are known, at least one
     * compatible watch. showType 1 is narrowed to 0 or 2 when only one info is present, or dropped
     * when both are absent. showType 2 needs smart info, and charge type 2 needs both infos.
     */
    public static void filterItems(ArrayList<AppDetail> list, AppItemListRsp appItemListRsp) {

        for (int i = 0; i < list.size(); i++) {

            // The watch list is read again on each pass. When it is null, the compatibility check
            // is skipped and only the info checks below apply.
            ArrayList<WatchInfoRsp> watches = WatchManager.getInstance().watches;

            // checkCompatibility returning 0 counts as compatible. One compatible watch among many
            // is enough to keep the app.
            if (list.get(i).getShowType().intValue() == 0 && watches != null) {
                boolean hasCompatibleWatch = false;
                for (int j = 0; j < watches.size(); j++) {
                    if (AppOperations.checkCompatibility(watches.get(j), list.get(i).getWatchInfo()) == 0) {
                        // 有兼容的手表
                        hasCompatibleWatch = true;
                        break;
                    }
                }
                if (!hasCompatibleWatch) {
                    // After a removal, i is decremented so the loop's i++ lands on the element
                    // that shifted into this index. For example, removing index 2 from five items
                    // lets the old index 3 be checked next as index 2.
                    list.remove(i);
                    if (appItemListRsp != null) {
                        appItemListRsp.setTotal(appItemListRsp.getTotal() - 1);
                    }
                    i--;
                    continue;
                }
            }

            // 去掉缺少对应信息的应用
            if (list.get(i).getShowType().intValue() == 0) {
                // Any showType 0 item that reaches this point without watch info is dropped,
                // whether or not watches were known.
                if (list.get(i).getWatchInfo() == null) {
                    list.remove(i);
                    if (appItemListRsp != null) {
                        appItemListRsp.setTotal(appItemListRsp.getTotal() - 1);
                    }
                    i--;
                }

            } else if (list.get(i).getShowType().intValue() == 1) {
                // 手机和APP没有一个兼容的话，remove掉
                if (list.get(i).getWatchInfo() == null && list.get(i).getSmartInfo() == null) {
                    // An app with neither watch nor smart info has nothing to show, so it is
                    // removed.
                    list.remove(i);
                    if (appItemListRsp != null) {
                        appItemListRsp.setTotal(appItemListRsp.getTotal() - 1);
                    }
                    i--;
                } else if (list.get(i).getWatchInfo() != null && list.get(i).getSmartInfo() == null) {
                    // Only watch info is present, so the app is reclassified as watch-only
                    // (showType 0). With both infos present it stays type 1.
                    list.get(i).setShowType(0);
                } else if (list.get(i).getSmartInfo() != null && list.get(i).getWatchInfo() == null) {
                    // Only smart info is present, so the app becomes phone-only (showType 2).
                    list.get(i).setShowType(2);
                }
            } else if (list.get(i).getShowType().intValue() == 2) {
                // A phone-only app needs smart info.
                if (list.get(i).getSmartInfo() == null) {
                    list.remove(i);
                    if (appItemListRsp != null) {
                        appItemListRsp.setTotal(appItemListRsp.getTotal() - 1);
                    }

                    i--;
                }
            }

            // 收费类型为2且SmartInfo或WatchInfo为空的过滤掉
            if (list != null && list.size() > 0 && i >= 0
                    && list.get(i).getCharge() == 2) {
                // The i >= 0 and size guards above keep this step from indexing -1 or an empty
                // list after the first element was removed.
                if (list.get(i).getWatchInfo() == null || list.get(i).getSmartInfo() == null) {
                    list.remove(i);
                    if (appItemListRsp != null) {
                        appItemListRsp.setTotal(appItemListRsp.getTotal() - 1);
                    }
                    i--;
                }
            }

        }
    }

    /**
     * The given context must be an Activity because it is cast here. mode becomes listMode and
     * item_id becomes the starting itemId.
     */
    public AppListAdapter(Context context, int mode, int item_id, String source)
    {
        listMode = mode;
        // The cast throws for a non-Activity context, and the cast to BaseActivitySoft in the
        // click and dispatch paths also expects that type.
        activityRef = new WeakReference<>((Activity) context); // 弱引用容器获取activity实例
        itemId = item_id;
        this.context = context;
        this.source = source;
    }

    /**
     * Constructor for a single watch user's list. It fixes listMode at 1 and itemId at 0, so the
     * item id is later adopted from the bound apps in getView.
     */
    public AppListAdapter(Context context, int watchUserId)
    {
        listMode = 1;
        activityRef = new WeakReference<>((Activity) context); // 弱引用容器获取activity实例
        this.watchUserId = watchUserId;
        itemId = 0;
        this.context = context;
    }

    /**
     * One row view together with its state. It receives FileDownloader callbacks through
     * DownloadCallback and AppOperations progress callbacks, and both update the row's mobile and
     * watch buttons.
     */
    public final class ViewHolder implements DownloadCallback, AppOperations.DownloadCallbacks {
        public AppDetail appDetail;
        View itemView;
        /**
         * Index of this row in appList, refreshed on every bind. Selection mode uses it to write
         * into checkedStates.
         */
        int position;
        /**
         * Directory ending in a separator, built in getView from the user directory and itemId.
         * getSavePath appends the file name to it, so it must be set before any path or download
         * id is asked for.
         */
        String saveDir;
        /**
         * Passed with every download call. It is 0 for a fresh download and 2 for an update, and
         * it keeps its last value for pause and resume.
         */
        public int watchStatus = 0;
        private ImageView coverView;
        private TextView nameView;
        private TextView sizeView;
        TextView buttonTypeView;
        private TextView waitView;
        private RatingBar ratingBar;
        private TextView priceView;
        ProgressBar mobileProgress;
        private ProgressBar watchProgress;
        public ImageButton watchButton;
        public RelativeLayout blueButtonLayout;
        public RelativeLayout pinkButtonLayout;
        CaptionImageButton mobileButton;
        ImageView mobileIcon;
        public CheckBox selectBox;

        /**
         * Inflates the row layout and caches its views. The holder is then stored as the view's
         * tag, which lets getView recover it from a recycled convertView.
         */
        public ViewHolder() {
            View view = AppUtils.inflateView(R.layout.listitem_app_detail);
            itemView = view;
            coverView = (ImageView) view.findViewById(R.id.iv_app_cover);
            nameView = (TextView) view.findViewById(R.id.tv_app_name);
            sizeView = (TextView) view.findViewById(R.id.tv_size_and_count);
            buttonTypeView = (TextView) view.findViewById(R.id.tv_local_app_buttontype);
            waitView = (TextView) view.findViewById(R.id.tv_local_app_buttontype_wait);
            ratingBar = (RatingBar) view.findViewById(R.id.rating_bar);
            priceView = (TextView) view.findViewById(R.id.tv_price_or_date);
            mobileProgress = (ProgressBar) view.findViewById(R.id.progress_download_mobile);
            watchProgress = (ProgressBar) view.findViewById(R.id.progress_download_watch);
            watchButton = ((ImageButton) view.findViewById(R.id.ib_cmd_watch));
            blueButtonLayout = (RelativeLayout) view.findViewById(R.id.btn_blue);
            pinkButtonLayout = (RelativeLayout) view.findViewById(R.id.btn_pink);
            mobileButton = (CaptionImageButton) view.findViewById(R.id.ib_cmd_mobile);
            mobileIcon = (ImageView) view.findViewById(R.id.iv_buttontype_small);
            selectBox = (CheckBox) view.findViewById(R.id.cb_select);
            // All three buttons share one listener, which switches on the view id.
            watchButton.setOnClickListener(clickListener);
            mobileButton.setOnClickListener(clickListener);
            buttonTypeView.setOnClickListener(clickListener);
            // In mode 3 the row itself takes no taps, though its buttons still do.
            if (listMode == 3) {
                itemView.setClickable(false);
            } else {
                itemView.setClickable(true);
            }
            // Outside selection mode, a tap on a phone app (appType 0) opens the detail screen. A
            // tap on any other type triggers the first visible button: the text button, then the
            // blue layout's mobile button, then the pink layout's watch button.
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 防止快速重复点击, 选择模式除外
                    long currentTime = System.currentTimeMillis();
                    long interval = currentTime - lastClickTime;
                    boolean fastClick;
                    // A tap less than 1200 ms after the last accepted one counts as fast and does
                    // not move lastClickTime. For example, with taps at T, T+500 and T+1300, the
                    // second is ignored and the third is accepted because it is measured from T.
                    if (0L < interval && interval < clickIntervalMs) {
                        fastClick = true;
                    } else {
                        lastClickTime = currentTime;
                        fastClick = false;
                    }
                    // Fast taps are dropped only outside selection mode, so checkboxes can be
                    // toggled quickly.
                    if (fastClick && !selectMode) {
                        return;
                    }

                    if (selectMode) {
                        // 编辑模式, 选择按钮事件
                        selectBox.toggle();
                        // Stores the checkbox result at this row's index so the state survives
                        // when the view is recycled.
                        if (selectBox.isChecked())
                            checkedStates.set(position, true);
                        else
                            checkedStates.set(position, false);
                    } else {
                        // 当为移动端app
                        if (appDetail.getAppType() == 0) {
                            // Extras passed to the detail screen: the list mode, the app id, the
                            // watch user and the item id.
                            Intent intent = new Intent(context, SoftDetailActivity.class);
                            intent.putExtra("from", listMode);
                            intent.putExtra("appid", appDetail.getAppId());
                            intent.putExtra("watchUserId", watchUserId);
                            intent.putExtra("item_id", itemId);

                            // 追加监听器
                            AppOperations operations = AppOperations.getInstance();
                            String appId = appDetail.getAppId();
                            if (operations.listeners == null) {
                                operations.listeners = new HashMap<>();
                            }
                            // Registers this holder in AppOperations' listener map under the app
                            // id and makes this app the current one there. This runs before the
                            // detail screen starts.
                            operations.listeners.put(appId, ViewHolder.this);
                            AppOperations.getInstance().appDetail = appDetail;
                            context.startActivity(intent);
                        } else {
                            // 否则触发当前可见的按钮
                            if (buttonTypeView.getVisibility() == View.VISIBLE) {
                                // performClick sends the tap through clickListener, just as if the
                                // button itself had been tapped.
                                buttonTypeView.performClick();
                            } else if (blueButtonLayout.getVisibility() == View.VISIBLE) {
                                mobileButton.performClick();
                            } else if (pinkButtonLayout.getVisibility() == View.VISIBLE) {
                                watchButton.performClick();
                            }
                        }

                    }


                }
            });
            // getView reads this tag back to reuse the holder.
            itemView.setTag(this);
        }

        /**
         * Applies one download event to every row whose app id equals the task tag. This covers
         * duplicates of the same app and recycled rows. Codes: -4 warn toast, -3 completed, -2
         * paused, -1 error, 1 pending, 3 progress, 6 started, 100 full refresh.
         */
        private void dispatchStatus(int i, int soFarBytes, int totalBytes, String url) {
            for (Map.Entry<ViewHolder, String> entry : holderAppIds.entrySet()) {
                ViewHolder holder = entry.getKey();
                String appId = entry.getValue();
                // Rows showing other apps are skipped.
                if (holder != null && appId.equals(url)) {
                    // For codes -4 and -1 the Activity must still be alive, because the weak
                    // reference is dereferenced without a check.
                    BaseActivitySoft activity = (BaseActivitySoft) activityRef.get();
                    ViewHolder v = holder;
                    switch (i) {
                        case -4:
                            activity.showToast(R.string.already_in_download);
                            break;
                        case -3:
                            // On completion the mobile button switches to open or install (state
                            // 1).
                            v.setMobileButton(1);
                            break;
                        case -2:
                            v.showDownloadProgress(soFarBytes, totalBytes);
                            break;
                        // On error, a running "+" suffix is changed to a paused "-" suffix and the
                        // tag goes back to 0. The next tap then takes the fresh-download branch.
                        case -1: {
                            activity.showToast(R.string.get_data_fail_retry);
                            String text = v.mobileButton.getText();
                            if (!CommonUtils2.isNullOrEmpty(text)) {
                                v.mobileButton.setText(text.replace("+", "-"));
                            }
                            v.mobileButton.setTag(0);
                            break;
                        }
                        case 1:
                            v.setMobileButton(3);
                            break;
                        // The switch to the downloading look and tag 3 happens only on the first
                        // progress event. Later events only update the numbers.
                        case 3: {
                            if (v.mobileButton != null && ((Integer) v.mobileButton.getTag()) != 3) {
                                v.mobileButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gif_download));
                                v.mobileIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_mobile_small_blue));
                                v.mobileButton.setTag(3);
                            }
                            // For example, 3,000,000 of 12,000,000 bytes gives 0.25, so the bar is
                            // set to 25 and the label reads "25%+".
                            float progress = (soFarBytes + 0.0f) / totalBytes;
                            Log.i("MyFileDownload", url + "-" + progress);
                            v.mobileProgress.setProgress((int) (progress * 100));
                            v.mobileButton.setImageDrawable(null);
                            v.mobileButton.setText((int) (progress * 100) + "%+");
                            break;
                        }
                        // On start the label shows the zero-rate string with the running "+"
                        // suffix.
                        case 6: {
                            v.mobileButton.setImageDrawable(null);
                            String text = context.getResources().getString(R.string.zero_rate);
                            v.mobileButton.setText(text + "+");
                            break;
                        }
                        // Full refresh of price text and buttons from the current list entry for
                        // that app id.
                        case 100:
                            AppOperations.getInstance().setPriceText(v.priceView, listMode, findAppById(url));
                            v.updateButtons(findAppById(url));
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Maps buttonType and charge to a setWatchButton state. buttonType 0 gives 0. buttonType 1
         * gives 5 for charge 1, and for charge 2 gives 4 if the watch info is near its deadline
         * and 1 otherwise. buttonType 2 gives 2, or 1 when charge is 2. Every other combination
         * gives 3.
         */
        public int getButtonState(AppDetail appDetail) {
            int state = 1;
            if (appDetail.getButtonType() == 0) {
                state = 0;
            } else {
                if (appDetail.getButtonType() == 1) {
                    if (appDetail.getCharge() == 1) {
                        return 5;
                    }
                    if (appDetail.getCharge() == 2) {
                        if (appDetail.getWatchInfo().isNear_deadline()) {
                            state = 4;
                        }
                        return state;
                    }
                } else if (appDetail.getButtonType() == 2) {
                    if (appDetail.getCharge() != 2) {
                        state = 2;
                    }
                    return state;
                }
                state = 3;
            }
            return state;
        }

        /**
         * A smart-info app with a URL gets the id FileDownloader derives from that URL and the
         * save path. Without a URL, the id stored in preferences under "downloadId" plus the app
         * id is used, defaulting to 0. No smart info also gives 0, which getView treats as no
         * download to restore.
         */
        public int getDownloadId(AppDetail appDetail) {
            if (appDetail.getSmartInfo() != null && !CommonUtils2.isNullOrEmpty(appDetail.getSmartInfo().getApp_url())) {
                return FileDownloadUtils.generateId(appDetail.getSmartInfo().getApp_url(), getSavePath(appDetail));
            } else if (appDetail.getSmartInfo() != null) {
                return PrefsHelper.getPrefs(context).getInt("downloadId" + appDetail.getAppId(), 0);
            }
            return 0;
        }


        /**
         * Draws the paused state and sets tag 4, so the next tap resumes. When the total is 0 the
         * percentage text is skipped and the downloading icon stays.
         */
        final void showDownloadProgress(int soFarBytes, int totalBytes) {
            mobileButton.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_downloading));
            mobileIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_mobile_small_blue));
            mobileButton.setTag(4);
            if (totalBytes != 0) {
                float progress = (soFarBytes + 0.0f) / totalBytes;
                mobileProgress.setProgress((int) (progress * 100));
                mobileButton.setImageDrawable(null);
                // The "-" suffix marks a paused download, unlike the "+" used while running.
                mobileButton.setText((int) (progress * 100) + "%-");
            }
        }


        /**
         * The FileDownloader callbacks below pass no view work of their own. Each one forwards a
         * status code and the task tag to dispatchStatus, so every row showing the app is updated.
         */
        @Override
        public void onStarted(BaseDownloadTask baseDownloadTask) {
            dispatchStatus(6, 0, 0, (String) baseDownloadTask.getTag());
        }

        @Override
        public void onPending(BaseDownloadTask baseDownloadTask) {
            dispatchStatus(1, baseDownloadTask.getSoFarBytes(),
                    baseDownloadTask.getTotalBytes(), (String) baseDownloadTask.getTag());
        }

        @Override
        public void onProgress(BaseDownloadTask baseDownloadTask, int soFarBytes, int totalBytes) {
            dispatchStatus(3, soFarBytes, totalBytes, (String) baseDownloadTask.getTag());
        }

        @Override
        public void onPaused(BaseDownloadTask baseDownloadTask, int soFarBytes, int totalBytes) {
            dispatchStatus(-2, soFarBytes, totalBytes, (String) baseDownloadTask.getTag());
        }

        /**
         * After the button update, the finished download is recorded in the local database under
         * "common" and the item id. The app is then marked present and the stat is reported, and a
         * phone app's APK is handed to the installer.
         */
        @Override
        public void onCompleted(BaseDownloadTask baseDownloadTask, int networktype) {
            dispatchStatus(-3, 0, 0, (String) baseDownloadTask.getTag());
            AppDetail detail = findAppById((String) baseDownloadTask.getTag());
            if (detail != null) {
                String path = detail.getPath();
                // 将下载记录录入数据库
                FWApplication.getInstance().getLocalAppDao().saveLocalApp(detail, path, "common", Integer.toString(itemId));
                // Caching presence here lets getMobileState and getView show open or install
                // without a database lookup.
                detail.setExist(true);
                // app下载成功统计
                ApiRequests.reportAppStat(detail.getAppId(), detail.getAppName(), networktype);
                // Only phone apps (appType 0) are installed. Other types stay as saved files.
                if (detail.getAppType() == 0) {
                    PackageUtils.installApk(context, new File(detail.getPath()));
                }
            }

        }

        @Override
        public void onError(BaseDownloadTask baseDownloadTask) {
            dispatchStatus(-1, 0, 0, (String) baseDownloadTask.getTag());
        }

        @Override
        public void onWarn(BaseDownloadTask baseDownloadTask) {
            dispatchStatus(-4, 0, 0, (String) baseDownloadTask.getTag());
        }


        /**
         * 各按钮的onclick事件
         */
        View.OnClickListener clickListener = new View.OnClickListener() {
            // Click handling for the text, watch and mobile buttons. Mobile button taps branch on
            // the button's tag, which setMobileButton and the progress paths keep current.
            @Override
            public void onClick(View v) {
                BaseActivitySoft activity = (BaseActivitySoft) activityRef.get();
                switch (v.getId()) {
                    // In mode 1, a charge-2 app with smart info near its deadline is downloaded
                    // directly. If the smart deadline is later than the watch deadline, an order
                    // with command 3 is sent instead. Otherwise it downloads, and every other case
                    // in mode 1 downloads with false. Other modes go through downloadAppWithStats
                    // with type 0.
                    case R.id.tv_local_app_buttontype: {
                        if (listMode == 1) {
                            if (appDetail.getSmartInfo() != null && appDetail.getCharge() == 2) {
                                if (appDetail.getSmartInfo().isNear_deadline()) {
                                    AppOperations.getInstance().startDownload(context, appDetail, getDownloadId(appDetail),
                                            getSavePath(appDetail), ViewHolder.this, watchStatus, true);
                                    break;
                                }
                                // compareTo on the two month deadlines: a positive result means
                                // the smart deadline sorts after the watch deadline.
                                if (appDetail.getSmartInfo().getMonth_deadline()
                                        .compareTo(appDetail.getWatchInfo().getMonth_deadline()) > 0) {
                                    ArrayList<WatchID_AppID> list = new ArrayList<WatchID_AppID>();
                                    list.add(new WatchID_AppID(watchUserId, appDetail.getAppId()));
                                    orderApp(activity, list, 3, appDetail);
                                    break;
                                }
                                AppOperations.getInstance().startDownload(context, appDetail, getDownloadId(appDetail),
                                        getSavePath(appDetail), ViewHolder.this, watchStatus, true);
                                break;
                            }
                            AppOperations.getInstance().startDownload(context, appDetail, getDownloadId(appDetail),
                                    getSavePath(appDetail), ViewHolder.this, watchStatus, false);
                            break;
                        }
                        AppOperations.getInstance().downloadAppWithStats(context, appDetail, 0,
                                getDownloadId(appDetail), getSavePath(appDetail), ViewHolder.this, watchStatus, source);
                        break;
                    }

                    case R.id.ib_cmd_watch: { // 检测是否有关联的手表
                        // Tag 0 is set by setWatchState for an incompatible app. The toast differs
                        // depending on whether any watch is bound.
                        if (watchButton.getTag() != null && ((Integer) watchButton.getTag()) == 0) {
                            if (WatchManager.getInstance().watches != null && WatchManager.getInstance().watches.size() > 0) {
                                ToastUtil.showResource(context, R.string.not_support); // 已绑定手表但不兼容
                            } else {
                                ToastUtil.showResource(context, R.string.pls_bind_watch);
                            }
                            break;
                        }

                        Integer tag = (Integer) watchButton.getTag();
                        // Tag 2 comes from setWatchButton(0) and sends an order with command 1 for
                        // this watch user. Other tags start a download.
                        if (tag != null && tag == 2) {
                            ArrayList<WatchID_AppID> list = new ArrayList<WatchID_AppID>();
                            list.add(new WatchID_AppID(watchUserId, appDetail.getAppId()));
                            orderApp(activity, list, 1, appDetail);

                        } else {
                            // Charged apps download through downloadAppWithStats with type 1. Free
                            // apps (charge 0) use startMiguDownload.
                            if (appDetail.getCharge() != 0) {

                                AppOperations.getInstance().downloadAppWithStats(context, appDetail, 1,
                                        getDownloadId(appDetail), getSavePath(appDetail), ViewHolder.this, watchStatus, source);

                            } else {
                                AppOperations.getInstance().startMiguDownload(activity, appDetail);
                            }
                        }
                        break;
                    }


                    case R.id.ib_cmd_mobile:

                        if (appDetail != null) {
                            // Tag values: 0 download, 1 open or install, 2 update, 3 downloading,
                            // 4 paused. The tag must be an Integer, because the unboxing fails on
                            // null.
                            switch (((Integer) v.getTag())) {

                                case 0: // 下载
                                    watchStatus = 0;

                                    // A charged app with no smart URL goes through
                                    // downloadAppWithStats. Any other app resumes or starts the
                                    // FileDownloader task directly.
                                    if (appDetail.getCharge() != 0 && CommonUtils2.isNullOrEmpty(appDetail.getSmartInfo().getApp_url())) {

                                        AppOperations.getInstance().downloadAppWithStats(context, appDetail, 2,
                                                getDownloadId(appDetail),
                                                getSavePath(appDetail),
                                                ViewHolder.this, watchStatus, source);

                                    } else {
                                        AppOperations.getInstance().resumeOrStartDownload(appDetail, getDownloadId(appDetail),
                                                getSavePath(appDetail),
                                                ViewHolder.this, 0);
                                    }
                                    break;

                                case 1: // 打开或安装
                                    // For phone apps, AppOperations.isInstalled is checked again
                                    // against the package manager. A stale record puts the button
                                    // back to download. Failing that, a saved APK is installed, or
                                    // a toast is shown and the button is reset.
                                    if (appDetail.getAppType() == 0) {
                                        if (AppOperations.isInstalled(context, appDetail)) {
                                            if (!PackageUtils.isPackageInstalled(context, appDetail.getSmartInfo().getPackage_name())) {
                                                setMobileButton(0);
                                            } else {
                                                AppOperations.getInstance().openApp(context, appDetail, AppListAdapter.this);
                                            }
                                            break;
                                        }
                                        if (FileUtils.fileExists(getSavePath(appDetail))) {
                                            PackageUtils.installApk(context, new File(getSavePath(appDetail)));
                                            break;
                                        }
                                        ToastUtil.showResource(context, R.string.not_exist_resource);
                                        setMobileButton(0);
                                        break;
                                    }
                                    // Non-phone app types are always handed to openApp.
                                    AppOperations.getInstance().openApp(context, appDetail, AppListAdapter.this);
                                    break;

                                case 2: // 更新
                                    // Update uses the same download path as case 0 but marks
                                    // watchStatus as 2.
                                    watchStatus = 2;
                                    if (appDetail.getCharge() != 0 && CommonUtils2.isNullOrEmpty(appDetail.getSmartInfo().getApp_url())) {

                                        AppOperations.getInstance().downloadAppWithStats(context, appDetail, 2,
                                                getDownloadId(appDetail),
                                                getSavePath(appDetail),
                                                ViewHolder.this, watchStatus, source);

                                    } else {
                                        AppOperations.getInstance().resumeOrStartDownload(appDetail, getDownloadId(appDetail),
                                                getSavePath(appDetail),
                                                ViewHolder.this, 2);
                                    }
                                    break;

                                // Cases 3 and 4 make the same call. resumeOrStartDownload picks
                                // pause or resume from the task's own state.
                                case 3: // 正在下载, 再次点击就要暂停了
                                    AppOperations.getInstance().resumeOrStartDownload(appDetail, getDownloadId(appDetail),
                                            getSavePath(appDetail), ViewHolder.this, watchStatus);
                                    break;
                                case 4: // 处于暂停状态, 再次点击就要开始了
                                    AppOperations.getInstance().resumeOrStartDownload(appDetail, getDownloadId(appDetail),
                                            getSavePath(appDetail), ViewHolder.this, watchStatus);
                                    break;
                                default:
                                    break;
                            }
                        }

                        break;
                    default:
                        break;
                }

            }
        };

        /**
         * Presence is decided by the local app database, not by a check on the file system.
         */
        final boolean hasLocalFile() {
            return LocalAppDao.isAppInLocalDb(appDetail.getAppId());
        }

        /**
         * 1 when the app is compatible with a watch, 0 otherwise, for use with setWatchState.
         */
        private int getLocalStatus() {
            boolean compatible = AppOperations.isCompatibleWithWatch(appDetail);
            return !compatible ? 0 : 1;
        }

        /**
         * Modes 1 and 2 read this.appDetail. Modes 0 and 3 read the argument's showType: 0 shows
         * the watch button only, 1 both buttons and 2 the mobile button only. Any other mode
         * changes nothing.
         */
        public void updateButtons(AppDetail appDetail) {
            if (listMode != 0 && listMode != 3) {
                if (listMode == 1) {
                    blueButtonLayout.setVisibility(View.GONE);
                    setWatchButton(getButtonState(this.appDetail));
                } else {
                    if (listMode == 2) {
                        buttonTypeView.setVisibility(View.VISIBLE);
                        blueButtonLayout.setVisibility(View.GONE);
                        pinkButtonLayout.setVisibility(View.GONE);
                        // A null near-deadline flag counts as not expired. The blue renew label
                        // shows unless the flag is true, in which case the red expired label
                        // shows.
                        boolean notExpired = (this.appDetail.getSmartInfo().isNear_deadline() == null) ? true : !this.appDetail.getSmartInfo().isNear_deadline();
                        switch (notExpired ? 1 : 0) {
                            case 1:
                                buttonTypeView.setBackgroundResource(R.drawable.textview_softlist_blue);
                                buttonTypeView.setText("续费");
                                buttonTypeView.setTextColor(context.getResources().getColor(R.color.titlebg));
                                return;
                            default:
                                buttonTypeView.setBackgroundResource(R.drawable.textview_softlist_red);
                                buttonTypeView.setText("过期");
                                buttonTypeView.setTextColor(context.getResources().getColor(R.color.red));
                                return;
                        }
                    }
                }
            } else if (appDetail.getShowType().intValue() == 0) {
                // Watch-only app: the watch button is colored by compatibility and the mobile
                // button is hidden.
                setWatchState(getLocalStatus());
                blueButtonLayout.setVisibility(View.GONE);
                pinkButtonLayout.setVisibility(View.VISIBLE);
            } else if (appDetail.getShowType().intValue() == 1) {
                setMobileButton(getMobileState());
                setWatchState(getLocalStatus());
                blueButtonLayout.setVisibility(View.VISIBLE);
                pinkButtonLayout.setVisibility(View.VISIBLE);
            } else if (appDetail.getShowType().intValue() == 2) {
                setMobileButton(getMobileState());
                pinkButtonLayout.setVisibility(View.GONE);
                blueButtonLayout.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Sets the mobile button's look for states 0 to 3 and always stores the status as the tag.
         * The click handler depends on that tag, even for an unknown status that leaves the look
         * unchanged.
         */
        public void setMobileButton(int status) {
            switch (status) {
                case 0:
                    if (listMode == 3) {

                        mobileButton.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_mobile_play));
                        mobileIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_mobile_small_white));
                        mobileButton.setText("");
                        mobileProgress.setProgress(100);

                    } else {


                        mobileButton.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_mobile));
                        mobileIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_download));
                        mobileButton.setText("");
                        mobileProgress.setProgress(100);
                    }

                    break;
                case 1:
                    mobileButton.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_mobile_play));
                    mobileIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_mobile_small_white));
                    mobileButton.setText("");
                    mobileProgress.setProgress(100);
                    break;
                case 2:

                    mobileButton.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_mobile_update));
                    mobileIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_mobile_small_white));
                    mobileButton.setText("");
                    mobileProgress.setProgress(100);
                    break;

                case 3:
                    mobileButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gif_download));
                    mobileIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_mobile_small_blue));
                    mobileButton.setImageDrawable(null);
                    String text = context.getResources().getString(R.string.zero_rate);
                    mobileButton.setText(text + "+");
                    mobileProgress.setProgress(0);

                    break;
                default:
                    break;
            }
            // The tag is written after every switch case, so it always matches the last status
            // requested.
            mobileButton.setTag(status);
        }

        /**
         * Draws a watch-side state from getButtonState. 0 shows the pink update button with tag 2.
         * 1 shows blue renew text and 4 red expired text. 2 hides all three views and 3 shows only
         * the wait view. 5 shows buy for charge 1 or 2.
         */
        public void setWatchButton(int status) {
            switch (status) {
                case 0:
                    watchButton.setBackgroundResource(R.drawable.half_round_rectangle_left_pink);
                    watchProgress.setProgressDrawable(context.getResources().getDrawable(R.drawable.progressbar_download_pink));
                    pinkButtonLayout.setVisibility(View.VISIBLE);
                    waitView.setVisibility(View.GONE);
                    buttonTypeView.setVisibility(View.GONE);
                    watchButton.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_watch_update));
                    watchButton.setTag(2);
                    break;
                case 1:
                    pinkButtonLayout.setVisibility(View.GONE);
                    waitView.setVisibility(View.GONE);
                    buttonTypeView.setVisibility(View.VISIBLE);
                    buttonTypeView.setBackgroundResource(R.drawable.textview_softlist_blue);
                    buttonTypeView.setText("续费");
                    buttonTypeView.setTextColor(context.getResources().getColor(R.color.titlebg));
                    break;
                case 2:
                    pinkButtonLayout.setVisibility(View.GONE);
                    waitView.setVisibility(View.GONE);
                    buttonTypeView.setVisibility(View.GONE);
                    break;
                case 3:
                    pinkButtonLayout.setVisibility(View.GONE);
                    waitView.setVisibility(View.VISIBLE);
                    buttonTypeView.setVisibility(View.GONE);
                    break;
                case 4:
                    pinkButtonLayout.setVisibility(View.GONE);
                    waitView.setVisibility(View.GONE);
                    buttonTypeView.setVisibility(View.VISIBLE);
                    buttonTypeView.setBackgroundResource(R.drawable.textview_softlist_red);
                    buttonTypeView.setText("过期");
                    buttonTypeView.setTextColor(context.getResources().getColor(R.color.red));
                    break;
                case 5:
                    pinkButtonLayout.setVisibility(View.GONE);
                    waitView.setVisibility(View.GONE);
                    buttonTypeView.setVisibility(View.VISIBLE);
                    buttonTypeView.setBackgroundResource(R.drawable.textview_softlist_blue);
                    if (appDetail.getCharge() == 1) {
                        buttonTypeView.setText(context.getResources().getString(R.string.buy));
                        break;
                    }
                    if (appDetail.getCharge() == 2) {
                        buttonTypeView.setText(context.getResources().getString(R.string.buy));
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * 0 gives a gray, incompatible look with tag 0. 1 gives a pink, compatible look with tag
         * 1. The watch click handler reads these tags.
         */
        private void setWatchState(int status) {
            switch (status) {
                case 0:
                    watchButton.setBackgroundResource(R.drawable.half_round_rectangle_left_gray);
                    watchButton.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_watch_gray));
                    watchProgress.setProgressDrawable(context.getResources().getDrawable(R.drawable.progressbar_download_gray));
                    watchButton.setTag(0);
                    break;
                case 1:
                    watchButton.setBackgroundResource(R.drawable.half_round_rectangle_left_pink);
                    watchButton.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_watch));
                    watchProgress.setProgressDrawable(context.getResources().getDrawable(R.drawable.progressbar_download_pink));
                    watchButton.setTag(1);
                    break;
                default:
                    break;
            }
        }

        /**
         * Phone apps return 2 when the server version is above the installed versionCode, 1 when
         * installed and 0 otherwise. Other types use the cached presence flag. When that flag is
         * null, the local database is checked and the answer is cached on the app.
         */
        private int getMobileState() {
            boolean z;
            boolean z2 = false;
            switch (appDetail.getAppType()) {
                case 0:
                    if (AppOperations.isInstalled(context, appDetail)) {
                        // For example, a server version of 12 against installed versionCode 10
                        // gives 2, the update state.
                        if (appDetail.getSmartInfo().getVersion() > PackageUtils.getPackageInfo(context, appDetail.getSmartInfo()
                                .getPackage_name()).versionCode) {
                            z = true;
                        } else {
                            z = false;
                        }
                        if (z) {
                            return 2;
                        }
                        return 1;
                    }
                    return 0;
                default:
                    if (appDetail.isExist() != null) {
                        if (appDetail.isExist()) {
                            z2 = true;
                        }
                    } else if (hasLocalFile()) {
                        // In mode 0 the local record is also refreshed with this app and item id
                        // when it is found.
                        if (listMode == 0) {
                            FWApplication.getInstance().getLocalAppDao().updateLocalApp(appDetail, "common", Integer.toString(itemId));
                        }
                        appDetail.setExist(true);
                        z2 = true;
                    } else {
                        appDetail.setExist(false);
                    }
                    if (z2) {
                        return 1;
                    }
                    return 0;
            }
        }


        @Override
        public void onDownloadStarted() {
            mobileButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gif_download));
        }

        /**
         * Same display as dispatchStatus code 3, but the percentage arrives already computed. For
         * example, 40 gives "40%+" and a bar of 40.
         */
        @Override
        public void onProgress(int progress) {
            if (mobileButton != null && ((Integer) mobileButton.getTag()) != 3) {
                mobileIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_mobile_small_blue));
                mobileButton.setTag(3);
            }
            mobileButton.setImageDrawable(null);
            mobileButton.setText(progress + "%+");
            mobileProgress.setProgress(progress);
        }

        @Override
        public void onFinish() {
            mobileButton.setTag(4);
            // Tag 4 marks the download as paused. A label such as "40%+" has its last character
            // swapped, giving "40%-". Labels of two characters or fewer are left alone.
            if (mobileButton.getText().length() > 2) {
                String buttonText = mobileButton.getText();
                String text = buttonText.substring(0, buttonText.length() - 1) + "-";
                mobileButton.setText(text);
            }

        }

        /**
         * Only the price text is refreshed. The button state is left as it was.
         */
        @Override
        public void onError() {

            AppOperations.getInstance().setPriceText(priceView, listMode, appDetail);
        }

        /**
         * Refreshes every row showing the app. When package info is present and this list belongs
         * to a watch user, it also orders the app onto that watch with command 3.
         */
        @Override
        public void onStateChanged(String appId, boolean hasPackageInfo) {
            dispatchStatus(100, 0, 0, appId);
            // watchUserId is zero unless the two-argument constructor was used, so other lists
            // skip the sync.
            if (hasPackageInfo && watchUserId != 0) {// 同步应用到对应手表
                ArrayList<WatchID_AppID> list = new ArrayList<WatchID_AppID>();
                list.add(new WatchID_AppID(watchUserId, findAppById(appId).getAppId()));
                BaseActivitySoft activity = (BaseActivitySoft) activityRef.get();
                orderApp(activity, list, 3, findAppById(appId));
            }

        }

        /**
         * The paused value is used directly as a mobile button state and tag.
         */
        @Override
        public void onPaused(int wintype) {
            setMobileButton(wintype);
        }

        /**
         * Linear search of appList. It returns the first match or null, and appId must be
         * non-null.
         */
        final AppDetail findAppById(String appId) {
            AppDetail detail = null;
            for (int i = 0; i < appList.size(); i++) {
                if (appId.equals(appList.get(i).getAppId())) {
                    // Also stamps the computed save path on the matching entry, using this
                    // holder's saveDir.
                    appList.get(i).setPath(getSavePath(appList.get(i)));

                    detail = appList.get(i);
                    break;
                }
            }

            return detail;
        }

        /**
         * Phone apps are saved as appId.apk and other types as appId.zip under saveDir. For
         * example, saveDir "d/12/" and id "A7" give "d/12/A7.apk".
         */
        final String getSavePath(AppDetail appDetail) {

            return appDetail.getAppType() == 0 ? (saveDir + appDetail.getAppId() + ".apk") : (saveDir + appDetail.getAppId() + ".zip");

        }

        /**
         * Fills in the static row content: icon through Glide when a URL exists, name, rating,
         * price and download count.
         */
        public void bindView() {
            if (!CommonUtils2.isNullOrEmpty(appDetail.getIconUrl())) {
                String iconUrl = appDetail.getIconUrl();
                Glide.with(context).load(iconUrl).centerCrop().crossFade().into(coverView);
            }
            nameView.setText(appDetail.getAppName());
            ratingBar.setRating(appDetail.getMark());
            AppOperations.getInstance().setPriceText(priceView, listMode, appDetail);
            // With neither info there is no size or count to show, so that view is hidden.
            if (appDetail.getWatchInfo() == null && appDetail.getSmartInfo() == null) {
                sizeView.setVisibility(View.GONE);
            } else {
                AppOperations.getInstance().setDownloadCountText(sizeView, appDetail.getShowType().intValue(), appDetail);
            }
        }
    }

    /**
     * Passes this adapter to syncWatchApps as the MissingAppCallback. cmd is 1 from the watch
     * button and 3 from renewals and post-install syncs.
     */
    public void orderApp(BaseActivitySoft activity, ArrayList<WatchID_AppID> list, int cmd, AppDetail appDetail) {
        AppOperations.getInstance().syncWatchApps(activity, list, cmd, appDetail, this);
    }

    /**
     * Redraws the buttons of every row showing the given app, using the current list entry.
     */
    @Override
    public void onAppMissing(String appId) {
        for (Map.Entry<ViewHolder, String> entry : holderAppIds.entrySet()) {
            ViewHolder holder = entry.getKey();
            String id = entry.getValue();
            if (holder != null && id.equals(appId)) {
                holder.updateButtons(holder.findAppById(appId));
            }
        }
    }

    /**
     * For every row showing the app: missType 3 rebinds the row and recomputes the watch button,
     * missType 1 shows the wait view (state 3), and any other value does nothing.
     */
    @Override
    public void onAppMissingType(String appId, int missType) {
        for (Map.Entry<ViewHolder, String> entry : holderAppIds.entrySet()) {
            ViewHolder holder = entry.getKey();
            String id = entry.getValue();
            if (holder != null) {
                if (id.equals(appId)) {
                    switch (missType) {
                        case 3:
                            holder.bindView();
                            holder.setWatchButton(holder.getButtonState(holder.findAppById(appId)));
                            break;
                        case 1:
                            holder.setWatchButton(3);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs on the UI thread, so the context must be an Activity. clear empties the current rows
     * first. In mode 0 nothing is filtered or added unless a response object is given. Otherwise
     * filterItems edits the caller's list and total before the rows are appended.
     */
    public void updateList(final ArrayList<AppDetail> list, final boolean clear, final AppItemListRsp appItemListRsp) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 将数据清空
                if (clear && appList != null) {
                    // appList is created lazily here on first use and only ever cleared
                    // afterwards, never replaced.
                    appList.clear();
                } else if (appList == null) {
                    appList = new ArrayList<AppDetail>();
                }
                // listMode为0且没有响应数据时不添加
                if (listMode != 0 || appItemListRsp != null) {
                    // Filtering happens before addAll, so removed items never reach appList.
                    filterItems(list, appItemListRsp);
                    if (list != null)
                        appList.addAll(list);
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Assumes updateList has run, because appList is null before that.
     */
    @Override
    public Object getItem(int position) {
        return appList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0. Item ids are not used to tell rows apart.
        return 0;
    }

    /**
     * Reuses the holder stored in the row's tag, applies selection state and binds the app at
     * position. It also works out the save directory, draws the buttons and, if a download id
     * exists, restores the live download state from FileDownloader.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new holder is built only for a fresh view. Recycled views bring their holder back
        // through the tag.
        if (convertView == null) {
            holder = new ViewHolder();
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Checkbox state is restored only when the caller's list covers this position.
        if (checkedStates != null && checkedStates.size() > position) {
            holder.selectBox.setChecked(checkedStates.get(position));
        }
        if (selectMode) {
            holder.selectBox.setVisibility(View.VISIBLE);
        } else {
            holder.selectBox.setVisibility(View.GONE);
        }
        if (appList.size() > position) {
            AppDetail appDetail = appList.get(position);
            // put replaces any earlier app id for a recycled holder, so dispatches reach only the
            // app it now shows.
            holderAppIds.put(holder, appDetail.getAppId());
            holder.appDetail = appDetail;
            holder.position = position;
            final AppDetail appDetail1 = holder.appDetail;
            // The first bound app with a non-empty item id other than "0" fixes itemId for the
            // adapter. In mode 0 the adapter's itemId is written onto each app instead.
            if (itemId == 0 && !CommonUtils2.isNullOrEmpty(holder.appDetail.getItemId()) && !holder.appDetail.getItemId().equals("0")) {
                itemId = Integer.parseInt(holder.appDetail.getItemId());
            } else if (listMode == 0) {
                holder.appDetail.setItemId(Integer.toString(itemId));
            }
            // The save directory is the user directory plus itemId and a separator. It must be set
            // before any save path or download id is worked out below.
            holder.saveDir = FileUtils.getUserDirectory(UserManager.getInstance().userId) + Integer.toString(itemId) + File.separator;
            if (listMode == 0) {
                holder.appDetail.setPath(holder.getSavePath(holder.appDetail));
            }
            holder.bindView();
            holder.updateButtons(appDetail1);

            // Download id 0 means there is nothing to restore. Otherwise the listener is rebound
            // to this holder so callbacks reach the recycled row.
            if (holder.appDetail.getSmartInfo() != null && holder.getDownloadId(holder.appDetail) != 0) {

                AppOperations.getInstance().getDownloadListener(holder.getDownloadId(holder.appDetail), holder, holder.watchStatus);//原装绑定底层监听器

                // The status is looked up by download id and save path.
                int downloadStatus = FileDownloader.getImpl().getStatus(holder.getDownloadId(holder.appDetail), holder.getSavePath(holder.appDetail));

                switch (downloadStatus) {
                    case FileDownloadStatus.pending:
                    case FileDownloadStatus.started:
                    case FileDownloadStatus.connected:
                    case FileDownloadStatus.progress:
                        holder.setMobileButton(3);
                        // Active downloads show the downloading state. For example, 6 of 24 bytes
                        // gives 0.25, shown as a bar of 25 and "25%+". At zero progress the
                        // animated icon shows with no text.
                        int sofar = (int) FileDownloader.getImpl().getSoFar(holder.getDownloadId(holder.appDetail));
                        int total = (int) FileDownloader.getImpl().getTotal(holder.getDownloadId(holder.appDetail));
                        float progress = 0;
                        if (total != 0) {
                            progress = (sofar + 0.0f) / total;
                            holder.mobileProgress.setProgress((int) (progress * 100));
                        }
                        if (progress == 0) {
                            holder.mobileButton.setImageDrawable(context.getResources().getDrawable(R.drawable.gif_download));
                            holder.mobileButton.setText("");
                        } else {
                            holder.mobileButton.setImageDrawable(null);
                            holder.mobileButton.setText((int) (progress * 100) + "%+");
                        }

                        holder.mobileIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_mobile_small_blue));
                        break;

                    // Error and paused tasks both show the paused look, with a "-" suffix and tag
                    // 4.
                    case FileDownloadStatus.error:
                    case FileDownloadStatus.paused:
                        holder.showDownloadProgress((int) FileDownloader.getImpl().getSoFar(holder.getDownloadId(holder.appDetail)), (int) FileDownloader.getImpl().getTotal(holder.getDownloadId(holder.appDetail)));
                        break;

                    default:
                        break;
                }

                // A present app overrides the download display with open or install. A null flag
                // is resolved from the local database and then cached on the app.
                if (holder.appDetail.isExist() != null) {

                    if (holder.appDetail.isExist()) {
                        holder.setMobileButton(1);
                    }

                } else if (holder.hasLocalFile()) {

                    holder.setMobileButton(1);
                    holder.appDetail.setExist(true);

                } else {
                    holder.appDetail.setExist(false);
                }
            }
        }
        return holder.itemView;
    }

    /**
     * Marks every entry with this app id as absent. It then redraws the rows showing it, so
     * non-phone apps fall back to the download state through getMobileState.
     */
    public void markAppRemoved(String appId) {
        for (int i = 0; i < appList.size(); i++) {
            if (appList.get(i).getAppId().equals(appId)) {
                appList.get(i).setExist(false);
            }
        }
        for (Map.Entry<ViewHolder, String> entry : holderAppIds.entrySet()) {
            // 通知界面更新
            ViewHolder holder = entry.getKey();
            String conAppId = entry.getValue();
            if (holder != null && conAppId.equals(appId)) {
                holder.updateButtons(holder.findAppById(appId));
            }
        }
    }

    /**
     * Sets selection mode and the flags it writes to. The rows change only on the next getView,
     * which this method does not trigger.
     */
    public void setSelection(boolean selection, ArrayList<Boolean> checkedStates) {
        selectMode = selection;
        this.checkedStates = checkedStates;
    }

    @Override
    public int getCount() {
        // Zero rows until updateList has created appList.
        return appList == null ? 0 : appList.size();
    }
}
