/*
 * Entry point for the whole process. On creation it stores itself in a static field, which
 * getInstance and getAppContext return. It then sets up the image loader and the file downloader,
 * opens the local app DAO and the rail DAO, and registers a receiver for screen on and off. The
 * DAOs are created only here and reached later through the getters, so callers of those getters
 * depend on onCreate having already run. isMainProcess tells a caller whether the current process
 * name equals the package name.
 */
package com.evletix.fwatch;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evletix.fwatch.app.LocalAppDao;
import com.evletix.fwatch.db.RailDao;
import com.evletix.fwatch.receiver.ScreenReceiver;
import com.evletix.fwatch.util.AppState;
import com.liulishuo.filedownloader.FileDownloader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

/**
 * 应用入口：保存全局上下文，初始化图片加载和下载库，打开本地应用库和围栏库。
 */
public class FWApplication extends Application {

    /**
     * Null until the platform creates the Application and runs onCreate; after that it holds this
     * object for the life of the process.
     */
    private static FWApplication instance;

    /**
     * 网络变化时是否重连聊天服务器；灭屏时由ScreenReceiver关闭，亮屏时打开
     */
    public boolean enabled = true;

    private LocalAppDao localAppDao;

    private RailDao railDao;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the library and DAO setup, so getInstance and getAppContext already
        // return this object while those steps run.
        instance = this;
        AppState.setAppContext(this);

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        FileDownloader.setup(this);

        // 两个DAO的静态方法共用打开后的数据库，所以每次启动都先打开
        localAppDao = new LocalAppDao(this).open();
        railDao = new RailDao(this).open();

        // 亮屏、灭屏只能动态注册接收
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        // Registered on the Application itself, so the receiver stays active as long as the
        // process lives.
        registerReceiver(new ScreenReceiver(), screenFilter);
    }

    public static FWApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * 本地已下载应用库
     */
    public LocalAppDao getLocalAppDao() {
        return localAppDao;
    }

    /**
     * 电子围栏库
     */
    public RailDao getRailDao() {
        return railDao;
    }

    /**
     * 当前进程是否为应用主进程（进程名等于包名）
     */
    public boolean isMainProcess() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // Finds this process's entry by pid and compares its name with the package name. If the
        // list is null or has no entry for this pid, the method answers true.
        if (processes != null) {
            int pid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return getPackageName().equals(info.processName);
                }
            }
        }
        return true;
    }
}
