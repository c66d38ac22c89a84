/*
 * Stores a chat client's contacts, groups, messages and watch-related lists in one SQLite
 * database. The constructor opens a writable database, keeps it in the public field db, and
 * creates every table with CREATE TABLE IF NOT EXISTS; onCreate is left empty. Most reads and
 * deletes take the lock on this helper and wrap the call in a begin, mark-successful, end
 * transaction block. In tfriends a group_id of -1 marks a one-to-one contact; other rows belong to
 * a group. Query methods hand back Cursors the caller must close, and several return null or an
 * already-positioned cursor instead of an empty one. deleteGroup cascades through the member,
 * sort, chat and contact tables.
 */
package com.evletix.fwatch.talk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evletix.fwatch.util.FileUtils;

/**
 * 用于对联系人,群信息，聊天信息进行管理
 */
public final class ChatDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Set once in the constructor and used by every method, so the helper is usable as soon as
     * construction returns.
     */
    public SQLiteDatabase db = null;
    /**
     * When the file on disk has a lower version, SQLiteOpenHelper calls onUpgrade with that old
     * version and this value.
     */
    private final static int DATABASE_VERSION = 2;

    public ChatDatabaseHelper(Context context, String dataName) {
	super(context, dataName, null, DATABASE_VERSION);
	// getWritableDatabase runs onCreate or onUpgrade first, so any upgrade step executes before
	// the CREATE statements below.
	db = this.getWritableDatabase();

	// Only tchat uses AUTOINCREMENT; the other _id keys are plain INTEGER PRIMARY KEY row ids.
	db.execSQL("CREATE TABLE IF NOT EXISTS tchat"
		+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT"
		+ ",user_id INTEGER" + ",group_id INTEGER"
		+ ",chat_time TEXT" + ",msg_isrecv INTEGER"
		+ ",chat_type INTEGER" + ",chat_data TEXT"
		+ ",msg_send_state INTEGER" + ",msg_state INTEGER"
		+ ")");
	db.execSQL("CREATE TABLE IF NOT EXISTS tfriends"
		+ " (_id INTEGER PRIMARY KEY" + ",user_id INTEGER"
		+ ",group_id INTEGER" + ",nicname TEXT"
		+ ",device_type TEXT" + ",chat_mode TEXT"
		+ ",msg_unread_count INTEGER" + ",user_icon TEXT"
		+ ",friend_type INTEGER" + ",telephone_number TEXT"
		+ ",mark_name TEXT" + ")");
	db.execSQL("CREATE TABLE IF NOT EXISTS tsort"
		+ " (_id INTEGER PRIMARY KEY" + ",user_id INTEGER"
		+ ",group_id INTEGER" + ",chat_time TEXT" + ")");
	// Keyed by group_id, so there is at most one row per group; update_flag 0 is what
	// getUnsyncedGroups selects.
	db.execSQL("CREATE TABLE IF NOT EXISTS tgroup"
		+ " (group_id INTEGER PRIMARY KEY"
		+ ",group_master INTEGER" + ",version INTEGER"
		+ ",update_flag INTEGER" + ",show_nicname INTEGER"
		+ ",group_state INTEGER"
		+ ")");
	db.execSQL("CREATE TABLE IF NOT EXISTS tgroupmember"
		+ " (_id INTEGER PRIMARY KEY"
		+ ",group_id INTEGER" + ",update_flag INTEGER"
		+ ",user_id INTEGER" + ")");
	db.execSQL("CREATE TABLE IF NOT EXISTS tverification"
		+ " (_id INTEGER PRIMARY KEY" + ",user_id INTEGER"
		+ ",friend_id INTEGER" + ",verification_state INTEGER"
		+ ",msg_id INTEGER" + ",verification_msg TEXT"
		+ ",nicname TEXT" + ",device_type INTEGER"
		+ ",user_icon TEXT" + ")");
	// Keyed by user_id, so one row per private friend; update_flag 0 marks rows
	// getUnsyncedPrivateFriends returns.
	db.execSQL("CREATE TABLE IF NOT EXISTS tprivatefriends"
		+ " (user_id INTEGER PRIMARY KEY"
		+ ",update_flag INTEGER" + ")");

	// One version number per user, read back by getAddressVersion.
	db.execSQL("CREATE TABLE IF NOT EXISTS taddressversion"
		+ " (user_id INTEGER PRIMARY KEY" + ",version INTEGER"
		+ ")");

	// **********************************Watch**********************************************
	db.execSQL("CREATE TABLE IF NOT EXISTS twatchfriends"
		+ " (_id INTEGER PRIMARY KEY" + ",user_id INTEGER"
		+ ",friend_id INTEGER" + ")");
	db.execSQL("CREATE TABLE IF NOT EXISTS twatchgroups"
		+ " (_id INTEGER PRIMARY KEY" + ",user_id INTEGER"
		+ ",group_id INTEGER" + ",mark_name TEXT"
		+ ",update_flag INTEGER" + ",version INTEGER" + ")");
	// The table name is spelled twacthfriendsmsg here, and getWatchFriend and saveWatchFriend must
	// use exactly this spelling.
	db.execSQL("CREATE TABLE IF NOT EXISTS twacthfriendsmsg"
		+ " (_id INTEGER PRIMARY KEY" + ",user_id INTEGER"
		+ ",friend_id INTEGER" + ",nicname TEXT"
		+ ",mark_name TEXT" + ",friend_type INTEGER"
		+ ",device_type INTEGER" + ",user_icon TEXT"
		+ ",telephone_number TEXT" + ")");
	db.execSQL("CREATE TABLE IF NOT EXISTS twatchgroupmembers"
		+ " (_id INTEGER PRIMARY KEY" + ",user_id INTEGER"
		+ ",group_id INTEGER" + ",friend_id INTEGER" + ")");

	// A database created fresh already has short_phone_number and user_icon from this statement.
	db.execSQL("CREATE TABLE IF NOT EXISTS twatchphonefriends"
		+ " (_id INTEGER PRIMARY KEY" + ",user_id INTEGER"
		+ ",telephone_number TEXT" + ",short_phone_number TEXT"
		+ ",user_icon TEXT" + ",mark_name TEXT" + ")");
    }

    /**
     * Tables are created in the constructor instead, so a new database gets its schema even though
     * this does nothing.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	// Steps through every version from oldVersion up to and including newVersion, running each
	// matching case once; for example, old 1 and new 2 runs default for 1 and then case 2, which
	// adds the two columns.
	while (oldVersion <= newVersion) {
	    switch (oldVersion) {
	    case 2:
		db.execSQL("ALTER TABLE twatchphonefriends ADD COLUMN short_phone_number TEXT");
		db.execSQL("ALTER TABLE twatchphonefriends ADD COLUMN user_icon TEXT");
		break;
	    default:
		break;
	    }

	    oldVersion++;
	}

    }

    /**
     * Renames only the row matching both ids and returns how many rows changed, 0 when that
     * contact row is absent.
     */
    public final int updateMarkName(int userId, int groupId, String markName) {
	ContentValues values = new ContentValues();
	String whereStr = "user_id=? and group_id=?";
	String[] params = { Integer.toString(userId), Integer.toString(groupId) };
	values.put("mark_name", markName);
	return db.update("tfriends", values, whereStr, params);
    }

    /**
     * 更新未读消息数，群聊时按群更新，否则按用户更新
     * 
     * @param userId
     * @param groupId
     * @param count
     * @return 更新的行数
     */
    public final int updateUnreadCount(int userId, int groupId, int count) {
	// For example, groupId 5 sets the count on every tfriends row with group_id 5 whatever the
	// user, while groupId -1 with userId 42 touches only row (42, -1).
	ContentValues values = new ContentValues();
	int updated;
	if (groupId > 0) {
	    String[] params = { Integer.toString(groupId) };
	    values.put("msg_unread_count", count);
	    updated = db.update("tfriends", values, "group_id=?", params);
	} else {
	    String[] params = { Integer.toString(userId), Integer.toString(groupId) };
	    values.put("msg_unread_count", count);
	    updated = db.update("tfriends", values, "user_id=? and group_id=?",
		    params);
	}
	return updated;
    }

    /**
     * 删除聊天记录，并清零未读消息数
     * 
     * @param userId
     * @param groupId
     */
    public final void deleteChat(int userId, int groupId) {
	// A negative groupId deletes only that user's one-to-one messages; zero or a positive id
	// deletes every message of that group_id regardless of user.
	if (groupId < 0) {
	    String[] args = { Integer.toString(userId), Integer.toString(groupId) };
	    synchronized (this) {
		this.db.beginTransaction();
		try {
		    this.db.delete("tchat", "user_id=? and group_id=?", args);
		    this.db.setTransactionSuccessful();
		} finally {
		    this.db.endTransaction();
		}
	    }
	} else {
	    String[] args = { Integer.toString(groupId) };
	    synchronized (this) {
		this.db.beginTransaction();
		try {
		    this.db.delete("tchat", "group_id=?", args);
		    this.db.setTransactionSuccessful();
		} finally {
		    this.db.endTransaction();
		}
	    }
	}
	// Runs after the message deletion commits; the unread reset and the file cleanup below branch
	// on groupId > 0, not on groupId < 0 as above.
	updateUnreadCount(userId, groupId, 0);
	if (groupId > 0) {
	    // Passes the group id with 0 for groups, or the user id with 1 otherwise.
	    FileUtils.deleteChatFiles(groupId, 0);
	} else {
	    FileUtils.deleteChatFiles(userId, 1);
	}
    }

    public final void saveFriend(ChatFriend friend) {
	// Upsert keyed on the (user_id, group_id) pair; the update path leaves chat_mode and
	// msg_unread_count as they were.
	if (hasFriend(friend.getUserId(), friend.getGrounpId()))
	    updateFriend(friend);
	else {
	    ContentValues values = new ContentValues();
	    // Ids go in as strings; SQLite's INTEGER column affinity stores numeric text as integers,
	    // so the id lookups elsewhere still match.
	    values.put("user_id", Integer.toString(friend.getUserId()));
	    values.put("group_id", Integer.toString(friend.getGrounpId()));
	    values.put("chat_mode", Integer.toString(friend.getChatMode()));
	    values.put("device_type", Integer.toString(friend.getDeviceType()));
	    values.put("nicname", friend.getNicName());
	    values.put("mark_name", friend.getMarkName());
	    values.put("msg_unread_count", friend.getUnreadMsgCount());
	    values.put("user_icon", friend.getIconUrl());
	    values.put("friend_type", friend.getFriendType());
	    values.put("telephone_number", friend.getPhoneNumber());
	    db.insert("tfriends", null, values);
	}
    }

    /**
     * The parameter is used as the user_id of the one-to-one row (group_id -1), whose friend_type
     * is set to 1; returns the number of rows changed.
     */
    public final int resetFriendType(int type) {
	int count = -1;
	ContentValues values = new ContentValues();
	String whereStr = "user_id=? and group_id=?";
	String[] params = { Integer.toString(type), Integer.toString(-1) };
	values.put("friend_type", 1);
	count = db.update("tfriends", values, whereStr, params);
	return count;
    }

    /**
     * Returns the rows updated, 0 when no row has this user and group pair; chat_mode and the
     * unread count are never written here.
     */
    public final int updateFriend(ChatFriend friend) {
	int count = -1;

	ContentValues values = new ContentValues();
	String whereStr = "user_id=? and group_id=?";
	String[] row = { Integer.toString(friend.getUserId()),
		Integer.toString(friend.getGrounpId()) };
	values.put("device_type", Integer.toString(friend.getDeviceType()));
	values.put("nicname", friend.getNicName());
	values.put("mark_name", friend.getMarkName());
	values.put("user_icon", friend.getIconUrl());
	values.put("friend_type", friend.getFriendType());
	values.put("telephone_number", friend.getPhoneNumber());
	count = db.update("tfriends", values, whereStr, row);
	return count;
    }

    /**
     * The caller supplies the WHERE clause and arguments, and a null clause returns every contact;
     * the caller owns and must close the returned cursor.
     */
    public final Cursor queryFriends(String whereStr, String[] row) {
	String[] cols = { "user_id", "group_id", "chat_mode", "device_type",
		"nicname",
		"msg_unread_count", "user_icon", "mark_name","friend_type","telephone_number" };
	synchronized (this) {
	    db.beginTransaction();
	    Cursor c;
	    try {
		c = db.query("tfriends", cols, whereStr, row, null, null,
			null);
		db.setTransactionSuccessful();
	    } finally {
		db.endTransaction();
	    }

	    return c;
	}
    }

    /**
     * 删除该用户的单聊联系人记录
     * 
     * @param userId
     */
    public final void deleteFriendsOfUser(int userId) {
	// Only the group_id -1 row goes, so the same user's rows under groups stay.
	String whereStr = "user_id=? and group_id=?";
	String[] args = { Integer.toString(userId), Integer.toString(-1) };
	synchronized (this) {
	    db.beginTransaction();
	    try {
		db.delete("tfriends", whereStr, args);
		db.setTransactionSuccessful();
	    } finally {
		db.endTransaction();
	    }
	}
    }

    /**
     * True when at least one row matches the pair; the cursor is closed here either way.
     */
    private boolean hasFriend(int userId, int groupId) {
	boolean has = false;
	Cursor cursor;
	String whereStr = "user_id=? and group_id=?";
	String[] params = { Integer.toString(userId), Integer.toString(groupId) };

	synchronized (this) {
	    db.beginTransaction();
	    try {
		cursor = db.query("tfriends", null, whereStr, params, null,
			null, null);
		db.setTransactionSuccessful();
	    } finally {
		db.endTransaction();
	    }
	}

	if (cursor != null) {
	    if (cursor.moveToFirst()) {
		has = true;
	    }
	    cursor.close();
	}
	return has;
    }

    /**
     * The returned cursor already sits on the first row, so read it before calling moveToNext;
     * null means no rows or an exception while querying.
     */
    public final Cursor getLatestSort() {
	// chat_time is TEXT, so descending order compares strings and puts the newest first only while
	// all times share one fixed-width format.
	String sql = "select * from tsort" + " order by " + "chat_time"
		+ " desc";
	try {
	    Cursor c = db.rawQuery(sql, null);
	    if (c.moveToNext()) {
		return c;
	    }
	    c.close();
	} catch (Exception e) {
	}
	return null;
    }

    /**
     * Returns only user_id and chat_time; the caller builds the filter and must close the cursor.
     */
    public final Cursor querySort(String where, String[] whereValue) {
	String[] colums = { "user_id", "chat_time" };
	synchronized (this) {
	    try {
		db.beginTransaction();
		Cursor cursor = db.query("tsort", colums, where, whereValue,
			null, null, null);
		db.setTransactionSuccessful();
		return cursor;
	    } finally {
		db.endTransaction();
	    }

	}
    }

    /**
     * Removes the sort entry for exactly this user and group pair.
     */
    public final void deleteSort(int userID, int groupID) {
	String whereStr = "user_id=? and group_id=?";
	String[] args = { Integer.toString(userID), Integer.toString(groupID) };
	synchronized (this) {
	    db.beginTransaction();
	    try {
		db.delete("tsort", whereStr, args);
		db.setTransactionSuccessful();
	    } finally {
		db.endTransaction();
	    }
	}
    }

    /**
     * Returns group_id, group_state and group_master for rows the caller's filter selects.
     */
    public final Cursor queryGroups(String where, String[] whereValue) {
	String[] colums = { "group_id", "group_state", "group_master" };
	synchronized (this) {
	    db.beginTransaction();
	    try {
		Cursor cursor = db.query("tgroup", colums, where, whereValue,
			null, null, null);
		db.setTransactionSuccessful();
		return cursor;
	    } finally {
		db.endTransaction();
	    }

	}
    }

    /**
     * 返回所有群
     * 
     * @return Cursor
     */
    public final Cursor getGroups() {

	// Returns every column of every group row in an unpositioned cursor, possibly empty.
	synchronized (this) {
	    db.beginTransaction();
	    Cursor c;
	    try {
		c = db.query("tgroup", null, null, null, null, null, null);
		db.setTransactionSuccessful();
	    } finally {
		db.endTransaction();
	    }
	    return c;
	}
    }

    /**
     * 是否同步了现在有这个群组
     * 
     * @param groupId
     * @return
     */
    public final boolean hasGroup(int groupId) {
	// True only if tgroup already holds a row for this id.
	boolean has = false;
	Cursor cursor;
	String whereStr = "group_id=?";
	String[] params = { Integer.toString(groupId) };
	synchronized (this) {
	    db.beginTransaction();
	    try {
		cursor = db.query("tgroup", null, whereStr, params, null, null,
			null);
		db.setTransactionSuccessful();
	    } finally {
		db.endTransaction();
	    }
	}

	if (cursor != null) {
	    if (cursor.moveToFirst()) {
		has = true;
	    }
	    cursor.close();
	}
	return has;
    }

    /**
     * The group row goes first; members must still be in tgroupmember for the next step.
     */
    public final void deleteGroup(int groupId) {
	String whereStr = "group_id=?";
	String[] args = { Integer.toString(groupId) };
	synchronized (this) {
	    db.beginTransaction();
	    try {
		db.delete("tgroup", whereStr, args);
		db.setTransactionSuccessful();
	    } finally {
		db.endTransaction();
	    }
	}
	String groupArgs[] = { Integer.toString(groupId) };
	// Member ids are read before tgroupmember rows are deleted, because hasOtherGroupMember looks
	// in that table; for example, member 42 of group 7 keeps its one-to-one contact row if 42 is a
	// private friend or belongs to any group other than 7.
	Cursor cursor = this.getGroupMemberIds(groupId);
	// 清除其它无用成员数据
	if (cursor != null && cursor.moveToFirst()) {
	    do {
		int fId = cursor.getInt(cursor.getColumnIndex("user_id"));
		if (!(hasPrivateFriend(fId) || hasOtherGroupMember(groupId, fId)))
		    deleteFriendsOfUser(fId);
	    } while (cursor.moveToNext());
	    cursor.close();
	} else if (cursor != null)
	    cursor.close();
	// Each delete below commits in its own transaction, so a failure partway leaves the earlier
	// deletions in place.
	synchronized (this) {
	    db.beginTransaction();
	    try {
		db.delete("tgroupmember", "group_id=?", groupArgs);
		db.setTransactionSuccessful();
	    } finally {
		db.endTransaction();
	    }
	}

	synchronized (this) {
	    db.beginTransaction();
	    try {
		db.delete("tsort", whereStr, args);
		db.setTransactionSuccessful();
	    } finally {
		db.endTransaction();
	    }
	}

	synchronized (this) {
	    db.beginTransaction();
	    try {
		db.delete("tchat", whereStr, args);
		db.setTransactionSuccessful();
	    } finally {
		db.endTransaction();
	    }
	}

	synchronized (this) {
	    db.beginTransaction();
	    try {
		// Removes the contact rows whose group_id equals this group, which are not the members'
		// one-to-one rows handled above.
		db.delete("tfriends", whereStr, args);
		db.setTransactionSuccessful();
	    } finally {
		db.endTransaction();
	    }
	}
    }

    /**
     * 删除群成员(无论同步与否)
     * 
     * @param groupId
     */
    public final void deleteGroupMember(int groupId, int mId) {
	// Deletes the one membership row matching both ids, whatever its update_flag.
	String whereStr = "group_id=? and user_id=?";
	String[] args = { Integer.toString(groupId), Integer.toString(mId) };
	synchronized (this) {
	    db.beginTransaction();
	    try {
		db.delete("tgroupmember", whereStr, args);
		db.setTransactionSuccessful();
	    } finally {
		db.endTransaction();
	    }
	}
    }

    /**
     * 查找未同步的群成员
     * 
     * @param groupId
     * @return Cursor
     */
    public final Cursor getUnsyncedGroupMembers(int groupId) {
	// Returns a cursor positioned on the first member whose update_flag is 0, or null when there
	// is none, so read the current row before moving.
	Cursor cursor = null;
	String whereString = "update_flag=? and group_id=?";
	String[] params = { Integer.toString(0), Integer.toString(groupId) };

	synchronized (this) {
	    db.beginTransaction();
	    try {
		cursor = db.query("tgroupmember", null, whereString, params,
			null, null, null);
		db.setTransactionSuccessful();
	    } finally {
		db.endTransaction();
	    }
	    if (cursor == null)
		return null;
	    if (!cursor.moveToFirst()) {
		cursor.close();
		return null;
	    }
	    return cursor;
	}
    }

    /**
     * 查找群成员ID
     * 
     * @param groupId
     * @return Cursor
     */
    public final Cursor getGroupMemberIds(int groupId) {
	// Unlike the unsynced queries, this returns an unpositioned cursor that may be empty, never
	// null from the empty case.
	String[] cols = { "user_id" };
	String whereString = "group_id=?";
	String[] params = { Integer.toString(groupId) };
	synchronized (this) {
	    db.beginTransaction();
	    try {
		Cursor c = db.query("tgroupmember", cols, whereString, params,
			null, null, null);
		db.setTransactionSuccessful();
		return c;
	    } finally {
		db.endTransaction();
	    }
	}
    }

    /**
     * True when the membership pair exists; the cursor is closed before returning.
     */
    public final boolean hasGroupMember(int groupId, int userId) {
	boolean has = false;
	Cursor cursor = null;
	String whereString = "group_id=? and user_id=?";
	String[] params = { Integer.toString(groupId), Integer.toString(userId) };
	synchronized (this) {

	    db.beginTransaction();
	    try {
		cursor = db.query("tgroupmember", null, whereString, params,
			null, null, null);
		db.setTransactionSuccessful();
	    } finally {
		db.endTransaction();
	    }
	}

	if (cursor != null) {
	    if (cursor.moveToFirst()) {
		has = true;
	    }
	    cursor.close();
	}
	return has;
    }

    /**
     * 该用户是否还在其他组存在
     * 
     * @param fId
     * @return true 好友在群里 false 好友不在
     */
    private boolean hasOtherGroupMember(int gId, int fId) {
	// For example, gId 7 and fId 42 returns true if user 42 has a membership row in any group
	// except 7; an exception also yields false, so deleteGroup then removes that user's contact
	// row unless they are a private friend.
	String whereString = "user_id=? and group_id<>?";
	String[] params = { Integer.toString(fId), Integer.toString(gId) };
	Cursor cursor;
	try {
	    synchronized (this) {

		db.beginTransaction();
		try {
		    cursor = db.query("tgroupmember", null, whereString, params,
			    null, null, null);
		    db.setTransactionSuccessful();
		} finally {
		    db.endTransaction();
		}
	    }

	    if (cursor == null)
		return false;
	    if (!cursor.moveToFirst()) {
		cursor.close();
		return false;
	    }
	    cursor.close();
	    return true;

	} catch (Exception e) {
	    e.printStackTrace();
	}
	return false;
    }

    /**
     * 获取未同步的群
     * 
     * @return Cursor
     */
    public final Cursor getUnsyncedGroups() {
	// Returns a cursor on the first group with update_flag 0, or null when all groups have a
	// nonzero flag or there are none.
	Cursor cursor;
	String whereString = "update_flag=?";
	String[] params = { Integer.toString(0) };
	synchronized (this) {
	    db.beginTransaction();
	    try {
		cursor = db.query("tgroup", null, whereString, params, null,
			null, null);
		db.setTransactionSuccessful();
	    } finally {
		db.endTransaction();
	    }
	    if (cursor == null)
		return null;
	    if (!cursor.moveToFirst()) {
		cursor.close();
		return null;
	    }
	    return cursor;
	}
    }

    /**
     * Runs without the lock or a transaction, unlike most deletes here.
     */
    public final void deletePrivateFriend(int userId) {
	String whereStr = "user_id=?";
	String[] args = { Integer.toString(userId) };
	db.delete("tprivatefriends", whereStr, args);
    }

    /**
     * True when a tprivatefriends row exists for the user; deleteGroup uses this to keep a
     * member's contact row.
     */
    public final boolean hasPrivateFriend(int userId) {
	boolean has = false;
	Cursor cursor;
	String whereStr = "user_id=?";
	String[] params = { Integer.toString(userId) };
	synchronized (this) {
	    db.beginTransaction();
	    try {
		cursor = db.query("tprivatefriends", null, whereStr, params,
			null, null, null);
		db.setTransactionSuccessful();
	    } finally {
		db.endTransaction();
	    }
	}

	if (cursor == null) {

	} else if (!cursor.moveToFirst()) {
	    cursor.close();
	} else {
	    has = true;
	    cursor.close();
	}
	return has;
    }

    /**
     * 获取未同步的个人好友
     * 
     * @return Cursor
     */
    public final Cursor getUnsyncedPrivateFriends()
    {
	// Same contract as getUnsyncedGroups: a cursor on the first row with update_flag 0, or null.
	Cursor cursor;
	String whereString = "update_flag=?";
	String[] params = { Integer.toString(0) };
	synchronized (this) {
	    db.beginTransaction();
	    try {
		cursor = db.query("tprivatefriends", null, whereString, params,
			null, null, null);
		db.setTransactionSuccessful();
	    } finally {
		db.endTransaction();
	    }
	    if (cursor == null)
		return null;
	    if (!cursor.moveToFirst()) {
		cursor.close();
		return null;
	    }
	    return cursor;
	}
    }

    /**
     * Returns all private-friend rows in an unpositioned cursor the caller must close.
     */
    public final Cursor getPrivateFriends() {
	synchronized (this) {
	    db.beginTransaction();
	    Cursor c;
	    try {
		c = db.query("tprivatefriends", null, null, null, null, null,
			null);
		db.setTransactionSuccessful();
	    } finally {
		db.endTransaction();
	    }
	    return c;
	}
    }

    /**
     * Update only, never insert: it returns 0 when no row matches the pair, so callers decide
     * between update and insert through hasVerification.
     */
    public final int updateVerification(int userId,
	    FriendVerification verification) {

	int count = -1;
	ContentValues values = new ContentValues();
	String whereStr = "user_id=? and friend_id=?";
	String[] row = { Integer.toString(userId),
		Integer.toString(verification.getFriendId()) };
	values.put("nicname", verification.getNicname());
	values.put("verification_msg", verification.getVerificationMsg());
	values.put("verification_state", verification.getVerificationState());
	values.put("user_icon", verification.getIconUrl());
	values.put("device_type", Integer.toString(verification
		.getDevice_type()));
	values.put("msg_id", Integer.toString(verification.getMsgId()));
	count = db.update("tverification", values, whereStr, row);
	return count;
    }

    /**
     * 是否存在验证信息
     * 
     * @param userId
     * @param friendId
     * @return
     */
    public final boolean hasVerification(int userId,
	    int friendId) {
	// True when a verification row exists for this user and friend pair.
	boolean has = false;
	Cursor cursor;
	String whereStr = "user_id=? and friend_id=?";
	String[] params = { Integer.toString(userId), Integer.toString(friendId) };
	synchronized (this) {
	    db.beginTransaction();
	    try {
		cursor = db.query("tverification", null, whereStr, params, null,
			null, null);
		db.setTransactionSuccessful();
	    } finally {
		db.endTransaction();
	    }
	}

	if (cursor == null) {

	} else if (!cursor.moveToFirst()) {
	    cursor.close();
	} else {
	    has = true;
	    cursor.close();
	}
	return has;
    }

    /**
     * 解散关注群
     * 
     * @param userId
     * @param groupId
     * @return
     */
    public final int deleteWatchGroup(int userId, int groupId) {
	// Deletes only the twatchgroups row and returns the count; no lock or transaction is taken.
	String whereString = "user_id=? and group_id=?";
	String[] args = { Integer.toString(userId), Integer.toString(groupId) };
	int count = -1;

	count = db.delete("twatchgroups", whereString, args);
	return count;
    }

    /**
     * Returns a cursor on the first matching row, or null when nothing matches, closing the empty
     * cursor first.
     */
    public final Cursor getWatchFriend(int userId, int fId) {
	String whereString = "user_id=? and friend_id=?";
	String[] args = { Integer.toString(userId), Integer.toString(fId) };

	Cursor cursor = db.query("twacthfriendsmsg", null, whereString, args,
		null, null, null);
	if (cursor == null)
	    return null;
	if (!cursor.moveToFirst())
	    cursor.close();
	else
	    return cursor;
	return null;
    }

    /**
     * 该用户是否在任一群组中
     * 
     * @param userId
     * @return
     */
    public final boolean isUserInAnyGroup(int userId) {
	// True if the user has a membership row in any group.
	boolean has = false;
	Cursor cursor;
	String whereStr = "user_id=?";
	String[] params = { Integer.toString(userId) };
	synchronized (this) {
	    db.beginTransaction();
	    try {
		cursor = db.query("tgroupmember", null, whereStr, params, null,
			null, null);
		db.setTransactionSuccessful();
	    } finally {
		db.endTransaction();
	    }
	}

	if (cursor == null) {

	} else if (!cursor.moveToFirst()) {
	    cursor.close();

	} else {
	    has = true;
	    cursor.close();
	}
	return has;
    }

    /**
     * 保存或更新手表关注的好友信息
     * 
     * @param bindID
     * @param watch
     */
    public final void saveWatchFriend(int bindID,
	    ChatFriend watch) {
	// bindID goes into user_id and the friend's own id into friend_id; an existing pair gets every
	// field except the two ids rewritten.
	if (!hasWatchFriend(bindID, watch.getUserId())) {
	    ContentValues values2 = new ContentValues();
	    values2.put("user_id", bindID);
	    values2.put("friend_id", watch.getUserId());
	    values2.put("mark_name", watch.getMarkName());
	    values2.put("nicname", watch.getNicName());
	    values2.put("user_icon", watch.getIconUrl());
	    values2.put("friend_type", watch.getFriendType());
	    values2.put("telephone_number", watch.getPhoneNumber());
	    values2.put("device_type", watch.getDeviceType());
	    db.insert("twacthfriendsmsg", null, values2);
	} else {
	    ContentValues values = new ContentValues();
	    values.put("mark_name", watch.getMarkName());
	    values.put("nicname", watch.getNicName());
	    values.put("user_icon", watch.getIconUrl());
	    values.put("friend_type", watch.getFriendType());
	    values.put("telephone_number", watch.getPhoneNumber());
	    values.put("device_type", watch.getDeviceType());
	    String whereString = "user_id=? and friend_id=?";
	    String[] args = { Integer.toString(bindID),
		    Integer.toString(watch.getUserId()) };
	    db.update("twacthfriendsmsg", values, whereString, args);
	}
    }

    /**
     * Relies on getWatchFriend returning null for no match, and closes the cursor it gets back.
     */
    public final boolean hasWatchFriend(int userId, int fId) {
	boolean has = false;
	Cursor cursor = getWatchFriend(userId, fId);
	if (cursor != null) {
	    cursor.close();
	    has = true;
	}
	return has;
    }

    /**
     * An existing row only has update_flag set to 1; version and name are written only when the
     * row is first inserted.
     */
    public final void saveWatchGroup(int userId, int groupId,
	    int version, String name) {
	String whereString = "user_id=? and group_id=?";
	String[] args = { Integer.toString(userId), Integer.toString(groupId) };
	Cursor cursor = db.query("twatchgroups", null, whereString, args, null,
		null, null);
	boolean has;
	if (cursor == null)
	    has = false;
	else if (!cursor.moveToLast()) {
	    cursor.close();
	    has = false;
	} else {
	    has = true;
	    cursor.close();
	}
	if (has) {
	    String[] row = { Integer.toString(userId), Integer.toString(groupId) };
	    ContentValues values = new ContentValues();
	    values.put("update_flag", 1);
	    db.update("twatchgroups", values, whereString, row);
	} else {
	    ContentValues values = new ContentValues();
	    values.put("user_id", userId);
	    values.put("group_id", groupId);
	    values.put("version", version);
	    values.put("mark_name", name);
	    values.put("update_flag", 1);
	    db.insert("twatchgroups", null, values);
	}
    }

    /**
     * Returns 0 when the user has no row, the cursor is null, or the query throws, so 0 also means
     * unknown; user_id is the key, so at most one row is read.
     */
    public final int getAddressVersion(int userID) {
	try {
	    String[] cols = { "version" };
	    String whereString = "user_id=?";
	    String[] args = { Integer.toString(userID) };
	    Cursor cursor = db.query("taddressversion", cols, whereString, args,
		    null, null, null);
	    if (cursor == null)
		return 0;
	    if (!cursor.moveToFirst()) {
		cursor.close();
		return 0;
	    }
	    int version = cursor.getInt(cursor.getColumnIndex("version"));
	    cursor.close();
	    return version;
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return 0;
    }

}
