/*
 * Static drawing of up to n bitmaps as a centred grid on a square canvas, with the column count
 * taken from GridHelper.columnsFor.
 */
package com.evletix.player.view.viewpager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.List;

/**
 * 把几张图片拼成一张方形头像 (群头像)
 */
public final class CollageRenderer {

    /**
     * 在 totalSize x totalSize 的画布上按网格画出前 n 张图片, 图片之间及四周留 margin 像素,
     * 不满一行的行居中
     */
    public static void drawCollage(Canvas canvas, int totalSize, List<Bitmap> bitmaps, int n, int margin) {
        int count = Math.min(n, bitmaps.size());
        if (count <= 0) {
            return;
        }
        int columns = GridHelper.columnsFor(count);
        // Ceiling division: 5 images in 3 columns gives 2 rows.
        int rows = (count + columns - 1) / columns;
        // Cell side example: totalSize 120, margin 4 and 2 columns give (120-12)/2 = 54.
        int cell = (totalSize - margin * (columns + 1)) / columns;
        // This offset centres the whole block of rows vertically.
        int top = (totalSize - rows * cell - (rows - 1) * margin) / 2;
        for (int i = 0; i < count; i++) {
            Bitmap bitmap = bitmaps.get(i);
            // A null bitmap leaves its cell empty without shifting the positions of the others.
            if (bitmap == null) {
                continue;
            }
            int row = i / columns;
            // Only the last row can be short. With 5 images, the last row holds 2 and is centred
            // by its own left offset.
            int inRow = row == rows - 1 ? count - row * columns : columns;
            int left = (totalSize - inRow * cell - (inRow - 1) * margin) / 2;
            int x = left + (i % columns) * (cell + margin);
            int y = top + row * (cell + margin);
            canvas.drawBitmap(bitmap, null, new Rect(x, y, x + cell, y + cell), null);
        }
    }
}
