/*
 * Reads a voice file's length by preparing a MediaPlayer on it and then releasing the player.
 */
package com.evletix.fwatch.util;

import android.media.MediaPlayer;

/**
 * 语音文件时长
 */
public final class AudioUtils {

	/**
	 * 语音时长（秒，不足1秒为0），文件无法读取时为0
	 */
	public static int getDuration(String path) {
		int duration = 0;
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.prepare();
			// Integer division drops the fraction, so 2500 ms gives 2.
			duration = player.getDuration() / 1000;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block runs even when setDataSource or prepare throws, so the player is
			// released on every path.
			player.release();
		}
		return duration;
	}
}
