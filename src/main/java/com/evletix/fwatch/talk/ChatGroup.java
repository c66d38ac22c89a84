/*
 * Represents a chat group as a ChatFriend that also owns a member list, a master id, a state and a
 * version number. Members are looked up, added and removed by user id with linear scans of that
 * list. sort() orders the list with an inner comparator that reads the current master id, so the
 * master moves to the front.
 */
package com.evletix.fwatch.talk;

import com.litesuits.http.request.param.HttpParamModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * 群组类型
 */
public class ChatGroup extends ChatFriend {
	private ArrayList<ChatFriend> mMembers = new ArrayList<ChatFriend>();;
	private int mGroupState = 0; // 群组状态
	private int mGroupMasterId = -1; // 群组管理员id
	private GroupComparator mComparator = null;

	private int mVersion = 0;

	public ChatGroup() {
		super();
		// Sets the same value as the field default; groups are never marked as strangers here.
		mFriendType = TYPE_FRIEND;
		mComparator = new GroupComparator();
	}

	public void addMember(ChatFriend member) {
		// Adds a member only if no existing member has the same user id, unlike the list overload
		// below, which adds every entry with no duplicate check.
		ChatFriend tmp = getMemberByUserId(member.getUserId());
		if (tmp == null) {
			mMembers.add(member);
		}
	}

	public void addMember(List<ChatFriend> mMembers2) {
		mMembers.addAll(mMembers2);
	}

	public void clear() {
		mMembers.clear();
	}

	public int getGroupMasterId() {
		return mGroupMasterId;
	}

	public int getGroupState() {
		return mGroupState;
	}

	public ChatFriend getMember(int index) {
		// An index past the end returns null, but a negative index still reaches ArrayList.get and
		// throws.
		if (index < getMemberCount())
			return mMembers.get(index);
		return null;
	}

	public ChatFriend getMemberByUserId(int userId) {
		Iterator<ChatFriend> itr = mMembers.iterator();
		while (itr.hasNext()) {
			ChatFriend member = (ChatFriend) itr.next();
			if (member.getUserId() == userId)
				return member;
		}
		return null;
	}

	public int getMemberCount() {
		return mMembers.size();
	}

	/**
	 * Returns the live internal list, so changes made by callers change the group.
	 */
	public List<ChatFriend> getMembers() {
		return mMembers;
	}

	@Override
	public String getNicName() {
		return super.getNicName();
	}

	public int getVersion() {
		return mVersion;
	}

	public boolean hasMember(int userId) {
		Iterator<ChatFriend> itr = mMembers.iterator();
		while (itr.hasNext()) {
			ChatFriend member = (ChatFriend) itr.next();
			if (member.getUserId() == userId)
				return true;
		}
		return false;
	}

	public void removeMember(int userId) {
		Iterator<ChatFriend> itr = mMembers.iterator();
		while (itr.hasNext()) {
			ChatFriend member = (ChatFriend) itr.next();
			if (member.getUserId() == userId) {
				// Only the first member with this id is removed, and the loop exits at once;
				// calling next() again after removing from the list during iteration would throw
				// ConcurrentModificationException.
				mMembers.remove(member);
				break;
			}
		}
	}

	public void removeMember(ChatFriend member) {
		mMembers.remove(member);
	}

	public void setGroupMasterId(int managerId) {
		mGroupMasterId = managerId;
	}

	public void setGroupState(int groupState) {
		mGroupState = groupState;
	}

	public void setVersion(int version) {
		mVersion = version;
	}

	public void sort() {
		Collections.sort(mMembers, mComparator);
	}

	/**
	 * Inner class, so it reads mGroupMasterId of the group that owns it at the moment of
	 * comparison.
	 */
	public class GroupComparator implements HttpParamModel, Comparator<ChatFriend> {

		@Override
		public int compare(ChatFriend arg0, ChatFriend arg1) {
			// 群管理员放在第一位
			int r = 0;
			// The master compares as smaller than anyone else and all other pairs compare equal,
			// and Collections.sort is stable, so non-master members keep their existing order.
			if (arg0.getUserId() == mGroupMasterId) {
				r = -1;
			} else if (arg1.getUserId() == mGroupMasterId) {
				r = 1;
			}
			return r;
		}
	}
}
