/*
 * Shows one watch's contacts: a header with add shortcuts, an unread-verification badge and a
 * firewall switch, above a two-section expandable list of friends and groups. The list is built
 * from FriendListCache, and socket packages arriving through PackageListenerRegistry keep it and
 * the badge current. The firewall switch is preset from preferences, then corrected by an
 * asynchronous get request. Turning the switch sends a set request through FireWallListener; once
 * the server accepts it, socket command 8 is started, and CMDReceiver ends the sync when the
 * watch's result is broadcast. Receivers and the package listener are added in onCreateView and
 * removed in onDestroyView.
 */
package com.evletix.fwatch.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;

import com.badge.widget.BadgeView;
import com.leaking.slideswitch.ToggleButton;
import com.leaking.slideswitch.ToggleButton.OnToggleChanged;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.activity.AddGroupMemberActivity;
import com.evletix.fwatch.activity.BaseActivity;
import com.evletix.fwatch.activity.FriendDetailActivity;
import com.evletix.fwatch.activity.GroupDetailActivity;
import com.evletix.fwatch.activity.PhoneFriendDetailActivity;
import com.evletix.fwatch.activity.VerificationActivity;
import com.evletix.fwatch.activity.WatchAddContactActivity;
import com.evletix.fwatch.activity.WatchAddMyContactActivity;
import com.evletix.fwatch.adapter.PinnedAddressBookAdapter;
import com.evletix.fwatch.data.api.BaseRsp;
import com.evletix.fwatch.data.api.GetFireWallReq;
import com.evletix.fwatch.data.api.GetFireWallRsp;
import com.evletix.fwatch.data.api.SetFireWallReq;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.SessionKeyJsonBody;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.LiteHttpHolder;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.service.CmdSocketService;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.socket.PackageListener;
import com.evletix.fwatch.socket.PackageListenerRegistry;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct;
import com.evletix.fwatch.socket.WatchChatRequests;
import com.evletix.fwatch.talk.ChatFriend;
import com.evletix.fwatch.talk.ChatManager;
import com.evletix.fwatch.talk.FriendListCache;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.PreferenceHelper;
import com.evletix.fwatch.util.ServerConfig;
import com.evletix.fwatch.view.PinnedHeaderExpandableListView;

import java.util.ArrayList;
import java.util.List;

public class ContactsFragment extends BaseFragment
        implements PackageListener
{

    static final String LOG_TAG = ContactsFragment.class.getSimpleName();
    /**
     * Assigned from getActivity() only on the first onCreateView pass and reused afterwards for
     * intents, preferences and receiver registration.
     */
    Context context;
    /**
     * This class never assigns it, so the value it holds at the first onCreateView decides which
     * watch's cache entry, preference key and requests the whole fragment uses.
     */
    public int watchUserId;
    private View headerView;
    private BadgeView badgeView;
    /**
     * Index 0 holds the merged friend list and index 1 the groups. The friend list is an ArrayList
     * that onStart and trade code 2010 clear and refill in place, so the adapter keeps the same
     * list object; their casts rely on that type.
     */
    List<List<ChatFriend>> childData;
    private PinnedAddressBookAdapter adapter;
    private View rootView;
    ToggleButton fireWallToggle;
    private LayoutInflater inflater;
    /**
     * Starts true and is flipped by onVisible and onInvisible; trade code 2032 is ignored while it
     * is false.
     */
    private boolean isResumed = true;// 是否当前显示
    /**
     * Exactly two titles, one per section of childData; setupList expands one group per title, so
     * its length must match childData's size.
     */
    private String[] titles = new String[2];
    private PinnedHeaderExpandableListView listView;
    /**
     * True from the moment the server accepts a set request until CMDReceiver gets the cmd 8
     * outcome; while true, any toggle change is rolled back with an "in progress" toast.
     */
    boolean fireWallSyncing = false;
    /**
     * Holds the most recent set-firewall request so onDestroyView can cancel it.
     */
    TypedJsonRequest<BaseRsp> fireWallRequest;
    private CMDReceiver cmdReceiver;
    private BindReceiver bindReceiver;

    /**
     * Starts the firewall get request and returns without waiting; the list is filled
     * synchronously from the cache, and the toggle changes later when the response arrives.
     */
    private void setupList()
    {
        //get firewall info
        Integer watchUserID = watchUserId;

        // request firewall info
        final String account = UserManager.getInstance().mobile;
        final int user_id = UserManager.getInstance().userId;
        final String keyToken = UserManager.getInstance().token;
        final int watch_userId = watchUserId;
        int rand = 1;
        // onStart shows the activity's progress dialog and onEnd hides it, so the dialog covers
        // the whole request whether it succeeds or fails.
        AccountErrorListener firewallListener = new AccountErrorListener()
        {
            @Override
            public final void onStart(AbstractRequest request)
            {
                FragmentActivity ac = getActivity();
                if (ac instanceof BaseActivity)
                    ((BaseActivity) ac).showProgressDialog();
                super.onStart(request);
            }

            @Override
            public final void onFailure(HttpException e, Response response)
            {
                showToast(R.string.get_firewall_fail);
                super.onFailure(e, response);
            }

            @Override
            public final void onEnd(Response httpResponse)
            {
                FragmentActivity ac = getActivity();
                if (ac instanceof BaseActivity)
                    ((BaseActivity) ac).hideProgressDialog();
                super.onEnd(httpResponse);
            }

            @Override
            public final void onSuccess(Object t, Response response)
            {
                GetFireWallRsp res = (GetFireWallRsp) t;
                // A result above zero counts as success. The switch flag both sets the toggle and
                // is saved in the preference file "u" plus the mobile number under "fireWall" plus
                // the watch id, e.g. "fireWall42" for watch 42, the key onCreateView reads to
                // preset the toggle.
                if (res != null && res.getResult() > 0)
                {
                    if (res.getSwitch_flag())
                    {
                        fireWallToggle.setToggleOn();
                    } else
                    {
                        fireWallToggle.setToggleOff();
                    }
                    PreferenceHelper.getInstance(context, "u" + UserManager.getInstance().mobile)
                            .putBoolean("fireWall" + watchUserId, res.getSwitch_flag());
                } else
                {
                    // A null response or an empty server message falls back to the generic
                    // get-data failure text.
                    String errMsg = null == res ? null : res.getErrMsg();
                    if (!CommonUtils2.isNullOrEmpty(errMsg))
                    {
                        showToast(errMsg);
                    } else
                    {
                        showToast(R.string.get_data_fail);
                    }
                }
                super.onSuccess(res, response);
            }
        };
        // The body is wrapped in SessionKeyJsonBody and sent with AesUtil's headers; the response
        // is parsed into GetFireWallRsp and handed to firewallListener.
        TypedJsonRequest<GetFireWallRsp> request = new TypedJsonRequest<GetFireWallRsp>(ServerConfig.getFirewallUrl, GetFireWallRsp.class)//
                .setMethod(HttpMethods.Post)//
                .setHeaders(AesUtil.buildEncryptHeaders())//
                .setHttpBody(new SessionKeyJsonBody(new GetFireWallReq(account, user_id, keyToken, watch_userId, rand)))//
                .setHttpListener(firewallListener);
        LiteHttpHolder.getClient().executeAsync(request);

        // groups
        FriendListCache fc = FriendListCache.getInstance();
        childData = new ArrayList<List<ChatFriend>>();
        // Creates an empty entry for this watch when the cache has none, before the getters below
        // read it. The key is the boxed watchUserID so it matches the map's Integer keys.
        if (!fc.friendLists.containsKey(watchUserID))
        {
            fc.setFriends(watchUserID, new ArrayList<ChatFriend>());
        }
        //手表好友和电话好友以及他人设置过的手表好友
        ArrayList<ChatFriend> friends = new ArrayList<ChatFriend>();
        // Device friends first, then phone friends, then friends set from other devices; onStart
        // and trade code 2010 rebuild the list in this same order.
        friends.addAll(fc.getDeviceFriends(watchUserID));
        friends.addAll(fc.getPhoneFriends(watchUserID));
        friends.addAll(fc.getOtherDeviceFriends(watchUserID));
        childData.add(friends);
        // The groups list from the cache becomes the second section; nothing in this class refills
        // it later.
        List<ChatFriend> groups = fc.getGroups(watchUserID);
        childData.add(groups);
        titles[0] = getResources().getString(R.string.watch_friend);
        titles[1] = getResources().getString(R.string.groups);
        // Supplies the pinned header layout that the custom list view draws over the current
        // section.
        listView.setHeaderView(inflater.inflate(R.layout.group_head, listView, false));
        adapter = new PinnedAddressBookAdapter(childData, titles, context, listView);
        listView.setAdapter(adapter);
        // Expands every section so both start open.
        for (int i = 0, length = titles.length; i < length; i++)
        {
            listView.expandGroup(i);
        }
    }

    /**
     * Counts above 99 are capped as text, e.g. 120 shows "99+" while 5 goes to setBadgeCount as 5.
     */
    private void refreshBadge()
    {
        int c = ChatManager.getInstance().getUnpassVerificationCount(Integer.valueOf(watchUserId));
        if (c > 99)
        {
            badgeView.setText("99+");
        } else
        {
            badgeView.setBadgeCount(c);
        }
    }

    /* 显示的时候 刷新 腕表端 未读的验证信息 */
    @Override
    protected final void onLazyLoad()
    {
        // Refreshes the badge whenever the fragment is lazily loaded.
        refreshBadge();
        super.onLazyLoad();
    }

    @Override
    public final void onPackageReceived(final WatchChatNetBaseStruct.BasePackage bp)
    {
        // Trade codes: 2010 rebuilds the friend section from the cache, 2017 carries add-friend
        // confirmations, and 2032 reports a phone friend added to a watch.
        switch (bp.mTradeCode)
        {
            case 2010:
                // Refills the same list object the adapter holds and then notifies it, so the
                // section updates without a new adapter.
                ArrayList<ChatFriend> friends = (ArrayList<ChatFriend>) childData.get(0);
                friends.clear();
                FriendListCache fc = FriendListCache.getInstance();
                friends.addAll(fc.getDeviceFriends(watchUserId));
                friends.addAll(fc.getPhoneFriends(watchUserId));
                friends.addAll(fc.getOtherDeviceFriends(watchUserId));
                adapter.notifyDataSetChanged();
                break;
            case 2017:
                WatchChatNetBaseStruct.WatchAddFriendConfirmReq conf = (WatchChatNetBaseStruct.WatchAddFriendConfirmReq) bp;
                // The badge is refreshed only when the confirmation carries at least one entry;
                // the adapter is notified either way.
                if (conf.vers.size() > 0)
                    refreshBadge();
                adapter.notifyDataSetChanged();
                break;
            case 2032:
                // Skipped while the fragment is not shown.
                if (!isResumed)
                    return;
                WatchChatNetBaseStruct.WatchAddPhoneFriendRecv recv = (WatchChatNetBaseStruct.WatchAddPhoneFriendRecv) bp;
                // Only packages for this watch trigger a new friend-list request, which passes the
                // address version ChatManager stores for the watch.
                if (watchUserId == recv.watchId)
                    WatchChatRequests.getWatchFriendList(UserManager.getInstance().userId, watchUserId,
                            ChatManager.getInstance().getAddressVersion(watchUserId));//重新并刷新数据
                break;
        }
    }

    @Override
    protected final void onVisible()
    {
        // Refreshes the badge before marking the fragment as shown, so 2032 packages are handled
        // again from here on.
        refreshBadge();
        super.onVisible();
        isResumed = true;
    }

    @Override
    protected final void onInvisible()
    {
        // Also refreshes the badge, then stops 2032 handling until the fragment is shown again.
        refreshBadge();
        super.onInvisible();
        isResumed = false;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState)
    {
        this.inflater = inflater;
        // The view tree is built only once and reused on later onCreateView calls. Setup and
        // listeners happen only on that first pass; the receivers, removed in onDestroyView, are
        // registered on every pass.
        if (rootView == null)
        {
            context = getActivity();
            // Inflated without a parent; the root is attached by the caller and detached further
            // down on later passes.
            rootView = inflater.inflate(R.layout.fragment_contacts, null);
            headerView = this.inflater.inflate(R.layout.list_header_watch_contacts, null);
            // The badge is attached to the verification text view in the header, which
            // refreshBadge then updates.
            badgeView = new BadgeView(context);
            badgeView.setBadgeGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            View tv = headerView.findViewById(R.id.tv_ver);
            badgeView.setTargetView(tv);
            headerView.findViewById(R.id.ll_add_contact).setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(context, AddGroupMemberActivity.class);
                    intent.putExtra("watch_userid", Integer.valueOf(watchUserId));
                    intent.putExtra("userid", UserManager.getInstance().userId);
                    // A group id of -1 is passed when adding a member from the contacts header.
                    intent.putExtra("group_id", -1);
                    startActivity(intent);
                }
            });
            headerView.findViewById(R.id.ll_add_my_contact).setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(context, WatchAddMyContactActivity.class);
                    intent.putExtra("watch_userid", Integer.valueOf(watchUserId));
                    startActivity(intent);
                }
            });
            headerView.findViewById(R.id.ll_add_phone_contact).setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(context, WatchAddContactActivity.class);
                    intent.putExtra("watch_userid", Integer.valueOf(watchUserId));
                    startActivity(intent);
                }
            });
            headerView.findViewById(R.id.ll_add_info_contact).setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(context, VerificationActivity.class);
                    // The verification screen receives the watch id under the key "user_id",
                    // unlike the other shortcuts, which use "watch_userid".
                    intent.putExtra("user_id", watchUserId);
                    startActivity(intent);
                }
            });
            fireWallToggle = (ToggleButton) headerView.findViewById(R.id.btn_slide);
            // Only a stored true turns the toggle on; a missing or false value leaves it in its
            // initial state until the get response arrives.
            if (PreferenceHelper.getInstance(context, "u" + UserManager.getInstance().mobile)
                    .getBoolean("fireWall" + watchUserId, false))
            {
                fireWallToggle.setToggleOn();
            }
            fireWallToggle.setOnToggleChanged(new OnToggleChanged()
            {
                @Override
                public final void onToggle(final boolean on)
                {
                    // The toggle has already moved when this runs, so every path that does not
                    // send a request rolls it back.
                    if (!fireWallSyncing)
                    {
                        // Turning on and turning off show the same confirm dialog with different
                        // texts; cancel restores the toggle, confirm sends the set request with
                        // the new state.
                        if (on)
                        {
                            //on
                            ((BaseActivity) getActivity()).showFireWallDialog(R.string.firewall_title_on, R.string.firewall_content_on, true, //
                                    new OnClickListener()
                                    {
                                        @Override
                                        public final void onClick(View button)
                                        {
                                            ((BaseActivity) getActivity()).hideFireWallDialog();
                                            // Cancel undoes the switch's visual change, since no
                                            // request is sent.
                                            fireWallToggle.rollBackToggle();
                                        }
                                    }, new OnClickListener()
                            {
                                @Override
                                public final void onClick(View button)
                                {
                                    //request set firewall
                                    final String account = UserManager.getInstance().mobile;
                                    final int user_id = UserManager.getInstance().userId;
                                    final String keyToken = UserManager.getInstance().token;
                                    final int watch_userId = watchUserId;
                                    int rand = 1;
                                    // The listener keeps the requested state only to build its
                                    // failure message.
                                    AccountErrorListener listener = new FireWallListener(on);
                                    TypedJsonRequest<BaseRsp> request = new TypedJsonRequest<BaseRsp>(ServerConfig.setFirewallUrl, BaseRsp.class)//
                                            .setMethod(HttpMethods.Post)//
                                            .setHeaders(AesUtil.buildEncryptHeaders())//
                                            .setHttpBody(new SessionKeyJsonBody(new SetFireWallReq(account, user_id, keyToken, watch_userId, rand, on)))//
                                            .setHttpListener(listener);
                                    LiteHttpHolder.getClient().executeAsync(request);
                                    // Stored so a request still pending when the view is destroyed
                                    // gets cancelled.
                                    fireWallRequest = request;
                                    ((BaseActivity) getActivity()).hideFireWallDialog();
                                }
                            });
                        } else
                        {
                            //off
                            ((BaseActivity) getActivity()).showFireWallDialog(R.string.firewall_title_off, R.string.firewall_content_off, false,//
                                    new OnClickListener()
                                    {
                                        @Override
                                        public final void onClick(View button)
                                        {
                                            ((BaseActivity) getActivity()).hideFireWallDialog();
                                            // Same rollback as the turn-on cancel path.
                                            fireWallToggle.rollBackToggle();
                                        }
                                    }, new OnClickListener()
                            {
                                @Override
                                public final void onClick(View button)
                                {
                                    //request set firewall
                                    final String account = UserManager.getInstance().mobile;
                                    final int user_id = UserManager.getInstance().userId;
                                    final String keyToken = UserManager.getInstance().token;
                                    final int watch_userId = watchUserId;
                                    int rand = 1;
                                    // Identical to the turn-on request except that the flag passed
                                    // is false.
                                    AccountErrorListener listener = new FireWallListener(on);
                                    TypedJsonRequest<BaseRsp> request = new TypedJsonRequest<BaseRsp>(ServerConfig.setFirewallUrl, BaseRsp.class)//
                                            .setMethod(HttpMethods.Post)//
                                            .setHeaders(AesUtil.buildEncryptHeaders())//
                                            .setHttpBody(new SessionKeyJsonBody(new SetFireWallReq(account, user_id, keyToken, watch_userId, rand, on)))//
                                            .setHttpListener(listener);
                                    LiteHttpHolder.getClient().executeAsync(request);
                                    fireWallRequest = request;
                                    ((BaseActivity) getActivity()).hideFireWallDialog();
                                }
                            });
                        }
                    } else
                    {
                        // A second change during a sync is refused and the toggle is put back.
                        fireWallToggle.rollBackToggle();
                        showToast(R.string.is_request);
                    }
                }
            });
            refreshBadge();
            // Sets dividers and a white cache-color hint before attaching the header.
            listView = (PinnedHeaderExpandableListView) rootView.findViewById(R.id.explistview);
            listView.setChildDivider(this.getResources().getDrawable(R.drawable.divider_line));
            listView.setDivider(this.getResources().getDrawable(R.drawable.divider_line));
            listView.setCacheColorHint(Color.WHITE);
            // The header is added as a non-selectable list header, so taps reach only its own
            // click listeners.
            listView.addHeaderView(headerView, null, false);
            // 点击子元素
            listView.setOnChildClickListener(new OnChildClickListener()
            {
                @Override
                public boolean onChildClick(ExpandableListView parent, View view, int groupPosition,
                        int childPosition, long id)
                {
                    // groupPosition indexes childData directly; a child index outside that
                    // section's list is ignored.
                    if (childPosition >= 0 && childPosition < childData.get(groupPosition).size())
                    {
                        ChatFriend f = childData.get(groupPosition).get(childPosition);
                        if (f != null)
                        {
                            Log.i(LOG_TAG, "" + groupPosition + "," + childPosition);
                            Intent i;
                            // A positive group id opens group detail; a user id of 0 marks a
                            // phone-only friend, opened with its mark name and number; any other
                            // entry opens friend detail by user id.
                            if (f.getGrounpId() > 0)
                            {
                                // 群
                                i = new Intent(context, GroupDetailActivity.class);
                                i.putExtra("group_id", f.getGrounpId());
                                i.putExtra("user_id", watchUserId);
                            } else if (f.getUserId() == 0)
                            {
                                // 电话好友
                                i = new Intent(context, PhoneFriendDetailActivity.class);
                                i.putExtra("watch_id", watchUserId);
                                i.putExtra("friend_name", f.getMarkName());
                                i.putExtra("friend_number", f.getPhoneNumber());
                            } else
                            {
                                i = new Intent(context, FriendDetailActivity.class);
                                i.putExtra("friend_id", f.getUserId());
                                i.putExtra("user_id", watchUserId);
                            }
                            startActivity(i);
                        }
                    }
                    // Returning false leaves the click unconsumed.
                    return false;
                }
            });
            //setup list in other function.
            setupList();
        }

        //注册广播
        cmdReceiver = new CMDReceiver();
        // Uses the context captured on the first pass, so registration and unregistration target
        // the same context.
        IntentFilter cf = new IntentFilter();
        cf.addAction("fwatch.ACTION_CMD");
        context.registerReceiver(cmdReceiver, cf);

        bindReceiver = new BindReceiver();
        IntentFilter bindf = new IntentFilter();
        bindf.addAction("Fwatch.ACTION_BIND");
        context.registerReceiver(bindReceiver, bindf);

        // On later passes the reused root view may still sit in the previous container, and
        // Android does not let a view with a parent be added elsewhere, so it is detached first.
        if (rootView != null)
        {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
            {
                parent.removeView(rootView);
            }
        }

        // Paired with removeListener in onDestroyView, so packages reach only a fragment whose
        // view exists.
        PackageListenerRegistry.getInstance().addListener(this);
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // Only the last set request is kept, so only that one is cancelled.
        if (fireWallRequest != null)
            fireWallRequest.cancel();
        if (null != cmdReceiver)
        {
            context.unregisterReceiver(cmdReceiver);
            // The fields are nulled so a repeated call cannot unregister the same receiver twice.
            cmdReceiver = null;
        }
        if (null != bindReceiver)
        {
            context.unregisterReceiver(bindReceiver);
            bindReceiver = null;
        }
        PackageListenerRegistry.getInstance().removeListener(this);
        super.onDestroyView();
    }

    /**
     * Refills the friend section from the cache each time the fragment starts; it relies on
     * onCreateView having already built childData and the adapter.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        ArrayList<ChatFriend> friends = (ArrayList<ChatFriend>) childData.get(0);
        friends.clear();
        FriendListCache fc = FriendListCache.getInstance();
        friends.addAll(fc.getDeviceFriends(watchUserId));
        friends.addAll(fc.getPhoneFriends(watchUserId));
        friends.addAll(fc.getOtherDeviceFriends(watchUserId));
        adapter.notifyDataSetChanged();
    }

    /**
     * Handles only command 8, the firewall sync sent after a successful set request; other
     * commands are ignored.
     */
    public class CMDReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Missing extras default to not successful, not back, command 0 and result 1, so an
            // incomplete broadcast never reaches the offline branch.
            boolean successed = intent.getBooleanExtra("successed", false);
            boolean isback = intent.getBooleanExtra("isBack", false);
            int cmd = intent.getIntExtra("cmd", 0);
            int result = intent.getIntExtra("result", 1);

            // firewall sync result
            if (cmd == 8)
            {
                // Success with a reply ends the sync and keeps the toggle in its new state.
                if (successed && isback)
                {
                    fireWallSyncing = false;
                    showToast(R.string.firewall_sync_success);
                    if (getActivity() instanceof BaseActivity)
                        ((BaseActivity) getActivity()).hideProgressDialog();
                } else if (!successed && isback && result == 0)
                {
                    // A failure with a reply and result 0 is treated as the watch being offline,
                    // so the toggle is rolled back as well.
                    fireWallSyncing = false;
                    if (getActivity() instanceof BaseActivity)
                        ((BaseActivity) getActivity()).hideProgressDialog();
                    showToast(R.string.watch_outline);
                    fireWallToggle.rollBackToggle();
                } else if (!successed)
                {
                    // Any other failure clears the sync flag and dialog but leaves the toggle
                    // where it is. A success without a reply changes nothing and the sync stays in
                    // progress.
                    fireWallSyncing = false;
                    if (getActivity() instanceof BaseActivity)
                        ((BaseActivity) getActivity()).hideProgressDialog();
                }
            }
        }
    }

    /**
     * Receives the set-firewall response; on success it hands the sync to the socket command
     * instead of finishing it.
     */
    private final class FireWallListener extends AccountErrorListener
    {
        private boolean isOpen;

        public FireWallListener(boolean on)
        {
            isOpen = on;
        }

        @Override
        public final void onFailure(HttpException e, Response response)
        {
            // A failed request rolls back the toggle, ends the sync and toasts "open" or "off"
            // followed by "fail"; the toast and dialog step are skipped when the host is not a
            // BaseActivity.
            fireWallToggle.rollBackToggle();
            fireWallSyncing = false;
            if (getActivity() instanceof BaseActivity)
            {
                StringBuilder sb = new StringBuilder();
                sb.append(isOpen ? getResources().getString(R.string.open) : getResources().getString(R.string.off));
                sb.append(getResources().getString(R.string.fail));
                showToast(sb.toString());
                ((BaseActivity) getActivity()).hideProgressDialog();
            }
            super.onFailure(e, response);
        }

        @Override
        public final void onStart(AbstractRequest request)
        {
            // Shows the progress dialog passing true; the success path leaves it open until
            // CMDReceiver hides it.
            if (getActivity() instanceof BaseActivity)
            {
                ((BaseActivity) getActivity()).showProgressDialog(true);
            }
            super.onStart(request);
        }

        @Override
        public final void onSuccess(Object t, Response response)
        {
            BaseRsp res = (BaseRsp) t;
            // A result above zero means the server accepted the change; the watch still has to
            // confirm, so the sync flag is set and socket command 8 is started for this watch.
            if (res != null && res.getResult() > 0)
            {
                //需要等其回包
                fireWallSyncing = true;
                CmdSocketService.startCommand(context, 8, watchUserId);
            } else
            {
                // A rejected change hides the dialog, restores the toggle and ends the sync; the
                // server's message is shown only when a response object exists.
                if (getActivity() instanceof BaseActivity)
                    ((BaseActivity) getActivity()).hideProgressDialog();
                fireWallToggle.rollBackToggle();
                fireWallSyncing = false;
                if (null != res)
                    showToast(res.getErrMsg());
            }
            super.onSuccess(res, response);
        }
    }

    /**
     * Refreshes the verification badge after a bind broadcast reports success; other bind results
     * are ignored.
     */
    private final class BindReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            if (intent.getBooleanExtra("success", false))
            {
                //刷新未读验证信息
                refreshBadge();
            }
        }
    }
}
