/*
 * Loads a local image file in two decodes: first only the bounds, then the pixels at a
 * power-of-two sample size chosen against 120 dp.
 */
package com.evletix.fwatch.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 聊天图片：按控件的最大边长缩小解码本地图片文件后显示。
 */
public class ChatImageView extends ImageView {

	/** 缩略图最大边长(dp) */
	private static final int MAX_SIDE_DP = 120;

	public ChatImageView(Context context) {
		super(context);
	}

	public ChatImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadImage(String path) {
		if (path == null) {
			setImageBitmap(null);
			return;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int maxSide = (int) (MAX_SIDE_DP * getResources().getDisplayMetrics().density);
		int sample = 1;
		// Doubles the sample while halving once more would still leave either side at least
		// maxSide. At density 2 (240 px), a 1000x800 image stops at 4 and decodes to 250x200.
		while (opts.outWidth / (sample * 2) >= maxSide || opts.outHeight / (sample * 2) >= maxSide) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		// An unreadable file gives negative bounds, so the sample stays 1, decodeFile returns null
		// and the view is cleared.
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		setImageBitmap(bitmap);
	}
}
