/*
 * Music resource built by JsonBean.convert with paths prefixed by FileUtil.tempDir; clearTemp
 * deletes each stored path, again prefixed with tempDir, then empties the whole temp directory
 * through the superclass.
 */
package com.evletix.player.bean;

import com.evletix.player.util.FileUtil;

public final class MusicResource extends Resource {
    public String bgPath;
    public String audioPath;

    public String lrcPath;

    static String resolvePath(String audio) {
        return FileUtil.tempDir + audio;
    }

    @Override
    public final void clearTemp() {
        FileUtil.deletePath(FileUtil.tempDir + bgPath);
        FileUtil.deletePath(FileUtil.tempDir + audioPath);
        FileUtil.deletePath(FileUtil.tempDir + lrcPath);
        super.clearTemp();
    }

    public final void setLrcPath(String lrc) {
        lrcPath = resolvePath(lrc);
    }
}
