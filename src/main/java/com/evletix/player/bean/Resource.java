/*
 * Base serializable resource with type and title; clearTemp empties FileUtil.tempDir, where
 * packages are unpacked.
 */
package com.evletix.player.bean;

import com.evletix.player.util.FileUtil;

import java.io.File;
import java.io.Serializable;

public class Resource implements Serializable {
    public Integer type;
    public String title;

    public void clearTemp() {
        FileUtil.clearDirectory(new File(FileUtil.tempDir));
    }
}
