package com.evletix.fwatch.activity;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a loaded image to the activity's imageDir as imageName plus ".jpg"; the other callbacks
 * do nothing.
 */
final class ChapterImageSaver implements ImageLoadingListener {

	final BookChapterActivity activity;
	
	ChapterImageSaver(BookChapterActivity bookchapteractivity) {
		super();
		activity = bookchapteractivity;
	}

	@Override
	public final void onLoadingCancelled(String imageUri, View view) {
	}

	@Override
	public final void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
		// A null bitmap writes nothing.
		if (bitmap != null) {
			String dirPath = activity.imageDir;
			String fileName = (new StringBuilder(String.valueOf(activity.imageName))).append(".jpg").toString();
			File file = new File(dirPath);
			// The mkdirs result is unchecked; if it fails, opening the stream throws
			// FileNotFoundException, which is only logged.
			if (!file.exists())
				file.mkdirs();
			File imageFile = new File(dirPath, fileName);
			try {
				// An existing file of the same name is overwritten.
				FileOutputStream fileoutputstream = new FileOutputStream(imageFile);
				bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, fileoutputstream);
				fileoutputstream.flush();
				fileoutputstream.close();
			} catch (FileNotFoundException filenotfoundexception) {
				filenotfoundexception.printStackTrace();
			} catch (IOException ioexception) {
				ioexception.printStackTrace();
			}
		}
	}

	@Override
	public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	}

	@Override
	public final void onLoadingStarted(String imageUri, View view) {
	}
}
