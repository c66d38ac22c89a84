/*
 * Static sizing rules for the collage grid, capped at 3 columns.
 */
package com.evletix.player.view.viewpager;

/**
 * 拼图网格的尺寸规则
 */
public final class GridHelper {
    private static final int MAX_COLUMNS = 3;

    /**
     * 网格最多容纳的图片数 (3 列 x 3 行)
     */
    public static int getColumnCount() {
        return MAX_COLUMNS * MAX_COLUMNS;
    }

    /**
     * n 张图片时图片之间的间隔(像素): 图片越多间隔越小
     */
    public static int getGridSpan(int n) {
        return n <= 4 ? 4 : 2;
    }

    /**
     * n 张图片排成的列数
     */
    static int columnsFor(int n) {
        // 1 image gives 1 column, 2 to 4 images give 2 columns, and 5 or more give 3.
        if (n <= 1) {
            return 1;
        }
        return n <= 4 ? 2 : MAX_COLUMNS;
    }
}
