/*
 * Builds image-loader display options that show one placeholder drawable for empty or failed
 * loads, cache in memory and on disk, honour EXIF orientation, decode to RGB_565 and stretch
 * images to the target size. getDefaultOptions creates the default_head set on first use and then
 * returns that same instance.
 */
package com.evletix.fwatch.view;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import com.evletix.fwatch.rs.R;

public final class HeadImageOptions {
  private static DisplayImageOptions defaultOptions;

  public static DisplayImageOptions getDefaultOptions() {
    if (defaultOptions == null) {
      defaultOptions = createOptions(R.drawable.default_head);
    }
    return defaultOptions;
  }

  public static DisplayImageOptions options;

  public static DisplayImageOptions createOptions(int res) {
    DisplayImageOptions.Builder b = new DisplayImageOptions.Builder();
    b.showImageForEmptyUri(res);
    b.showImageOnFail(res);
    b.showImageOnFail(res);
    b.cacheInMemory(true);
    b.cacheOnDisk(true);
    b.considerExifParams(true);
    // RGB_565 stores two bytes per pixel with no alpha, half of ARGB_8888.
    b = b.bitmapConfig(Bitmap.Config.RGB_565);
    b.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
    return b.build();
  }
}
