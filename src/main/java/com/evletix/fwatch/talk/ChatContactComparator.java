/*
 * Orders ChatContact objects ascending by the integer FaceUtils.parseFaceId returns for each
 * contact's pinYin; equal values compare as 0.
 */
package com.evletix.fwatch.talk;

import com.evletix.fwatch.util.FaceUtils;

import java.util.Comparator;

public final class ChatContactComparator implements Comparator {

	@Override
	public final int compare(Object o1, Object o2) {
		ChatContact first = (ChatContact) o1;
		ChatContact second = (ChatContact) o2;
		int firstIndex = FaceUtils.parseFaceId(first.pinYin);
		int secondIndex = FaceUtils.parseFaceId(second.pinYin);
		return firstIndex > secondIndex ? 1 : (firstIndex < secondIndex ? -1 : 0);
	}
}
