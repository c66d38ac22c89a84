// Part of the photo picker stand-in (com.photoselector): finds the pictures on the device and draws
// one into an ImageView (local files decoded at a reduced size, http(s) addresses through the app's
// Universal Image Loader once it is set up).
package com.photoselector.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class Pictures {
    private static final int MAX_DEPTH = 5;

    private Pictures() {
    }

    /** Pictures known to MediaStore, newest first; if it knows none, the picture files found on
     * external storage, newest first. */
    static List<String> list(Context context) {
        List<String> paths = new ArrayList<String>();
        Cursor c = null;
        try {
            c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null,
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            while (c != null && c.moveToNext()) {
                String path = c.getString(0);
                if (path != null && new File(path).isFile()) {
                    paths.add(path);
                }
            }
        } catch (RuntimeException e) {
            // no media provider: fall back to the files
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (paths.isEmpty()) {
            List<File> files = new ArrayList<File>();
            scan(Environment.getExternalStorageDirectory(), 0, files);
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            for (File f : files) {
                paths.add(f.getAbsolutePath());
            }
        }
        return paths;
    }

    private static void scan(File dir, int depth, List<File> out) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File f : children) {
            if (f.getName().startsWith(".")) {
                continue;
            }
            if (f.isDirectory()) {
                if (depth < MAX_DEPTH) {
                    scan(f, depth + 1, out);
                }
            } else if (isPicture(f.getName())) {
                out.add(f);
            }
        }
    }

    private static boolean isPicture(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".gif")
                || n.endsWith(".bmp") || n.endsWith(".webp");
    }

    /** Decodes a local picture so that its longer side is at most about maxSize pixels. */
    static Bitmap decode(String path, int maxSize) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        int sample = 1;
        while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, o);
    }

    static void show(ImageView view, String path, int maxSize) {
        if (path == null) {
            view.setImageDrawable(null);
        } else if (path.startsWith("http://") || path.startsWith("https://")) {
            if (ImageLoader.getInstance().isInited()) {
                ImageLoader.getInstance().displayImage(path, view);
            }
        } else {
            view.setImageBitmap(decode(path.startsWith("file://") ? path.substring(7) : path, maxSize));
        }
    }
}
