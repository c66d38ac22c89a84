/*
 * Keeps one process-wide FriendList per slave id. setFriends builds a slave's list once from a
 * flat contact list: it splits out groups, files the rest through FriendList.addFriend, links
 * group members to the shared friend objects, and sorts. The getters return the live lists, not
 * copies, or null when no list has been built for that id.
 */
package com.evletix.fwatch.talk;

import com.evletix.fwatch.util.PinyinUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class FriendListCache{
	private static FriendListCache instance = null;
	public Map<Integer,FriendList> friendLists = null;
	
	private FriendListCache(){
		friendLists = new HashMap<Integer,FriendList>();
	}
	
	public static FriendListCache getInstance(){
		if(instance == null)
		{
			instance = new FriendListCache();
		}
		return instance;
	}
	
	/**
	 * Returns null both when the slave has no list and when the user id is not among its device or
	 * other-device friends.
	 */
	public final ChatFriend getFriend(int slaveId, int userId)
	{
		if(!friendLists.containsKey(slaveId))
		{
			return null;
		}
		FriendList fl = friendLists.get(slaveId);
		return fl.findFriendById(userId);
	}

	public final List<ChatFriend> getOtherDeviceFriends(int slaveId)
	{
		if(!friendLists.containsKey(slaveId))
		{
			return null;
		}
		FriendList fl = friendLists.get(slaveId);
		return fl.otherDeviceFriends;
	}
	
	public final void setFriends(int slaveId,List<ChatFriend> friends)
	{
		// A slave that already has a list keeps it. To rebuild it, call removeFriendList first.
		if(friendLists.containsKey(slaveId))
		{
			return;
		}
		FriendList fl = new FriendList();
		// Empty input still stores an empty FriendList, so later getters return empty lists rather
		// than null.
		if(friends.size()==0)
		{
			friendLists.put(slaveId, fl);
			return;
		}
		Iterator<ChatFriend> it = friends.iterator();
		while(it.hasNext())
		{
			ChatFriend f = it.next();
			// A positive group id marks the entry as a group, which must then be a ChatGroup for
			// the cast to work.
			if(f.getGrounpId()>0)
			{
				fl.groups.add((ChatGroup)f);
			}
			else
			{
				fl.addFriend(f);
			}
			// Each entry, group or friend, gets its pinyin set in this same pass, before the lists
			// are sorted below.
			PinyinUtils.setFriendPinyin(f);
		}
		//处理群组,为群组设置同意列表的朋友对象
		for(ChatFriend cf : fl.groups)
		{
			ChatGroup cg = (ChatGroup) cf;
			List<ChatFriend> needDeleteFriend = new ArrayList<ChatFriend>();
			List<ChatFriend> needAddFriend = new ArrayList<ChatFriend>();
			// Members whose user id matches a friend are replaced by that friend's object, so a
			// group and the friend lists share instances. Replacements are collected first and
			// applied after the loop, because changing the list while iterating it would throw.
			// Example: members [7, 9] where only 7 is a friend become [9, friend 7].
			for (ChatFriend mem : cg.getMembers()) {
				ChatFriend frd = fl.findFriendById(mem.getUserId());
				if(frd != null){
					needAddFriend.add(frd);
					needDeleteFriend.add(mem);
				}
			}
			
			for (ChatFriend del : needDeleteFriend) {
				cg.getMembers().remove(del);
			}
			cg.getMembers().addAll(needAddFriend);
		}
				
		//为好友列表排序
	    Comparator<ChatFriend> cp = ChatManager.getInstance().sortComparator;
	    
	    Collections.sort(fl.deviceFriends, cp);
	    Collections.sort(fl.phoneFriends, cp);
	    Collections.sort(fl.otherDeviceFriends, cp);
	    Collections.sort(fl.groups, cp);
	    	    
		// The map entry is stored only after grouping and sorting are finished, so getters never
		// see a half-built list.
		friendLists.put(slaveId, fl);
	}
	
	public final List<ChatFriend> getDeviceFriends(int slaveId)
	{
		if(!friendLists.containsKey(slaveId))
		{
			return null;
		}
		FriendList fl = friendLists.get(slaveId);
		return fl.deviceFriends;
	}

	public final List<ChatFriend> getGroups(int slaveId)
	{
		if(!friendLists.containsKey(slaveId))
		{
			return null;
		}
		FriendList fl = friendLists.get(slaveId);
		return fl.groups;
	}

	public final List<ChatFriend> getPhoneFriends(int slaveId)
	{
		if(!friendLists.containsKey(slaveId))
		{
			return null;
		}
		FriendList fl = friendLists.get(slaveId);
		return fl.phoneFriends;
	}
	
	public final FriendList getFriendList(int slaveId)
	{
		if(!friendLists.containsKey(slaveId))
		{
			return null;
		}
		FriendList fl = friendLists.get(slaveId);		
		return fl;
	}

	public final void removeFriendList(int slaveId)
	{
		if(friendLists.containsKey(slaveId)){
			friendLists.remove(slaveId);
		}
	}
}
