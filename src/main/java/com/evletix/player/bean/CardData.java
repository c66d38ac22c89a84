/*
 * Card resource with a background, its pages and a file name; release() drops the pages before
 * calling the base clearTemp().
 */
package com.evletix.player.bean;

/**
 * 卡片资源: 背景图和若干页, 每页一张图片和几段音频 (路径相对 FileUtil.tempDir)
 */
public final class CardData extends Resource {
    public String backgroundPath;
    public AudioPage[] pages;
    public String fileName;

    /**
     * Returns 0 when pages is null, for example after release().
     */
    public int getPageCount() {
        return pages == null ? 0 : pages.length;
    }

    /**
     * 不再使用时删除解压出的临时文件
     */
    public void release() {
        pages = null;
        clearTemp();
    }
}
