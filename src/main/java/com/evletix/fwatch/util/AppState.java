/*
 * Keeps process-wide settings in static fields: storage paths built once under an "fwatch" folder
 * of external storage, the ports copied from ServerConfig, and mutable flags read and written
 * through static accessors. The fields are plain statics with no locking or volatile, so a flag
 * set on one thread has no visibility guarantee for a read on another.
 */
package com.evletix.fwatch.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Paths and ports are final and fixed when the class loads. serverPort reads
 * ServerConfig.primaryPort after ServerConfig's static block has replaced 6003 with 6001, so it
 * holds 6001, while backupPort stays 6006.
 */
public final class AppState {

    /**
     * 应用根目录
     */
    public static final String rootDir = Environment.getExternalStorageDirectory().getPath() + File.separator
            + "fwatch" + File.separator;

    /**
     * 下载目录
     */
    public static final String downloadDir = rootDir + "download" + File.separator;

    /**
     * 相册库目录
     */
    public static final String photoDir = rootDir + "photo" + File.separator;

    /**
     * 异常日志目录
     */
    public static final String crashDir = rootDir + "crash" + File.separator;

    /**
     * 临时文件目录
     */
    public static final String tempDir = rootDir + "temp" + File.separator;

    /**
     * 日志文件目录
     */
    public static final String logDir = rootDir + "log" + File.separator;

    /**
     * 服务端口号
     */
    public static final int serverPort = ServerConfig.primaryPort;

    /**
     * 备用服务端口号
     */
    public static final int backupPort = ServerConfig.backupPort;

    /**
     * Set only through setAppContext; this class has no reader for it.
     */
    private static Context appContext = null;

    private static long timestamp = 0;

    private static boolean inForeground = false;

    /**
     * 网络连接是否就绪；
     */
    private static boolean networkReady = false;
    
    private static boolean wifiOnly = false;
    
    private static boolean syncEnabled = false;

    /**
     * 获取时间戳
     */
    public static long getTimestamp() {
        return timestamp;
    }

    /**
     * 设置时间戳
     */
    public static void setTimestamp(long timestamp) {
        AppState.timestamp = timestamp;
    }

    /**
     * 设置上下文
     */
    public static void setAppContext(Context context) {
        AppState.appContext = context;
    }

    public static boolean isSyncEnabled() {
        return AppState.syncEnabled;
    }

    public static void setSyncEnabled(boolean ready) {
        AppState.syncEnabled = ready;
    }

    public static boolean isInForeground() {
        return inForeground;
    }

    public static void setInForeground(boolean inForeground) {
        AppState.inForeground = inForeground;
    }

    public static boolean isNetworkReady() {
        return networkReady;
    }

    public static boolean isWifiOnly() {
        return wifiOnly;
    }

    /**
     * The billing SDK's online flag: ServerConfig always points at the release servers.
     */
    public static boolean getSdkKey() {
        // Returns the constant true, whatever the other fields hold.
        return true;
    }
}
