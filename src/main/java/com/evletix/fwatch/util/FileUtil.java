/*
 * Maps the extension in a file's name to a MIME type through the platform MimeTypeMap.
 */
package com.evletix.fwatch.util;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * 文件类型
 */
public final class FileUtil {

	/**
	 * 按扩展名取MIME类型，例如a.jpg得到image/jpeg；无法识别时返回任意类型
	 */
	public static String getMimeType(File file) {
		String name = file.getName();
		// lastIndexOf takes only the final extension, so "a.tar.gz" is looked up as "gz".
		int dot = name.lastIndexOf('.');
		String type = null;
		if (dot >= 0) {
			// Lowercasing with Locale.US makes "A.JPG" match "jpg" whatever the device locale is.
			String ext = name.substring(dot + 1).toLowerCase(Locale.US);
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		}
		return type != null ? type : "*/*";
	}
}
