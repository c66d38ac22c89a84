/*
 * Image helpers: shrinking a bitmap to at most 150 pixels per side and then lowering JPEG quality
 * until it fits 50 KB, plus downloading raw bytes from a URL.
 */
package com.evletix.fwatch.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;

public final class ImageUtils {

	/**
	 * 将图片缩放到150以内并压缩到50k以下
	 */
	public static final Bitmap compressBitmap(Bitmap bmp) {

		// 缩放图片大小
		if (bmp.getHeight() > 150 || bmp.getWidth() > 150) {
			// The outer check already guarantees one side is over 150, so this branch is never
			// taken and scaling always happens.
			if (bmp.getWidth() < 150 && bmp.getHeight() < 150) {
				;
			} else {
				// Width and height are scaled separately to exactly 150, so aspect ratio is not
				// kept; a 300x200 image gets factors 0.5 and 0.75 and becomes 150x150. Factors are
				// rounded down to four decimals.
				float scaleWidht = new BigDecimal(150).divide(
						new BigDecimal(bmp.getWidth()), 4, BigDecimal.ROUND_DOWN).floatValue();
				float scaleHeight = new BigDecimal(150).divide(
						new BigDecimal(bmp.getHeight()), 4, BigDecimal.ROUND_DOWN).floatValue();

				// 缩小图片
				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidht, scaleHeight);
				bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
								matrix, true);
			}
		}

		Bitmap newBitmap = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// 大于50k加以压缩 图片质量从90开始递减
			int quality = 90;
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);

			Logger.logInfo("质量压缩前", (baos.toByteArray().length / 1024) + "k");
			// Quality steps 90, 80, through 10, then 9 down to 1; after the pass at 1 it reaches 0
			// and the loop stops, so the output can still exceed 50 KB.
			while (baos.toByteArray().length > 50 * 1024) {
				// 循环判断如果压缩后图片是否大于50kb,大于继续压缩
				baos.reset();
				bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);// 这里压缩quality%，把压缩后的数据存放到baos中

				Logger.logInfo("质量压缩值", String.valueOf(quality));
				Logger.logInfo("图片大小", (baos.toByteArray().length / 1024) + "k");

				if (quality > 10) {
					quality -= 10;
				} else if (quality <= 10) {
					quality -= 1;
				}

				if (quality <= 0) {
					break;
				}
			}

			Logger.logInfo("质量压缩后", (baos.toByteArray().length / 1024) + "k");

			byte[] bytes = baos.toByteArray();

			// The compressed bytes are decoded back into a Bitmap; any failure along the way
			// returns null.
			newBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
			newBitmap = null;
		} catch (Exception e) {
			e.printStackTrace();
			newBitmap = null;
		}

		return newBitmap;

	}
	
    /**
     * 从url获取数据块
     * @param url
     * @return
     * @throws IOException
     */
    public static byte[] downloadBytes(String url) throws IOException {
        // Reads the whole response into memory in 1 KB chunks; URL and I/O errors are thrown to
        // the caller.
        final URL target = new URL(url);
        InputStream in = target.openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            byte[] temp = new byte[1024];
            int readLen = -1;
            while ((readLen = in.read(temp)) != -1) {
                out.write(temp, 0, readLen);
            }

            out.close();
        } finally {
            in.close();
        }

        return out.toByteArray();
    }
}
