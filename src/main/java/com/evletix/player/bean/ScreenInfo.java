/*
 * Package-private config.xml screen entry exposing its background and pages; width and height are
 * read only by toString.
 */
package com.evletix.player.bean;

import java.util.Arrays;

/**
 * config.xml 里按屏幕尺寸给出的一组资源
 */
public final class ScreenInfo {
    int width;
    int height;
    String bg;
    PageInfo[] pages;

    public String getBg() {
        return bg;
    }

    public PageInfo[] getPages() {
        return pages;
    }

    @Override
    public String toString() {
        return "ScreenInfo{width=" + width + ", height=" + height + ", bg='" + bg + "', pages=" + Arrays.toString(pages) + '}';
    }
}
