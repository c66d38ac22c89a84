/*
 * Orders ChatFriend objects by getChatTime descending, so newer chats come first; equal times
 * compare as 0 and keep their order under Collections.sort.
 */
package com.evletix.fwatch.talk;

import java.util.Comparator;

public final class ChatTimeComparator implements Comparator {
	@Override
	public final int compare(Object o1, Object o2) {
		ChatFriend chatMsg1 = (ChatFriend) o1;
		ChatFriend chatMsg2 = (ChatFriend) o2;
		long dateTime1 = chatMsg1.getChatTime();
		long dateTime2 = chatMsg2.getChatTime();
		int val = 0;
		if (dateTime1 > dateTime2) {
			val = -1;
		} else if (dateTime1 < dateTime2) {
			val = 1;
		}
		return val;
	}
}
