/*
 * Builds pinyin strings for contact names so they can be sorted and grouped by initial. Each
 * conversion resets the builder field on the shared PinyinConverter instance and fills it, so
 * concurrent calls share that builder.
 */
package com.evletix.fwatch.util;

import android.text.TextUtils;

import com.evletix.fwatch.talk.ChatFriend;

import java.util.List;

public final class PinyinUtils {

	/**
	 * 生成联系人的全拼音
	 * 
	 * @param friend
	 */
	public static void setFriendPinyin(ChatFriend friend) {

		String name = friend.getShowName();
		if (TextUtils.isEmpty(name)) {
			friend.setPinYin("~");
		}

		// toPinyin also returns "~" for an empty name, which replaces the value set just above.
		friend.setPinYin(toPinyin(name));
	}

	/**
	 * 生成全拼音
	 * 
	 * @param str
	 */
	public static String toPinyin(String str) {
		String pinyin = "";
		if (TextUtils.isEmpty(str)) {
			pinyin = "~";
		} else {
			PinyinConverter conveter = PinyinConverter.getInstance();
			conveter.builder = new StringBuilder();
			// Works one UTF-16 unit at a time: ASCII A-Z is lowered by adding 32, and anything
			// encoding to two or more bytes in the default charset is converted.
			for (int i = 0; i < str.length(); i++) {
				String c = str.substring(i, i + 1);

				// 转小写
				if (c.charAt(0) >= 'A' && c.charAt(0) <= 'Z') {
					char tempChar = (char) (c.charAt(0) + 97 - 65);

					c = c.replace(c.charAt(0), tempChar);
				}

				// 字节长度大于等于2则转换为拼音
				if (c.getBytes().length >= 2) {
					// A null conversion becomes "unknown", so the output always has something for
					// that character.
					c = PinyinConverter.convert(c);

					if (c == null) {
						c = "unknown";
					}
				}

				conveter.builder.append(c);
			}

			pinyin = conveter.builder.toString();
		}

		return pinyin;
	}

	/**
	 * 生成联系人的全拼音
	 * 
	 * @param friends
	 */
	public static void setFriendsPinyin(List<ChatFriend> friends) {

		for (int i = 0; i < friends.size(); i++) {

			ChatFriend friend = friends.get(i);
			String name = friend.getShowName();

			friend.setPinYin(toPinyin(name));
		}
	}

	/**
	 * 生成拼音首字母
	 * 
	 * @param str
	 */
	public static String getPinyinInitial(String str) {
		String pinyin = "";
		if (TextUtils.isEmpty(str)) {
			pinyin = "~";
		} else {
			PinyinConverter conveter = PinyinConverter.getInstance();
			conveter.builder = new StringBuilder();
			if (str.length() > 0) {
				String c = str.substring(0, 1);

				// 转小写
				if (c.charAt(0) >= 'A' && c.charAt(0) <= 'Z') {
					char tempChar = (char) (c.charAt(0) + 97 - 65);

					c = c.replace(c.charAt(0), tempChar);
				}

				// 字节长度大于等于2则转换为拼音
				if (c.getBytes().length >= 2) {
					c = PinyinConverter.convert(c);

					if (c == null) {
						c = "unknown";
					}
				}

				conveter.builder.append(c);
			}

			// Keeps only the first character of the converted text, so "Zhang" gives "z" and an
			// unconvertible character gives "u".
			pinyin = conveter.builder.substring(0, 1);
		}

		return pinyin;
	}

}
