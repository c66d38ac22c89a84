package com.evletix.fwatch.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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
		// Depth-first: children go before their directory, because a non-empty directory cannot be
		// deleted.
		if (file.isFile()) {
			file.delete();
			return;
		}
		if (file.isDirectory()) {
			File[] childFiles = file.listFiles();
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
			// Null or empty paths report false.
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
		// Returns null when the file is missing or cannot be read.
		try {
			File file = new File(path);

			FileInputStream fi = new FileInputStream(file);
			ByteArrayOutputStream swapStream = new ByteArrayOutputStream(1000);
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

}
