/*
 * Replaces the thread's uncaught-exception handling with one that collects package and Build
 * details, writes them plus the stack trace to a timestamped log file, shows a toast, closes the
 * chat socket and exits. The handler is a lazy holder singleton; the caller must set context and,
 * if wanted, defaultHandler before a crash reaches uncaughtException. When the exception is null
 * or AppState.isNetworkReady() is false, the crash is passed to defaultHandler if one is set.
 */
package com.evletix.fwatch.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.evletix.fwatch.socket.ChatSocketClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	public static final String TAG = CrashHandler.class.getName();
	/**
	 * Filled during uncaughtException and written at the top of each log file as key=value lines.
	 */
	private Map<String, String> infos = new HashMap<String, String>();
	private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
	public Thread.UncaughtExceptionHandler defaultHandler;
	public Context context;

	private CrashHandler() {
	};

	private static final class SingletonHolder {
		private static final CrashHandler INSTANCE = new CrashHandler();
	}

	public static CrashHandler getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Builds the report from infos and then the full cause chain. Returns the written file name,
	 * or null if any step of writing fails.
	 */
	private String saveCrashLog(Throwable ex) {
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, String> entry : infos.entrySet()) {
			sb.append(entry.getKey() + "=" + entry.getValue() + "\n");
		}

		 StringWriter writer = new StringWriter();
		 PrintWriter printWriter = new PrintWriter(writer);
		 ex.printStackTrace(printWriter);
		 Throwable cause = ex.getCause();
		 while (cause != null) {
			 cause.printStackTrace(printWriter);
			 cause = cause.getCause();
		 }
		 printWriter.close();
		 String result = writer.toString();

		sb.append(result);
		String fileName = null;
		try {
			long timeStamp = System.currentTimeMillis();
			// The date down to seconds plus epoch milliseconds keeps names unique for crashes in
			// the same second.
			fileName = formatter.format(new Date()) + "-" + timeStamp + ".log";
			String path = getCrashPath();
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// The name is joined straight onto the path, so getCrashPath must return a path ending
			// in a separator.
			File file = new File(path + fileName);
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(sb.toString().getBytes());
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "an error occured while writing file...", e);
			fileName = null;
		}
		return fileName;
	}

	/**
	 * Uses AppState.crashDir when external storage is mounted and its directory exists. Otherwise
	 * it uses files/crash/ under internal storage, or an empty string if context is still null.
	 */
	final String getCrashPath() {
		String path = "";
		boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
		boolean isDirExistsInDevice = Environment.getExternalStorageDirectory()
				.exists();
		if (sdCardExist && isDirExistsInDevice) {
			path = AppState.crashDir;
		} else {
			if (context != null) {
				path = context.getFilesDir().getAbsolutePath() + File.separator + "crash"
						+ File.separator;
			}
		}

		return path;
	}

	@Override
	public void uncaughtException(Thread thread, final Throwable e) {

		boolean handle = true;
		if (e == null || !AppState.isNetworkReady()) {
			handle = false;
		}

		if (handle) {
			try {
				PackageManager pm = context.getPackageManager();
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
						PackageManager.GET_ACTIVITIES);
				if (pi != null) {
					String versionName = pi.versionName;
					String versionCode = pi.versionCode + "";
					String packageName = pi.packageName;
					infos.put("packageName", packageName);
					infos.put("versionName", versionName);
					infos.put("versionCode", versionCode);
					infos.put("revision", "cf2c76d");
				}
			} catch (PackageManager.NameNotFoundException ex) {
				Log.e(TAG, "an error occured when collect package info", ex);
			}
			// Reads every static field of Build; a field whose value is null or not static throws,
			// which is logged and the loop moves on.
			Field[] fields = Build.class.getDeclaredFields();
			for (Field field : fields) {
				try {
					field.setAccessible(true);
					infos.put(field.getName(), field.get(null).toString());
					Log.d(TAG, field.getName() + " : " + field.get(null));
				} catch (Exception ex) {
					Log.e(TAG, "an error occured when collect crash info", ex);
				}
			}

			saveCrashLog(e);

			// A Toast needs a Looper on the thread that shows it, so this thread prepares and runs
			// its own.
			new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					Toast.makeText(context, "程序崩溃,请到如下路径下查看：\n" + getCrashPath(),
							Toast.LENGTH_LONG).show();
					Looper.loop();
				}
			}.start();

			if (ChatSocketClient.instance != null) {
				ChatSocketClient.instance.destroyInstance();
			}
		}

		// If handle is false and no defaultHandler is set, control still falls into the exit
		// branch below.
		if (!handle && defaultHandler != null) {

			defaultHandler.uncaughtException(thread, e);
		} else {

			try {
				// The three-second pause gives the toast thread time to show before the process
				// exits.
				Thread.sleep(3 * 1000);
				ActivityStack.getInstance();
				ActivityStack.finishAllActivities();
				System.exit(1);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
