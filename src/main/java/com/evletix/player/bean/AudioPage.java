/*
 * Plain serializable holder for one card page: an image path plus its audio paths.
 */
package com.evletix.player.bean;

import java.io.Serializable;

/**
 * 卡片的一页: 图片和依次播放的音频
 */
public final class AudioPage implements Serializable {
    public String imagePath;
    public String[] audioPaths;
}
