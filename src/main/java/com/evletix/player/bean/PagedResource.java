package com.evletix.player.bean;

/**
 * 绘本/图书资源: 每页一张图片和一段音频 (路径相对 FileUtil.tempDir)
 */
public final class PagedResource extends Resource {
    public PageItem[] pages;
}
