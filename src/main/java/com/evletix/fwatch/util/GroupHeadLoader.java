/*
 * Shows a group's avatar as a collage of up to four member heads, reusing a JPEG saved per group
 * when one matches the members' cached icons. A key is built from the icon URLs found in the image
 * loader's disk cache and hashed with Md5Util to name a file under rootDir's groupHead folder, in
 * a directory per groupId. On a miss the collage is drawn, saved through saveBitmap and set on the
 * view. Any exception, such as one from hashing or decoding, falls back to the default group head.
 */
package com.evletix.fwatch.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.talk.ChatFriend;
import com.evletix.player.view.viewpager.CollageRenderer;
import com.evletix.player.view.viewpager.GridHelper;
import com.evletix.player.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class GroupHeadLoader {

    /**
     * Empties the group's directory before writing, so each group keeps only its latest composite;
     * listFiles is called before the exists check, but the loop runs only when the directory
     * exists. Write failures are printed and swallowed, so the caller still sets the bitmap on the
     * view.
     */
    private static void saveBitmap(Bitmap bitmap, String path) {
        String parentPath = path.substring(0, path.lastIndexOf(File.separator));
        // 去掉历史文件，只显示最新
        File parentFile = new File(parentPath);
        File[] oldHeadFiles = parentFile.listFiles();
        if (parentFile.exists()) {
            for (int i = 0; i < oldHeadFiles.length; i++) {
                oldHeadFiles[i].delete();
            }
        }

        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        File f = new File(path);
        try {
            f.createNewFile();
            FileOutputStream fOut = new FileOutputStream(f);
            try {
                // JPEG at quality 100; the stream is closed in finally even if compress or flush
                // throws.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
            } finally {
                fOut.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void loadGroupHead(List<ChatFriend> friends, ImageView imgGroup, Integer groupId) {
        if (friends == null || friends.size() == 0) {
            imgGroup.setImageResource(R.drawable.ic_default_group_head);
            return;
        }
        Bitmap bitmap = null;
        String key = null;
        int length = friends.size();
        if (friends.size() == 0) {
            key = null;
        } else {
            if (friends.size() > 4) {
                length = 4;
            }
            for (int i = 0; i < length; i++) {
                // Replaces the current user's icon URL with their own head URL, changing the
                // caller's ChatFriend object in place.
                if(friends.get(i).getUserId() == UserManager.getInstance().userId.intValue()){
                    friends.get(i).setIconUrl(UserManager.getInstance().headUrl) ;
                }
                File icon = ImageLoader.getInstance().getDiskCache().get(friends.get(i).getIconUrl());
                if (icon != null && icon.exists()) {
                    // Concatenating onto a null key yields text starting with "null", e.g. "null"
                    // followed by the first cached URL.
                    key = key + friends.get(i).getIconUrl();
                }
            }
            if (key == null) {
                // With no cached icon the key becomes "null" plus the member count, e.g. "null3"
                // for three members, so key is non-null after this block.
                key = key + length;
            }
        }
        String cacheDir = AppState.rootDir;
        String groupHeadPath = null;
        if (!TextUtils.isEmpty(cacheDir)) {
            if (FileUtil.ensureDir(cacheDir + "groupHead")) {
                groupHeadPath = cacheDir + "groupHead" + File.separator;
            }
        }
        // 没取到key，默认群组头像
        if (key == null) {
            imgGroup.setImageResource(R.drawable.ic_default_group_head);
            return;
        }
        try {
            // 用key的md5值作为文件名
            String fileName = Md5Util.md5(key);
            // The file name is the hash of the key, inside a directory per groupId; when
            // groupHeadPath is null the reuse branch is skipped and the collage is not saved.
            String imgUrlPath = groupHeadPath + File.separator + groupId + File.separator + fileName;
            File imgGroupHead = new File(imgUrlPath);
            if (groupHeadPath != null && imgGroupHead.exists()) {
                ImageLoader.getInstance().displayImage("file://" + imgUrlPath, imgGroup);
            } else {
                int showHeadNum = friends.size();
                // Decodes at most four heads, each from the disk cache or else the default_head
                // drawable, so every slot gets a bitmap unless decoding returns null.
                int imgHeadLength = showHeadNum >= 4 ? 4 : showHeadNum;
                List<Bitmap> imgHeads = new ArrayList<Bitmap>();
                for (int i = 0; i < imgHeadLength; i++) {
                    File head = ImageLoader.getInstance().getDiskCache().get(friends.get(i).getIconUrl());
                    if (head != null && head.exists()) {
                        imgHeads.add(BitmapFactory.decodeFile(head.getAbsolutePath()));
                    } else {
                        imgHeads.add(BitmapFactory.decodeResource(FWApplication.getAppContext().getResources(),
                                R.drawable.default_head));
                    }
                }
                int viewWidth = (int) FWApplication.getAppContext().getResources()
                        .getDimension(R.dimen.head_icon_size);
                Context context = FWApplication.getAppContext();
                // A collage is drawn only when the first decoded head is non-null; the square
                // canvas is head_icon_size wide and filled with the search_bg color before
                // drawCollage paints the heads.
                if (imgHeads.size() > 0 && imgHeads.size() <= 9) {
                    if (imgHeads.get(0) != null) {
                        bitmap = Bitmap.createBitmap(viewWidth, viewWidth, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        canvas.drawColor(context.getResources().getColor(R.color.search_bg));
                        int totalSize = Math.min(viewWidth, viewWidth);
                        int n = Math.min(imgHeads.size(), GridHelper.getColumnCount());
                        int margin = GridHelper.getGridSpan(n);
                        CollageRenderer.drawCollage(canvas, totalSize, imgHeads, n, margin);
                    }
                }

                // No bitmap, e.g. after a null first head, shows the default group head and saves
                // nothing.
                if (bitmap == null) {
                    imgGroup.setImageResource(R.drawable.ic_default_group_head);
                } else {
                    if (groupHeadPath != null) {
                        GroupHeadLoader.saveBitmap(bitmap, imgUrlPath);
                    }
                    imgGroup.setImageBitmap(bitmap);
                }
            }
        } catch (Exception e) {
            imgGroup.setImageResource(R.drawable.ic_default_group_head);
            e.printStackTrace();
        }
    }
}
