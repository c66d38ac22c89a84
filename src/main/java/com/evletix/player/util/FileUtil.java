/*
 * Unpacks a zip package into a fixed temp directory on external storage, reads its config.xml as
 * JSON and converts it into a Resource sized for the current display. unzipStream first empties
 * the target, then writes each entry with its bytes XORed against the password bytes, skipping
 * entries whose canonical path lands outside the target. clearDirectory, deleteFile and deletePath
 * remove files and folders, and a folder is renamed before it is deleted. loadZipResource relies
 * on this order: unpack, then read config.xml, then convert.
 */
package com.evletix.player.util;

import android.content.Context;
import android.graphics.Point;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.evletix.player.bean.JsonBean;
import com.evletix.player.bean.Resource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {
    /**
     * Ends with a separator, so callers append bare relative names; each unpack empties this
     * directory first.
     */
    public static String tempDir = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "zmPlayer" + File.separator + "temp" + File.separator;
    public static String zipDir = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "zmPlayer" + File.separator + "zip" + File.separator;
    public static String TAG = FileUtil.class.getSimpleName();

    /**
     * 加载一个离线包的文件信息
     */
    public static Resource loadZipResource(Context context, String fileName, String password) {
        // Any exception, including the one a null password raises, is printed and null is
        // returned; a package without a config.xml file also gives null.
        try {
            // getBytes uses the platform default charset, and those bytes become the XOR key.
            unzipStream(new FileInputStream(fileName), tempDir, password.getBytes());
            final File file = new File(tempDir + File.separator + "config.xml");
            if (file.exists() && file.isFile()) {
                // Lines are joined without their line breaks, which JSON only treats as whitespace
                // between tokens.
                final StringBuffer b = new StringBuffer((int) file.length());
                final FileInputStream in = new FileInputStream(file);
                final InputStreamReader r = new InputStreamReader(in);
                final BufferedReader br = new BufferedReader(r);
                String line;
                while ((line = br.readLine()) != null) {
                    b.append(line);
                }
                in.close();
                r.close();
                br.close();
                final Gson gs = new Gson();
                final String json = b.toString();
                Log.i(TAG, "raw:" + json);
                final JsonBean jsonBean = gs.fromJson(json, JsonBean.class);
                Log.i(TAG, "bean:" + jsonBean.toString());

                final WindowManager wm = (WindowManager) context
                        .getSystemService(Context.WINDOW_SERVICE);
                final Display disp = wm.getDefaultDisplay();
                final Point p = new Point();
                // The display size in pixels, x as width and y as height, drives the screen choice
                // in JsonBean.convert.
                disp.getSize(p);
                final Resource resource = JsonBean.convert(jsonBean, p.x, p.y);

                return resource;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 清除目录下文件
     */
    public static void clearDirectory(File file) {
        // listFiles returns null for a plain file, so recursing into a file does nothing. Folders
        // are emptied depth-first before deleteFile removes them, because a folder that still has
        // contents cannot be deleted. The directory passed in is kept.
        File[] fileList = file.listFiles();
        if (fileList != null) {
            for (File object : fileList) {
                if (object.isDirectory()) {
                    clearDirectory(object);
                    try {
                        // A failure on one entry is printed, and the loop moves on to the rest.
                        deleteFile(object);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (object.exists()) {
                    clearDirectory(object);
                    try {
                        deleteFile(object);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 解压流模式
     */
    private static boolean unzipStream(InputStream in, String unZipPath, byte[] encryptKey) {
        boolean res = false;
        Log.i(TAG, "unZipFile() outPath:" + unZipPath);
        try {
            File destPath = new File(unZipPath);
            // Leftovers from an earlier package are removed, so config.xml and the media always
            // come from this package.
            if (destPath.exists()) {
                FileUtil.clearDirectory(destPath);
            }
            if (!destPath.exists()) {
                boolean mkdirs = destPath.mkdirs();
                Log.i(TAG, "mkdirs() ret:" + mkdirs);
            }

            byte[] buffer = new byte[1024 * 1024];
            try (ZipInputStream zipInputStream = new ZipInputStream(in)) {
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            int len;
            while (zipEntry != null) {
                String unZipFileName = zipEntry.getName();
                File newFile = new File(unZipPath + File.separator + unZipFileName);
                // Canonical paths resolve .. segments, so an entry named ../x is skipped instead
                // of being written above the target.
                if (!isInsideDir(destPath, newFile)) {
                    Log.w(TAG, "skip entry outside of target dir:" + unZipFileName);
                    zipEntry = zipInputStream.getNextEntry();
                    continue;
                }
                if (zipEntry.isDirectory()) {
                    boolean mkdir = newFile.mkdir();
                    Log.i(TAG, "mkdir() ret:" + mkdir);
                } else {
                    // An existing file is deleted first; otherwise its parent folders are created,
                    // since an entry may arrive before its folder entry.
                    if (newFile.exists()) {
                        boolean delete = deleteFile(newFile);
                        Log.i(TAG, "delete() ret:" + delete);
                    } else {
                        String newFilePath = newFile.getParent();
                        ensureDir(newFilePath);
                    }
                    newFile.renameTo(new File(unZipPath + File.separator + unZipFileName));
                    newFile.createNewFile();
                    try (FileOutputStream fileOutputStream = new FileOutputStream(newFile)) {
                    // 每个文件的密钥位置从头开始
                    int keyIndex = 0;
                    // The key runs cyclically over each file's bytes: byte n is XORed with key[n
                    // mod key length], so with a 3-byte key byte 4 uses key[1]. Advancing keyIndex
                    // by len keeps the cycle aligned across reads, and a null or empty key writes
                    // the bytes unchanged.
                    while ((len = zipInputStream.read(buffer)) > 0) {
                        if (encryptKey != null && encryptKey.length > 0) {
                            for (int i = 0; i < len; i++) {
                                buffer[i] ^= encryptKey[(keyIndex + i) % encryptKey.length];
                            }
                            keyIndex += len;
                        }
                        fileOutputStream.write(buffer, 0, len);
                    }
                    fileOutputStream.close();
                    }
                }
                zipEntry = zipInputStream.getNextEntry();
            }
            zipInputStream.close();
            }
            // True only when every entry was read without an exception.
            res = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Adding a separator to the base stops a sibling such as temp2 from matching temp; the
     * directory itself also counts as inside.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * 确保使用并创建文件夹路径
     */
    public static boolean ensureDir(String dirFileName) {
        // True when the folder already exists or mkdirs succeeds.
        boolean res = false;
        File destDir = new File(dirFileName);
        if (!destDir.exists()) {
            res = destDir.mkdirs();
        } else {
            res = true;
        }
        return res;
    }

    /**
     * 删除文件，文件夹先重命名再删除
     */
    private static boolean deleteFile(File file) {
        // A folder is renamed to a millisecond timestamp in the same parent and then deleted,
        // which succeeds only when it is empty; null gives false.
        boolean res = false;
        if (file != null && file.isDirectory()) {
            String deleteName = file.getParent() + File.separator + System.currentTimeMillis();
            File to = new File(deleteName);
            file.renameTo(to);
            res = to.delete();
        } else if (file != null) {
            res = file.delete();
        }
        return res;
    }

    /**
     * 根据路径删除路径(文件/文件夹)
     */
    public static boolean deletePath(String filePath) {
        // A missing path or any exception gives false; a folder must already be empty to be
        // deleted.
        try {
            File file = new File(filePath);
            if (file.exists()) {
                return deleteFile(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
