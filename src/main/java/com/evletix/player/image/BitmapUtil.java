/*
 * Decodes an image file at a reduced size so neither side exceeds 512 pixels, first reading only
 * its dimensions.
 */
package com.evletix.player.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapUtil {
    private static final int MAX_SIZE = 512;

    /**
     * 按文件加载缩小版图片, 文件不存在或无法解码时返回 null
     */
    public static Bitmap loadBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int scale = 1;
        // Doubles the sample size until both sides fit: for example, 2000x1200 gives 2 (1000x600),
        // then 4 (500x300). An unreadable file reports negative sizes, so the loop stops at 1.
        while (options.outWidth / scale > MAX_SIZE || options.outHeight / scale > MAX_SIZE) {
            scale *= 2;
        }
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
