/*
 * Reads and writes the chat database for contacts, groups, group memberships, friend verification
 * requests, phone contacts and address-book versions, and turns cursor rows into ChatFriend,
 * ChatGroup and FriendVerification objects. Callers get the single instance through getInstance.
 * Nothing in this class assigns store, so it has to be set from outside before use; the methods
 * that test it return null, false or nothing while it is null. Group sync relies on the
 * update_flag column of tgroupmember: updateGroup sets every member row of a group to 0,
 * saveGroupFriend sets each member it receives back to 1, and the members the helper then reports
 * as unsynced are deleted. Data kept for a watch lives in the twatch* tables, keyed by the watch's
 * id in their user_id column.
 */
package com.evletix.fwatch.talk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.session.UserManager;
import com.evletix.player.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton: the constructor is private, so getInstance is the only way to obtain an instance.
 */
public final class ChatDbManager {

	/**
	 * The one shared manager, created on the first getInstance call.
	 */
	private static ChatDbManager	instance	= null;
	/**
	 * The context passed to the first getInstance call.
	 */
	Context								context			= null;

	/**
	 * Database helper shared by every method: its db field is used directly for inserts, updates,
	 * deletes and queries, and its helper methods for the other lookups.
	 */
	public ChatDatabaseHelper		store			= null;

	/**
	 * 
	 * @param user_id
	 *            用户ID
	 * @return
	 * @Title：getAddressVersion
	 * @Description: 获得通讯录版本
	 */
	public final int getAddressVersion(int user_id) {
		// Delegates directly to the helper. saveAddressVersion treats a 0 result from this call as
		// "no row stored yet".
		return store.getAddressVersion(user_id);
	}

	private ChatDbManager(Context cont) {
		context = cont;
	}

	/**
	 * After the first call, cont is ignored and the instance built by that first call is returned.
	 */
	public static ChatDbManager getInstance(Context cont) {
		if (instance != null) {
			return instance;
		}
		instance = new ChatDbManager(cont);
		return instance;
	}

	/**
	 * 
	 * @param user_id
	 *            用户ID
	 * @param group_id
	 *            群组ID
	 * @return 查找到的好友,未找到时为null
	 */
	public final ChatFriend getFriend(int user_id, int group_id) {
		Cursor c = null;
		ChatFriend friend = null;
		// Returns null when store is not set, when queryFriends returns no cursor, or when no row
		// matches. Only the first matching row is read.
		if (null == store) {
			return null;
		}
		String[] args = { Integer.toString(user_id), Integer.toString(group_id) };
		c = store.queryFriends("user_id=? and group_id=?", args);
		if (null != c) {
			if (!c.moveToFirst()) {
				c.close();
				return null;
			} else {
				// Column indexes are looked up once. The names must match the columns of the
				// cursor that queryFriends returns.
				int icon_index = c.getColumnIndex("user_icon");
				int friend_type_index = c.getColumnIndex("friend_type");
				int mark_name_index = c.getColumnIndex("mark_name");
				int unread_count_index = c.getColumnIndex("msg_unread_count");
				int nicname_index = c.getColumnIndex("nicname");
				int telephone_number_index = c.getColumnIndex("telephone_number");
				int chat_mode_index = c.getColumnIndex("chat_mode");
				int device_type_index = c.getColumnIndex("device_type");
				friend = new ChatFriend();
				// The user and group ids come from the arguments, not from the row, because the
				// where clause has already fixed both.
				friend.setUserId(user_id);
				friend.setGrounpId(group_id);
				friend.setChatMode(c.getInt(chat_mode_index));
				friend.setDeviceType(c.getInt(device_type_index));
				friend.setNicName(c.getString(nicname_index));
				friend.setMarkName(c.getString(mark_name_index));
				friend.setUnreadMsgCount(c.getInt(unread_count_index));
				friend.setIconUrl(c.getString(icon_index));
				friend.setFriendType(c.getInt(friend_type_index));
				friend.setPhoneNumber(c.getString(telephone_number_index));
				c.close();
			}
		} else {
			Log.i("DbManager", "can not find friend");
		}
		return friend;
	}

	/**
	 * 添加群组朋友和群组成员
	 * 
	 * @param group_id
	 *            群组id
	 * @param friend
	 *            群组成员
	 */
	public final void saveGroupFriend(int group_id, ChatFriend friend) {

		if (null == store) {
			return;
		}

		// 更新或插入群成员记录,并标记为已同步
		int user_id = friend.getUserId();
		// Upsert into tgroupmember. For group 7 and user 42, an existing (7,42) row only gets
		// update_flag 1; otherwise a new row (7,42,1) is inserted. A flag of 1 marks the member as
		// still present, so updateGroup does not remove it.
		if (store.hasGroupMember(group_id, user_id)) {
			String[] args = { Integer.toString(group_id), Integer.toString(user_id) };
			ContentValues values = new ContentValues();
			values.put("update_flag", Integer.toString(1));
			store.db.update("tgroupmember", values, "group_id=? and user_id=?", args);
		} else {
			ContentValues values = new ContentValues();
			values.put("group_id", Integer.toString(group_id));
			values.put("user_id", Integer.toString(user_id));
			values.put("update_flag", Integer.toString(1));
			store.db.insert("tgroupmember", null, values);
		}

		// A user who is not yet a private friend is stored as a new friend record with friend_type
		// 1. Otherwise the existing record is read back into the caller's friend object and
		// overwrites its fields; the stored row itself is not changed.
		if (!store.hasPrivateFriend(friend.getUserId())) {
			friend.setFriendType(1);
			store.saveFriend(friend);
		} else {
			if (null != store) {
				// This lookup uses the friend object's own group id, not the group_id argument.
				String[] args = { Integer.toString(friend.getUserId()),
						Integer.toString(friend.getGrounpId()) };
				Cursor c = store.queryFriends("user_id=? and group_id=?", args);
				if (null != c) {
					// When no row matches, the caller's friend object keeps the values it came in
					// with.
					if (!c.moveToFirst()) {
						c.close();
					} else {
						int icon_index = c.getColumnIndex("user_icon");
						int friend_type_index = c.getColumnIndex("friend_type");
						int mark_name_index = c.getColumnIndex("mark_name");
						int unread_count_index = c.getColumnIndex("msg_unread_count");
						int nicname_index = c.getColumnIndex("nicname");
						int telephone_number_index = c.getColumnIndex("telephone_number");
						int chat_mode_index = c.getColumnIndex("chat_mode");
						int device_type_index = c.getColumnIndex("device_type");
						friend.setChatMode(c.getInt(chat_mode_index));
						friend.setDeviceType(c.getInt(device_type_index));
						friend.setNicName(c.getString(nicname_index));
						friend.setMarkName(c.getString(mark_name_index));
						friend.setUnreadMsgCount(c.getInt(unread_count_index));
						friend.setIconUrl(c.getString(icon_index));
						friend.setFriendType(c.getInt(friend_type_index));
						friend.setPhoneNumber(c.getString(telephone_number_index));
						c.close();
					}
				} else {
					Log.i("DbManager", "can not find friend");
				}
			}
		}
	}

	/**
	 * 获得验证信息
	 * 
	 * @return
	 */
	public final List<FriendVerification> getVerifications() {
		// Returns null when store is unset or the table has no rows, so callers must tell null
		// apart from an empty list.
		if (null == store) {
			return null;
		}
		List<FriendVerification> friends = null;
		Cursor cursor;
		// Newest first by msg_id: ids 5, 9 and 3 come out as 9, 5, 3.
		cursor = store.db.rawQuery("select * from tverification order by msg_id desc", null);
		if (null != cursor) {
			if (!cursor.moveToFirst()) {
				cursor.close();
				cursor = null;
			}
		}
		if (null == cursor) {
			return null;
		}
		friends = new ArrayList<FriendVerification>();
		int icon_index = cursor.getColumnIndex("user_icon");
		int iNicname = cursor.getColumnIndex("nicname");
		int iUserID = cursor.getColumnIndex("user_id");
		int iFriendID = cursor.getColumnIndex("friend_id");
		int iMsg = cursor.getColumnIndex("verification_msg");
		int iState = cursor.getColumnIndex("verification_state");
		int iDevice_type = cursor.getColumnIndex("device_type");
		int iMsgID = cursor.getColumnIndex("msg_id");
		// A do-while is used because moveToFirst has already placed the cursor on the first row.
		do {
			FriendVerification verification = new FriendVerification();
			verification.setIconUrl(cursor.getString(icon_index));
			verification.setNicname(cursor.getString(iNicname));
			verification.setUserId(cursor.getInt(iUserID));
			verification.setFriendId(cursor.getInt(iFriendID));
			verification.setVerificationMsg(cursor.getString(iMsg));
			verification.setVerificationState(cursor.getInt(iState));
			verification.setDevice_type(cursor.getInt(iDevice_type));
			verification.setMsgId(cursor.getInt(iMsgID));
			friends.add(verification);

		} while (cursor.moveToNext());
		cursor.close();
		return friends;
	}

	/**
	 * 添加群组信息
	 * 
	 * @param group
	 *            群组信息
	 */
	public final void saveGroup(ChatGroup group) {
		if (null == store) {
			return;
		}
		// For an existing group only update_flag is set here. Its other fields are written by
		// updateGroup below, and its members by the loop after that.
		if (store.hasGroup(group.getGrounpId())) {
			String[] args = { Integer.toString(group.getGrounpId()) };
			ContentValues values = new ContentValues();
			values.put("update_flag", Integer.toString(1));
			store.db.update("tgroup", values, "group_id=?", args);
		} else {
			// A new group row gets its state, master and version from the object, show_nicname 0
			// and update_flag 1.
			ContentValues values = new ContentValues();
			values.put("group_id", Integer.toString(group.getGrounpId()));
			values.put("group_state", Integer.toString(group.getGroupState()));
			values.put("group_master", Integer.toString(group.getGroupMasterId()));
			values.put("version", Integer.toString(group.getVersion()));
			values.put("update_flag", Integer.toString(1));
			values.put("show_nicname", Integer.toString(0));
			// insert returns -1 on failure. A toast is shown, but execution still goes on to
			// updateGroup and the member loop.
			if (store.db.insert("tgroup", null, values) == -1L) {
				ToastUtil.show(FWApplication.getAppContext(),
						"\u63d2\u5165\u6570\u636e\u5e93\u5931\u8d25");
			}
		}
		// updateGroup already calls saveGroupFriend for every member. This loop calls it again for
		// each member after updateGroup has removed the members reported as unsynced, so each
		// member row ends with update_flag 1.
		updateGroup(group);
		for (int i = 0; i < group.getMemberCount(); i++) {
			saveGroupFriend(group.getGrounpId(), group.getMember(i));
		}
	}

	/**
	 * 添加群组成员信息
	 * 
	 * @param watch_id
	 *            手表用户id
	 * @param chatGroup
	 *            包含成员的群组
	 */
	public final void saveGroupMembers(int watch_id, ChatGroup chatGroup) {
		// Stores the watch's group record through the helper, then makes sure every member has a
		// twatchgroupmembers row and a watch friend record. Existing membership rows are left
		// untouched rather than updated.
		store.saveWatchGroup(watch_id, chatGroup.getGrounpId(), chatGroup.getVersion(),
				chatGroup.getMarkName());
		int group_id = chatGroup.getGrounpId();
		for (ChatFriend friend : chatGroup.getMembers()) {
			int friend_id = friend.getUserId();
			String[] args = { Integer.toString(watch_id), Integer.toString(group_id),
					Integer.toString(friend_id) };
			Cursor cursor = store.db.query("twatchgroupmembers", null,
					"user_id=? and group_id=? and friend_id=?", args, null, null, null);
			boolean hasMember;
			// A null cursor counts as "no row", so a membership row is inserted.
			if (null == cursor) {
				hasMember = false;
			} else if (!cursor.moveToFirst()) {
				cursor.close();
				hasMember = false;
			} else {
				cursor.close();
				hasMember = true;
			}
			if (!hasMember) {
				ContentValues values = new ContentValues();
				values.put("user_id", Integer.toString(watch_id));
				values.put("group_id", Integer.toString(group_id));
				values.put("friend_id", Integer.toString(friend_id));
				store.db.insert("twatchgroupmembers", null, values);
			}
			if (!store.hasWatchFriend(watch_id, friend.getUserId())) {
				// friend_type is set to 1 on the caller's object before it is saved.
				// getWatchFriends skips type 1 records, so friends first added here as group
				// members do not appear in the watch's friend list.
				friend.setFriendType(1);
				store.saveWatchFriend(watch_id, friend);
			}
		}

	}

	/**
	 * 获得用户的所有群组及群成员
	 * 
	 * @param user_id
	 *            用户id
	 * @return
	 */
	public final List<ChatGroup> getGroups(int user_id) {
		// Returns null when the watch has no twatchgroups rows. Otherwise it builds one ChatGroup
		// per row and fills its members by looking up each friend_id from twatchgroupmembers in
		// the watch friend records.
		ArrayList<ChatGroup> retGroupLst = null;
		String[] args = { Integer.toString(user_id) };
		// 获得该用户所有群组及版本
		Cursor cursor = store.db.query("twatchgroups", null, "user_id=?", args, null, null, null);
		if (null != cursor) {
			if (!cursor.moveToFirst()) {
				cursor.close();
				cursor = null;
			}
		}
		if (null == cursor) {
			return null;
		}
		retGroupLst = new ArrayList<ChatGroup>();
		int group_id_index = cursor.getColumnIndex("group_id");
		int version_index = cursor.getColumnIndex("version");
		int mark_name_index = cursor.getColumnIndex("mark_name");
		do {
			ChatGroup webGroup = new ChatGroup();
			// The group is added to the list before its members are loaded, so a group with no
			// membership rows is still returned, with zero members.
			retGroupLst.add(webGroup);
			int group_id = cursor.getInt(group_id_index);
			int version = cursor.getInt(version_index);
			String markName = cursor.getString(mark_name_index);
			webGroup.setGrounpId(group_id);
			webGroup.setVersion(version);
			webGroup.setMarkName(markName);
			String[] memberArgs = { Integer.toString(user_id), Integer.toString(group_id) };
			Cursor memberCursor = store.db.query("twatchgroupmembers", null, "user_id=? and group_id=?",
					memberArgs, null, null, null);
			if (null != memberCursor) {
				if (!memberCursor.moveToFirst()) {
					memberCursor.close();
					memberCursor = null;
				}
			}

			if (null != memberCursor) {
				do {
					int friend_id = memberCursor.getInt(memberCursor.getColumnIndex("friend_id"));
					Cursor groupFriendCursor = store.getWatchFriend(user_id, friend_id);
					// Inside a do-while, continue jumps to memberCursor.moveToNext(), so a member
					// with no friend record is skipped and the loop goes on to the next one.
					if (null == groupFriendCursor) {
						continue;
					}
					int friend_type = groupFriendCursor.getInt(groupFriendCursor
							.getColumnIndex("friend_type"));
					String mark_name = groupFriendCursor.getString(groupFriendCursor
							.getColumnIndex("mark_name"));
					String nicname = groupFriendCursor.getString(groupFriendCursor
							.getColumnIndex("nicname"));
					String telephone_number = groupFriendCursor.getString(groupFriendCursor
							.getColumnIndex("telephone_number"));
					String icon_url = groupFriendCursor.getString(groupFriendCursor
							.getColumnIndex("user_icon"));
					int device_type = groupFriendCursor.getInt(groupFriendCursor
							.getColumnIndex("device_type"));
					// The friend cursor is closed here, before the object is built; on the skip
					// path above there is no cursor to close.
					groupFriendCursor.close();
					ChatFriend friend = new ChatFriend();
					friend.setUserId(friend_id);
					friend.setFriendType(friend_type);
					friend.setMarkName(mark_name);
					friend.setNicName(nicname);
					friend.setPhoneNumber(telephone_number);
					friend.setDeviceType(device_type);
					friend.setIconUrl(icon_url);
					webGroup.addMember(friend);
				} while (memberCursor.moveToNext());
				memberCursor.close();
			}
		} while (cursor.moveToNext());
		cursor.close();
		return retGroupLst;
	}

	/**
	 * Upsert keyed by watch id and telephone number. If (watch 3, number N) already exists, only
	 * mark_name changes, and the short number and icon from the first insert are kept. Otherwise
	 * all five columns are inserted.
	 */
	public final void savePhoneFriend(int watchID, ChatFriend phoneFriend) {
		int watch_id = watchID;
		String telephone = phoneFriend.getPhoneNumber();
		String name = phoneFriend.getMarkName();
		String short_phone_number = phoneFriend.getShortPhoneNum();
		String user_icon = phoneFriend.getIconUrl();
		String[] args = { Integer.toString(watch_id), telephone };
		Cursor cursor = store.db.query("twatchphonefriends", null, "user_id=? and telephone_number=?",
				args, null, null, null);
		boolean hasPhoneFriend;
		if (null == cursor) {
			hasPhoneFriend = false;
		} else if (!cursor.moveToFirst()) {
			cursor.close();
			hasPhoneFriend = false;
		} else {
			cursor.close();
			hasPhoneFriend = true;
		}
		if (hasPhoneFriend) {
			ContentValues values = new ContentValues();
			values.put("mark_name", name);
			String[] updateArgs = { Integer.toString(watch_id), telephone };
			store.db.update("twatchphonefriends", values, "user_id=? and telephone_number=?", updateArgs);
		} else {
			ContentValues values = new ContentValues();
			values.put("user_id", Integer.toString(watch_id));
			values.put("telephone_number", telephone);
			values.put("mark_name", name);
			values.put("short_phone_number", short_phone_number);
			values.put("user_icon", user_icon);
			store.db.insert("twatchphonefriends", null, values);
		}
	}

	/**
	 * 移除手表的群组及群成员记录,不删除群友联系人信息
	 * 
	 * @param watch_id
	 *            手表用户id
	 * @param group_id
	 *            群组id
	 */
	public final void removeGroupMember(int watch_id, int group_id) {
		// The group record goes first through the helper, then every membership row for this watch
		// and group. These are separate statements, not one transaction.
		store.deleteWatchGroup(watch_id, group_id);

		String[] args = { Integer.toString(watch_id), Integer.toString(group_id) };
		store.db.delete("twatchgroupmembers", "user_id=? and group_id=?", args);
	}

	/**
	 * @Title：
	 * @Description: 删除群组,group_id小于0时删除私聊好友
	 * @param group_id
	 *            群组ID
	 */
	public final void deleteGroup(int userID, int group_id) {
		if (null == store) {
			return;
		}
		// A negative group_id means userID is a private friend. The private-friend record is
		// removed. If the user still belongs to a group, the friend record is kept, with its type
		// reset and its mark name cleared through updateMarkName(userID, -1, null); otherwise
		// every friend record of that user is deleted.
		if (group_id < 0) {// 私聊好友
			store.deletePrivateFriend(userID);
			if (store.isUserInAnyGroup(userID)) {
				store.resetFriendType(userID);
				store.updateMarkName(userID, -1, null);
			} else {
				store.deleteFriendsOfUser(userID);
			}
		} else {
			String[] args = { Integer.toString(group_id) };
			// Each delete runs in its own transaction while holding the lock on store. The tgroup
			// row is removed first, and the member rows in a second transaction.
			synchronized (store) {
				store.db.beginTransaction();
				try {
					store.db.delete("tgroup", "group_id=?", args);
					// The transaction commits only if setTransactionSuccessful runs before
					// endTransaction. If delete throws, the finally block ends the transaction
					// without it, and the delete rolls back.
					store.db.setTransactionSuccessful();
				} finally {
					store.db.endTransaction();
				}
			}
			synchronized (store) {
				store.db.beginTransaction();
				try {
					store.db.delete("tgroupmember", "group_id=?", args);
					store.db.setTransactionSuccessful();
				} finally {
					store.db.endTransaction();
				}
			}
		}
	}

	/**
	 * 用于群友同步，更新及时添加群组内好友
	 */
	public final void updateGroup(ChatGroup group) {

		// 先更新行的标志，为完成同步的行为0
		String[] memberArgs = { Integer.toString(group.getGrounpId()) };
		// Worked example: group 7 stores members 1, 2 and 3, and the server now sends 2, 3 and 4.
		// After this reset all three rows have flag 0. The loop below sets 2 and 3 back to 1 and
		// inserts 4 with 1, so only member 1 keeps flag 0.
		ContentValues memberValues = new ContentValues();
		memberValues.put("update_flag", Integer.toString(0));
		store.db.update("tgroupmember", memberValues, "group_id=?", memberArgs);

		// 再更新群组的版本和群主
		String[] groupArgs = { Integer.toString(group.getGrounpId()) };
		ContentValues versionValues = new ContentValues();
		versionValues.put("version", Integer.toString(group.getVersion()));
		versionValues.put("update_flag", Integer.toString(1));
		// Version and master are written in two separate updates, and each also sets update_flag 1
		// on the tgroup row.
		store.db.update("tgroup", versionValues, "group_id=?", groupArgs);
		ContentValues masterValues = new ContentValues();
		masterValues.put("group_master", Integer.toString(group.getGroupMasterId()));
		masterValues.put("update_flag", Integer.toString(1));
		store.db.update("tgroup", masterValues, "group_id=?", groupArgs);

		// Restores flag 1 on every member still in the incoming list and adds the new ones. This
		// has to run after the reset and before the unsynced query.
		for (int i = 0; i < group.getMemberCount(); i++) {
			saveGroupFriend(group.getGrounpId(), group.getMember(i));
		}


		Cursor cursor = store.getUnsyncedGroupMembers(group.getGrounpId());


		// A null cursor means there is nothing to remove.
		if (null == cursor) {
			return;
		}

		List<Integer> unSyicnedMembers = new ArrayList<Integer>();

		do {
			int iFri_id = cursor.getInt(cursor.getColumnIndex("user_id"));
			unSyicnedMembers.add(iFri_id);
		} while (cursor.moveToNext());
		cursor.close();


		// The logged-in user's id, used to detect that this user has been removed from the group.
		int userID = UserManager.getInstance().userId;

		for (int userid : unSyicnedMembers) {
			// When the current user is one of the unsynced members, the whole group is deleted and
			// the method returns. Unsynced members not yet handled are then not deleted one by
			// one.
			if (userid == userID) { // 需要删除群组
				store.deleteGroup(group.getGrounpId());
				return;
			}

			store.deleteGroupMember(group.getGrounpId(), userid);
		}
	}

	/**
	 * 获得最近联系人
	 * 
	 * @return
	 */
	public final boolean loadRecentChats(List<ChatFriend> chatFriends) {
		// Returns true only after every row of the recent-chat cursor has been processed. On any
		// exception it logs the error, closes the outer cursor and returns false; entries already
		// added to chatFriends stay in the list.
		boolean ret = false;
		Cursor c = null;
		try {
			if (null == store) {
				return ret;
			}
			// 查询聊天表获得所有联系人ID
			c = store.getLatestSort();
			if (null == c) {
				Log.i("DbManager", "no history message");
				return ret;
			}
			if (!c.moveToFirst()) {
				c.close();
				return ret;
			}
			int user_id_index = c.getColumnIndex("user_id");
			int group_id_index = c.getColumnIndex("group_id");
			int chat_time_index = c.getColumnIndex("chat_time");
			do {// 循环获得所有好友
				ChatFriend chatFriend = null;
				// group_id <= 0 gives a private chat and builds a ChatFriend; a positive group_id
				// builds a ChatGroup. For example, a row (12, 0) becomes a ChatFriend and a row
				// (12, 5) a ChatGroup.
				if (c.getInt(group_id_index) <= 0) {
					chatFriend = new ChatFriend();
				} else {
					chatFriend = new ChatGroup();
				}
				chatFriend.setUserId(c.getInt(user_id_index));
				chatFriend.setGrounpId(c.getInt(group_id_index));
				String[] args = { Integer.toString(chatFriend.getUserId()),
						Integer.toString(chatFriend.getGrounpId()) };
				Cursor cFriends = store.queryFriends("user_id=? and group_id=?", args);
				// 找不到好友记录时跳过该会话
				if (!cFriends.moveToFirst()) {
					cFriends.close();
					// continue in the do-while goes straight to c.moveToNext(), so a chat with no
					// friend record is left out of the list.
					continue;
				}
				int nicname_index = cFriends.getColumnIndex("nicname");
				int mark_name_index = cFriends.getColumnIndex("mark_name");
				int icon_index = cFriends.getColumnIndex("user_icon");
				int device_type_index = cFriends.getColumnIndex("device_type");
				chatFriend.setNicName(cFriends.getString(nicname_index));
				chatFriend.setMarkName(cFriends.getString(mark_name_index));
				chatFriend.setIconUrl(cFriends.getString(icon_index));
				chatFriend.setDeviceType(cFriends.getInt(device_type_index));
				cFriends.close();
				// 查询最后一条聊天记录
				Cursor msg;
				// Group chats take the newest tchat row of the group whose msg_isrecv is not
				// ChatMsg.MSG_TYPE_NOTIFY. Private chats take the newest row for that user and
				// group. Sorting by chat_time desc with limit 1 keeps only the latest row.
				if (chatFriend.getGrounpId() > 0) {
					String[] msgArgs = { Integer.toString(chatFriend.getGrounpId()),
							Integer.toString(ChatMsg.MSG_TYPE_NOTIFY) };
					msg = store.db.rawQuery("select * from tchat where " + "group_id=? and msg_isrecv<>?"
							+ " order by chat_time desc limit 1", msgArgs);
				} else {
					String[] msgArgs = { Integer.toString(chatFriend.getUserId()),
							Integer.toString(chatFriend.getGrounpId()) };
					msg = store.db.rawQuery("select * from tchat where " + "user_id=? and group_id=?"
							+ " order by chat_time desc limit 1", msgArgs);
				}
				boolean hasMsg = false;
				// On a fresh cursor, moveToNext moves to the first row, so it is true only when a
				// message was found.
				if (msg.moveToNext()) {
					int msg_data_index = msg.getColumnIndex("chat_data");
					int chat_type_index = msg.getColumnIndex("chat_type");
					int chat_type = msg.getInt(chat_type_index);
					chatFriend.setLastMsg(msg.getString(msg_data_index), chat_type);
					chatFriend.setLastChatTime(msg.getString(msg.getColumnIndex("chat_time")));
					hasMsg = true;
				}
				msg.close();
				// With no matching message, the chat_time from the getLatestSort row is used, so
				// every listed chat has a time.
				if (!hasMsg) {
					chatFriend.setLastChatTime(c.getString(chat_time_index));
				}

				chatFriends.add(chatFriend);

			} while (c.moveToNext());
			c.close();
			ret = true;
		} catch (Exception e) {
			// 查询失败时返回false
			Log.e("DbManager", "load recent chats failed", e);
			if (null != c) {
				c.close();
			}
		}
		return ret;
	}

	/**
	 * 加载设备朋友
	 * 
	 * @return
	 */
	public final boolean loadDeviceFriends(List<ChatFriend> friends) {
		// For each private friend, fillFriends adds that user's rows with device_type 0 and
		// group_id -1. Returns true whenever at least one private friend exists, even if
		// fillFriends added nothing.
		if (null == store) {
			return false;
		}
		boolean ret = false;
		Cursor c = store.getPrivateFriends();
		if (null != c) {
			if (!c.moveToFirst()) {// 好友集合为空
				c.close();
				ret = false;
			} else {
				do {
					int getUserId = c.getInt(c.getColumnIndex("user_id"));
					String[] args = { Integer.toString(0), Integer.toString(-1),
							Integer.toString(getUserId) };
					fillFriends(friends, "device_type=? and group_id=? and user_id=?", args);
				} while (c.moveToNext());
				c.close();
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * 加载其他朋友
	 * 
	 * @param friends
	 * @return
	 */
	public final boolean loadOtherFriends(List<ChatFriend> friends) {
		// Same walk as loadDeviceFriends, but with device_type<>0. Together the two methods split
		// the private friends by whether device_type is 0.
		if (null == store) {
			return false;
		}
		boolean ret = false;
		Cursor c = store.getPrivateFriends();
		if (null != c) {
			if (!c.moveToFirst()) {// 好友集合为空
				c.close();
				ret = false;
			} else {
				do {
					int getUserId = c.getInt(c.getColumnIndex("user_id"));
					String[] args = { Integer.toString(0), Integer.toString(-1),
							Integer.toString(getUserId) };
					fillFriends(friends, "device_type<>? and group_id=? and user_id=?", args);
				} while (c.moveToNext());
				c.close();
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * 按条件查询好友,并将查到的好友加入列表
	 * 
	 * @param friends
	 *            out 好友列表
	 * @return
	 */
	final boolean fillFriends(List<ChatFriend> friends, String where, String[] args) {
		// Appends one object per matching row whose friend_type is 0 and returns whether the query
		// found any rows. It returns true even when every row was skipped by the friend_type
		// filter.
		Cursor c = null;
		int icon_index;
		int friend_type_index;
		int mark_name_index;
		int unread_count_index;
		int nicname_index;
		int telephone_number_index;
		int chat_mode_index;
		int device_type_index;
		int user_id_index;
		int group_id_index;
		boolean ret = true;
		ChatFriend friend = null;
		if (null == store) {
			return false;
		}
		c = store.queryFriends(where, args);
		if (c == null) {
			Log.i("DbManager", "can not find friend");
			ret = false;
		} else {
			if (!c.moveToFirst()) {
				ret = false;
				c.close();
			} else {
				user_id_index = c.getColumnIndex("user_id");
				group_id_index = c.getColumnIndex("group_id");
				icon_index = c.getColumnIndex("user_icon");
				friend_type_index = c.getColumnIndex("friend_type");
				mark_name_index = c.getColumnIndex("mark_name");
				unread_count_index = c.getColumnIndex("msg_unread_count");
				nicname_index = c.getColumnIndex("nicname");
				telephone_number_index = c.getColumnIndex("telephone_number");
				chat_mode_index = c.getColumnIndex("chat_mode");
				device_type_index = c.getColumnIndex("device_type");
				do {
					// 只处理好友类型为0的记录
					if (c.getInt(friend_type_index) != 0) {
						// continue goes to c.moveToNext(), so a row whose friend_type is not 0 is
						// skipped without being added.
						continue;
					}
					// A negative user_id produces a ChatGroup; zero or a positive id produces a
					// ChatFriend.
					if (c.getInt(user_id_index) >= 0) {
						friend = new ChatFriend();

					} else {
						friend = new ChatGroup();
					}
					friend.setUserId(c.getInt(user_id_index));
					friend.setGrounpId(c.getInt(group_id_index));
					friend.setChatMode(c.getInt(chat_mode_index));
					friend.setDeviceType(c.getInt(device_type_index));
					friend.setNicName(c.getString(nicname_index));
					friend.setMarkName(c.getString(mark_name_index));
					friend.setUnreadMsgCount(c.getInt(unread_count_index));
					friend.setIconUrl(c.getString(icon_index));
					friend.setFriendType(c.getInt(friend_type_index));
					friend.setPhoneNumber(c.getString(telephone_number_index));

					friends.add(friend);

				} while (c.moveToNext());
				ret = true;
				c.close();
			}
		}
		return ret;
	}

	/**
	 * 获得用户的好友列表(不含群成员)
	 * 
	 * @param userID
	 *            用户ID
	 * @return 好友列表,没有时为null
	 */
	public final List<ChatFriend> getWatchFriends(int userID) {
		// Two steps: first the friend_id values of the watch from twatchfriends, then each
		// friend's details through getWatchFriend. Returns null when the watch has no rows;
		// friend_type 1 entries are dropped from the list.
		Cursor cursor;
		List<ChatFriend> retFriendLst = null;
		String[] columns = { "friend_id" };
		if (null == store) {
			return null;
		}
		String[] args = { Integer.toString(userID) };
		cursor = store.db.query("twatchfriends", columns, "user_id=?", args, null, null, null);
		if (null == cursor) {

			return null;
		}
		if (!cursor.moveToFirst()) {
			cursor.close();
			cursor = null;
			return null;
		} else {
			retFriendLst = new ArrayList<ChatFriend>();
			int friend_type_index;
			int nicname_index;
			int mark_name_index;
			int telephoneNum_index;
			int user_icon_index;
			int device_type_index;
			do {
				int friend_id = cursor.getInt(cursor.getColumnIndex("friend_id"));
				Cursor friendCursor = store.getWatchFriend(userID, friend_id);
				// A friend id with no detail record is skipped; continue moves on to the next
				// friend_id.
				if (null == friendCursor) {
					continue;
				}
				friend_type_index = friendCursor.getColumnIndex("friend_type");
				nicname_index = friendCursor.getColumnIndex("nicname");
				mark_name_index = friendCursor.getColumnIndex("mark_name");
				telephoneNum_index = friendCursor.getColumnIndex("telephone_number");
				user_icon_index = friendCursor.getColumnIndex("user_icon");
				device_type_index = friendCursor.getColumnIndex("device_type");
				int friend_type = friendCursor.getInt(friend_type_index);
				// friend_type 1 marks records created for group members (see saveGroupMembers and
				// saveGroupFriend). They are closed and left out, so only direct friends are
				// returned.
				if (friend_type == 1) {
					friendCursor.close();
					continue;
				}

				String nicname = friendCursor.getString(nicname_index);
				String markName = friendCursor.getString(mark_name_index);
				String telephoneNum = friendCursor.getString(telephoneNum_index);
				String userIcon = friendCursor.getString(user_icon_index);
				int deviceType = friendCursor.getInt(device_type_index);

				ChatFriend watchFriend = new ChatFriend();
				watchFriend.setFriendType(friend_type);
				watchFriend.setDeviceType(deviceType);
				watchFriend.setNicName(nicname);
				watchFriend.setIconUrl(userIcon);
				watchFriend.setMarkName(markName);
				watchFriend.setUserId(friend_id);
				watchFriend.setPhoneNumber(telephoneNum);
				retFriendLst.add(watchFriend);
				friendCursor.close();
			} while (cursor.moveToNext());
			cursor.close();
			cursor = null;
		}
		return retFriendLst;
	}

	/**
	 * Returns null when the watch has no phone contacts. Each entry gets user id 0 and the
	 * phone-friend flag, and only its number and mark name are read; short number and icon are not
	 * loaded.
	 */
	public final List<ChatFriend> getPhoneFriends(int userID) {
		Cursor cursor;
		List<ChatFriend> retFriendLst = null;
		if (null == store) {
			return null;
		}
		String[] args = { Integer.toString(userID) };
		cursor = store.db.query("twatchphonefriends", null, "user_id=?", args, null, null, null);
		if (null != cursor) {
			if (!cursor.moveToFirst()) {
				cursor.close();
				cursor = null;
			}
		}
		if (null == cursor) {
			return null;
		}
		if (!cursor.moveToFirst()) {
			cursor.close();
		} else {
			retFriendLst = new ArrayList<ChatFriend>();
			int phoneNumberIndex = cursor.getColumnIndex("telephone_number");
			int telNameIndex = cursor.getColumnIndex("mark_name");
			do {
				String phoneNumber = cursor.getString(phoneNumberIndex);
				String name = cursor.getString(telNameIndex);
				ChatFriend phoneFriend = new ChatFriend();
				phoneFriend.setUserId(0);
				phoneFriend.setPhoneNumber(phoneNumber);
				phoneFriend.setMarkName(name);
				phoneFriend.setPhoneFriend(true);
				retFriendLst.add(phoneFriend);
			} while (cursor.moveToNext());
			cursor.close();
			cursor = null;
		}
		return retFriendLst;
	}

	/**
	 * 保存通讯录版本
	 * 
	 * @param user_id
	 * @param version
	 */
	public final void saveAddressVersion(int user_id, int version) {
		// A stored version of 0 is taken as "no row": for user 4 it inserts (4, version). Any
		// other stored value, for example 5 with a new version of 8, is updated in place to 8. Any
		// exception is swallowed silently.
		try {
			if (null == store) {
				return;
			}
			if (store.getAddressVersion(user_id) == 0) {
				ContentValues values = new ContentValues();
				values.put("user_id", user_id);
				values.put("version", version);
				store.db.insert("taddressversion", null, values);
			} else {
				ContentValues values = new ContentValues();
				values.put("version", version);
				String[] args = { Integer.toString(user_id) };
				store.db.update("taddressversion", values, "user_id=?", args);
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * 获得群组版本
	 * 
	 * @param watchID
	 * @param group_id
	 * @return
	 */
	public final int getGroupVersion(int watchID, int group_id) {
		Cursor cursor = null;
		int version = 0;
		String[] columns = { "version" };
		// The logged-in user's own group versions come from tgroup. Any other id is treated as a
		// watch and read from twatchgroups for that watch and group.
		if (watchID == UserManager.getInstance().userId) {

			String[] args = { Integer.toString(group_id) };
			cursor = store.db.query("tgroup", columns, "group_id=?", args, null, null, null);
			// Returns 0 when the query returns no cursor or no row, so a missing group and a
			// stored version of 0 look the same to callers.
			if (null == cursor) {
				return 0;
			}
			if (!cursor.moveToFirst()) {
				cursor.close();
				return 0;
			}
			int version_index = cursor.getColumnIndex("version");
			version = cursor.getInt(version_index);
			cursor.close();
			cursor = null;
			return version;
		} else {

			String[] args = { Integer.toString(watchID), Integer.toString(group_id) };
			cursor = store.db.query("twatchgroups", columns, "user_id=? and group_id=?", args, null,
					null, null);
			if (null == cursor) {
				return 0;
			}
			if (!cursor.moveToFirst()) {
				cursor.close();
				return 0;
			}
			int version_index = cursor.getColumnIndex("version");
			version = cursor.getInt(version_index);
			cursor.close();
			cursor = null;
			return version;
		}

	}

	/**
	 * @Title：deleteWatchData
	 * @Description: 删除该用户的好友、好友消息和电话好友数据
	 */
	public final void deleteWatchData(int watch_id) {
		// Removes the watch's friend records, friend message rows and phone contacts. Its group
		// and membership tables are not touched here.
		String[] args = { Integer.toString(watch_id) };
		store.db.delete("twatchfriends", "user_id=?", args);
		String[] msgArgs = { Integer.toString(watch_id) };
		store.db.delete("twacthfriendsmsg", "user_id=?", msgArgs);
		String[] phoneArgs = { Integer.toString(watch_id) };
		store.db.delete("twatchphonefriends", "user_id=?", phoneArgs);
	}

	/**
	 * @Title：deleteUserData
	 * @Description: 删除用户通讯录数据
	 * @param user_id
	 */
	public final void deleteUserData(int user_id) {
		// Removes the stored address-book version first, then the same rows that deleteWatchData
		// removes for this id.
		String[] args = { Integer.toString(user_id) };
		store.db.delete("taddressversion", "user_id=?", args);
		deleteWatchData(user_id);
	}
}
