/*
 * Serializable playlist entry with title, image, audio and lyric paths and a MusicResource.
 */
package com.evletix.player.bean;

import java.io.Serializable;

public final class MusicItem implements Serializable {
    public String title;
    public String imagePath;
    public MusicResource resource;
    public String audioPath;
    public String lrcPath;
}
