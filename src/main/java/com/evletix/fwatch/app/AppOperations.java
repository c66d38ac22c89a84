/*
 * Coordinates buying, downloading, syncing and opening store apps through one lazily created
 * AppOperations instance and static helpers. A purchase starts with ApiRequests.buyApp and a
 * BuyAppCallback. Its result code either continues to resumeOrStartDownload or startMiguDownload,
 * or detours through purchaseApp, requestFeePoints and FeePointCallback to a confirm or fee-point
 * dialog that calls buyApp again. startMiguDownload queues each resource of an AppDetail on one
 * MiguDownloadListener; after the last download it asks the server whether to upload, uploads,
 * then opens the sync dialog or deletes local copies. Session values come from UserManager, and
 * most paths cast their Context to BaseActivity or BaseActivitySoft.
 */
package com.evletix.fwatch.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.litesuits.http.HttpConfig;
import com.litesuits.http.LiteHttp;
import com.litesuits.http.data.Json;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.StringRequest;
import com.litesuits.http.request.content.StringBody;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadList;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.umeng.analytics.MobclickAgent;
import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.activity.BaseActivity;
import com.evletix.fwatch.activity.BaseActivitySoft;
import com.evletix.fwatch.activity.MonthManagerActivity;
import com.evletix.fwatch.activity.SoftStudyActivity;
import com.evletix.fwatch.data.AppDetail;
import com.evletix.fwatch.data.AppSmartInfo;
import com.evletix.fwatch.data.AppWatchInfo;
import com.evletix.fwatch.data.WatchID_AppID;
import com.evletix.fwatch.data.WatchInfoRsp;
import com.evletix.fwatch.data.api.BaseRsp;
import com.evletix.fwatch.data.api.BuyAppRsp;
import com.evletix.fwatch.data.api.FeePointReq;
import com.evletix.fwatch.data.api.FeePointRsp;
import com.evletix.fwatch.data.api.MiGuQueryUpdateReq;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.SessionKeyJsonBody;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.ApiRequests;
import com.evletix.fwatch.http.LiteHttpHolder;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.session.WatchManager;
import com.evletix.fwatch.util.ActivityStack;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.FileUtils;
import com.evletix.fwatch.util.Logger;
import com.evletix.fwatch.util.NetworkUtils;
import com.evletix.fwatch.util.NumberFormatter;
import com.evletix.fwatch.util.PackageUtils;
import com.evletix.fwatch.util.PreferenceHelper;
import com.evletix.fwatch.util.PrefsHelper;
import com.evletix.fwatch.util.ServerConfig;
import com.evletix.player.util.ToastUtil;
import com.evletix.fwatch.view.MyListView;
import com.evletix.player.activity.BookActivity;
import com.evletix.player.activity.CardActivity;
import com.evletix.player.activity.MusicActivity;
import com.evletix.player.bean.Playlist;
import com.evletix.player.notification.NotificationHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AppOperations{
    /**
     * Holder for the single instance. getInstance creates it on first call, and the protected
     * constructor sends other code through getInstance.
     */
    private static AppOperations instance;

    /**
     * Per-item callbacks keyed by a string id, looked up by notifyListener. clear() sets this
     * field to null and nothing in this class recreates it, so code touching it after clear() must
     * check for null first.
     */
    public HashMap<String,DownloadCallbacks> listeners =new HashMap<String,DownloadCallbacks>();
    /**
     * Cache of DownloadTaskListener objects keyed by FileDownloader task id. getDownloadListener
     * creates it lazily, and clear() drops it entirely, after which the next getDownloadListener
     * call starts a fresh map.
     */
    private HashMap<Integer,DownloadTaskListener> taskListeners;

    public AppDetail appDetail;
    /**
     * One instance serves all resource tasks of a single AppDetail. startMiguDownload attaches it
     * to every task it queues, so completed() fires once per file and the shared counter decides
     * when the batch is done. The Context must be a BaseActivitySoft, since completion casts it to
     * that type and error() casts it to BaseActivity.
     */
    private final class MiguDownloadListener extends FileDownloadListener {
        private AppDetail detail=null;
        private Context context=null;
        /**
         * Number of finished downloads seen by this listener. It is never reset, so each batch
         * needs a new listener, which startMiguDownload creates every time it runs.
         */
        private int completedCount=0;
        public MiguDownloadListener(AppDetail detail, Context context) {
            this.detail=detail;
            this.context=context;
        }

        /**
         * The pending, progress and paused callbacks stay empty. Progress callbacks are also
         * turned off when the tasks are created, so only completion and error drive this flow.
         */
        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }


        @Override
        protected void completed(BaseDownloadTask task) {
            // Runs once per finished file. With three entries in miguurl, the first two calls only
            // log, and the third passes the size check below and starts the server round trip.
            completedCount++;
            Logger.logInfo("MiGuTest", "下载完成数"+completedCount);
            if(completedCount>=detail.getMiguInfo().getMiguurl().size()){
                // get() is called right away, so soft is an ordinary local reference that the
                // anonymous listener captures for the rest of the request. The cast throws
                // ClassCastException if the context is not a BaseActivitySoft.
                WeakReference<BaseActivitySoft> baseActivitySoftWeakReference=new WeakReference<BaseActivitySoft>((BaseActivitySoft)context);
                final BaseActivitySoft soft=baseActivitySoftWeakReference.get();
                String appid=detail.getAppId();
                String respath=detail.getMiguInfo().getRespath();
                // Handles the server's answer on whether the downloaded files must be uploaded.
                // Result 0 without errMsg deletes the files and opens the sync dialog, and 0 with
                // errMsg only shows that message. Result 1 starts the per-file upload, and -1
                // shows app_no_fee_cannt_sync and deletes the files. Any other result, or a null
                // response, does nothing here.
                AccountErrorListener listener= new AccountErrorListener() {
                    @Override
                    public void onFailure(HttpException e, Response response) {
                        super.onFailure(e, response);
                        soft.showToast(R.string.sync_failed);
                    }

                    @Override
                    public void onSuccess(Object data, Response response) {
                        BaseRsp rsp = (BaseRsp) data;
                        super.onSuccess(data, response);
                        if (rsp != null) {
                            if(rsp.getResult()==0&&CommonUtils2.isNullOrEmpty(rsp.getErrMsg())){//无需上传，删除本地资源后弹出同步框
                               soft.hideProgressDialog();
                                Logger.logInfo("MiGuTest","删除本地咪咕资源");
                                // Each local path is rebuilt the way startMiguDownload built it,
                                // as the user directory plus the last URL segment, so the deleted
                                // files are the ones downloaded for this detail. File.delete()
                                // returns false rather than throwing when a file is already gone,
                                // and that result is ignored.
                                if(detail!=null&&detail.getMiguInfo()!=null&&detail.getMiguInfo().getMiguurl()!=null){
                                    for(int i=0;i<detail.getMiguInfo().getMiguurl().size();i++){
                                        Integer userId = UserManager.getInstance().userId;
                                        File file=new File(FileUtils.getUserDirectory(userId) + fileNameFromUrl(detail.getMiguInfo().getMiguurl().get(i).getAud_url()));
                                        file.delete();
                                    }
                                }
                                soft.showSyncDialog(detail);
                            }else if(rsp.getResult()==0&&!CommonUtils2.isNullOrEmpty(rsp.getErrMsg())){//显示服务器返回的错误信息
                                ToastUtil.show(context,rsp.getErrMsg());
                            }else if(rsp.getResult()==1){//需要上传资源文件
                                Logger.logInfo("MiGuTest","需要上传资源");
                                // The try wraps the whole loop. If decoding one file's bytes
                                // throws, the files after it are neither read nor uploaded, while
                                // requests already started keep running.
                                try {
                                    final BaseActivity activity=(BaseActivity)context;
                                    // Anonymous listeners can only capture effectively final
                                    // locals, so a one-element array serves as a mutable counter
                                    // shared by all upload listeners created in this loop. It
                                    // shadows the outer completedCount field and starts at 0 for
                                    // each query response.
                                    final int[] completedCount = {0};
                                    for(int i=0;i< detail.getMiguInfo().getMiguurl().size();i++){
                                        String uriPath=FileUtils.getUserDirectory(UserManager.getInstance().userId)+ fileNameFromUrl(detail.getMiguInfo().getMiguurl().get(i).getAud_url());
                                        String appId=detail.getAppId();
                                        String resPath=detail.getMiguInfo().getRespath();
                                        String aud_name=detail.getMiguInfo().getMiguurl().get(i).getAud_name();
                                        // One listener per file. The reply arrives as an encrypted
                                        // string rather than a typed object, because the upload
                                        // goes through a plain StringRequest. On failure it shows
                                        // sync_failed, hides the dialog and deletes every local
                                        // file of the batch, not only this one.
                                        HttpListener uploadListener=new HttpListener() {
                                            @Override
                                            public void onFailure(HttpException e, Response response) {
                                                super.onFailure(e, response);
                                                activity.showToast(R.string.sync_failed);
                                                activity.hideProgressDialog();
                                                Logger.logInfo("MiGuTest","删除本地咪咕资源");
                                                if(detail!=null&&detail.getMiguInfo()!=null&&detail.getMiguInfo().getMiguurl()!=null){
                                                    for(int i=0;i<detail.getMiguInfo().getMiguurl().size();i++){
                                                        Integer userId = UserManager.getInstance().userId;
                                                        File file=new File(FileUtils.getUserDirectory(userId) + fileNameFromUrl(detail.getMiguInfo().getMiguurl().get(i).getAud_url()));
                                                        file.delete();
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onSuccess(Object data, Response response) {
                                                String ret=(String) data;
                                                super.onSuccess(ret, response);
                                                // The reply is decrypted with the same userNote key
                                                // that encrypted the body, trimmed of surrounding
                                                // whitespace, then parsed as BaseRsp JSON.
                                                String s= AesUtil.decrypt(UserManager.getInstance().userNote,ret);
                                                s = s.trim();
                                                BaseRsp rsp = Json.get().toObject(s, BaseRsp.class);
                                                // -201 is handled as an account error. The activity
                                                // on top of ActivityStack, which may not be the one
                                                // that started the upload, shows account_err if it
                                                // is a BaseActivity. This file is neither counted
                                                // nor deleted.
                                                if (rsp.getResult() == -201) {
                                                    ActivityStack.getInstance();
                                                    if (ActivityStack.getTopActivity() instanceof BaseActivity)
                                                        ((BaseActivity) ActivityStack.getTopActivity()).showNetErrorDialog(R.string.account_err);
                                                } else if (rsp.getResult() == 1|| rsp.getResult() == -1) {//全部上传完成后发送完成通知
                                                    // Both 1 and -1 count as finished. A reply of -201
                                                    // or 0 never increments the counter, so in that case
                                                    // the end notice is not sent for this batch.
                                                    completedCount[0] +=1;
                                                    Logger.logInfo("MiGuTest","上传完成数"+completedCount[0]);
                                                    // Only replies 1 and -1 increment the array. With
                                                    // two files, the first such reply leaves the count
                                                    // at 1 and the second makes it 2, equal to the list
                                                    // size, so the end notice is sent once.
                                                    if(completedCount[0] >=detail.getMiguInfo().getMiguurl().size()){
                                                        WeakReference<BaseActivitySoft> baseActivitySoftWeakReference=new WeakReference<BaseActivitySoft>((BaseActivitySoft)context);
                                                        final BaseActivitySoft soft=baseActivitySoftWeakReference.get();
                                                        String appid=detail.getAppId();
                                                        String respath=detail.getMiguInfo().getRespath();
                                                        AccountErrorListener listener= new AccountErrorListener() {
                                                            @Override
                                                            public void onFailure(HttpException e, Response response) {
                                                                super.onFailure(e, response);
                                                                soft.showToast(R.string.sync_failed);
                                                                soft.hideProgressDialog();
                                                                Logger.logInfo("MiGuTest","删除本地咪咕资源");
                                                                if(detail!=null&&detail.getMiguInfo()!=null&&detail.getMiguInfo().getMiguurl()!=null){
                                                                    for(int i=0;i<detail.getMiguInfo().getMiguurl().size();i++){
                                                                        Integer userId = UserManager.getInstance().userId;
                                                                        File file=new File(FileUtils.getUserDirectory(userId) + fileNameFromUrl(detail.getMiguInfo().getMiguurl().get(i).getAud_url()));
                                                                        file.delete();
                                                                    }
                                                                }
                                                            }

                                                            @Override
                                                            public void onSuccess(Object data, Response response) {
                                                                BaseRsp rsp = (BaseRsp) data;
                                                                super.onSuccess(data, response);
                                                                // Only result 1 counts as a successful end notice.
                                                                // Anything else, including a null response, deletes
                                                                // the local files without opening the sync dialog,
                                                                // and every path hides the progress dialog first.
                                                                if (rsp != null && rsp.getResult()==1) {//完成通知成功，删除本地资源并弹出同步框
                                                                    Logger.logInfo("MiGuTest","上传完成通知成功");
                                                                    soft.hideProgressDialog();
                                                                    Logger.logInfo("MiGuTest","删除本地咪咕资源");
                                                                    if(detail!=null&&detail.getMiguInfo()!=null&&detail.getMiguInfo().getMiguurl()!=null){
                                                                        for(int i=0;i<detail.getMiguInfo().getMiguurl().size();i++){
                                                                            Integer userId = UserManager.getInstance().userId;
                                                                            File file=new File(FileUtils.getUserDirectory(userId) + fileNameFromUrl(detail.getMiguInfo().getMiguurl().get(i).getAud_url()));
                                                                            file.delete();
                                                                        }
                                                                    }

                                                                    soft.showSyncDialog(detail);
                                                                }else{//完成通知失败，删除本地资源文件
                                                                    Logger.logInfo("MiGuTest","上传完成通知失败");
                                                                    soft.hideProgressDialog();
                                                                    Logger.logInfo("MiGuTest","删除本地咪咕资源");
                                                                    if(detail!=null&&detail.getMiguInfo()!=null&&detail.getMiguInfo().getMiguurl()!=null){
                                                                        for(int i=0;i<detail.getMiguInfo().getMiguurl().size();i++){
                                                                            Integer userId = UserManager.getInstance().userId;
                                                                            File file=new File(FileUtils.getUserDirectory(userId) + fileNameFromUrl(detail.getMiguInfo().getMiguurl().get(i).getAud_url()));
                                                                            file.delete();
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        };
                                                        String mobile=UserManager.getInstance().mobile;
                                                        int userId=UserManager.getInstance().userId;
                                                        String token=UserManager.getInstance().token;
                                                        // Same request shape as the upload query. The
                                                        // session mobile, userId and token, plus the app id
                                                        // and respath, go into a MiGuQueryUpdateReq, which
                                                        // is posted as encrypted JSON and answered as
                                                        // BaseRsp.
                                                        String url = ServerConfig.miguUploadEndUrl;
                                                        MiGuQueryUpdateReq bean;
                                                        bean= new MiGuQueryUpdateReq(mobile,userId,token,appid,respath);
                                                        TypedJsonRequest request = null;
                                                        request = new TypedJsonRequest<BaseRsp>(url, BaseRsp.class)
                                                                .setMethod(HttpMethods.Post)
                                                                .setHeaders(AesUtil.buildEncryptHeaders())
                                                                .setHttpBody(new SessionKeyJsonBody(bean))
                                                                .setHttpListener(listener);
                                                        LiteHttpHolder.getClient().executeAsync(request);
                                                    }
                                                }else if(rsp.getResult()==0){
                                                    // A 0 reply shows its error message and hides the
                                                    // dialog. It neither counts this file nor deletes
                                                    // anything, so the end notice is not sent for this
                                                    // batch.
                                                    activity.showToast(rsp.getErrMsg());
                                                    activity.hideProgressDialog();
                                                }
                                            }
                                        };
                                        // The body carries only the encrypted file content. The
                                        // user, app, respath, audio name and token reach the
                                        // server through these header entries, and LinkedHashMap
                                        // keeps them in insertion order.
                                        String uploadUrl=ServerConfig.miguUploadUrl;
                                        String userIdStr=UserManager.getInstance().userId.toString();
                                        String token=UserManager.getInstance().token;
                                        LinkedHashMap<String,String> uploadHeaders=new LinkedHashMap<String,String>();
                                        uploadHeaders.put("Content-type", "application/octet-stream");
                                        uploadHeaders.put("Content-Transfer-Encoding", "binary");
                                        uploadHeaders.put("encrypt-version", "2.0");
                                        uploadHeaders.put("app_userid", userIdStr);
                                        uploadHeaders.put("app_id", appId);
                                        uploadHeaders.put("respath", resPath);
                                        uploadHeaders.put("aud_name", aud_name);
                                        uploadHeaders.put("token", token);
                                        // The whole file is read into memory, decoded as UTF-8
                                        // text and encrypted with userNote. The encrypted text
                                        // becomes the StringBody.
                                        String uploadJsonBodyString= new String(FileUtils.readFileBytes(uriPath), "utf-8");
                                        StringBody uploadBody=new StringBody(AesUtil.encrypt(UserManager.getInstance().userNote,uploadJsonBodyString));
                                        StringRequest uploadRequest=new StringRequest(uploadUrl)
                                                .setMethod(HttpMethods.Post)
                                                .setHeaders(uploadHeaders)
                                                .setHttpBody(uploadBody)
                                                .setHttpListener(uploadListener);
                                        // 上传用的客户端按需创建
                                        if(LiteHttpHolder.client==null){
                                            // The upload client is built here on first use from
                                            // the application context. It has two 30000 ms
                                            // timeouts, network detection, statistics and two
                                            // default retries.
                                            Context appContext=FWApplication.getAppContext();
                                            if(LiteHttpHolder.client==null){
                                                LiteHttpHolder.client=LiteHttp.newApacheHttpClient(new HttpConfig(appContext)
                                                        .setDebugged(false)
                                                        .setDetectNetwork(true)
                                                        .setDoStatistics(true)
                                                        .setUserAgent("Mozilla/5.0 (...)")
                                                        .setTimeOut(30000, 30000)
                                                        .setDefaultMaxRetryTimes(2));
                                            }else{
                                                LiteHttpHolder.client.getConfig()
                                                        .setDebugged(false)
                                                        .setDetectNetwork(true)
                                                        .setDoStatistics(true)
                                                        .setUserAgent("Mozilla/5.0 (...)")
                                                        .setTimeOut(30000, 30000)
                                                        .setDefaultMaxRetryTimes(2);
                                            }
                                        }
                                        // Uploads go through LiteHttpHolder.client directly, while
                                        // the query and end-notice requests use
                                        // LiteHttpHolder.getClient(). Each file's request starts
                                        // in this loop without waiting for the earlier ones.
                                        LiteHttpHolder.client.executeAsync(uploadRequest);
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    // Only the String constructor with a named charset throws this
                                    // checked exception. It is printed, and no toast appears, so
                                    // the progress dialog stays visible.
                                    e.printStackTrace();
                                }
                            }else if(rsp.getResult()==-1){//应用未付费不能同步，删除本地资源文件
                                soft.showToast(R.string.app_no_fee_cannt_sync);
                                soft.hideProgressDialog();
                                Logger.logInfo("MiGuTest","删除本地咪咕资源");
                                if(detail!=null&&detail.getMiguInfo()!=null&&detail.getMiguInfo().getMiguurl()!=null){
                                    for(int i=0;i<detail.getMiguInfo().getMiguurl().size();i++){
                                        Integer userId = UserManager.getInstance().userId;
                                        File file=new File(FileUtils.getUserDirectory(userId) + fileNameFromUrl(detail.getMiguInfo().getMiguurl().get(i).getAud_url()));
                                        file.delete();
                                    }
                                }
                            }
                        }
                    }
                };
                // The query is built after the listener, from the current UserManager session.
                // appid and respath were read from detail before the listener was created.
                String mobile=UserManager.getInstance().mobile;
                int userId=UserManager.getInstance().userId;
                String token=UserManager.getInstance().token;
                String url = ServerConfig.miguQueryUploadUrl;
                MiGuQueryUpdateReq bean;
                bean= new MiGuQueryUpdateReq(mobile,userId,token,appid,respath);
                TypedJsonRequest request = null;

                request = new TypedJsonRequest<BaseRsp>(url, BaseRsp.class)
                        .setMethod(HttpMethods.Post)
                        .setHeaders(AesUtil.buildEncryptHeaders())
                        .setHttpBody(new SessionKeyJsonBody(bean))
                        .setHttpListener(listener);
                // The server's reply drives the rest of this batch through the listener above.
                LiteHttpHolder.getClient().executeAsync(request);
            }
        }
        @Override
        protected void warn(BaseDownloadTask task) {

        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            // Called once per failed task, so a batch with several failing files shows sync_failed
            // several times. The completion counter is not advanced, so the query step does not
            // start for that batch, and the progress dialog is not hidden here.
            BaseActivity baseActivity=(BaseActivity) context;
            baseActivity.showToast(R.string.sync_failed);
        }
    }


    /**
     * Callback contract for entries in the listeners map. In this class only onPaused is called,
     * by notifyListener, which passes a seconds value as the position argument.
     */
    public interface DownloadCallbacks {
        void onDownloadStarted();
        void onProgress(int progress);
        void onFinish();
        void onError();
        public void onPaused(int position);
    }

    /**
     * Response handler for the fee-point request built in requestFeePoints. It keeps every
     * purchase argument, so choosing a fee point can call ApiRequests.buyApp with a BuyAppCallback
     * carrying the same action, type, savePath, listener, flags and autoStart.
     */
    public static final class FeePointCallback extends AccountErrorListener {
        Context context;
        AppDetail detail;
        private WeakReference<Activity> activityRef;
        int action;
        int type;
        String savePath;
        DownloadCallback listener;
        int flags;
        boolean autoStart;
        public FeePointCallback(Context context, AppDetail detail, int action, int type, String savePath, DownloadCallback listener, int flags, boolean autoStart) {
            this.context = context;
            this.detail = detail;
            // The cast fails at construction if context is not an Activity. onStart and onEnd
            // later cast the referenced activity to BaseActivity, and onSuccess casts it to
            // BaseActivitySoft.
            activityRef = new WeakReference<Activity>((Activity)context);
            this.action = action;
            this.type = type;
            this.savePath = savePath;
            this.listener = listener;
            this.flags = flags;
            this.autoStart = autoStart;
        }

        @Override
        public void onStart(AbstractRequest request) {
            super.onStart(request);
            ((BaseActivity)activityRef.get()).showProgressDialog();
        }

        @Override
        public void onSuccess(Object data, Response response) {
            // Result 0 shows buy_fail. Result 1 with at least one fee point shows a charge dialog
            // listing them, and result 1 with no list shows buy_fail. A null response or any other
            // result does nothing beyond the base handling.
            final FeePointRsp rsp = (FeePointRsp) data;
            super.onSuccess(rsp, response);
            if (rsp != null) {
                if (rsp.getResult() == 0) {
                    ToastUtil.showResource(context, R.string.buy_fail);
                } else if (rsp.getResult() == 1) {
                    ArrayList<FeePointRsp.FeePoint> feepoint = rsp.getFeepoint();
                    if (feepoint != null && feepoint.size() > 0) {
                        final BaseActivitySoft activity = (BaseActivitySoft)activityRef.get();
                        final ArrayList<FeePointRsp.FeePoint> feepoint1 = rsp.getFeepoint();
                        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // position indexes the same list the adapter shows, so the tapped
                                // row's fee_id goes to buyApp. The 1 in the third argument matches
                                // what purchaseApp's confirm button passes, while startDownload
                                // and downloadAppWithStats pass 2.
                                ApiRequests.buyApp(detail.getAppId(), rsp.getFeepoint().get(position).getFee_id(), 1, new BuyAppCallback(context, detail, action, type, savePath, listener, flags, autoStart));
                            }
                        };
                        View chargeView = activity.getLayoutInflater().inflate(R.layout.dialog_charge, null);
                        MyListView lv_charge = (MyListView) chargeView.findViewById(R.id.lv_charge);
                        // ChargeAdapter is an inner class of BaseActivitySoft, so it is created
                        // through the activity instance with activity.new.
                        BaseActivitySoft.ChargeAdapter adapter_charge = activity.new ChargeAdapter(feepoint1);
                        lv_charge.setAdapter(adapter_charge);
                        // The charge dialog replaces whatever dialog activity.progressDialog held.
                        // setContentView runs after show(), because an AlertDialog builds its own
                        // content during show and would otherwise replace this view.
                        activity.progressDialog = new AlertDialog.Builder(activity).create();
                        activity.progressDialog.show();
                        activity.progressDialog.getWindow().setContentView(chargeView);
                        lv_charge.setOnItemClickListener(itemClickListener);
                    } else {
                        ToastUtil.showResource(context, R.string.buy_fail);
                    }
                }
            }
        }

        @Override
        public void onEnd(Response response) {
            super.onEnd(response);
            ((BaseActivity)activityRef.get()).hideProgressDialog();
        }

        @Override
        public void onFailure(HttpException e, Response response) {
            ToastUtil.showResource(context, R.string.buy_fail);
            super.onFailure(e, response);
        }
    }

    /**
     * Handles the reply to ApiRequests.buyApp. Result 1 proceeds as bought, 2 shows buy_done where
     * a toast is shown, 3 hands over to purchaseApp, and 0 and -1 end with a toast. action picks
     * what follows: 1 the resource sync, 2 a normal file download, 0 the path used from
     * SoftStudyActivity.
     */
    public static final class BuyAppCallback extends AccountErrorListener {

        private WeakReference<Activity> activityRef;
        private int action;
        private int type;
        private String savePath;
        private DownloadCallback listener;
        private int flags;
        private boolean autoStart;
        private AppDetail detail;
        private Context context;
        public BuyAppCallback(Context context, AppDetail detail, int action, int type, String savePath, DownloadCallback listener, int flags, boolean autoStart) {
            this.context = context;
            this.detail = detail;
            activityRef = new WeakReference<Activity>((Activity)context);
            this.action = action;
            this.type = type;
            this.savePath = savePath;
            this.listener = listener;
            this.flags = flags;
            this.autoStart = autoStart;
        }
        @Override
        public void onStart(AbstractRequest request) {
            super.onStart(request);
            ((BaseActivity)activityRef.get()).showProgressDialog();
        }

        @Override
        public void onFailure(HttpException e, Response response) {
            ToastUtil.showResource(context, R.string.buy_fail);
            final BaseActivitySoft activity = (BaseActivitySoft)activityRef.get();
            activity.hideProgressDialog();
            activity.dismissProgressDialog();
            activity.dismissTipDialog();
            super.onFailure(e, response);
        }

        @Override
        public void onSuccess(Object data, Response response) {
            // super.onSuccess runs only at the end, after every branch, unlike the other handlers
            // here, which call it first. A null rsp falls to the last branch and only shows
            // unknow_fail, leaving dialogs open.
            BuyAppRsp rsp = (BuyAppRsp) data;
            final BaseActivitySoft activity = (BaseActivitySoft)activityRef.get();
            if (rsp != null && rsp.getResult() == 1) {//购买成功
                ToastUtil.showResource(context, R.string.buy_successed);
                if(detail.getSmartInfo()!=null){
                    detail.getSmartInfo().setApp_url(rsp.getApp_url());
                }
                // For charge 2, the reply's deadline is copied into smartInfo when both exist.
                // Then the item listener is told, and so is a static handler of
                // MonthManagerActivity or SoftStudyActivity, depending on the type of context.
                // listener must not be null here.
                if(detail.getCharge()==2){
                    if (!CommonUtils2.isNullOrEmpty(rsp.getMonth_deadline())&&detail.getSmartInfo()!=null) {
                        detail.getSmartInfo().setMonth_deadline(rsp.getMonth_deadline());
                        detail.getSmartInfo().setNear_deadline(rsp.isNear_deadline());
                    }

                    listener.onStateChanged(detail.getAppId(), autoStart);
                    if(context instanceof MonthManagerActivity){
                        MonthManagerActivity.onBuyAppResult(rsp);
                    }else  if(context instanceof SoftStudyActivity){
                        SoftStudyActivity.handleBuyResult(rsp);
                    }
                }
                if(action==1){//走同步流程
                    AppOperations.getInstance().startMiguDownload(activity, detail);
                    // For type "migu", startMiguDownload has just shown a progress dialog that
                    // MiguDownloadListener's handlers hide later, so hideProgressDialog is
                    // skipped. An empty type skips it too, while other types close all three
                    // dialogs.
                    if(CommonUtils2.isNullOrEmpty(detail.getType())||detail.getType().equals("migu")){
                        activity.dismissProgressDialog();
                        activity.dismissTipDialog();
                    }else{
                        activity.hideProgressDialog();
                        activity.dismissProgressDialog();
                        activity.dismissTipDialog();
                    }

                }else  if(action==2){//走正常下载流程
                    // type is passed as the downloadId and flags as the position. So for action 2,
                    // type must hold the FileDownloader task id, and flags the position used when
                    // a new DownloadTaskListener is needed.
                    resumeOrStartDownload(detail, type, savePath, listener, flags);
                    activity.hideProgressDialog();
                    activity.dismissProgressDialog();
                    activity.dismissTipDialog();
                }else if(action==0){//从课堂学习进来时直接走同步流程
                    // From any other screen, action 0 with result 1 only closes the dialogs.
                    // setButtonType(2) updates the item before the listener is told, so its
                    // refresh sees the new state.
                    if(context instanceof SoftStudyActivity){
                        detail.setButtonType(2);
                        listener.onStateChanged(detail.getAppId(), autoStart);
                        AppOperations.getInstance().startMiguDownload(activity, detail);
                    }
                    activity.hideProgressDialog();
                    activity.dismissProgressDialog();
                    activity.dismissTipDialog();
                }
            } else if (rsp != null && rsp.getResult() == 0) {//失败
                ToastUtil.showResource(context, R.string.buy_fail);
                activity.hideProgressDialog();
                activity.dismissProgressDialog();
                activity.dismissTipDialog();
            } else if (rsp != null && rsp.getResult() == 2) {
                if(detail.getSmartInfo()!=null){
                    detail.getSmartInfo().setApp_url(rsp.getApp_url());
                }
                if(action==0){
                    if(detail.getCharge()==1){
                        AppOperations.getInstance().startMiguDownload(activity, detail);
                    }else if(detail.getCharge()==2){
                        purchaseApp(context,detail, action, type, savePath, listener, flags, autoStart);
                    }
                }else if(action==1){//提示已购买，直接走同步流程
                    ToastUtil.showResource(context, R.string.buy_done);
                    AppOperations.getInstance().startMiguDownload(activity, detail);
                    if(CommonUtils2.isNullOrEmpty(detail.getType())||detail.getType().equals("migu")){
                        activity.dismissProgressDialog();
                        activity.dismissTipDialog();
                    }else{
                        activity.hideProgressDialog();
                        activity.dismissProgressDialog();
                        activity.dismissTipDialog();
                    }
                }else if(action==2){//提示已购买，直接走正常下载流程
                    ToastUtil.showResource(context, R.string.buy_done);
                    resumeOrStartDownload(detail, type, savePath, listener, flags);
                    activity.hideProgressDialog();
                    activity.dismissProgressDialog();
                    activity.dismissTipDialog();
                }
            } else if (rsp != null && rsp.getResult() == -1) {//余额不足
                ToastUtil.showResource(context, R.string.buy_not_enough);
                activity.hideProgressDialog();
                activity.dismissProgressDialog();
                activity.dismissTipDialog();
            } else if (rsp != null && rsp.getResult() == 3) {
                purchaseApp(context,detail, action, type, savePath, listener, flags, autoStart);
                activity.hideProgressDialog();
            } else {//意外错误
                ToastUtil.showResource(context, R.string.unknow_fail);
            }
            super.onSuccess(rsp, response);
        }
    }

    /**
     * Returns one listener per download id, so a repeated call reuses the listener already
     * attached to a running task and only swaps in the new callback. It looks first in the local
     * cache, then at the task FileDownloadList still tracks, and otherwise makes a new
     * DownloadTaskListener. Whichever it finds is cached, and position matters only for a new one.
     */
    public DownloadTaskListener getDownloadListener(int downloadId, DownloadCallback callback,int position){
        if(taskListeners==null){
            taskListeners=new HashMap<Integer,DownloadTaskListener>();
        }
        DownloadTaskListener listener=null;
        if(taskListeners.containsKey(downloadId)){
            listener=taskListeners.get(downloadId);
            listener.callback = callback;
        }else{
            // A task started before the cache was filled, or before clear(), is still found here.
            // Its listener is cast to DownloadTaskListener, so tasks in this list must have been
            // given that type.
            BaseDownloadTask.IRunningTask runningTask=FileDownloadList.getImpl().get(downloadId);
            BaseDownloadTask task=runningTask!=null?runningTask.getOrigin():null;
            if(task!=null&&task.getListener()!=null){
                listener=(DownloadTaskListener)task.getListener();
                listener.callback = callback;
            }else{
                listener = new DownloadTaskListener(callback,position);
            }
            taskListeners.put(downloadId,listener);
        }
        return listener;
    }

    protected AppOperations() {
    }
    /**
     * The lock is taken only while instance is still null. The second check inside it keeps two
     * threads that both saw null from creating two instances.
     */
    public static AppOperations getInstance() {
        if (instance == null) {
            synchronized (AppOperations.class) {
                if (instance == null) {
                    instance = new AppOperations();
                }
            }
        }
        return instance;
    }

    /**
     * Tags the task with the app id and allows one automatic retry before starting it. Returns the
     * id from task.start(), or 0 when the isOnlyWifi setting is on and Wi-Fi is not connected; the
     * task then does not start and a toast is shown.
     */
    public static int startDownloadTask(BaseDownloadTask task, String appId) {
        int downId=0;
        task.setTag(appId);
        task.setAutoRetryTimes(1);
        Context context = FWApplication.getAppContext();
        String base_str = "isOnlyWifi";
        PreferenceHelper settings = PrefsHelper.getPrefs(context);
        // The setting defaults to false, so with no stored value downloads start on any network.
        boolean isOnlyWifi = settings.getBoolean(base_str, false);
        if(isOnlyWifi){
            if (NetworkUtils.isWifiConnected(context)) {
                downId=task.start();
            } else {
                ToastUtil.showResource(context,R.string.is_only_wifi);
            }
        }else{
            downId=task.start();
        }
        return downId;
    }

    /**
     * 0代表完全兼容，1代表屏幕不兼容，2表示功能不兼容，3表示内存不兼容，4代表手表空间不够，5表示分辨率不兼容，6代表手表公司限制， 7代表手表或应用信息为空
     */
    public static int checkCompatibility(WatchInfoRsp mWatch,AppWatchInfo appInfo){
        // The flag starts at 0 and a failing check overwrites it, but the RAM, free-space and
        // resolution checks return directly. Example: a null watch or null app info gives 7
        // without any other test.
        int flag=0;
        if(mWatch==null||appInfo==null){
            flag=7;
        }else{
            //屏幕类型
            Integer screenType=mWatch.getScrn_type();
            Integer watchScreenType=appInfo.getScrn_type();
            // Both screen types must be present; the watch's type is in screenType and the app's
            // in watchScreenType. Watch type 0 rejects app types 2 and 3 here (flag 1), watch type
            // 1 rejects 1 and 3 below, and watch type 3 rejects 0, 1 and 2. So watch 3 with app 3,
            // watch 1 with app 2 and watch 0 with app 1 all pass.
            if(watchScreenType!=null&&screenType!=null&&((screenType!=0)||(watchScreenType!=2&&watchScreenType!=3))){
                if(screenType==1&&(watchScreenType==1||watchScreenType==3)){
                    flag=1;
                }else if(screenType==3&&(watchScreenType==0||watchScreenType==1||watchScreenType==2)){
                    flag=1;
                } else {
                    //功能
                    Integer watchCapability = mWatch.getCapability();
                    Integer capability = appInfo.getCapability();
                    // Every capability bit the app needs must be set on the watch. Example: app 5
                    // (binary 101) on watch 7 (111) gives 7&5=5 and passes, but on watch 6 (110)
                    // it gives 4, so the result is 2. A null on either side also gives 2.
                    if (watchCapability!=null && capability!=null&& ((watchCapability&capability) == capability)) {
                        //分辨率
                        ArrayList<AppWatchInfo.Reso> reso = appInfo.getReso();
                        if (reso != null && reso.size() > 0) {
                            boolean noneMatchSize=true;
                            Integer watchWidth=mWatch.getScrn_width();
                            Integer watchHeight=mWatch.getScrn_height();
                            // Only the first resolution range holding both the watch's width and
                            // height is used; its RAM and size needs decide the result, and the
                            // loop then stops. Ranges include both ends, and null watch dimensions
                            // match no range.
                            for(int i=0;i<reso.size();i++){
                                if(watchWidth!=null&&watchHeight!=null&&(watchWidth>=reso.get(i).getMinw())&&(watchWidth<=reso.get(i).getMaxw())&&(watchHeight>=reso.get(i).getMinh())&&(watchHeight<=reso.get(i).getMaxh())){
                                    //运行内存
                                    Integer maxRam=mWatch.getMax_ram();
                                    Integer appRam=reso.get(i).getMin_ram();
                                    if(maxRam!=null&&appRam!=null&&(maxRam>=appRam)){
                                        //下载和安装空间需求
                                        Integer maxSpace=mWatch.getFree_space();
                                        Integer appSpace=reso.get(i).getApp_size();
                                        // Free space must be at least three times the app size.
                                        // Example: app_size 10 with free_space 25 fails, since 25
                                        // < 30, and returns 4, while free_space 30 passes. A null
                                        // on either side skips this check.
                                        if(maxSpace!=null&&appSpace!=null&&(maxSpace<appSpace*3)){
                                            return 4;
                                        }
                                        noneMatchSize=false;
                                    }else{
                                        //运行内存不足
                                        return 3;
                                    }
                                    // break runs only after a match that passed the RAM and space
                                    // checks, so noneMatchSize is false whenever this point is
                                    // reached.
                                    break;
                                }
                            }
                            // 5 is returned when no range held the watch's width and height. The
                            // company check below runs only after a match.
                            if(noneMatchSize){
                                return 5;
                            }
                            // 再验证公司限制
                            if(!CommonUtils2.isNullOrEmpty(appInfo.getCompany())&&!appInfo.getCompany().equals("*")) {
                                // The company list is split on the pipe character and compared
                                // exactly, case included, with the watch's company; an empty value
                                // or "*" skips this check. Example: "A|B" accepts a watch whose
                                // company is "B" and gives 6 for "C".
                                String[] companys = appInfo.getCompany().split("\\|");
                                boolean match = false;
                                for (int i = 0; i < companys.length; i++) {
                                    if (companys[i].equals(mWatch.getCompany())) {
                                        match = true;
                                        break;
                                    }
                                }
                                if (!match)
                                    flag = 6;
                            }
                        } else {
                            flag = 5;
                        }
                    } else {
                        flag = 2;
                    }
                }
            } else {
                flag = 1;
            }

        }
        return flag;
    }


    /**
     * Records an analytics event named eventPrefix plus "_Download" with the app id, only when
     * eventPrefix is not empty. It then calls buyApp with 0 in the fee-id position and 2, plus a
     * BuyAppCallback with autoStart false, so the reply code decides between downloading and a
     * purchase dialog.
     */
    public static void downloadAppWithStats(Context context, AppDetail app, int action, int type, String savePath, DownloadCallback listener, int flags, String eventPrefix) {
        if(!CommonUtils2.isNullOrEmpty(eventPrefix)) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("appid", app.getAppId());
            MobclickAgent.onEvent(FWApplication.getAppContext(), eventPrefix + "_Download", map);
        }
        ApiRequests.buyApp(app.getAppId(), 0, 2, new BuyAppCallback(context, app, action, type, savePath, listener, flags, false));
    }

    /**
     * Returns the text after the last slash, so "a/b/c.mp3" gives "c.mp3". With no slash,
     * lastIndexOf gives -1 and the whole string comes back; a trailing slash gives an empty name.
     */
    private static String fileNameFromUrl(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * Charge 1 shows a dialog naming the app and fee, whose confirm button calls buyApp with 1 and
     * the same follow-up arguments. Charge 2 requests fee points instead, and any other charge
     * does nothing. context must be a BaseActivitySoft.
     */
    public static void purchaseApp(final Context context,final AppDetail detail, final int action,final int type,final String savePath,final DownloadCallback listener,final int flags,final boolean autoStart) {
        if (detail.getCharge() == 1) {//一次性收费
            final WeakReference<Activity> activityRef = new WeakReference<Activity>((Activity)context);
            final BaseActivitySoft activity = (BaseActivitySoft) activityRef.get();
            String appName = detail.getAppName();
            String fee = detail.getFee() + "学习币";
            //确认购买按钮点击事件
            View.OnClickListener payListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ApiRequests.buyApp(detail.getAppId(), 0, 1, new BuyAppCallback(context, detail, action, type, savePath, listener, flags, autoStart));
                }
            };
            //选择购买服务提示框
            View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_buy_tip, null);
            TextView tv_buy_product = (TextView) dialogView.findViewById(R.id.tv_buy_product);
            String buyAppStr = String.format(activity.getResources().getString(R.string.buy_product), appName);
            SpannableStringBuilder style = new SpannableStringBuilder(buyAppStr);
            // Only the first occurrence of the app name in the formatted text is coloured. The
            // span excludes its start and includes its end, so text later inserted right after it
            // takes the colour too. The fee line below is built the same way.
            style.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.titlebg)), buyAppStr.indexOf(appName), buyAppStr.indexOf(appName) + appName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            tv_buy_product.setText(style);
            TextView tv_buy_pay = (TextView) dialogView.findViewById(R.id.tv_buy_pay);
            String buyFee = String.format(activity.getResources().getString(R.string.buy_pay), fee);
            SpannableStringBuilder style2 = new SpannableStringBuilder(buyFee);
            style2.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.titlebg)), buyFee.indexOf(fee), buyFee.indexOf(fee) + fee.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            tv_buy_pay.setText(style2);
            TextView tv_confirm_pay = (TextView) dialogView.findViewById(R.id.tv_confirm_pay);
            tv_confirm_pay.setOnClickListener(payListener);
            // show() comes before setContentView for the same reason as in FeePointCallback. Any
            // exception while creating or showing the dialog is swallowed, leaving no dialog and
            // no toast.
            try {// 创建对话框时的异常直接忽略
                activity.tipDialog = new AlertDialog.Builder(activity).create();
                activity.tipDialog.show();
                activity.tipDialog.getWindow().setContentView(dialogView);
            } catch (Exception e) {
            }
        } else if (detail.getCharge() == 2) {
            // For charge 2, the server's list of fee points replaces the confirm dialog, and the
            // chosen point's id, not 0, is then sent to buyApp.
            requestFeePoints(context, detail, action, type, savePath, listener, flags, autoStart);
        }
    }

    /**
     * Same request as downloadAppWithStats, without the analytics event and with action 0. A
     * successful reply therefore starts the resource sync only when context is a
     * SoftStudyActivity; autoStart is passed through.
     */
    public static void startDownload(final Context context, AppDetail detail, int type, String savePath, DownloadCallback listener, int flags, boolean autoStart) {
        ApiRequests.buyApp(detail.getAppId(), 0, 2, new BuyAppCallback(context, detail, 0, type, savePath, listener, flags, autoStart));
    }

    /**
     * appType 0 (an APK) launches its installed package. Type 1 starts MusicActivity only when a
     * playlist could be built. Types 2 and 7 open BookActivity, 7 with orientation true, and 3 opens
     * CardActivity. Types 2, 3 and 7 require a BaseActivitySoft context; any other type does nothing.
     */
    public static void openApp(Context context, AppDetail app, MissingAppCallback listener) {
        final Intent launchIntent;
        switch (app.getAppType()) {
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher activity, and then nothing happens. smartInfo must be present.
            case 0:
                launchIntent = context.getPackageManager()
                        .getLaunchIntentForPackage(app.getSmartInfo().getPackage_name());
                if (launchIntent != null) {
                    context.startActivity(launchIntent);
                }
                break;
            case 1:
                launchIntent = new Intent(context, MusicActivity.class);
                // The "listen" type builds its playlist with buildListenPlayList and every other
                // type with buildCommonPlayList, both given listener. MusicActivity starts only
                // after the notification has been given a non-null playlist.
                if(!CommonUtils2.isNullOrEmpty(app.getType())&&app.getType().equals("listen")){
                    Playlist playList = LocalAppDao.buildListenPlayList(app, listener);
                    if (playList != null) {
                        NotificationHelper.getInstance().updateFromPlaylist(playList);
                        context.startActivity(launchIntent);
                    }
                }else{
                    Playlist playList = LocalAppDao.buildCommonPlayList(app, listener);
                    if (playList != null) {
                        NotificationHelper.getInstance().updateFromPlaylist(playList);
                        context.startActivity(launchIntent);
                    }
                }

                break;
            case 2:
                launchIntent = new Intent(context, BookActivity.class);
                launchIntent.putExtra("path", app.getPath());
                launchIntent.putExtra("appid", app.getAppId());
                launchIntent.putExtra("orientation",false);
                ((BaseActivitySoft)context).startActivityForResult(launchIntent, 0);
                break;
            case 3:
                launchIntent = new Intent(context, CardActivity.class);
                launchIntent.putExtra("path", app.getPath());
                launchIntent.putExtra("appid", app.getAppId());
                ((BaseActivitySoft)context).startActivityForResult(launchIntent, 0);
                break;
            case 7://绘本
                launchIntent = new Intent(context, BookActivity.class);
                launchIntent.putExtra("path", app.getPath());
                launchIntent.putExtra("appid", app.getAppId());
                launchIntent.putExtra("orientation",true);
                ((BaseActivitySoft)context).startActivityForResult(launchIntent, 0);
                break;
        }
    }

    /**
     * Shows the formatted download count with sizes in parentheses. ownType 0 shows watchInfo's
     * max app size, 2 shows smartInfo's app size, and 1 shows both separated by a slash. Any other
     * ownType leaves the text as it was.
     */
    public static void setDownloadCountText(TextView tv, int ownType, AppDetail detail) {
        switch (ownType) {
            case 0:
                tv.setText(NumberFormatter.formatCount(detail.getDownloadCount()) + "次下载(" + NumberFormatter.formatSize(detail.getWatchInfo().getMaxAppSize()) + ")");
                break;
            case 1:
                tv.setText(NumberFormatter.formatCount(detail.getDownloadCount()) + "次下载(" + NumberFormatter.formatSize(detail.getWatchInfo().getMaxAppSize()) + "/" + NumberFormatter.formatSize(detail.getSmartInfo().getApp_size()) + ")");
                break;
            case 2:
                tv.setText(NumberFormatter.formatCount(detail.getDownloadCount()) + "次下载(" + NumberFormatter.formatSize(detail.getSmartInfo().getApp_size()) + ")");
                break;
        }
    }

    /**
     * Starts a FileDownloader task for the app's URL, or pauses one already active under
     * downloadId, so repeated calls on the same id alternate between start and pause. position is
     * used only when a new DownloadTaskListener must be created.
     */
    public static void resumeOrStartDownload(AppDetail detail, int downloadId, String savePath, DownloadCallback callback, int position) {
        PreferenceHelper settings = PrefsHelper.getPrefs(FWApplication.getAppContext());
        String appUrl;
        // A URL from the server is saved under "downloadUrl" plus the app id, so later calls
        // without app_url still know what to fetch. If neither exists, the method does nothing.
        if (!CommonUtils2.isNullOrEmpty(detail.getSmartInfo().getApp_url())) {
            appUrl = detail.getSmartInfo().getApp_url();
            settings.putString("downloadUrl" + detail.getAppId(), appUrl);
        } else {
            appUrl = settings.getString("downloadUrl" + detail.getAppId(), "");
        }
        if (!CommonUtils2.isNullOrEmpty(appUrl)) {
            // Only the four status values listed pause the task. Any other value, including that
            // of an unknown id, creates a task with the known URL and savePath.
            int status = FileDownloader.getImpl().getStatusIgnoreCompleted(downloadId);
            // 正在下载的任务暂停，否则创建新任务开始下载
            if (status != 3 && status != 1 && status != 6 && status != 2) {
                BaseDownloadTask task = FileDownloader.getImpl().create(appUrl).setPath(savePath)
                        .setCallbackProgressMinInterval(1000).setListener(getInstance().getDownloadListener(downloadId, callback, position));
                // Saved before the start attempt, so the id is stored even when the Wi-Fi-only
                // setting keeps the task from starting.
                settings.putInt("downloadId" + detail.getAppId(), task.getId());
                startDownloadTask(task, detail.getAppId());
            } else {
                // The id is written back, so the stored value matches the task that was just
                // paused.
                FileDownloader.getImpl().pause(downloadId);
                settings.putInt("downloadId" + detail.getAppId(), downloadId);
            }
        }
    }

    /**
     * For type "migu", queues one download per miguurl entry into the user directory, named by its
     * URL's last segment. All of them share one new MiguDownloadListener that counts completions,
     * and they start together. Any other type opens the sync dialog directly. getType() must not
     * be null.
     */
    public void startMiguDownload(final BaseActivitySoft context, final AppDetail appDetail){
        if(appDetail.getType().equals("migu")){
            Logger.logInfo("MiGuTest","开始migu下载");
            ActivityStack.getInstance();
            // The progress dialog is shown on the top activity and again on context, which may be
            // two different activities. MiguDownloadListener's handlers hide it only on context.
            if(ActivityStack.getTopActivity() instanceof BaseActivity){
                ActivityStack.getInstance();
                ((BaseActivity)ActivityStack.getTopActivity()).showProgressDialog(true);
            }
            MiguDownloadListener miguDownloadListener=new MiguDownloadListener(appDetail,context);
            for(int i=0;i<appDetail.getMiguInfo().getMiguurl().size();i++){
                Integer userId=UserManager.getInstance().userId;
                // setCallbackProgressTimes(0) turns off progress callbacks. ready() only queues
                // the task with its listener, and nothing starts until the start call below.
                FileDownloader.getImpl().create(appDetail.getMiguInfo().getMiguurl().get(i).getAud_url()).setPath(FileUtils.getUserDirectory(userId)+fileNameFromUrl(appDetail.getMiguInfo().getMiguurl().get(i).getAud_url())).setCallbackProgressTimes(0).setListener(miguDownloadListener).ready();
            }
            // start(listener, false) runs every task queued with this listener in parallel rather
            // than one after another. Files may finish in any order; the completion counter does
            // not depend on order.
            FileDownloader.getImpl().start(miguDownloadListener,false);
            context.showProgressDialog(true);
        }else{
            // Other types skip the download and upload steps and open the sync dialog at once.
            context.showSyncDialog(appDetail);
        }
    }

    /**
     * Sends the sync request for the given watch and app ids with action. On reply, action 3
     * confirms a sync, 2 an uninstall and 1 an update, each with its own toast. A failure hides
     * the dialog and removes detail's local resource files, when it lists any.
     */
    public void syncWatchApps(final BaseActivitySoft soft, ArrayList<WatchID_AppID> appids, final int action, final AppDetail detail, final MissingAppCallback listener){
        ApiRequests.syncWatchApps(action,appids, new AccountErrorListener() {
            @Override
            public void onFailure(HttpException e, Response response) {
                super.onFailure(e, response);
                soft.showToast(R.string.sync_failed);
                soft.hideProgressDialog();
                Logger.logInfo("MiGuTest","删除本地咪咕资源");
                if(detail!=null&&detail.getMiguInfo()!=null&&detail.getMiguInfo().getMiguurl()!=null){
                    for(int i=0;i<detail.getMiguInfo().getMiguurl().size();i++){
                        Integer userId = UserManager.getInstance().userId;
                        File file=new File(FileUtils.getUserDirectory(userId) + fileNameFromUrl(detail.getMiguInfo().getMiguurl().get(i).getAud_url()));
                        file.delete();
                    }
                }
            }

            @Override
            public void onSuccess(Object data, Response response) {
                BaseRsp rsp = (BaseRsp) data;
                super.onSuccess(data, response);
                if (rsp != null) {
                    // Result 0 shows the server's message. Other results and a null response are
                    // ignored, and no success branch here hides the progress dialog.
                    if(rsp.getResult()==0){
                        soft.showToast(rsp.getErrMsg());
                    }else if(rsp.getResult()==1){
                        // For charge 2, the deadline in smartInfo is copied to watchInfo only when
                        // both already hold one. listener, when present, then gets the app id and
                        // action.
                        if(action==3){
                            soft.dismissSyncPopup();
                            soft.showToast(R.string.sync_success);
                            AppWatchInfo watchInfo = detail.getWatchInfo();
                            AppSmartInfo smartInfo = detail.getSmartInfo();
                            if (detail.getCharge() == 2) {//更新学习点信息
                                if (watchInfo != null && smartInfo != null && watchInfo.getMonth_deadline() != null && smartInfo.getMonth_deadline() != null) {
                                    watchInfo.setMonth_deadline(smartInfo.getMonth_deadline());
                                    watchInfo.setNear_deadline(smartInfo.isNear_deadline());
                                }
                            }
                            if(listener!=null){
                                listener.onAppMissingType(detail.getAppId(),action);
                            }

                        }else if(action==2){
                            soft.showToast(R.string.uninstall_success);
                        }else if(action==1){
                            soft.showToast(R.string.update_success);
                            // Button type 3 is set before the listener is told, so its refresh
                            // sees the new state. Action 2 changes no state and does not notify
                            // the listener.
                            detail.setButtonType(3);
                            if(listener!=null){
                                listener.onAppMissingType(detail.getAppId(),action);
                            }
                        }
                    }
                }
            }
        });

    }

    /**
     * True only when smartInfo names a package and PackageUtils finds it on this device; an empty
     * package name gives false without a lookup. smartInfo must not be null.
     */
    public static boolean isInstalled(Context context, AppDetail mAppDetail) {
        boolean installed = false;
        if (!CommonUtils2.isNullOrEmpty(mAppDetail.getSmartInfo().getPackage_name())) {
            if (PackageUtils.getPackageInfo(context, mAppDetail.getSmartInfo().getPackage_name()) != null) {
                installed = true;
            }
        }
        return installed;
    }

    /**
     * True when at least one bound watch gets code 0 from checkCompatibility. The loop stops at
     * the first such watch, and an empty watch list gives false.
     */
    public static boolean isCompatibleWithWatch(AppDetail appDetail) {
        boolean compatiable=false;
        ArrayList<WatchInfoRsp> mWatches = WatchManager.getInstance().watches;
        if (mWatches.size() > 0) {
            for (int i = 0; i < mWatches.size(); i++) {
                int errorCode = checkCompatibility(mWatches.get(i), appDetail.getWatchInfo());
                if(errorCode==0){
                    compatiable=true;
                    break;
                }
            }
        }
        return compatiable;
    }

    /**
     * Builds a FeePointReq from the current UserManager session and the app id, then posts it as
     * encrypted JSON. FeePointCallback shows the progress dialog when the request starts and the
     * fee-point list on success.
     */
    public static void requestFeePoints(final Context context,final AppDetail detail, final int action,final int type,final String savePath,final DownloadCallback listener,final int flags,final boolean autoStart){
        final String appId=detail.getAppId();
        final FeePointCallback callback=new FeePointCallback(context,detail, action, type, savePath, listener, flags, autoStart);
        String mobile = UserManager.getInstance().mobile;
        int userId = UserManager.getInstance().userId;
        String token = UserManager.getInstance().token;
        String url = ServerConfig.getWatchFeePointUrl;
        FeePointReq reqBean = new FeePointReq(mobile,userId,token,appId);
        TypedJsonRequest request = new TypedJsonRequest<FeePointRsp>(url, FeePointRsp.class)
                .setMethod(HttpMethods.Post)
                .setHeaders(AesUtil.buildEncryptHeaders())
                .setHttpBody(new SessionKeyJsonBody(reqBean))
                .setHttpListener(callback);
        LiteHttpHolder.getClient().executeAsync(request);
    }


    /**
     * Status 3 hides the label. Charge 2 shows a deadline or the monthly fee, depending on
     * showType and status; charge 1 shows the fee unless status is 1; any other charge shows a
     * fixed label unless status is 1. The view is only ever set to GONE here, never back to
     * VISIBLE, so a reused view must be made visible by its caller.
     */
    public static void setPriceText(TextView tv, int status, AppDetail appDetail) {
        if (status == 3) {
            tv.setVisibility(View.GONE);
        } else {
            if (appDetail.getCharge() == 2) {
                // showType 0 always takes this branch, and showType 1 only with status 1, which
                // falls through to the watchInfo deadline below. With showType 0 and status 2 but
                // no smartInfo deadline, the text is left unchanged.
                if (appDetail.getShowType() ==0||(appDetail.getShowType() ==1&&status==1)) {
                    if (status == 2) {
                        if (!CommonUtils2.isNullOrEmpty(appDetail.getSmartInfo().getMonth_deadline())) {
                            String time=appDetail.getSmartInfo().getMonth_deadline();
                            // The date part is the text before the first space, so "x y" becomes
                            // "x". Each deadline used here must contain a space.
                            time = time.substring(0,time.indexOf(" "));
                            tv.setText(time);
                            if (appDetail.getSmartInfo().isNear_deadline()) {
                                tv.setBackgroundResource(R.drawable.textview_index_red);
                            } else {
                                tv.setBackgroundResource(R.drawable.textview_index_blue);
                            }
                        }
                    } else if (status == 0 && !CommonUtils2.isNullOrEmpty(appDetail.getSmartInfo().getMonth_deadline())) {
                        String time=appDetail.getSmartInfo().getMonth_deadline();
                        time = time.substring(0,time.indexOf(" "));
                        tv.setText(time);
                        if (appDetail.getSmartInfo().isNear_deadline()) {
                            tv.setBackgroundResource(R.drawable.textview_index_red);
                        } else {
                            tv.setBackgroundResource(R.drawable.textview_index_blue);
                        }
                    } else if (!CommonUtils2.isNullOrEmpty(appDetail.getWatchInfo().getMonth_deadline())) {
                        // Reached for any status other than 2, unless status 0 already had a
                        // smartInfo deadline. watchInfo's deadline is then trimmed the same way.
                        String time=appDetail.getWatchInfo().getMonth_deadline();
                        time = time.substring(0,time.indexOf(" "));
                        tv.setText(time);
                        if (appDetail.getWatchInfo().isNear_deadline()) {
                            tv.setBackgroundResource(R.drawable.textview_index_red);
                        } else {
                            tv.setBackgroundResource(R.drawable.textview_index_blue);
                        }
                    } else {
                        // Example: a fee of 10 gives "10", then the fwatch_money string, then the
                        // fixed monthly suffix.
                        tv.setText(appDetail.getFee()+FWApplication.getAppContext().getResources().getString(R.string.fwatch_money)+"/月");
                    }
                } else if (appDetail.getShowType()==2||(appDetail.getShowType()==1&&(status==0||status==2))) {
                    // showType 2 with any status, and showType 1 with status 0 or 2, use only the
                    // smartInfo deadline. Other showType values leave the text unchanged.
                    if (!CommonUtils2.isNullOrEmpty(appDetail.getSmartInfo().getMonth_deadline())) {
                        String time=appDetail.getSmartInfo().getMonth_deadline();
                        time = time.substring(0,time.indexOf(" "));
                        tv.setText(time);
                        if (appDetail.getSmartInfo().isNear_deadline()) {
                            tv.setBackgroundResource(R.drawable.textview_index_red);
                        } else {
                            tv.setBackgroundResource(R.drawable.textview_index_blue);
                        }
                    } else {
                        tv.setText(appDetail.getFee()+FWApplication.getAppContext().getResources().getString(R.string.fwatch_money)+"/月");
                    }
                }
            } else if (appDetail.getCharge() == 1) {
                if (status == 1) {
                    tv.setVisibility(View.GONE);
                } else {
                    tv.setText(appDetail.getFee()+FWApplication.getAppContext().getResources().getString(R.string.fwatch_money));
                }
            } else {
                if (status == 1) {
                    tv.setVisibility(View.GONE);
                } else {
                    tv.setText("免费");
                }
            }
        }
    }

    /**
     * Forwards secs to the onPaused callback registered for id. The null check covers the state
     * after clear(), and an unknown id is ignored.
     */
    public void notifyListener(String id, int secs) {
        if(null != listeners && listeners.containsKey(id))
            listeners.get(id).onPaused(secs);
    }
    /**
     * Drops both listener maps. The next getDownloadListener call recreates taskListeners, but
     * listeners stays null for the rest of this instance's life, which notifyListener tolerates.
     */
    public void clear(){
        if(taskListeners!=null){
            taskListeners.clear();
            taskListeners=null;
        }
        if(listeners!=null){
            listeners.clear();
            listeners=null;
        }
    }
}
