package com.evletix.fwatch.talk;

import java.util.Comparator;

/**
 * Compara拼音的comparator
 * 
 */
public final class PinYinComparator implements Comparator {
	/**
	 * 比较方法
	 */
	@Override
	public final int compare(Object o1, Object o2) {
		// Compares pinyin char by char on UTF-16 values. A string that is a prefix of a longer one
		// sorts first. Equal pinyin, a null item or null pinyin compares as 0.
		ChatFriend composerItem1 = (ChatFriend) o1;
		ChatFriend composerItem2 = (ChatFriend) o2;
		int val = 0;
		if (composerItem1 != null && composerItem2 != null) {
			// 获取联系人的拼音字符串
			String name1 = composerItem1.getPinYin();
			String name2 = composerItem2.getPinYin();
			if (name1 != null && name2 != null) {
				int len = name1.length() > name2.length() ? name2.length() : name1.length();
				// 逐字母进行比较
				for (int i = 0; i < len; i++) {
					char c1 = name1.charAt(i);
					char c2 = name2.charAt(i);
					if (c1 > c2) {
						return 1;
					} else if (c1 < c2) {
						return -1;
					}
				}
				if (name1.length() > name2.length()) {
					val = 1;
				} else if (name1.length() < name2.length()) {
					val = -1;
				}
			}
		}
		return val;
	}
}
