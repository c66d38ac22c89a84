/*
 * Holds the bound watches as a process-wide singleton list of WatchInfoRsp, plus the chosen
 * current watch and a cache of near-deadline apps. getInstance restores the list and current id
 * from the per-user preference store that UserManager's mobile selects, so UserManager must hold
 * the right mobile first; save writes back only the list. BindListCallback and WatchInfoCallback
 * fill the list through replaceWatches and upsertWatch, and lookups by user id scan it in order.
 */
package com.evletix.fwatch.session;

import android.util.Base64;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.data.AppDetail;
import com.evletix.fwatch.data.BindWatchListRsp;
import com.evletix.fwatch.data.WatchInfoRsp;
import com.evletix.fwatch.data.api.NearDeadlineAppListRsp;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.app.ResultListener;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.ApiRequests;
import com.evletix.fwatch.util.Logger;
import com.evletix.fwatch.util.PreferenceHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 手表管理器
 */
public class WatchManager {
    private static final String TAG = WatchManager.class.getSimpleName();

    /**
     * Filled only by loadNearDeadlineApps; null until first read or filled, and read through
     * getNearDeadlineApps.
     */
    private ArrayList<AppDetail> nearDeadlineApps;

    /**
     * Set to null by clear; this class never assigns or uses a request in it otherwise.
     */
    public TypedJsonRequest<BindWatchListRsp> bindListCall;

    public TypedJsonRequest<WatchInfoRsp> watchInfoCall;

    public ArrayList<Integer> watchUserIds;

    /**
     * Created at declaration, so the null branch in getInstance is not taken for a new manager.
     */
    public ArrayList<WatchInfoRsp> watches = new ArrayList<>();
    private static volatile WatchManager instance;

    protected WatchManager() {}

    /**
     * @return 实例
     */
    public static WatchManager getInstance() {
        if (instance == null) {
            synchronized (WatchManager.class) {
                if (instance == null) {
                    WatchManager wm = new WatchManager();
                    if (wm.watches == null) {
                        wm.watches = new ArrayList<>();
                    }
                    wm.watches.clear();
                    try {
                        PreferenceHelper prefs = PreferenceHelper.getInstance(FWApplication.getAppContext(),
                                "u" + UserManager.getInstance().mobile); // 在用户空间操作
                        String strList = prefs.getString("watch_list", "");
                        Logger.logInfo(TAG, "strList: "+strList);
                        List<WatchInfoRsp> list = null;
                        if (strList != null && !strList.equals("")) {
                            // The stored string is Base64 of a Java-serialized list, the same form
                            // save writes; a stored form that no longer deserializes throws and is
                            // caught below, leaving the list empty.
                            byte[] mobileBytes = Base64.decode(strList.getBytes(), Base64.DEFAULT);
                            ByteArrayInputStream bais = new ByteArrayInputStream(mobileBytes);
                            ObjectInputStream ois = new ObjectInputStream(bais);
                            list = (List<WatchInfoRsp>) ois.readObject();
                            ois.close();
                        }
                        if (list != null) {
                            wm.watches.addAll(list);
                        }
                        // A stored id of 0 means none, leaving currentUserId null so
                        // getCurrentUserId falls back to the first watch.
                        int currentUserId = prefs.getInt("curr_user_id", 0);
                        if (currentUserId != 0) {
                            wm.currentUserId = currentUserId;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Published only after loading, so other threads, which skip the lock once the
                    // volatile instance is set, see a filled manager.
                    instance = wm;
                }
            }
        }
        return instance;
    }

    /**
     * Not written by save; getCurrentUserId returns it only while a watch with this id is in the
     * list.
     */
    public Integer currentUserId;

    /**
     * 保存手表列表到本地
     */
    public void save() {
        if (watches != null) {
            try {
                PreferenceHelper prefs = PreferenceHelper.getInstance(FWApplication.getAppContext(),
                        "u" + UserManager.getInstance().mobile); // 在用户空间操作
                // Writes the list itself as one Java-serialized object, Base64-encoded into the
                // watch_list key.
                ArrayList<WatchInfoRsp> list = watches;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(list);
                String mobileBytes = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
                oos.close();
                prefs.putString("watch_list", mobileBytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private ArrayList<AppDetail> getNearDeadlineApps() {
        if (nearDeadlineApps == null) {
            nearDeadlineApps = new ArrayList<>();
        }
        return nearDeadlineApps;
    }

    public final WatchInfoRsp findWatch(Integer userId) {
        if (watches != null && userId != null) {
            for (int i = 0; i < watches.size(); i++) {
                WatchInfoRsp watch = watches.get(i);
                if (userId.equals(watch.getUserId())) {
                    return watch;
                }
            }
        }
        return null;
    }

    /**
     * Returns null when index is at or past the end, for example index 0 on an empty list.
     */
    public final Integer getUserIdAt(int index) {
        if (watches != null && index < watches.size()) {
            return watches.get(index).getUserId();
        }
        return null;
    }

    public final void loadNearDeadlineApps(final ResultListener<NearDeadlineAppListRsp> listener) {
        AccountErrorListener l = new AccountErrorListener() {
            @Override
            public void onSuccess(Object data, Response response) {
                NearDeadlineAppListRsp rsp = (NearDeadlineAppListRsp) data;
                // Only a positive result with a non-null app list replaces the cache and calls the
                // listener; any other outcome, including a failed request, leaves the cache as it
                // was and never calls the listener.
                if (rsp != null
                        && rsp.getResult().intValue() > 0
                        && rsp.getApps() != null) {
                    synchronized (this) {
                        if (nearDeadlineApps != null) {
                            nearDeadlineApps.clear();
                        } else {
                            nearDeadlineApps = new ArrayList<>();
                        }
                        nearDeadlineApps.addAll(rsp.getApps());
                    }
                    if (listener != null) {
                        listener.onSuccess(rsp);
                    }
                }
                super.onSuccess(rsp, response);
            }

            @Override
            public void onStart(AbstractRequest request) {
                super.onStart(request);
            }

            @Override
            public void onFailure(HttpException e, Response response) {
                super.onFailure(e, response);
            }
        };
        ApiRequests.fetchNearDeadlineApps(l);
    }

    /**
     * Adds the watch when its user id is new; otherwise copies nine display fields onto the
     * existing entry, so that entry's other fields, such as its mark name, survive.
     */
    public final void upsertWatch(WatchInfoRsp rsp) {
        if (watches != null) {
            WatchInfoRsp w = findWatch(rsp.getUserId());
            if (w == null) {
                watches.add(rsp);
            } else {
                w.setName(rsp.getName());
                w.setSex(rsp.getSex());
                w.setAge(rsp.getAge());
                w.setHeadUrl(rsp.getHeadUrl());
                w.setStature(rsp.getStature());
                w.setWeight(rsp.getWeight());
                w.setStep(rsp.getStep());
                w.setFree_space(rsp.getFree_space());
                w.setWatchMobile(rsp.getWatchMobile());
            }
        }
    }

    public final void replaceWatches(ArrayList<WatchInfoRsp> list) {
        // A null list leaves the current watches untouched rather than emptying them.
        if (list != null) {
            watches.clear();
            watches.addAll(list);
        }
    }

    public final String getDisplayName(Integer userId) {
        String str = "";
        if (watches != null) {
            for (int i = 0; i < watches.size(); i++) {
                // Runs over the whole list, so when several watches share the id the last one
                // wins; a mark name is preferred to the name, and no match gives an empty string.
                str = !userId.equals(watches.get(i).getUserId()) ? str : watches.get(i).getMarkName() != null ? watches.get(i).getMarkName() : watches.get(i).getName();
            }
        }
        return str;
    }

    public boolean hasNearDeadlineApp() {
        boolean flag = false;
        for (int i = 0; i < getInstance().getNearDeadlineApps().size(); i++) {
            AppDetail appDetail = getNearDeadlineApps().get(i);
            // Scanning stops at the first app without smart info, so apps after it are not checked
            // and the result is false unless an earlier app was near deadline.
            if (appDetail.getSmartInfo() == null) {
                break;
            }
            if (appDetail.getSmartInfo().isNear_deadline() != null
                    && appDetail.getSmartInfo().isNear_deadline()) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * @return 手表数量
     */
    public int getWatchCount() {
        return watches != null ? watches.size() : 0;
    }

    /**
     * @return 目标手表在列表中的位置，未找到时为 -1
     */
    public int indexOfWatch(Integer targetUserId) {
        if (targetUserId != null && watches != null && watches.size() > 0) {
            for (int i = 0; i < watches.size(); i++) {
                WatchInfoRsp w = watches.get(i);
                if (w != null) {
                    if (targetUserId.equals(w.getUserId())) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    public Integer getCurrentUserId() {
        // Example: with watches for ids 5 and 9 and currentUserId 7, 7 is not found and 5 is
        // returned; with no watches the result is null.
        if (currentUserId != null && watches != null && watches.size() > 0) {
            for (int i = 0; i < watches.size(); i++) {
                if (currentUserId.equals(watches.get(i).getUserId())) {
                    return currentUserId;
                }
            }
        }
        return getUserIdAt(0);
    }

    /**
     * 清空手表列表
     */
    public void clear() {
        // Drops the reference to the bind-list request and empties the watches; currentUserId and
        // the near-deadline cache are kept, and nothing is saved.
        if (bindListCall != null) {
            bindListCall = null;
        }
        if (watches != null) {
            watches.clear();
        }
    }
}
