/*
 * Keeps the in-memory chat state for the signed-in user, backed by a per-user SQLite store reached
 * through ChatDbManager: contact lists, groups, recent chats and verifications. The lazily built
 * singleton opens the store and turns messages left in the sending state into failed ones. It then
 * loads and pinyin-sorts contacts, rebuilds groups with members swapped for the shared contact
 * objects, and merges recent chats into allFriends, newest first. It registers the socket and
 * network broadcast receivers once and starts the socket connection. Other methods read or write
 * the tchat, tsort, tverification, tgroup and friend tables, several also updating the matching
 * lists.
 */
package com.evletix.fwatch.talk;

import android.content.ContentValues;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.util.Log;

import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.receiver.NetStatusReceiver;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.socket.ChatSocketClient;
import com.evletix.fwatch.socket.SocketMessageReceiver;
import com.evletix.fwatch.util.FaceUtils;
import com.evletix.fwatch.util.FileUtils;
import com.evletix.fwatch.util.PinyinUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ChatManager {
    private static final String TAG = ChatManager.class.getSimpleName();

    /**
     * Static and filled only once, by FaceUtils.fillExpressionMap on the first construction;
     * destroy leaves it in place.
     */
    public static HashMap<String, String> friendMap = null;

    private static ChatManager instance = null;
    private static SocketMessageReceiver socketReceiver = null;
    private static NetStatusReceiver netStatusReceiver = null;

    /**
     * Filled by loadDeviceFriends and kept in pinyin order; getFriendByUserId searches it before
     * otherFriends.
     */
    public List<ChatFriend> mobileFriends = null; // 手机联系人

    /**
     * Filled by loadOtherFriends and pinyin-sorted; searched after mobileFriends.
     */
    public List<ChatFriend> otherFriends = null; // 其他人员
    /**
     * Every entry must be a ChatGroup, since refreshGroups and getGroupById cast each one.
     */
    public List<ChatFriend> groups = null;
    /**
     * Recent chats, at most one entry per (group id, user id) pair, ordered newest first by
     * sortFriends.
     */
    public List<ChatFriend> allFriends = null; // 最近联系人
    public ChatGroup currentGroup = null;
    public ChatFriend currentFriend = null;
    public List<FriendVerification> verifications = null;
    public List<ChatMsg> messages = null;

    public PinYinComparator sortComparator = null;
    private ChatTimeComparator timeComparator;

    private FriendListCache listCache = null;

    public List<ChatMsg> pendingMsgs = null;

    /**
     * Its store is opened by the constructor when null and closed by close().
     */
    public ChatDbManager dbManager = ChatDbManager.getInstance(FWApplication.getAppContext());

    /**
     * Order matters here: the store must exist before resetSendingMsgs uses store.db, both contact
     * lists must be loaded before refreshGroups swaps group members for them, and groups must be
     * built before loadFriends looks chats up in them.
     */
    private ChatManager() {
        if (null == mobileFriends) {
            mobileFriends = new ArrayList<ChatFriend>();
        }
        if (null == otherFriends) {
            otherFriends = new ArrayList<ChatFriend>();
        }
        if (null == groups) {
            groups = new ArrayList<ChatFriend>();
        }
        if (null == allFriends) {
            allFriends = new ArrayList<ChatFriend>();
        }
        if (null == verifications) {
            verifications = new ArrayList<FriendVerification>();
        }
        if (null == messages) {
            messages = new ArrayList<ChatMsg>();
        }
        if (null == friendMap) {
            friendMap = new HashMap<String, String>();
            FaceUtils.fillExpressionMap(friendMap);
        }
        if (null == pendingMsgs) {
            pendingMsgs = new ArrayList<ChatMsg>();
        }
        if (null == listCache) {
            listCache = FriendListCache.getInstance();
        }

        timeComparator = new ChatTimeComparator();
        sortComparator = new PinYinComparator();
        // 打开当前用户的聊天数据库
        if (dbManager.store == null) {
            // One database per user; for example user id 1001 opens 1001chat.db.
            String dbName = UserManager.getInstance().userId + "chat.db";
            dbManager.store = new ChatDatabaseHelper(dbManager.context, dbName);
        }
        // Any message still marked as sending becomes failed, so none stays in the sending state
        // once the manager is rebuilt.
        resetSendingMsgs();
        /** 初始化列表 **/
        mobileFriends.clear();
        dbManager.loadDeviceFriends(mobileFriends);
        // PinYinComparator orders by getPinYin, so pinyin is filled in before each sort.
        PinyinUtils.setFriendsPinyin(mobileFriends);
        Collections.sort(mobileFriends, sortComparator);
        otherFriends.clear();
        dbManager.loadOtherFriends(otherFriends);
        PinyinUtils.setFriendsPinyin(otherFriends);
        Collections.sort(otherFriends, sortComparator);
        refreshGroups();
        loadFriends();
        // The contents are replaced while the list object stays the same; a null result leaves the
        // list empty.
        List<FriendVerification> verifications = dbManager.getVerifications();
        this.verifications.clear();
        if (verifications != null) {
            this.verifications.addAll(verifications);
        }
        // 注册socket接收器
        if (socketReceiver == null) {
            socketReceiver = new SocketMessageReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("CONNECT_SUCCESS");
            intentFilter.addAction("MSG_RECEVICE");
            intentFilter.addAction("SEND_SUCCESS");
            intentFilter.addAction("CONNECT_FAIL");
            intentFilter.addAction("DISCONNECT");
            intentFilter.addAction("CAUGHT_EXCEPTION");
            FWApplication.getAppContext().registerReceiver(socketReceiver, intentFilter);
        }
        // 注册网络状态接收器
        if (netStatusReceiver == null) {
            netStatusReceiver = new NetStatusReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            FWApplication.getAppContext().registerReceiver(netStatusReceiver, intentFilter);
        }
        // 初始化Socket客户端
        {
            ChatSocketClient.getInstance(FWApplication.getAppContext()).connecting = false;
            ChatSocketClient.getInstance(FWApplication.getAppContext()).connectToDefaultServer();
        }
    }

    /**
     * Drops the singleton and unregisters both receivers; the store stays open until close() is
     * called, and the next getInstance builds a fresh manager.
     */
    public static void destroy() {
        instance = null;
        if (socketReceiver != null) {
            FWApplication.getAppContext().unregisterReceiver(socketReceiver);
            socketReceiver = null;
        }
        if (netStatusReceiver != null) {
            FWApplication.getAppContext().unregisterReceiver(netStatusReceiver);
            netStatusReceiver = null;
        }
    }

    /**
     * The first call builds the manager, which runs all loading and starts the socket connection.
     */
    public static ChatManager getInstance() {
        if (null == instance) {
            instance = new ChatManager();
        }
        return instance;
    }

    public static SocketMessageReceiver getSocketReceiver() {
        return socketReceiver;
    }

    /**
     * Matches on both group id and user id rather than identity, so a different object for the
     * same chat counts as existing; returns null when nothing matches.
     */
    private ChatFriend findExistingFriend(ChatFriend mFriend) {
        ChatFriend temp = null;
        for (ChatFriend friend : allFriends) {
            if (friend.getGrounpId() == mFriend.getGrounpId() && friend.getUserId() == mFriend.getUserId()) {
                temp = friend;
                break;
            }
        }
        return temp;
    }

    /**
     * Rebuilds groups from the tgroup rows, then fills each group's mark name, state, master and
     * members from the store.
     */
    private void refreshGroups() {
        groups.clear();
        if (dbManager.store != null) {
            Cursor cursor = dbManager.store.getGroups();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = 0;
                    do {
                        // Each call must append exactly one ChatGroup for this group id (user id
                        // -1), because index walks groups in step with the cursor rows.
                        dbManager.fillFriends(groups, "group_id=? and user_id=?", new String[] {
                                Integer.toString(cursor.getInt(cursor.getColumnIndex("group_id"))),
                                Integer.toString(-1) });
                        ChatGroup group = (ChatGroup) groups.get(index++);
                        group.setShowNicnameType(cursor.getInt(cursor.getColumnIndex("show_nicname")));
                        group.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        // Sorting happens before the member pass, which does not change group order.
        PinyinUtils.setFriendsPinyin(groups);
        Collections.sort(groups, sortComparator);
        for (ChatFriend group : groups) {
            ChatGroup tgroup = (ChatGroup) group;
            if (dbManager.store != null) {
                Cursor cursor = dbManager.store.queryGroups("group_id=?",
                        new String[] { Integer.toString(tgroup.getGrounpId()) });
                if (cursor == null) {
                    Log.i("DbManager", "no group");
                } else if (!cursor.moveToNext()) {
                    cursor.close();
                } else {
                    tgroup.setMarkName(dbManager.getFriend(-1, tgroup.getGrounpId()).getMarkName());
                    tgroup.setGroupState(cursor.getInt(cursor.getColumnIndex("group_state")));
                    tgroup.setGroupMasterId(cursor.getInt(cursor.getColumnIndex("group_master")));
                    cursor.close();
                    // Each member is looked up with getFriend(userId, -1), its private-chat
                    // record.
                    Cursor memberCursor = dbManager.store.getGroupMemberIds(tgroup.getGrounpId());
                    if (memberCursor == null) {
                        Log.i("DbManager", "no member");
                    } else if (!memberCursor.moveToNext()) {
                        memberCursor.close();
                    } else {
                        do {
                            tgroup.addMember(dbManager.getFriend(
                                    memberCursor.getInt(memberCursor.getColumnIndex("user_id")), -1));
                        } while (memberCursor.moveToNext());
                        memberCursor.close();
                    }
                }
            }
            // Members who are also contacts are replaced by the contact object so both lists share
            // it; removal waits until the scan ends so the list being iterated is not changed, and
            // replaced members end up at the end.
            List<ChatFriend> temps1 = new ArrayList<ChatFriend>();
            List<ChatFriend> temps2 = new ArrayList<ChatFriend>();
            for (ChatFriend tfriend : tgroup.getMembers()) {
                ChatFriend friend = getFriendByUserId(tfriend.getUserId());
                if (null != friend) {
                    temps1.add(friend);
                    temps2.add(tfriend);
                }
            }
            for (ChatFriend tfriend : temps2) {
                tgroup.getMembers().remove(tfriend);
            }
            tgroup.getMembers().addAll(temps1);
        }
    }

    /**
     * Stores the message in tchat and, unless getMsgComeFrom equals MSG_TYPE_NOTIFY or the insert
     * failed, upserts the tsort row for that chat with the message time. Returns the new row id,
     * or -1 when SQLiteDatabase.insert fails.
     */
    public final int insertMsg(ChatMsg msg) {
        int userId = -1;
        ChatDatabaseHelper store = dbManager.store;
        ContentValues values = new ContentValues();
        values.put("chat_time", Long.toString(msg.getDateTime()));
        values.put("chat_type", Integer.valueOf(msg.getMsgType()));
        values.put("msg_isrecv", Integer.valueOf(msg.getMsgComeFrom()));
        values.put("chat_data", msg.getData());
        values.put("group_id", Integer.valueOf(msg.getGrounpId()));
        values.put("user_id", Integer.valueOf(msg.getUserId()));
        values.put("msg_state", Integer.valueOf(msg.getMsgState()));
        values.put("msg_send_state", Integer.valueOf(msg.getMsgSendState()));
        long rowId = store.db.insert("tchat", null, values);
        if (msg.getMsgComeFrom() != ChatMsg.MSG_TYPE_NOTIFY && rowId >= 0L) {
            int groupId;
            // Group messages use user id -1 with their group id; private ones use their user id
            // with group -1. A message from user 42 keys (42, -1); one in group 7 keys (-1, 7).
            if (msg.getGrounpId() > 0) {
                groupId = msg.getGrounpId();
            } else {
                userId = msg.getUserId();
                groupId = -1;
            }
            String[] args = { Integer.toString(userId), Integer.toString(groupId) };
            Cursor cursor = store.querySort("user_id=? and group_id=?", args);
            // An existing sort row only has its time moved; otherwise a new row is inserted.
            if (cursor != null && cursor.moveToNext()) {
                ContentValues sortValues = new ContentValues();
                sortValues.put("chat_time", Long.toString(msg.getDateTime()));
                store.db.update("tsort", sortValues, "user_id=? and group_id=?", args);
                cursor.close();
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                ContentValues sortValues = new ContentValues();
                sortValues.put("group_id", Integer.toString(groupId));
                sortValues.put("user_id", Integer.toString(userId));
                sortValues.put("chat_time", Long.toString(msg.getDateTime()));
                store.db.insert("tsort", null, sortValues);
            }
        }
        return (int) rowId;
    }

    /**
     * Counts unpassed verifications for one user; a null id is logged and counts as 0.
     */
    public final int getUnpassVerificationCount(Integer userId) {
        int count = 0;
        if (null == userId) {
            Log.e(TAG, "getVerifivationMsgCountById() userId=" + userId);
        } else {
            for (FriendVerification one : verifications) {
                if (FriendVerification.VERIFICATION_UN_PASS == one.getVerificationState() && userId.equals(one.getUserId())) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Searches mobileFriends first, then otherFriends, returning the first match or null; groups
     * are not searched.
     */
    public final ChatFriend getFriendByUserId(int userId) {
        ChatFriend result = null;
        for (ChatFriend one : mobileFriends) {
            if (one.getUserId() == userId) {
                result = one;
                break;
            }
        }
        if (null == result) {
            for (ChatFriend one : otherFriends) {
                if (one.getUserId() == userId) {
                    result = one;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns one page of at most 10 messages after skipping the pos newest, in oldest-first
     * order, or null when there is no store, no cursor or no row. A negative groupId loads a
     * private chat filtered by user and group; 0 or more loads the whole group regardless of
     * contractId.
     */
    public final List<ChatMsg> loadChatHistory(int contractId, int groupId, int pos) {
        if (dbManager.store != null) {
            ChatDatabaseHelper store = dbManager.store;
            Cursor cursor;
            if (groupId < 0) {
                String[] args = { Integer.toString(contractId), Integer.toString(groupId), Integer.toString(pos),
                        Integer.toString(10) };
                cursor = store.db.rawQuery(
                        "select * from tchat where user_id=? and group_id=? order by chat_time desc limit ?,?", args);
            } else {
                String[] args = { Integer.toString(groupId), Integer.toString(pos), Integer.toString(10) };
                cursor = store.db.rawQuery("select * from tchat where group_id=? order by chat_time desc limit ?,?",
                        args);
            }
            if (cursor == null) {
                Log.i("DbManager", "can not find chat histroy");
            } else {
                if (cursor.moveToFirst()) {
                    List<ChatMsg> result = new ArrayList<ChatMsg>();
                    int timeIndex = cursor.getColumnIndex("chat_time");
                    int recvIndex = cursor.getColumnIndex("msg_isrecv");
                    int typeIndex = cursor.getColumnIndex("chat_type");
                    int dataIndex = cursor.getColumnIndex("chat_data");
                    int stateIndex = cursor.getColumnIndex("msg_state");
                    int sendStateIndex = cursor.getColumnIndex("msg_send_state");
                    int idIndex = cursor.getColumnIndex("_id");
                    int userIdIndex = cursor.getColumnIndex("user_id");
                    long t = 0;
                    do {
                        String data = cursor.getString(dataIndex);
                        int type = cursor.getInt(typeIndex);
                        // 图片和语音消息的文件不存在时跳过
                        if (type != ChatMsg.MSG_TYPE_PIC && type != ChatMsg.MSG_TYPE_VOICE || FileUtils.fileExists(data)) {
                            ChatMsg chat = new ChatMsg();
                            chat.setUserId(cursor.getInt(userIdIndex));
                            // The group id comes from the argument, not from the row.
                            chat.setGrounpId(groupId);
                            chat.setMsgId(cursor.getInt(idIndex));
                            chat.setMsgSendState(cursor.getInt(sendStateIndex));
                            chat.setMsgComeFrom(cursor.getInt(recvIndex));
                            chat.setTime(cursor.getString(timeIndex));
                            chat.setMsgType(type);
                            chat.setData(data);
                            chat.setMsgState(cursor.getInt(stateIndex));
                            // Rows arrive newest first; inserting at index 0 flips them to oldest
                            // first.
                            result.add(0, chat);
                        }
                    } while (cursor.moveToNext());
                    cursor.close();
                    // A message shows its time when it is at least 5*60 from the last labelled
                    // message, not from the previous one; t starts at 0. For times 1000, 1200 and
                    // 1400, only 1000 and 1400 are labelled.
                    for (ChatMsg chat : result) {
                        if (Math.abs(chat.getDateTime() - t) >= 5 * 60) {
                            t = chat.getDateTime();
                            chat.setShowTime(true);
                        }
                    }
                    return result;
                }
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Removing the current user deletes the whole group from the store; anyone else loses only the
     * member row. The in-memory group drops the member either way and stays in groups.
     */
    public final void removeGroupMember(int groupId, int friendId) {
        if (dbManager.store != null) {
            if (friendId == UserManager.getInstance().userId.intValue()) {
                dbManager.store.deleteGroup(groupId);
            } else {
                dbManager.store.deleteGroupMember(groupId, friendId);
            }
        }
        ChatGroup group = getGroupById(groupId);
        if (null != group) {
            group.removeMember(friendId);
        }
    }

    public final void updateFriendState(int friendId, int state, String markName) {
        dbManager.store.updateMarkName(friendId, state, markName);
    }

    public final void saveFriend(int friendId, ChatFriend result) {
        dbManager.savePhoneFriend(friendId, result);
    }

    /**
     * Upserts by (receivId, friend id): an existing row is updated, otherwise a full row is
     * inserted; nothing happens without a store.
     */
    public final void saveVerification(int receivId, FriendVerification chatMsg) {
        if (dbManager.store != null) {
            ChatDatabaseHelper store = dbManager.store;
            if (store.hasVerification(receivId, chatMsg.getFriendId())) {
                store.updateVerification(receivId, chatMsg);
            } else {
                ContentValues values = new ContentValues();
                values.put("msg_id", Integer.valueOf(chatMsg.getMsgId()));
                values.put("user_id", Integer.toString(receivId));
                values.put("friend_id", Integer.valueOf(chatMsg.getFriendId()));
                values.put("verification_msg", chatMsg.getVerificationMsg());
                values.put("verification_state", Integer.valueOf(chatMsg.getVerificationState()));
                values.put("nicname", chatMsg.getNicname());
                values.put("user_icon", chatMsg.getIconUrl());
                values.put("device_type", Integer.toString(chatMsg.getDevice_type()));
                store.db.insert("tverification", null, values);
            }
        }
    }

    /**
     * Takes the chat out of the list chosen by group id and device type and out of allFriends,
     * then clears it from the store.
     */
    public final void removeFriend(ChatFriend currentFriend) {
        if (currentFriend.getGrounpId() < 0) {
            if (currentFriend.getDeviceType() == ChatFriend.DEVICE_PHONE) {
                mobileFriends.remove(currentFriend);
            } else {
                otherFriends.remove(currentFriend);
            }
        } else {
            groups.remove(currentFriend);
        }
        allFriends.remove(currentFriend);
        int userId = currentFriend.getUserId();
        int groupId = currentFriend.getGrounpId();
        if (dbManager.store != null) {
            if (groupId < 0) {
                dbManager.store.deletePrivateFriend(userId);
                // 仍在群中的用户只取消好友关系
                if (dbManager.store.isUserInAnyGroup(userId)) {
                    dbManager.store.resetFriendType(userId);
                    dbManager.store.updateMarkName(userId, -1, null);
                    dbManager.store.deleteChat(userId, groupId);
                    dbManager.store.deleteSort(userId, groupId);
                } else {
                    ChatDatabaseHelper store = dbManager.store;
                    store.deleteFriendsOfUser(userId);
                    store.deleteChat(userId, -1);
                    store.deleteSort(userId, -1);
                }
            } else {
                dbManager.store.deleteGroup(groupId);
                dbManager.store.deleteSort(userId, groupId);
            }
        }
    }

    /**
     * Returns the number of tgroup rows changed, 0 when the group id is unknown.
     */
    public final int updateShowNicknameType(int groupId, int type) {
        ChatDatabaseHelper store = dbManager.store;
        ContentValues values = new ContentValues();
        String[] args = { Integer.toString(groupId) };
        values.put("show_nicname", Integer.toString(type));
        return store.db.update("tgroup", values, "group_id=?", args);
    }

    /**
     * Linear scan of groups; returns null when no group has the id.
     */
    public final ChatGroup getGroupById(int grounpId) {
        ChatGroup group = null;
        for (ChatFriend groupCache : groups) {
            if (groupCache.getGrounpId() == grounpId) {
                group = (ChatGroup) groupCache;
                break;
            }
        }
        return group;
    }

    public final void updateVerificationFlag(int contractId, int groupId, int type) {
        dbManager.store.updateUnreadCount(contractId, groupId, type);
    }

    /**
     * Writes only to twacthfriendsmsg by (userId, friendId); the in-memory friend keeps its old
     * mark name.
     */
    public final void updateMarkName(int userId, int friendId, String markName) {
        ChatDatabaseHelper store = dbManager.store;
        ContentValues values = new ContentValues();
        values.put("mark_name", markName);
        String[] args = { Integer.toString(userId), Integer.toString(friendId) };
        store.db.update("twacthfriendsmsg", values, "user_id=? and friend_id=?", args);
    }

    public final void clearChatHistory(ChatFriend currentFriend) {
        if (dbManager.store != null) {
            dbManager.store.deleteChat(currentFriend.getUserId(), currentFriend.getGrounpId());
        }
    }

    /**
     * Reads msg_unread_count for the (user, group) pair from tfriends, giving 0 when no row
     * exists.
     */
    public final int getUnreadCount(int userId, int groupId) {
        int result = 0;
        String sql = "select msg_unread_count from tfriends where " + "user_id=? and group_id=?";
        Cursor cursor = dbManager.store.db.rawQuery(sql, new String[] { Integer.toString(userId), Integer.toString(groupId) });
        if (cursor != null) {
            if (cursor.moveToNext()) {
                result = cursor.getInt(cursor.getColumnIndex("msg_unread_count"));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Returns the rows changed; the verifications list is not updated here.
     */
    public final int updateVerificationState(int userId, int friendId, int state) {
        ChatDatabaseHelper store = dbManager.store;
        String[] args = { Integer.toString(userId), Integer.toString(friendId) };
        ContentValues values = new ContentValues();
        values.put("verification_state", Integer.valueOf(state));
        return store.db.update("tverification", values, "user_id=? and friend_id=?", args);
    }

    public final void setCurrentGroup(int groupId) {
        this.currentGroup = getGroupById(groupId);
    }

    /**
     * Unlike clearChatHistory, this also deletes the tsort row and clears the last message on the
     * object.
     */
    public final void clearLastMsg(ChatFriend friend) {
        friend.setLastMsg(null);
        if (dbManager.store != null) {
            dbManager.store.deleteSort(friend.getUserId(), friend.getGrounpId());
            dbManager.store.deleteChat(friend.getUserId(), friend.getGrounpId());
        }
    }

    public final int getGroupVersion(int userId, int groupId) {
        return dbManager.getGroupVersion(userId, groupId);
    }

    /**
     * Closes and forgets the store; a later constructor run reopens a database for the user signed
     * in at that time.
     */
    public final void close() {
        if (dbManager.store != null) {
            dbManager.store.close();
            dbManager.store = null;
        }
    }

    /**
     * Only contacts can become current; a group id or an unknown user gives null.
     */
    public final void setCurrentFriend(int userId) {
        currentFriend = getFriendByUserId(userId);
    }

    public final void sortFriends() {
        Collections.sort(allFriends, timeComparator);
    }

    /**
     * Builds a list for any user id from getWatchFriends, then getPhoneFriends, then getGroups,
     * skipping null results, and stores it in FriendListCache; this manager's own lists are not
     * changed.
     */
    public final void refreshChatList(int userId) {
        List<ChatFriend> friends = new ArrayList<ChatFriend>();
        List<ChatFriend> phoneFriends = dbManager.getWatchFriends(userId);
        if (phoneFriends != null) {
            friends.addAll(phoneFriends);
        }
        List<ChatFriend> others = dbManager.getPhoneFriends(userId);
        if (others != null) {
            friends.addAll(others);
        }
        List<ChatGroup> groupList = dbManager.getGroups(userId);
        List<ChatFriend> total = new ArrayList<ChatFriend>();
        total.addAll(friends);
        if (groupList != null) {
            total.addAll(groupList);
        }
        listCache.setFriends(userId, total);
    }

    public final void deleteVerification(int userId, int friendId) {
        if (dbManager.store != null) {
            ChatDatabaseHelper store = dbManager.store;
            String[] args = { Integer.toString(userId), Integer.toString(friendId) };
            store.db.delete("tverification", "user_id=? and friend_id=?", args);
        }
    }

    /**
     * Sets the send state of one tchat row by _id and returns the rows changed.
     */
    public final int updateMsgSendState(int id, int i) {
        ChatDatabaseHelper store = dbManager.store;
        ContentValues values = new ContentValues();
        String[] args = { Integer.toString(id) };
        values.put("msg_send_state", Integer.valueOf(i));
        return store.db.update("tchat", values, "_id=?", args);
    }

    public final void sortAll() {
        Collections.sort(mobileFriends, sortComparator);
        Collections.sort(otherFriends, sortComparator);
        Collections.sort(groups, sortComparator);
    }

    /**
     * The break right after removal is needed: continuing the for-each over the changed ArrayList
     * would throw ConcurrentModificationException. The store row is deleted even when no list
     * entry matched.
     */
    public final void removeGroup(int groupId) {
        for (ChatFriend group : groups) {
            if (group.getGrounpId() == groupId) {
                groups.remove(group);
                break;
            }
        }
        dbManager.deleteGroup(-1, groupId);
    }

    public final int getAddressVersion(int userId) {
        return dbManager.getAddressVersion(userId);
    }

    public final void sortGroups() {
        Collections.sort(groups, sortComparator);
    }

    /**
     * Merges recent chats from the store into allFriends without clearing it, then re-sorts by
     * time. A known group or contact is updated in place, with its unread count read from
     * tfriends. Otherwise an allFriends entry with the same ids takes the loaded values, or the
     * loaded object itself is used. An entry is added only when no entry with the same ids exists.
     */
    public final void loadFriends() {
        List<ChatFriend> friends = new ArrayList<ChatFriend>();
        dbManager.loadRecentChats(friends);
        for (ChatFriend friend : friends) {
            ChatFriend currentObj = null;
            // A positive group id means a group chat; 0 or less is looked up as a contact.
            if (friend.getGrounpId() > 0) {
                currentObj = getGroupById(friend.getGrounpId());
            } else {
                currentObj = getFriendByUserId(friend.getUserId());
            }
            if (null == currentObj) {
                ChatFriend temp = findExistingFriend(friend);
                if (null != temp) {
                    temp.setUnreadMsgCount(friend.getUnreadMsgCount());
                    temp.setLastChatTime(Long.toString(friend.getChatTime()));
                    temp.setLastMsg(friend.getLastMsg());
                    currentObj = temp;
                } else {
                    currentObj = friend;
                }
            } else {
                currentObj.setUnreadMsgCount(getUnreadCount(friend.getUserId(), friend.getGrounpId()));
                currentObj.setLastChatTime(Long.toString(friend.getChatTime()));
                currentObj.setLastMsg(friend.getLastMsg());
            }
            if (null == findExistingFriend(currentObj)) {
                this.allFriends.add(currentObj);
            }
        }
        sortFriends();
    }

    /**
     * Returns how many rows moved from sending to failed; needs an open store.
     */
    public final int resetSendingMsgs() {
        ChatDatabaseHelper store = dbManager.store;
        ContentValues values = new ContentValues();
        String[] args = { Integer.toString(ChatMsg.MSG_SEND_STATE_SENDING) };
        values.put("msg_send_state", Integer.valueOf(ChatMsg.MSG_SEND_STATE_FAIL));
        return store.db.update("tchat", values, "msg_send_state=?", args);
    }
}
