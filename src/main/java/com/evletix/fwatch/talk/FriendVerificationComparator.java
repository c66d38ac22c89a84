/*
 * Orders FriendVerification entries by descending msgId, so an entry with msgId 5 sorts ahead of
 * one with 3.
 */
package com.evletix.fwatch.talk;

import java.util.Comparator;

public final class FriendVerificationComparator implements Comparator {
	public final int compare(Object object1, Object object2) {
		FriendVerification frend1 = (FriendVerification) object1;
		FriendVerification frend2 = (FriendVerification) object2;
		if (frend1.getMsgId() > frend2.getMsgId()) {
			return -1;
		} else if (frend1.getMsgId() < frend2.getMsgId()) {
			return 1;
		}
		return 0;
	}
}
