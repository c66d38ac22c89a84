/*
 * Holds one account's contacts split into four lists (device friends, friends on other device
 * types, groups, and phone-book friends) and looks entries up by user id, phone number or group
 * id. addFriend picks the list for a contact, while FriendListCache adds groups to the public
 * groups list directly.
 */
package com.evletix.fwatch.talk;

import java.util.ArrayList;
import java.util.List;

public final class FriendList{
	public List<ChatFriend> deviceFriends = null;
	public List<ChatFriend> otherDeviceFriends = null;
	public List<ChatFriend> groups = null;
	public List<ChatFriend> phoneFriends = null;
	public FriendList()
	{
		deviceFriends = new ArrayList<ChatFriend>();
		otherDeviceFriends = new ArrayList<ChatFriend>();
		groups = new ArrayList<ChatFriend>();
		phoneFriends = new ArrayList<ChatFriend>();
	}
	
	/**
	 * Searches deviceFriends first, then otherDeviceFriends, and returns null if neither holds the
	 * id. Phone friends and groups are never searched here.
	 */
	public final ChatFriend findFriendById(int userId)
	{
		ChatFriend f = null;
		// find friend in list
		for (ChatFriend frend : deviceFriends) {
			if (frend.getUserId() == userId) {
				f = frend;
				return f;
			}
		}

		if (f == null) {
			// find friend in otherlist
			for (ChatFriend frend : otherDeviceFriends) {
				if (frend.getUserId() == userId) {
					f = frend;
					return f;
				}
			}
		}
		return f;
	}
	
	public final ChatFriend findFriendByPhone(String phone)
	{
		// find friend in phone list
		for (ChatFriend frend : phoneFriends) {
			// The stored number is trimmed but the argument is not, so a caller passing " 123"
			// finds no match for a stored "123".
			if (frend.getPhoneNumber().trim().equals(phone)) {
				return frend;
			}
		}
		return null;
	}
	
	public final void addFriend(ChatFriend f)
	{
		// A phone friend goes only into phoneFriends, whatever its device type.
		if(f.isPhoneFriend())
		{
			phoneFriends.add(f);
			return;
		}
		if(f.getDeviceType()==ChatFriend.DEVICE_PHONE)
		{
			deviceFriends.add(f);
		}else
		{
			otherDeviceFriends.add(f);
		}
	}
	
	
	public final void removeGroup(ChatGroup cg)
	{
		groups.remove(cg);
	}
	
	public final ChatGroup findGroupById(int groupId)
	{
		ChatGroup find = null;
		for (ChatFriend cg : groups) {
			// Entries in groups are cast to ChatGroup, so that list must hold only ChatGroup
			// instances.
			if (groupId == cg.getGrounpId()) {
				find = (ChatGroup) cg;
				break;
			}
		}
		return find;
	}
}
