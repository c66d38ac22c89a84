/*
 * Adds popup and list helpers to the base activity: a full-screen delete confirmation popup, a
 * sync popup that lets the user choose watches to install an app on, and a fee-point list adapter.
 * showSyncDialog builds the sync popup and posts an app-status request in the same call.
 * SyncStatusListener swaps the progress view for the list when the response arrives and installs a
 * SyncWatchAdapter. The adapter's row icons record choices in the activity's selectedWatches map.
 * The OK button reads that map and hands the chosen watch ids to AppOperations. The window is
 * dimmed while the sync popup shows and restored by its dismiss listener.
 */
package com.evletix.fwatch.activity;

import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.app.AppOperations;
import com.evletix.fwatch.data.AppDetail;
import com.evletix.fwatch.data.AppWatchInfo;
import com.evletix.fwatch.data.WatchID_AppID;
import com.evletix.fwatch.data.WatchInfoRsp;
import com.evletix.fwatch.data.api.AppStatusReq;
import com.evletix.fwatch.data.api.AppStatusRsp;
import com.evletix.fwatch.data.api.FeePointRsp.FeePoint;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.SessionKeyJsonBody;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.LiteHttpHolder;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.session.WatchManager;
import com.evletix.fwatch.util.NumberFormatter;
import com.evletix.fwatch.util.ServerConfig;
import com.evletix.fwatch.view.HeadImageOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Activity基类
 */
public class BaseActivitySoft extends BaseActivity {

    /** 加载框*/
    public Dialog progressDialog;

    /** 提示框*/
    public Dialog tipDialog;

    /** 删除弹出窗*/
    private PopupWindow deletePopup;

    /** 同步软件弹出窗*/
    private PopupWindow syncPopup;

    /** 同步列表*/
    private ListView syncListView;

    /**
     * Root view of the sync popup; the request callbacks look up the progress and divider views
     * inside it, so showSyncDialog inflates it before starting the request.
     */
    private View syncView;

    /** 同步手表选择状态*/
    HashMap<Integer, Boolean> selectedWatches;

    /**
     * 关闭删除弹出窗
     */
    public final void dismissDeletePopup() {
        // Clearing the field makes later calls do nothing until showDeleteDialog creates a new
        // popup.
        if (deletePopup != null && deletePopup.isShowing()) {
            deletePopup.setFocusable(false);
            deletePopup.dismiss();
            deletePopup = null;
        }
    }

    /**
     * 关闭同步软件弹出框
     */
    public final void dismissSyncPopup() {
        // Unlike the delete popup, the reference is kept; dismissing fires the OnDismissListener
        // set in showSyncDialog, which restores window alpha to 1.0.
        if (syncPopup != null && syncPopup.isShowing()) {
            syncPopup.setFocusable(false);
            syncPopup.dismiss();
        }
    }

    /**
     * 关闭加载框
     */
    public final void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * 关闭提示框
     */
    public final void dismissTipDialog() {
        if (tipDialog != null && tipDialog.isShowing()) {
            tipDialog.dismiss();
        }
    }

    /**
     * 设置窗口透明度
     */
    public final void setWindowAlpha(float f) {
        // Alpha applies to the whole activity window: showSyncDialog sets 0.4 to dim the screen
        // behind its popup, and the popup's dismiss listener sets it back to 1.0.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = f;
        getWindow().setAttributes(params);
    }
    
    /**
     * 显示删除弹出窗
     */
    public final void showDeleteDialog(OnClickListener onclick) {
        // Any exception while building or showing the popup, such as an inflation failure, is
        // swallowed, and no popup appears.
        try {
            View view = getLayoutInflater().inflate(R.layout.delete_dialog, null);
            // MATCH_PARENT in both dimensions with focus means the popup covers the screen and
            // takes input; with outside touches off, only its buttons close it.
            deletePopup = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
            deletePopup.setFocusable(true);
            deletePopup.setOutsideTouchable(false);
            view.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {
                    dismissDeletePopup();
                }
            });
            // The caller's listener handles OK; this method never dismisses on OK, so the caller
            // must call dismissDeletePopup itself.
            view.findViewById(R.id.btn_ok).setOnClickListener(onclick);
            if (deletePopup != null && !deletePopup.isShowing()) {
                deletePopup.setAnimationStyle(R.style.dialog_anim);
                deletePopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                deletePopup.setFocusable(true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 请求同步应用状态接口
     */
    public final void showSyncDialog(final AppDetail detail) {
        try {
            hideProgressDialog();
            // Null until a response arrives, so pressing OK before then just closes the popup;
            // SyncStatusListener.onSuccess replaces it with an empty map.
            selectedWatches = null;
            syncView = getLayoutInflater().inflate(R.layout.dialog_sync_watch, null);
            syncListView = (ListView) syncView.findViewById(R.id.list_sync_watch);
            final String appId = detail.getAppId();
            // The listener carries the app's watch info so that each row can later be checked for
            // compatibility against its watch.
            SyncStatusListener syncstatuslistener = new SyncStatusListener(detail.getWatchInfo());
            UserManager usermanager = UserManager.getInstance();
            String mobile = usermanager.mobile;
            int userId = usermanager.userId;
            String token = usermanager.token;
            // Posts an AppStatusReq with the current user's mobile, id and token plus the app id
            // to queryAppStatusUrl; the reply is parsed as AppStatusRsp and delivered to the
            // listener.
            TypedJsonRequest request = (TypedJsonRequest) new TypedJsonRequest<>(ServerConfig.queryAppStatusUrl, AppStatusRsp.class).setMethod(HttpMethods.Post).setHeaders(
                    AesUtil.buildEncryptHeaders()).setHttpBody(new SessionKeyJsonBody(new AppStatusReq(mobile, userId, appId, token))).setHttpListener(syncstatuslistener);
            // The request runs asynchronously while the popup below is built and shown; onStart
            // hides the list and shows the progress indicator.
            LiteHttpHolder.getClient().executeAsync(request);
            // Sized to its content, unlike the full-screen delete popup.
            syncPopup = new PopupWindow(syncView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
            syncPopup.setOutsideTouchable(false);
            syncView.setFocusableInTouchMode(true);
            syncView.findViewById(R.id.tv_cancel).setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    dismissSyncPopup();
                }
            });
            syncView.findViewById(R.id.tv_ok).setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Null means no successful response yet (or a failed one); empty means nothing
                    // was ever toggled. In both cases OK only closes the popup.
                    if (selectedWatches == null || selectedWatches.size() <= 0) {
                        dismissSyncPopup();
                    } else {
                        ArrayList<WatchID_AppID> al = new ArrayList<WatchID_AppID>();
                        Map.Entry<Integer, Boolean> entry;
                        Boolean flag;
                        // Only entries whose value is true are kept, so a watch toggled on and
                        // then off stays in the map as false and is skipped. Example: {12=true,
                        // 15=false} yields one WatchID_AppID(12, appId).
                        for (Iterator<Map.Entry<Integer, Boolean>> iterator = selectedWatches.entrySet().iterator(); iterator.hasNext(); ) {
                            entry = iterator.next();
                            flag = entry.getValue();
                            if (flag != null && flag.booleanValue()) {
                                al.add(new WatchID_AppID(((Integer) entry.getKey()).intValue(), detail.getAppId()));
                            }
                        }

                        // If every entry is false, nothing is synced and the popup just closes;
                        // otherwise the popup is left open for AppOperations.
                        if (al.size() > 0) {
                        	AppOperations.getInstance().syncWatchApps(BaseActivitySoft.this, al, 3, detail, null);
                        } else {
                            dismissSyncPopup();
                        }
                    }
                }
            });
            syncPopup.setOnDismissListener(new android.widget.PopupWindow.OnDismissListener() {
                @Override
                public final void onDismiss() {
                    setWindowAlpha(1.0F);
                }
            });
            // The popup was just created, so this condition holds; the window is dimmed only once
            // the popup is actually shown.
            if (syncPopup != null && !syncPopup.isShowing()) {
                syncPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                syncPopup.setFocusable(true);
                setWindowAlpha(0.4F);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Renders one row per entry in the response's synced list; it reads and writes the enclosing
     * activity's selectedWatches map.
     */
    private final class SyncWatchAdapter extends BaseAdapter {

        private AppStatusRsp statusRsp;

        private AppWatchInfo watchInfo;

        public SyncWatchAdapter(AppStatusRsp statusRsp, AppWatchInfo watchInfo) {
            super();
            this.statusRsp = statusRsp;
            this.watchInfo = watchInfo;
        }

        @Override
        public final int getCount() {
            // A null response or a null list gives zero rows; getItem and getView index the list
            // directly and rely on getCount having bounded the position.
            if (statusRsp != null && statusRsp.getSynced() != null) {
                return statusRsp.getSynced().size();
            }
            return 0;
        }

        @Override
        public final Object getItem(int position) {
            return statusRsp.getSynced().get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            SyncItemHolder holder;

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listitem_sync_watch, null);
                holder = new SyncItemHolder();
                holder.headImage = (ImageView) convertView.findViewById(R.id.iv_head);
                holder.markName = (TextView) convertView.findViewById(R.id.tv_mark_name);
                holder.volumeText = (TextView) convertView.findViewById(R.id.tv_volumn);
                holder.syncTypeIcon = (ImageView) convertView.findViewById(R.id.iv_sync_type);
                holder.syncTypeText = (TextView) convertView.findViewById(R.id.tv_sync_type);
                convertView.setTag(holder);
            } else {
                holder = (SyncItemHolder) convertView.getTag();
            }

            // A single row gets fully rounded corners, and the first of several gets rounded top
            // corners. Every other row, including the last, gets list_corner_shape. Example: with
            // three rows, the drawables are round_top, shape, shape.
            if (position == 0) {
                if (position == getCount() - 1) {
                    convertView.setBackgroundResource(R.drawable.list_corner_round);
                } else {
                    convertView.setBackgroundResource(R.drawable.list_corner_round_top);
                }
            } else if (position == getCount() - 1) {
                convertView.setBackgroundResource(R.drawable.list_corner_shape);
            } else {
                convertView.setBackgroundResource(R.drawable.list_corner_shape);
            }

            final AppStatusRsp.SyncInfo syncInfo = (AppStatusRsp.SyncInfo) statusRsp.getSynced().get(position);

            // The color is reset on every bind because a recycled row may have been turned red by
            // the low-free-space branch below.
            holder.volumeText.setTextColor(getResources().getColor(R.color.titlebg));
            holder.volumeText.setText(NumberFormatter.formatSize(syncInfo.getFree_space()));
            
            // Resolves the watch from the sync entry's user id; its head image URL and name fill
            // the row.
            final WatchInfoRsp watch = WatchManager.getInstance().findWatch(Integer.valueOf(syncInfo.getWatch_userid()));
            
            ImageLoader.getInstance().displayImage(watch.getHeadUrl(), holder.headImage, HeadImageOptions.getDefaultOptions());
            holder.markName.setText(watch.getName());
            
            final SyncItemHolder finalHolder = holder;
            // setOnClickListener also makes the icon clickable, so the setClickable(false) calls
            // further down must follow it to disable rows that cannot be chosen.
            holder.syncTypeIcon.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // The icon's tag holds the choice: 0 becomes 1 and records true for this
                    // watch; 1 becomes 0 and records false. The icon and text change to match.
                    if (((Integer) v.getTag()).intValue() == 0) {
                        v.setTag(1);
                        selectedWatches.put(syncInfo.getWatch_userid(), true);
                        ((ImageView) v).setImageResource(R.drawable.icon_sync_selected);
                        finalHolder.syncTypeText.setText(R.string.has_choosed);
                    } else if (((Integer) v.getTag()).intValue() == 1) {
                        v.setTag(0);
                        selectedWatches.put(syncInfo.getWatch_userid(), false);
                        ((ImageView) v).setImageResource(R.drawable.icon_sync_normal);
                        finalHolder.syncTypeText.setText(R.string.has_not_choosed);
                    }
                }
            });


            // Rows with status 1 show the installed icon and cannot be chosen.
            if (syncInfo.getStatus() == 1) {
                holder.syncTypeIcon.setImageResource(R.drawable.icon_sync_has);
                holder.syncTypeIcon.setClickable(false);
                holder.syncTypeText.setText(R.string.has_installed);
            } else {
                // A result of 0 allows selection, and 4 shows the free space in red with
                // freespace_not_support. Any other value shows watch_not_support. Icons are
                // disabled in both nonzero cases.
                int compatibleValue = AppOperations.checkCompatibility(watch, watchInfo);
                if (compatibleValue == 0) {
                    // Rebuilding from the map keeps a choice intact when a row is recycled during
                    // scrolling; a missing entry or a null map counts as unchosen.
                    boolean chosen = selectedWatches != null && Boolean.TRUE.equals(selectedWatches.get(syncInfo.getWatch_userid()));
                    holder.syncTypeIcon.setImageResource(chosen ? R.drawable.icon_sync_selected : R.drawable.icon_sync_normal);
                    holder.syncTypeIcon.setClickable(true);
                    // This tag is the state the click listener reads and flips, so it must be set
                    // before the row can be tapped.
                    holder.syncTypeIcon.setTag(Integer.valueOf(chosen ? 1 : 0));
                    holder.syncTypeText.setText(chosen ? R.string.has_choosed : R.string.has_not_choosed);
                } else {
                    if (compatibleValue == 4) {
                        holder.syncTypeIcon.setImageResource(R.drawable.icon_sync_unable);
                        holder.syncTypeIcon.setClickable(false);
                        holder.volumeText.setText(holder.volumeText.getText().toString());
                        holder.volumeText.setTextColor(getResources().getColor(R.color.red));
                        holder.syncTypeText.setText(R.string.freespace_not_support);
                    } else {
                        holder.syncTypeIcon.setImageResource(R.drawable.icon_sync_unable);
                        holder.syncTypeIcon.setClickable(false);   
                        holder.syncTypeText.setText(R.string.watch_not_support);                     
                    }
                }
            }
            return convertView;
        }
    }

    /**
     * Caches a sync row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    public final class SyncItemHolder {

        public ImageView headImage;

        public TextView markName;

        public TextView volumeText;

        public ImageView syncTypeIcon;

        public TextView syncTypeText;

        public SyncItemHolder() {
            super();
        }
    }
    
    /**
     * Receives the status request's callbacks, updating the popup's views and calling the
     * AccountErrorListener behavior in each.
     */
    private final class SyncStatusListener extends AccountErrorListener {

        private AppWatchInfo watchInfo;

        public SyncStatusListener(AppWatchInfo watchInfo) {
            super();
            this.watchInfo = watchInfo;
        }

        @Override
        public final void onFailure(HttpException exception, Response response) {
            // On failure the popup closes and selectedWatches stays null, so a later OK press
            // would sync nothing.
            showToast(Integer.valueOf(R.string.get_sync_failed));
            dismissSyncPopup();
            super.onFailure(exception, response);
        }

        @Override
        public final void onStart(AbstractRequest request) {
            // 8 and 0 are View.GONE and View.VISIBLE: the list is hidden and the progress
            // indicator shown while the request runs.
            syncListView.setVisibility(8);
            syncView.findViewById(R.id.progress_get_sync_watch).setVisibility(0);
            super.onStart(request);
        }

        @Override
        public final void onSuccess(Object result, Response response) {
            AppStatusRsp appstatusrsp = (AppStatusRsp) result;
            super.onSuccess(appstatusrsp, response);
            // A fresh empty map for each successful response, created before the adapter so that
            // rows read an empty selection.
            selectedWatches = new HashMap<Integer, Boolean>();
            syncListView.setVisibility(0);
            syncView.findViewById(R.id.divider).setVisibility(8);
            syncView.findViewById(R.id.progress_get_sync_watch).setVisibility(8);
            syncListView.setAdapter(new SyncWatchAdapter(appstatusrsp, watchInfo));
        }
    }
    
    /**
     * Lists fee points as colored rows with name, discount and price; the colors cycle through
     * four month colors by position.
     */
    public final class ChargeAdapter extends BaseAdapter {

        public int[] monthColors;

        ArrayList<FeePoint> feePoints;

        public ChargeAdapter(ArrayList<FeePoint> feePoints) {
            super();
            // The four colors are resolved once here rather than on every bind.
            monthColors = (new int[] { getResources().getColor(R.color.one_month), 
            		getResources().getColor(R.color.two_month),
            		getResources().getColor(R.color.three_month), getResources().getColor(R.color.four_month) });
            this.feePoints = feePoints;
        }

        @Override
        public final int getCount() {
            // Expects a non-null list; the adapter holds the caller's list as given.
            return feePoints.size();
        }

        @Override
        public final Object getItem(int position) {
            return feePoints.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ChargeItemHolder holder;
            if (convertView == null) {
                holder = new ChargeItemHolder((byte) 0);
                convertView = getLayoutInflater().inflate(R.layout.listitem_charge, null);
                holder.container = (RelativeLayout) convertView.findViewById(R.id.rl_charge);
                holder.monthText = (TextView) convertView.findViewById(R.id.tv_month);
                holder.discountText = (TextView) convertView.findViewById(R.id.tv_discount);
                holder.priceText = (TextView) convertView.findViewById(R.id.tv_price);
                convertView.setTag(holder);
            } else {
                holder = (ChargeItemHolder) convertView.getTag();
            }
            // The row container's background must be a GradientDrawable, since it is cast and
            // recolored. Example: position 5 gives 5 % 4 = 1, the two_month color.
            GradientDrawable gradientdrawable = (GradientDrawable) holder.container.getBackground();
            gradientdrawable.setColor(monthColors[position % 4]);
            holder.monthText.setText(feePoints.get(position).getFee_name());
            // Shows the discount value followed by the fwatch_money string.
            holder.discountText.setText((new StringBuilder(String.valueOf(feePoints.get(position).getFee_discount())))
                    .append(getResources().getString(R.string.fwatch_money)).toString());
            
            // Fee type 0 makes the price INVISIBLE (4), which keeps its space. Other types show
            // the price with flag 16, Paint.STRIKE_THRU_TEXT_FLAG, so it appears struck through.
            if (feePoints.get(position).getFee_type() == 0) {
                holder.priceText.setVisibility(4);
            } else {
                holder.priceText.setText((new StringBuilder(String.valueOf(feePoints.get(position).getFee_price()))).append(
                		getResources().getString(R.string.fwatch_money)).toString());
                holder.priceText.getPaint().setFlags(16);
            }
            return convertView;
        }
    }
    
    /**
     * Caches a charge row's container and text views in the row's tag.
     */
    private static final class ChargeItemHolder {

        RelativeLayout container;

        TextView monthText;

        TextView discountText;

        TextView priceText;

        private ChargeItemHolder() {
        }

        /**
         * The byte argument is ignored; this constructor only delegates to the private one.
         */
        ChargeItemHolder(byte marker) {
            this();
        }
    }
    
}
