/*
 * Shows the apps installed on one watch in two swipeable tabs and lets the user uninstall selected
 * ones. onCreate reads the watch user id from the Intent and posts an encrypted request for the
 * watch's local app list. It then builds two ListViews, each backed by an AppListAdapter, inside a
 * FixedViewPager. The response splits apps by type into firstAppList and secondAppList, each
 * paired index-for-index with a Boolean selection list. onClick handles tab switching, edit mode,
 * select-all and delete through currentChecked, which points at the visible tab's selection list.
 * uninstallSelected sends the chosen ids to the server and, on success, removes them from both
 * parallel lists.
 */
package com.evletix.fwatch.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.adapter.AppListAdapter;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.ApiRequests;
import com.evletix.fwatch.http.LiteHttpHolder;
import com.evletix.fwatch.app.AppOperations;
import com.evletix.fwatch.app.ResultListener;
import com.evletix.fwatch.data.AppDetail;
import com.evletix.fwatch.data.WatchID_AppID;
import com.evletix.fwatch.data.api.BaseRsp;
import com.evletix.fwatch.data.api.BuyAppRsp;
import com.evletix.fwatch.data.api.WatchLocalAppListReq;
import com.evletix.fwatch.data.api.WatchLocalAppListRsp;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.SessionKeyJsonBody;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.session.WatchManager;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.Logger;
import com.evletix.fwatch.util.PrefsHelper;
import com.evletix.fwatch.util.ServerConfig;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.view.FixedViewPager;
import com.evletix.fwatch.view.TitleBar;

import java.util.ArrayList;

/**
 * Activity holding the two app lists, their selection flags and the edit-mode flag shared by the
 * click handlers and the network callbacks.
 */
public class SoftStudyActivity extends BaseActivitySoft implements OnClickListener {
    private static final String TAG = SoftStudyActivity.class.getName();
    /**
     * Page positions in the pager; they match the order views are added to pageViews, so
     * firstTabIndex is the first list and secondTabIndex the second.
     */
    static int              firstTabIndex =0;
    private static int      secondTabIndex =1;
    int                     watchUserId;
    private String          columnId;
    private String          columnName;
    private TitleBar titleBar;
    private View            titleBarView;
    private RadioButton     firstRadio;
    private RadioButton     secondRadio;
    TextView editButton;
    private RelativeLayout  deleteBar;
    private TextView selectAllButton;
    private TextView    deleteButton;
    private ListView        firstListView;
    private ListView        secondListView;
    Context                context;
    AppListAdapter          firstAdapter;
    AppListAdapter          secondAdapter;

    FixedViewPager            viewPager;
    /**
     * True while rows are selectable; toggleSelectAll flips it, and it is set to false after a
     * successful uninstall that empties the selection list.
     */
    public boolean          editMode = false;
    /**
     * Selection flags, one per row of secondAppList and firstAppList at the same index;
     * currentChecked is later assigned one of these references, not a copy, so writing through it
     * changes that tab's flags.
     */
    public ArrayList<Boolean> secondChecked = new ArrayList<Boolean>();
    public ArrayList<Boolean> firstChecked = new ArrayList<Boolean>();
    public ArrayList<Boolean> currentChecked = new ArrayList<Boolean>();

    private ArrayList<View> pageViews = new ArrayList<View>();
    /**
     * Only created empty here, so the size check in onCreate sees zero and the edit button starts
     * disabled; the apps parameter of uninstallSelected is a different list.
     */
    private ArrayList<AppDetail> apps = new ArrayList<AppDetail>();
    ArrayList<AppDetail> secondAppList = new ArrayList<AppDetail>();
    ArrayList<AppDetail> firstAppList = new ArrayList<AppDetail>();

    /**
     * Set when a type-0 app's name equals the watch_habit string; stored in preferences under
     * "habit" plus the watch user id.
     */
    boolean hasHabitApp = false;
    /**
     * Takes a purchase response; when its result is 1 it asks WatchManager to reload the apps near
     * their deadline, passing no listener.
     */
    public static void handleBuyResult(BuyAppRsp rsp){
        if (rsp.getResult() == 1){
            WatchManager.getInstance().loadNearDeadlineApps((ResultListener) null);
        }
    }

    /**
     * Serves the two prebuilt list views in pageViews; the same View object is added, returned as
     * the page key and removed, which is why isViewFromObject compares by identity.
     */
    private final class ViewListPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position));
            return pageViews.get(position);

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews.get(position));
        }
    }

    /**
     * Reads the watch user id and column extras, starts the app-list fetch when the id is
     * non-zero, then builds the title bar, delete bar, both lists and the pager. The fetch
     * callback uses editButton and both adapters, which are assigned further down this method, so
     * they must exist before the response is handled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent=getIntent();
        if(intent!=null){
            watchUserId=intent.getIntExtra("watch_userid", 0);
            columnId = intent.getStringExtra("column_id");
            columnName = intent.getStringExtra("column_name");
        }
        context = this;
        // An id of 0 means the extra was absent (the getIntExtra default) or the Intent was null;
        // then nothing is fetched and both lists stay empty.
        if (watchUserId != 0) {
            UserManager userManager = UserManager.getInstance();

            WatchLocalAppListReq req = new WatchLocalAppListReq(userManager.mobile, userManager.userId, watchUserId, userManager.token);
           // Posts the request with encryption headers from AesUtil and the request object inside
           // a SessionKeyJsonBody; the response is parsed into WatchLocalAppListRsp.
           TypedJsonRequest<WatchLocalAppListRsp>  mTypedJsonRequest = (TypedJsonRequest) new TypedJsonRequest<>(ServerConfig.getWatchLocalListUrl, WatchLocalAppListRsp.class)
                    .setMethod(HttpMethods.Post)
                    .setHeaders(AesUtil.buildEncryptHeaders())
                    .setHttpBody(new SessionKeyJsonBody(req))
                    .setHttpListener(new AccountErrorListener<WatchLocalAppListRsp>() {
                        @Override
                        public void onStart(AbstractRequest<WatchLocalAppListRsp> request) {
                            showProgressDialog();
                            super.onStart(request);
                        }

                        @Override
                        public void onSuccess(WatchLocalAppListRsp rsp, Response<WatchLocalAppListRsp> res) {
                            // Only a positive result with a non-empty list updates the screen; a
                            // positive result with an empty list shows no toast and leaves
                            // everything unchanged.
                            if (rsp != null && rsp.getResult() > 0) {
                                if (rsp.getWatch_list() != null && rsp.getWatch_list().size() > 0) {
                                    ArrayList<AppDetail> appDetails = rsp.getWatch_list();
                                    firstAppList.clear();
                                    secondAppList.clear();
                                    for (AppDetail detail : appDetails) {

                                        // Type 0 goes to the second tab, any other type to the
                                        // first; for example types [0, 2, 0] give one entry in
                                        // firstAppList and two in secondAppList.
                                        if (detail.getAppType() == 0) {
                                            secondAppList.add(detail);
                                            if (detail.getAppName().equals(getResources().getString(R.string.watch_habit))){
                                                hasHabitApp = true;
                                            }
                                        } else {
                                            firstAppList.add(detail);
                                        }
                                    }
                                    // Filtering runs before the selection flags are built, so each
                                    // flags list is sized from the filtered list it mirrors.
                                    AppListAdapter.filterItems(firstAppList, null);
                                    AppListAdapter.filterItems(secondAppList, null);
                                    // Appends one false flag per row so every row starts
                                    // unselected and flag indexes line up with app indexes.
                                    if (firstAppList != null) {
                                        for (int i = 0; i < firstAppList.size(); i++) {
                                            firstChecked.add(false);
                                        }
                                    }
                                    if (secondAppList != null) {
                                        for (int i = 0; i < secondAppList.size(); i++) {
                                            secondChecked.add(false);
                                        }
                                    }
                                    // Only the first tab is checked here because the pager opens
                                    // on it; the tab radios re-evaluate the button for the visible
                                    // list.
                                    if (firstAppList.size() > 0) {
                                        editButton.setEnabled(true);
                                        editButton.setTextColor(getResources().getColor(R.color.white));
                                        editButton.setOnClickListener(SoftStudyActivity.this);
                                    }
                                    firstAdapter.setSelection(editMode, firstChecked);
                                    firstAdapter.updateList(firstAppList, true, null);
                                    firstAdapter.notifyDataSetChanged();
                                    secondAdapter.setSelection(editMode, secondChecked);
                                    secondAdapter.updateList(secondAppList, true, null);
                                    secondAdapter.notifyDataSetChanged();
                                    // Points the shared selection reference at the first tab,
                                    // matching the pager's initial page.
                                    currentChecked = firstChecked;
                                    PrefsHelper.getPrefs(context).putBoolean("habit" + watchUserId, hasHabitApp);
                                }
                            } else {
                                // A server error message, when present, is appended to the generic
                                // failure text.
                                String errorMessage = rsp != null ? rsp.getErrMsg() : null;
                                if (!CommonUtils2.isNullOrEmpty(errorMessage)) {
                                    showToast(getResources().getString(R.string.get_data_fail) + errorMessage);
                                } else {
                                    showToast(getResources().getString(R.string.get_data_fail));
                                }
                            }
                            // Reached from both branches so the progress dialog opened in onStart
                            // is closed.
                            hideProgressDialog();
                            super.onSuccess(rsp, res);
                        }

                        @Override
                        public void onFailure(HttpException e, Response<WatchLocalAppListRsp> res) {
                           // Transport failure: closes the dialog and shows the retry message; the
                           // lists stay as they were.
                           hideProgressDialog();
                            showToast(R.string.get_data_fail_retry);
                            super.onFailure(e, res);
                        }


                    });
            LiteHttpHolder.getClient().executeAsync(mTypedJsonRequest);
        }
        // The middle view holds the tab radio buttons radio0 and radio1, both routed to onClick.
        titleBar = setTitleBar();
        titleBarView = titleBar.addMiddleView(R.layout.titlebar_study);

        firstRadio      = (RadioButton) titleBarView.findViewById(R.id.radio0);
        secondRadio = (RadioButton) titleBarView.findViewById(R.id.radio1);
        firstRadio.setOnClickListener(this);
        secondRadio.setOnClickListener(this);

        // The right-hand text view is the edit/cancel button; onClick tells its state apart by
        // comparing its current text with the edit and cancel strings.
        View deleteBoxView=titleBar.addRightView(R.layout.layout_btn_text);
        editButton = (TextView) deleteBoxView.findViewById(R.id.btn_text);
        if (apps.size() == 0) {
            editButton.setEnabled(false);
            editButton.setTextColor(getResources().getColor(R.color.textcolor5));
        }
        deleteBar = (RelativeLayout) findViewById(R.id.rl_delete);
        selectAllButton  = (TextView) findViewById(R.id.tv_delete_all);
        deleteButton     = (TextView) findViewById(R.id.tv_delete);
        selectAllButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        // Both pages inflate the same study_list layout; each gets its own AppListAdapter for the
        // same watch user id.
        View firstView = this.getLayoutInflater().inflate(R.layout.study_list, null);
        firstListView = (ListView) firstView.findViewById(R.id.lv_list);
        firstAdapter = new AppListAdapter(context,watchUserId);
        firstListView.setAdapter(firstAdapter);

        View secondView = this.getLayoutInflater().inflate(R.layout.study_list, null);
        secondListView = (ListView) secondView.findViewById(R.id.lv_list);
        secondAdapter = new AppListAdapter(context,watchUserId);
        secondListView.setAdapter(secondAdapter);
        // Index 0 must be the first list and index 1 the second to match firstTabIndex and
        // secondTabIndex.
        pageViews.add(firstView);
        pageViews.add(secondView);
        viewPager = (FixedViewPager) findViewById(R.id.pager);
        PagerAdapter pagerAdapter = new ViewListPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_study_soft;
    }

    /**
     * Keeps the watch user id across recreation under the same key the Intent uses.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.logInfo(TAG, "onSaveInstanceState():watch_userid=" + watchUserId);
        outState.putInt("watch_userid", watchUserId);
        super.onSaveInstanceState(outState);
    }
    /**
     * Refreshes the second list when the screen comes back to the front.
     */
    @Override
    protected void onResume() {
        if(secondAdapter!=null){
            secondAdapter.notifyDataSetChanged();
        }
        super.onResume();
    }
    /**
     * Clears the shared AppOperations instance when this screen is destroyed.
     */
    @Override
    protected void onDestroy(){
        AppOperations.getInstance().clear();
        super.onDestroy();
    }
    /**
     * Android calls this after onCreate, so the fetch in onCreate still uses the Intent's value;
     * the restored id serves later actions such as uninstall.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            watchUserId = savedInstanceState.getInt("watch_userid");
        }
        Logger.logInfo(TAG, "onRestoreInstanceState():watch_userid=" + watchUserId);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Dispatches by view id: select-all, delete, edit/cancel and the two tab radios.
     */
    @Override
    public void onClick(View v) {
        // Select-all works from the button's label: select_all checks every row of the visible tab
        // and switches the label to cancel_all, cancel_all does the reverse, and any other label
        // changes no flags.
        if (v.getId()==R.id.tv_delete_all) {
            String text = ((TextView) v).getText().toString();
            if (text != null && text.equals(getResources().getString(R.string.select_all))) {
                selectAllButton.setText(R.string.cancel_all);
                for (int i = 0; i < currentChecked.size(); i++) {
                    currentChecked.set(i, true);
                }

            } else if (text != null && text.equals(getResources().getString(R.string.cancel_all))) {
                selectAllButton.setText(R.string.select_all);
                for (int i = 0; i < currentChecked.size(); i++) {
                    currentChecked.set(i, false);
                }

            }
            // The updated flags go to whichever adapter matches the visible page.
            if (viewPager.getCurrentItem() == firstTabIndex) {
                firstAdapter.setSelection(editMode, currentChecked);
                firstAdapter.updateList(firstAppList, true, null);
                firstAdapter.notifyDataSetChanged();

            } else {
                secondAdapter.setSelection(editMode, currentChecked);
                secondAdapter.updateList(secondAppList, true, null);
                secondAdapter.notifyDataSetChanged();

            }
        }else if (v.getId()==R.id.tv_delete) {
            // Looks for at least one checked row; with none the user gets the unselect toast and
            // no dialog.
            boolean flag = false;
            ArrayList<Boolean> checked = currentChecked;
            for (int i = 0; i < checked.size(); i++) {
                if (checked.get(i)) {
                    flag = true;
                    break;
                }
            }
            if (flag) {

                showDeleteDialog(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Runs on confirmation; the uninstall is skipped unless edit mode is on
                        // and flags exist, and the popup is dismissed either way.
                        if (viewPager.getCurrentItem() == firstTabIndex) {
                            if (currentChecked.size() > 0 && editMode) {
                                uninstallSelected(currentChecked, firstAppList);
                            }
                        } else {
                            if (currentChecked.size() > 0 && editMode) {
                                uninstallSelected(currentChecked, secondAppList);
                            }
                        }
                        dismissDeletePopup();
                    }
                });
            } else {
                showToast(R.string.unselect);
            }
        }else  if (v.getId()==R.id.btn_text) {
            // Entering edit mode shows the delete bar and makes the other tab's radio unclickable,
            // so currentChecked cannot be repointed mid-edit; cancelling restores the labels,
            // hides the bar and re-enables that radio.
            String text = ((TextView) v).getText().toString();
            if (text != null && text.equals(getResources().getString(R.string.edit))) {
                editButton.setText(getResources().getString(R.string.cancel));
                deleteBar.setVisibility(View.VISIBLE);
                if (viewPager.getCurrentItem() == firstTabIndex) {
                    secondRadio.setClickable(false);
                } else {
                    firstRadio.setClickable(false);
                }
            } else if (text != null && text.equals(getResources().getString(R.string.cancel))) {
                editButton.setText(R.string.edit);
                selectAllButton.setText(R.string.select_all);
                deleteBar.setVisibility(View.GONE);
                if (viewPager.getCurrentItem() == firstTabIndex) {
                    secondRadio.setClickable(true);
                } else {
                    firstRadio.setClickable(true);
                }
            }
            // Called for either label to flip editMode and refresh the visible adapter; leaving
            // edit mode also clears the selection.
            toggleSelectAll();
        }else if (v.getId()==R.id.radio0) {
            viewPager.setCurrentItem(firstTabIndex);
            currentChecked = firstChecked;
            if (firstAppList.size() > 0) {
                editButton.setEnabled(true);
                editButton.setTextColor(getResources().getColor(R.color.white));
                editButton.setOnClickListener(this);
            } else {
                editButton.setEnabled(false);
                editButton.setTextColor(getResources().getColor(R.color.textcolor5));
            }
        }else    if (v.getId()==R.id.radio1) {
            viewPager.setCurrentItem(secondTabIndex);
            currentChecked = secondChecked;
            if (secondAppList.size() > 0) {
                editButton.setEnabled(true);
                editButton.setTextColor(getResources().getColor(R.color.white));
                editButton.setOnClickListener(this);
            } else {
                editButton.setEnabled(false);
                editButton.setTextColor(getResources().getColor(R.color.textcolor5));
            }
        }
    }

    /**
     * Flips editMode; when turning it off, every flag of the visible tab is cleared first, then
     * the visible adapter gets the mode, the flags and its list. Example: in edit mode with flags
     * [true, false], one call leaves editMode false and flags [false, false].
     */
    public void toggleSelectAll() {
        if (editMode) {
            editMode = false;
            for (int i = 0; i < currentChecked.size(); i++) {
                currentChecked.set(i, false);
            }
        } else {
            editMode = true;
        }
        if (viewPager.getCurrentItem() == firstTabIndex) {
            firstAdapter.setSelection(editMode, currentChecked);
            firstAdapter.updateList(firstAppList, true, null);
            firstAdapter.notifyDataSetChanged();
        } else {
            secondAdapter.setSelection(editMode, currentChecked);
            secondAdapter.updateList(secondAppList, true, null);
            secondAdapter.notifyDataSetChanged();
        }
    }

    /**
     * checked and apps are parallel lists of equal length, here currentChecked and the visible
     * tab's app list; because they are the tab's own list objects, removals in the success
     * callback change the data the adapters show.
     */
    public void uninstallSelected(final ArrayList<Boolean> checked, final ArrayList<AppDetail> apps) {
        ArrayList<WatchID_AppID> wait2Uninstall = new ArrayList<WatchID_AppID>();
        // Collects a watch/app id pair for each checked index; with nothing checked no request is
        // sent.
        for (int i = 0; i < checked.size(); i++) {
            if (checked.get(i)) {
                wait2Uninstall.add(new WatchID_AppID(watchUserId, apps.get(i).getAppId()));
            }
        }
        if (wait2Uninstall.size() > 0) {
            ApiRequests.syncWatchApps(2, wait2Uninstall, new AccountErrorListener<BaseRsp>() {
                @Override
                public void onSuccess(BaseRsp baseRsp, Response<BaseRsp> res) {
                    super.onSuccess(baseRsp, res);
                    // Result 0 shows the server's message, result 1 removes the rows locally, and
                    // other results change nothing; a null body shows the failure toast.
                    if (baseRsp != null) {
                        if (baseRsp.getResult() == 0) {
                            showToast(baseRsp.getErrMsg());
                        } else if (baseRsp.getResult() == 1) {
                            showToast(R.string.uninstall_success);
                            // removal shifts the following entries down, so the index only advances past kept ones
                            for (int i = 0; i < checked.size(); ) {
                                // For flags [true, false, true] and apps [A, B, C]: i=0 removes A,
                                // leaving [false, true] and [B, C]; index 0 is kept so i becomes
                                // 1; i=1 removes C, ending with [false] and [B].
                                if (checked.get(i)) {
                                    checked.remove(i);
                                    apps.remove(i);
                                } else {
                                    i++;
                                }
                            }
                            // An empty flags list means every row was removed, so edit mode is
                            // left and the tab radios are unlocked; with rows remaining, edit mode
                            // stays on.
                            if (checked.size() == 0) {
                                editButton.setText(R.string.edit);
                                selectAllButton.setText(R.string.select_all);
                                deleteBar.setVisibility(View.GONE);
                                editMode = false;
                                if (viewPager.getCurrentItem() == firstTabIndex) {
                                    secondRadio.setClickable(true);
                                } else {
                                    firstRadio.setClickable(true);
                                }
                            }

                            // The adapter receives the shortened lists directly; a tab left with
                            // no apps gets its edit button disabled.
                            if (viewPager.getCurrentItem() == firstTabIndex) {
                                firstAdapter.setSelection(editMode, checked);
                                firstAdapter.updateList(apps, true, null);
                                firstAdapter.notifyDataSetChanged();
                                if (apps.size() == 0) {
                                    editButton.setEnabled(false);
                                    editButton.setTextColor(getResources().getColor(R.color.textcolor5));
                                }
                            } else {
                                secondAdapter.setSelection(editMode, checked);
                                secondAdapter.updateList(apps, true, null);
                                secondAdapter.notifyDataSetChanged();
                                if (apps.size() == 0) {
                                    editButton.setEnabled(false);
                                    editButton.setTextColor(getResources().getColor(R.color.textcolor5));
                                }
                            }
                        }
                    } else {
                        showToast(R.string.uninstall_failed);
                    }
                }
                // On a transport failure the rows are kept; if the screen is in edit mode, its
                // labels, delete bar and radio lock are reset.
                @Override
                public void onFailure(HttpException e, Response<BaseRsp> res) {
                    super.onFailure(e, res);
                    showToast(R.string.uninstall_failed);
                    String text = editButton.getText().toString();
                    if (text != null && text.equals(getResources().getString(R.string.cancel))) {
                        editButton.setText(R.string.edit);
                        selectAllButton.setText(R.string.select_all);
                        deleteBar.setVisibility(View.GONE);
                        if (viewPager.getCurrentItem() == firstTabIndex) {
                            secondRadio.setClickable(true);
                        } else {
                            firstRadio.setClickable(true);
                        }
                    }
                    // Called whether or not the label was reset, so editMode is flipped and, if it
                    // was on, all flags of the visible tab are cleared.
                    toggleSelectAll();
                }
            });
        }
    }



}
