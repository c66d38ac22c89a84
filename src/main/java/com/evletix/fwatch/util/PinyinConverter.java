/*
 * Converts text through an ICU transliterator that is created on first use, and rejects any result
 * that still holds non-ASCII characters.
 */
package com.evletix.fwatch.util;

import android.icu.text.Transliterator;

/**
 * 汉字转拼音（不带声调的小写字母），例如"张"转为"zhang"
 */
public final class PinyinConverter {

	private static PinyinConverter instance;

	private static Transliterator transliterator;

	/**
	 * 调用方拼接结果用的缓冲
	 */
	public StringBuilder builder;

	public static synchronized PinyinConverter getInstance() {
		if (instance == null) {
			instance = new PinyinConverter();
		}
		return instance;
	}

	/**
	 * 转换一个字符，无法转成字母时返回null
	 */
	public static synchronized String convert(String str) {
		if (transliterator == null) {
			// Han-Latin produces pinyin with tone marks, Latin-ASCII strips those marks, and Lower
			// lowercases the result.
			transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
		}
		String pinyin = transliterator.transliterate(str);
		for (int i = 0; i < pinyin.length(); i++) {
			// One character above 127 means part of the input could not become ASCII, so the whole
			// result is discarded.
			if (pinyin.charAt(i) > 127) {
				return null;
			}
		}
		return pinyin;
	}
}
