/*
 * Shows a network image: the default resource appears first, and the loader replaces it only if
 * the address is non-empty and ImageLoader is initialised.
 */
package com.talrinor.wepay.widget.image;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 显示网络图片的 ImageView: 先显示默认图, 图片加载到后替换
 */
public class CPImageView extends ImageView
{
	public CPImageView(Context context)
	{
		super(context);
	}

	public CPImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setImageUrl(String url, int defaultResId)
	{
		// A default of 0 leaves whatever image is already shown.
		if (defaultResId != 0)
			setImageResource(defaultResId);
		if (!TextUtils.isEmpty(url) && ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().displayImage(url, this);
	}
}
