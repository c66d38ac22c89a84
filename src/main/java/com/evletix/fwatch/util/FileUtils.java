/*
 * File helpers for chat storage: recursive delete, existence checks, whole-file reads, and saving
 * received media or photos. Chat files go under AppState.rootDir/userId/group|friend/id, taking
 * the user id from UserManager. saveMediaBytes and saveBitmap create the directory before writing
 * and return the written path, or null on an I/O error.
 */
package com.evletix.fwatch.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.talk.ChatMsg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件操作工具类
 *
 */
public class FileUtils {
	private static String TAG = FileUtils.class.getName();

	/**
	 * 删除文件或者删除文件夹或文件夹的内容
	 *
	 * @param file
	 *            文件或文件夹
	 */
	public static void deleteFile(File file) {
		// Plain files are deleted at once; directories are emptied depth-first so the directory
		// itself is empty when deleted.
		if (file.isFile()) {
			file.delete();
			return;
		}
		if (file.isDirectory()) {
			File[] childFiles = file.listFiles();
			// listFiles returns null when the directory cannot be read; the directory is then
			// deleted directly.
			if (childFiles == null || childFiles.length == 0) {
				file.delete();
				return;
			}
			for (File childFile : childFiles) {
				deleteFile(childFile);
			}
			file.delete();
		}
	}

	/**
	 * 判断文件是否存在
	 *
	 * @param filePath
	 *            文件路径
	 */
	public static boolean fileExists(String filePath) {
		boolean exist = false;
		try {
			// Null or empty paths report false without touching the file system.
			if (!TextUtils.isEmpty(filePath)) {
				exist = new File(filePath).exists();
			}
		} catch (Exception e) {
			Log.d(TAG, "the file is not exists file path is: " + filePath);
		}
		return exist;
	}

	/**
	 * 读取文件内容
	 *
	 * @param path
	 *            文件路径
	 */
	public static byte[] readFileBytes(String path) {
		try {
			File file = new File(path);

			FileInputStream fi = new FileInputStream(file);
			ByteArrayOutputStream swapStream = new ByteArrayOutputStream(1000);
			// Reads in 1000-byte chunks until read returns -1; any open or read failure returns
			// null.
			byte[] buff = new byte[1000]; // buff用于存放循环读取的临时数据
			int rc = 0;
			try {
				while ((rc = fi.read(buff)) != -1) {
					swapStream.write(buff, 0, rc);
				}
			} finally {
				fi.close();
			}
			swapStream.close();
			return swapStream.toByteArray();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 用户的下载目录：downloadDir/userId/，以分隔符结尾
	 */
	public static String getUserDirectory(Integer userId) {
		// The id is joined as text, so a null userId yields a directory literally named null.
		return AppState.downloadDir + userId + File.separator;
	}

	/**
	 * 聊天文件目录：rootDir/当前用户id/group或friend/id
	 *
	 * @param id   群组id或好友id
	 * @param type 0为群组，1为好友
	 */
	public static String getFolderPath(int id, int type) {
		// Any type other than 0 maps to friend. The result has no trailing separator, so callers
		// add one before a file name.
		return AppState.rootDir + UserManager.getInstance().userId + File.separator
				+ (type == 0 ? "group" : "friend") + File.separator + id;
	}

	/**
	 * 删除与该群组(type 0)或好友(type 1)聊天的文件
	 */
	public static void deleteChatFiles(int id, int type) {
		File dir = new File(getFolderPath(id, type));
		if (dir.exists()) {
			FileUtils.deleteFile(dir);
		}
	}

	/**
	 * 保存收到的语音或图片，返回文件路径，失败返回null。语音放在voice子目录下
	 */
	public static String saveMediaBytes(byte[] data, String name, int id, int type, int msgType) {
		String dir = getFolderPath(id, type);
		String fileName;
		// Voice messages go one level deeper, in voice/, with a .zmfwatch extension; every other
		// message type is saved as .jpg.
		if (msgType == ChatMsg.MSG_TYPE_VOICE) {
			dir = dir + File.separator + "voice";
			fileName = name + ".zmfwatch";
		} else {
			fileName = name + ".jpg";
		}
		// The result of mkdirs is not checked; a directory that cannot be created surfaces as an
		// IOException from the stream.
		new File(dir).mkdirs();
		String path = dir + File.separator + fileName;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			out.write(data);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			path = null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return path;
	}

	/**
	 * 把拍到的图片存为JPEG，返回文件路径，失败返回null
	 */
	public static String saveBitmap(Bitmap bitmap, String name, int id, int type) {
		String dir = getFolderPath(id, type);
		new File(dir).mkdirs();
		String path = dir + File.separator + name + ".jpg";
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			// Quality 100 keeps the highest JPEG quality; compression still makes the file smaller
			// than raw pixels.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			path = null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return path;
	}

	/**
	 * 相册返回的Uri转成文件路径，取不到时返回null
	 */
	public static String getPathFromUri(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		String scheme = uri.getScheme();
		// A missing scheme is treated as a plain file path.
		if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
			return uri.getPath();
		}
		String path = null;
		if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			// For content URIs the MediaStore DATA column is read from the first row; other
			// schemes, no row, or no such column give null.
			String[] columns = { MediaStore.Images.Media.DATA };
			Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					if (index >= 0) {
						path = cursor.getString(index);
					}
				}
				cursor.close();
			}
		}
		return path;
	}

}
