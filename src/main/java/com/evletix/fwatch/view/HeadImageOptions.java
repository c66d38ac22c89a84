package com.evletix.fwatch.view;

import android.graphics.Bitmap;

import com.evletix.fwatch.rs.R;

public final class HeadImageOptions {
  private static com.d.a.b.c_2 defaultOptions;

  public static com.d.a.b.c_2 getDefaultOptions() {
    // Built on the first call and reused afterwards.
    if (defaultOptions == null) {
      defaultOptions = createOptions(R.drawable.default_head);
    }
    return defaultOptions;
  }

  public static com.d.a.b.c_2 options;

  /**
   * Builds new options for the given drawable on every call; only getDefaultOptions keeps one.
   */
  public static com.d.a.b.c_2 createOptions(int res) {
    com.d.a.b.c_2.a_2 b = new com.d.a.b.c_2.a_2();
    b.b = res;
    b.c = res;
    b.c = res;
    b.h = true;
    b.i = true;
    b.m = true;
    b = b.a(Bitmap.Config.RGB_565);
    b.j = com.d.a.b.a.d_2.f;
    return b.a();
  }
}
