/*
 * Read-only view of one config.xml page; the fields are package-private, so only code in this
 * package fills them, and the getters return them as stored.
 */
package com.evletix.player.bean;

import java.util.Arrays;

/**
 * config.xml 里的一页: 图片, 一段音频 (图书) 或几段音频 (卡片)
 */
public final class PageInfo {
    String image;
    String audio;
    String[] audios;

    public String getImage() {
        return image;
    }

    public String getAudio() {
        return audio;
    }

    public String[] getAudios() {
        return audios;
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" when audios is unset.
        return "PageInfo{image='" + image + "', audio='" + audio + "', audios=" + Arrays.toString(audios) + '}';
    }
}
