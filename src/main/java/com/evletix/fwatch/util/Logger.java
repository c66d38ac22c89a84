/*
 * Log helpers that always write to logcat and, while AppState.isNetworkReady() is true, also
 * append the line to a daily file in AppState.logDir.
 */
package com.evletix.fwatch.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

/**
 * 日志打印
 */
public final class Logger {
    /**
     * 打印INFO信息
     */
    public static int logInfo(String tag, String message) {
        if (AppState.isNetworkReady()) {
        	writeLogToFile(tag, message);
        }
        
        // Returns Log's own result, the number of bytes written to logcat.
        return Log.i(tag, message);
    }
    
    public static int logError(String tag, String message) {
        if (AppState.isNetworkReady()) {
        	writeLogToFile(tag, message);
        }
        
        return Log.e(tag, message, null);
    }
    
    /**
     * Synchronized so lines from different threads in this process do not interleave in the file.
     */
    public static synchronized void writeLogToFile(String tag, String content) {
        try {
            File dir = new File(AppState.logDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            
            String dateStr = DateUtils.formatDate("yyyy-MM-dd", new Date());
            // logDir is joined without a separator, so it must end with one; each day gets its own
            // yyyy-MM-dd.log.
            String path = AppState.logDir + dateStr + ".log";

            // The true flag appends to the day's file. Each entry is the timestamp, the tag, a
            // space, then the message and CRLF.
            FileWriter fos = new FileWriter(path, true);
            try {
                dateStr = DateUtils.formatDate("yyyy-MM-dd HH:mm:ss ", new Date());
                dateStr += (tag + " ");
                content = dateStr + content + "\r\n";
                
                fos.write(content);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
