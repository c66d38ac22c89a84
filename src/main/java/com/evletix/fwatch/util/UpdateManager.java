/*
 * Turns a version-check response into an in-app update flow. It decides whether to offer, force or
 * silently start an APK download, fetches the APK with FileDownloader into one fixed file under
 * AppState.downloadDir, and offers installation only after the archive's package name and signing
 * certificates match the installed app. handleVersionResponse is the entry point and picks between
 * showUpdateDialog, showInstallDialog and downloadUpdate; the dialog's OK listener calls
 * downloadUpdate later. DownloadListener receives download events, keeps the shared progress field
 * current, updates a custom notification with id 101 for visible downloads, and opens the install
 * dialog when the download completes. The requested version code is saved in preferences before
 * each download so that a finished file can later be matched to a response.
 */
package com.evletix.fwatch.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.activity.BaseActivity;
import com.evletix.fwatch.data.api.CheckVersionRsp;
import com.evletix.fwatch.rs.R;
import com.evletix.player.util.ToastUtil;

import java.io.File;
import java.util.Arrays;

public class UpdateManager {

    /**
     * Preference key holding the version code of the APK most recently requested for download. It
     * is written before the download finishes, so on its own it does not prove the file is
     * complete.
     */
    private final String versionKey = "download_version";

    /**
     * Created lazily by the first downloadUpdate call and then reused, so its force and
     * notification flags stay as that first call set them.
     */
    private DownloadListener downloadListener;

    NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Only one popup is kept; showUpdateDialog dismisses the previous one before replacing it.
     */
    private PopupWindow popupWindow;
    private Activity activity;

    private static final String TAG = UpdateManager.class.getName();
    /**
     * Last computed percentage, shared by updateProgress, formatProgress and both notification
     * builders, so updateProgress must run before either of them.
     */
    int progress = 0;

    public UpdateManager(Activity activity) {

        this.activity = activity;
    }

    /**
     * When needUpdate is true the popup is left open during the download, so a forced update
     * cannot be skipped by closing it.
     */
    private View.OnClickListener createUpdateClickListener(
            final CheckVersionRsp rsp, boolean needUpdate) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!needUpdate)
                    dismissPopup();
                downloadUpdate(rsp, false, needUpdate);
            }
        };
    }
    /**
     * Re-checks the signature at click time because the file may have changed since the dialog was
     * shown; a mismatching file is deleted instead of installed, and the popup stays open.
     */
    final class InstallClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            File apk = new File(AppState.downloadDir + "Fwatch" + ".apk");
            if (hasAppSignature(apk.getPath())) {
                PackageUtils.installApk(FWApplication.getAppContext(), apk);
            } else {
                deleteApk();
            }
        }
    }

    final class DismissClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismissPopup();
        }
    }

    /**
     * Focus is dropped before dismissing, because a focusable popup consumes key and touch events
     * while it closes.
     */
    final void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.setFocusable(false);
            popupWindow.dismiss();
        }
    }

    /**
     * Progress is derived from the byte counts, and an unknown or zero total yields 0 instead of a
     * division by zero.
     */
    private void updateProgress(int soFarBytes, int totalBytes) {
        if (totalBytes > 0) {
            // Multiplying by 100L forces long arithmetic; for example 30,000,000 of 60,000,000
            // bytes gives 3,000,000,000 / 60,000,000 = 50 without int overflow.
            progress = (int) (100L * soFarBytes / totalBytes);
        } else
            progress = 0;
    }


    /**
     * Rebuilds the whole RemoteViews on each call and reposts it under id 101, so each update
     * replaces the previous notification. It relies on initNotification having run, which happens
     * only for listeners created with showNotification false.
     */
    private void updateNotification(String progressStr, String status) {

        RemoteViews remoteView = new RemoteViews(activity.getPackageName(),
                R.layout.view_custom_progress);
        remoteView.setImageViewResource(R.id.custom_progress_icon, R.drawable.fwatch512);
        remoteView.setTextViewText(R.id.tv_custom_progress_title, activity
                .getText(R.string.app_name));
        remoteView.setTextViewText(R.id.tv_custom_progress_status, progressStr);

        // At 100% the bar is hidden and the status message shown; below it the bar is shown and
        // the message is set but kept hidden.
        if (progress >= 100) {
            remoteView.setProgressBar(R.id.custom_progressbar, 0, 0, false);
            remoteView.setViewVisibility(R.id.custom_progressbar, View.GONE);
            if (!TextUtils.isEmpty(status)) {
                remoteView.setTextViewText(R.id.tv_message, status);
            }
            remoteView.setViewVisibility(R.id.tv_message, View.VISIBLE);

        } else {
            remoteView.setProgressBar(R.id.custom_progressbar, 100, progress, false);
            remoteView.setViewVisibility(R.id.custom_progressbar, View.VISIBLE);
            if (!TextUtils.isEmpty(status)) {
                remoteView.setTextViewText(R.id.tv_message, status);
            }
            remoteView.setViewVisibility(R.id.tv_message, View.GONE);
        }

        NotificationCompat.Builder builder = notificationBuilder.setContent(remoteView);
        builder.setContentIntent(createContentIntent());
        builder.setTicker("" + activity.getText(R.string.app_name)
                + activity.getText(R.string.is_updating));

        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(),
                R.drawable.fwatch512);
        notificationBuilder.setLargeIcon(bitmap);

        Notification notification = notificationBuilder.build();
        // The custom view is assigned to the built notification as well as to the builder's
        // content.
        notification.contentView = remoteView;

        notificationManager.notify(101, notification);
    }

    /**
     * Checks that the archive belongs to this application and carries the same
     * signing certificates as the installed package.
     */
    private boolean hasAppSignature(String apkPath) {
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            // Rejects archives that cannot be parsed, that carry no signatures, or that belong to
            // another package, before the installed package is queried at all.
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !activity.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the signatures element by element and in order, so both the
            // count and the order of certificates must match.
            return installed != null && installed.signatures != null
                    && Arrays.equals(installed.signatures, archive.signatures);
        } catch (Exception e) {
            // Any failure, including an unknown package or an unreadable file, is treated as a
            // mismatch.
            return false;
        }
    }

    /**
     * Returns true only if the fixed APK parses, passes hasAppSignature, and the saved version
     * equals versionnCode; a missing preference reads as 0 and never matches a real version.
     */
    private boolean isDownloadedVersion(int versionnCode) {
        boolean result = false;
        try {
            String currentfilePath = AppState.downloadDir + "Fwatch" + ".apk";
            PackageInfo packageInfo = activity.getPackageManager().getPackageArchiveInfo(
                    currentfilePath, PackageManager.GET_ACTIVITIES);
            if (packageInfo != null && hasAppSignature(currentfilePath)
                    && Integer.valueOf(PrefsHelper.getPrefs(activity).getInt(versionKey, 0)).equals(versionnCode)) {
                result = true;
            }
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Returns true only when a usable APK is already present and the install dialog is queued;
     * starting a download returns false.
     */
    private boolean downloadUpdate(CheckVersionRsp rsp, boolean showNotification, boolean needupdate) {
        boolean result = false;
        if (downloadListener == null)
            downloadListener = new DownloadListener(needupdate, showNotification);

        String url = rsp.getUrl();

        String currentfilePath = AppState.downloadDir + "Fwatch" + ".apk";

        BaseDownloadTask task = FileDownloader.getImpl().create(url).setPath(currentfilePath);
        // With force off, FileDownloader may reuse or resume the existing file at this path
        // instead of fetching it again.
        task.setForceReDownload(false);
        Integer versionCode = rsp.getVersion();
        String filePath = AppState.downloadDir + "Fwatch" + ".apk";
        PackageManager pm = activity.getPackageManager();
        boolean clearfile = false;
        boolean exist = new File(filePath).exists();
        // an existing file that is not a readable APK is an unfinished download
        if (pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES) == null && exist) {
            clearfile = true;
        }
        // A partial file for the same version is kept so the download can resume; if the stored
        // version is 0 or differs, the file is deleted and a fresh download is forced.
        if (clearfile) {
            PreferenceHelper helper = PrefsHelper.getPrefs(activity);
            Integer currentVersion = helper.getInt(versionKey, 0);
            if (currentVersion.equals(0) || !currentVersion.equals(versionCode)) {
                deleteApk();
                task.setForceReDownload(true);
            }
            // Records the requested version before starting, so isDownloadedVersion can later pair
            // the finished file with this response.
            helper.putInt(versionKey, versionCode);
            task.setListener(downloadListener).start();
        } else if (!isDownloadedVersion(versionCode)) {
            deleteApk();
            PrefsHelper.getPrefs(activity).putInt(versionKey, versionCode);
            task.setListener(downloadListener).start();
        } else {
            result = showInstallDialog(needupdate);
        }
        return result;
    }

    /**
     * Returns false if the activity is finishing or cannot host the popup; true means the popup
     * has been queued through the handler, not yet shown.
     */
    private boolean showUpdateDialog(String content, boolean force, int okId,
                                     View.OnClickListener okListener, int cancelId) {
        boolean result = false;
        if (activity.isFinishing()) {
            return result;
        }
        dismissPopup();
        View view = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_update, null);
        view.setFocusableInTouchMode(true);
        // -1 is MATCH_PARENT, so the popup covers the whole window.
        popupWindow = new PopupWindow(view,
                -1, -1, true);

        // A forced dialog starts non-focusable, so the back key is not taken by the popup; the
        // handler makes it focusable once it is shown.
        popupWindow.setFocusable(!force);
        popupWindow.setOutsideTouchable(false);

        TextView updateContentTextView = (TextView) view.findViewById(R.id.update_content);
        updateContentTextView.setText(content);
        View closeBtn = view.findViewById(R.id.update_id_close);
        Button cancelBtn = (Button) view.findViewById(R.id.update_id_ignore);
        Button okBtn = (Button) view.findViewById(R.id.update_id_ok);
        okBtn.setOnClickListener(okListener);
        okBtn.setText(okId);
        // A forced dialog hides the close and ignore buttons, leaving OK as the only action.
        if (force) {
            closeBtn.setVisibility(View.GONE);
            cancelBtn.setVisibility(View.GONE);
        } else {
            DismissClickListener dismissClickListener = new DismissClickListener();
            closeBtn.setOnClickListener(dismissClickListener);
            cancelBtn.setOnClickListener(dismissClickListener);
            cancelBtn.setText(cancelId);
        }
        // The popup is posted only for a BaseActivity that reports itself in the foreground,
        // because showing a window in a background activity can fail.
        if (activity != null && activity instanceof BaseActivity
                && popupWindow != null && !popupWindow.isShowing() && ((BaseActivity) activity).isAppOnForeground()) {
            // Showing goes through message 0 so it runs on a later pass of the handler's looper,
            // after the current call returns.
            handler.sendEmptyMessageDelayed(0, 0);
            result = true;
        }

        return result;
    }

    /**
     * needupdate makes the install dialog forced, with no way to dismiss it.
     */
    private boolean showInstallDialog(boolean needupdate) {
        return showUpdateDialog(activity.getText(R.string.forwatch_install).toString(),
                needupdate, R.string.install_now, new InstallClickListener(), R.string.install_no);
    }

    public final class DownloadListener extends FileDownloadListener {

        private boolean forceUpdate;

        // true for a silent download: no notification, paused when Wi-Fi is lost
        private boolean showNotification;

        /**
         * The notification is set up only when progress will be shown, that is when
         * showNotification is false.
         */
        public DownloadListener(boolean needUpdate, boolean showNotification) {
            this.forceUpdate = needUpdate;
            this.showNotification = showNotification;
            if (!showNotification)
                initNotification();
        }

        @Override
        protected final void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            if (!showNotification) {
                updateProgress(soFarBytes, totalBytes);
                updateNotification(formatProgress(soFarBytes, totalBytes) ,
                        activity.getText(R.string.wait_for_download) + "");
            }
        }

        @Override
        protected final void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            Logger.logInfo("download-FWatch", soFarBytes + "/" + totalBytes);
            if (!showNotification) {
                updateProgress(soFarBytes, totalBytes);
                updateNotification(formatProgress(soFarBytes, totalBytes),activity.getText(R.string.is_updating)+"");
            } else if (!NetworkUtils.isWifiConnected(FWApplication.getAppContext()) ||
                    NetworkUtils.isMobileConnected(FWApplication.getAppContext())) {
                // In silent mode the download pauses unless the device is on Wi-Fi with no mobile
                // connection, which avoids using mobile data.
                task.pause();
            }
        }

        /**
         * A finished file that fails the signature check is deleted and reported as a failure
         * instead of being offered for install.
         */
        @Override
        protected final void completed(BaseDownloadTask task) {
            Logger.logInfo("download-FWatch", "completed");
            if (!hasAppSignature(AppState.downloadDir + "Fwatch" + ".apk")) {
                deleteApk();
                if (!showNotification) {
                    updateProgress(task.getSmallFileSoFarBytes(), task.getSmallFileTotalBytes());
                    ToastUtil.showResource(FWApplication.getAppContext(), R.string.download_error);
                    updateNotification(formatProgress(task.getSmallFileSoFarBytes(),
                            task.getSmallFileTotalBytes()), activity.getText(R.string.download_fail) + "");
                }
                return;
            }
            if (!showNotification) {
                updateProgress(task.getSmallFileSoFarBytes(), task.getSmallFileTotalBytes());
                showCompletedNotification(formatProgress(task.getSmallFileSoFarBytes(),
                        task.getSmallFileTotalBytes()), activity.getText(R.string.success_download) + "");
            }
            // Reached in both modes, so a silent download also ends with the install dialog.
            showInstallDialog(forceUpdate);
        }

        /**
         * Also runs after the silent-mode pause in progress, but only visible downloads show a
         * toast and notification for it.
         */
        @Override
        protected final void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            Logger.logInfo("download-FWatch", "暂停下载");
            if (!showNotification) {
                ToastUtil.showResource(activity, R.string.pause_download);
                updateProgress(soFarBytes, totalBytes);
                updateNotification(formatProgress(soFarBytes, totalBytes),
                        activity.getText(R.string.is_pause) + "");
            }
        }

        /**
         * The current counts are shown in the failure notification; the partial file is kept, so a
         * later downloadUpdate for the same version can resume it.
         */
        @Override
        protected final void error(BaseDownloadTask task, Throwable e) {
            Logger.logInfo("download-FWatch", "error" + e.toString());
            if (!showNotification) {
                updateProgress(task.getSmallFileSoFarBytes(), task.getSmallFileTotalBytes());
                ToastUtil.showResource(FWApplication.getAppContext(), R.string.download_error);
                updateNotification(formatProgress(task.getSmallFileSoFarBytes(),
                        task.getSmallFileTotalBytes()), activity.getText(R.string.download_fail) + "");
            }
        }

        /**
         * FileDownloader calls warn when an identical task is already running, so the user is told
         * instead of a second download being started.
         */
        @Override
        protected final void warn(BaseDownloadTask task) {
            Logger.logInfo("download-FWatch", "warn");
            if (!showNotification) {
                int totalBytes = task.getSmallFileTotalBytes();
                updateProgress(task.getSmallFileSoFarBytes(), totalBytes);
                ToastUtil.showResource(FWApplication.getAppContext(),
                        R.string.already_in_download_list);
            }
        }
    }

    /**
     * Uses the stored progress field, e.g. after updateProgress(5000000, 20000000) it returns
     * "25%(5000000/20000000)".
     */
    private String formatProgress(int soFarBytes, int totalBytes) {
        return progress + "%(" + soFarBytes + "/" + totalBytes + ")";

    }

    /**
     * Static and silent: a missing file or a failed delete is ignored, and later checks treat the
     * absent file as not downloaded.
     */
    private static void deleteApk() {
        File file = new File(AppState.downloadDir + "Fwatch" + ".apk");
        try {
            file.delete();
        } catch (Exception e) {

        }

    }

    /**
     * Builds the same layout as updateNotification, but the notification can be cleared and
     * tapping it opens the APK for installation.
     */
    private void showCompletedNotification(String progressStr, String status) {
        RemoteViews remoteView = new RemoteViews(activity.getPackageName(),
                R.layout.view_custom_progress);
        remoteView.setImageViewResource(R.id.custom_progress_icon, R.drawable.fwatch512);
        remoteView.setTextViewText(R.id.tv_custom_progress_title,
                activity.getString(R.string.app_name));
        remoteView.setTextViewText(R.id.tv_custom_progress_status, progressStr);

        if (progress >= 100) {
            remoteView.setProgressBar(R.id.custom_progressbar, 0, 0, false);
            remoteView.setViewVisibility(R.id.custom_progressbar, View.GONE);
            if (!TextUtils.isEmpty(status)) {
                remoteView.setTextViewText(R.id.tv_message, status);
            }
            remoteView.setViewVisibility(R.id.tv_message, View.VISIBLE);
        } else {
            remoteView.setProgressBar(R.id.custom_progressbar, 100, progress, false);
            remoteView.setViewVisibility(R.id.custom_progressbar, View.VISIBLE);
            if (!TextUtils.isEmpty(status)) {
                remoteView.setTextViewText(R.id.tv_message, status);
            }
            remoteView.setViewVisibility(R.id.tv_message, View.GONE);
        }

        NotificationCompat.Builder builder = notificationBuilder.setContent(remoteView);
        builder.setContentIntent(createContentIntent());
        builder.setTicker(""
                        + activity.getText(R.string.app_name)
                        + activity.getText(R.string.download_finish)).setAutoCancel(true)
                .setOngoing(false);

        // This ACTION_VIEW intent on the APK file replaces the content intent set just above, so
        // tapping the finished notification starts the package installer.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        String currentfilePath = AppState.downloadDir + "Fwatch" + ".apk";
        intent.setDataAndType(Uri.fromFile(new File(currentfilePath)),
                "application/vnd.android.package-archive");
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);
        notificationBuilder.setContentIntent(pendingIntent);
        Notification notification = notificationBuilder.build();
        notificationManager.notify(101, notification);
    }

    /**
     * Creates a PendingIntent for an empty Intent with request code 1.
     */
    private PendingIntent createContentIntent() {
        Intent intent = new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(activity, 1, intent, 0);
        return contentIntent;
    }

    /**
     * Sets up the builder shared by both notification methods; ongoing keeps the in-progress
     * notification from being swiped away until showCompletedNotification clears that flag.
     */
    private void initNotification() {
        notificationManager = (NotificationManager) activity
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(activity);
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(),
                R.drawable.notification_location);
        NotificationCompat.Builder builder = notificationBuilder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(createContentIntent());
        builder.setOngoing(true);
        builder.setLargeIcon(bitmap);
        builder.setSmallIcon(R.drawable.notification_location);

    }

    /**
     * Shows the popup prepared by showUpdateDialog; it reads the popupWindow field when the
     * message runs, so a newer dialog replaces an older queued one.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (activity != null && activity instanceof BaseActivity) {
                        try {
                            // Anchored to the activity's content root and centered; failures, such
                            // as a host window that is already gone, are ignored.
                            popupWindow.showAtLocation((View) activity.findViewById(android.R.id.content),
                                    Gravity.CENTER, 0, 0);
                            // Focus is granted only after showing, so even a forced dialog accepts
                            // touches and key events once visible.
                            popupWindow.setFocusable(true);
                        } catch (Exception e) {
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Result 0 means no update and does nothing, 1 is an optional update and 2 a forced one; other
     * values also return false.
     */
    public final boolean handleVersionResponse(CheckVersionRsp resp) {
        boolean result = false;

        if (resp == null || resp.getResult() == null) {
            Log.e(TAG, resp + "");
        } else {
            if (resp.getResult().equals(0)) {

            } else if (resp.getResult().equals(1)) {

                // An APK for this version that is already on disk skips the download and goes
                // straight to an optional install prompt.
                if (isDownloadedVersion(resp.getVersion())) {
                    result = showInstallDialog(false);
                } else if (NetworkUtils.isMobileConnected(FWApplication.getAppContext())) {
                    // On mobile data the user is asked first and warned about data use, and the
                    // download shows a notification.
                    result = showUpdateDialog(resp.getUpdateTips()
                                    + activity.getText(R.string.maybe_cosume_flow), false, R.string.ok,
                            createUpdateClickListener(resp, false), R.string.no_update);
                } else if (NetworkUtils.isWifiConnected(FWApplication.getAppContext())) {
                    // On Wi-Fi the optional update downloads silently, with no dialog, until the
                    // install prompt.
                    result = downloadUpdate(resp, true, false);
                }
            } else if (resp.getResult().equals(2)) {
                if (isDownloadedVersion(resp.getVersion())) {
                    result = showInstallDialog(true);
                } else {
                    // A forced update always asks first, whatever the network type.
                    result = showUpdateDialog(resp.getUpdateTips(), true, R.string.ok,
                            createUpdateClickListener(resp, true), R.string.no_update);
                }
            }
        }
        return result;
    }

}
