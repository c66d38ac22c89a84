/*
 * Scans a QR code with the camera to start binding a watch. When the preview surface exists, the
 * camera is opened, the on-screen crop frame is converted into camera-resolution units, and a
 * CaptureActivityHandler is created with this activity. The handler exposes the crop values
 * through getters. handleDecode receives the decoded text, extracts a watch user id and verify
 * code, and stores them in fields. loadData then asks the server for the watch's bind list and
 * opens either the relation screen or the number-input screen. Camera setup depends on the
 * SurfaceHolder callbacks and the resume and pause order, with hasSurface tracking whether the
 * surface is alive.
 */
package com.zbar.lib;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import com.zbar.lib.camera.CameraManager;
import com.zbar.lib.decode.CaptureActivityHandler;
import com.zbar.lib.decode.InactivityTimer;
import com.evletix.fwatch.activity.BaseActivity;
import com.evletix.fwatch.activity.WatchBindInputNumberActivity;
import com.evletix.fwatch.activity.WatchBindManualActivity;
import com.evletix.fwatch.activity.WatchRelationActivity;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.ApiRequests;
import com.evletix.fwatch.http.LiteHttpHolder;
import com.evletix.fwatch.data.WatchBindAppListRsp;
import com.evletix.fwatch.data.WatchPhoneRsp;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.SessionKeyJsonBody;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.data.api.WatchBindAppReq;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.Logger;
import com.evletix.fwatch.util.ServerConfig;
import com.evletix.fwatch.rs.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class WatchBindCaptureActivity extends BaseActivity implements
        SurfaceHolder.Callback {
    private static final String TAG = WatchBindCaptureActivity.class
            .getSimpleName();
    private static final long VIBRATE_DURATION = 200L;
    private static final float BEEP_VOLUME = 0.50f;

    /**
     * Non-null only while the camera is open; onPause quits and clears it, and initCamera creates
     * it again.
     */
    private CaptureActivityHandler handler;

    /**
     * True between surfaceCreated and surfaceDestroyed; onResume uses it to choose between opening
     * the camera now or waiting for the callback.
     */
    private boolean hasSurface;
    private InactivityTimer inactivityTimer;
    private MediaPlayer mediaPlayer;
    private boolean playBeep;
    private boolean vibrate;

    /**
     * Filled by WatchPhoneListener from a server reply and kept across replies, so a number once
     * stored stays set.
     */
    private String watchMobile;
    private Integer watchUserId;
    private Integer verifyCode;

    private RelativeLayout captureCropLayout;
    private RelativeLayout captureContainter;

    PopupWindow dialog;

    /**
     * Crop rectangle in camera-resolution units, written by initCamera through the setters below.
     */
    private int x = 0;
    private int y = 0;
    private int cropWidth = 0;
    private int cropHeight = 0;
    private boolean isNeedCapture = false;

    /**
     * When the beep has finished playing, rewind to queue up another one.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };

    private static String TruncateUrlPage(String strURL) {
        String strAllParam = null;
        String[] arrTemp = null;
        strURL = strURL.trim().toLowerCase();
        arrTemp = strURL.split("[?]");
        if (strURL.length() > 1) {
            if (arrTemp.length > 1) {
                if (arrTemp[1] != null) {
                    return arrTemp[1];
                }
            }
        }
        return strAllParam;
    }

    // [url?]aa=11&bb=22&cc=33 -->url
    public static Map<String, String> URLRequest(String URL) {
        // Splits the query on '&' and each piece on '='; with HashMap.put a repeated key keeps its
        // last value. Example: "x?u=12&c=34&f" gives u=12, c=34, f="". In "a=1=2" only "1" is
        // kept. No '?' yields an empty map.
        Map<String, String> mapRequest = new HashMap<String, String>();
        String[] arrSplit = null;

        String strUrlParam = TruncateUrlPage(URL);
        if (strUrlParam == null) {
            return mapRequest;
        }
        arrSplit = strUrlParam.split("[&]");
        for (String strSplit : arrSplit) {
            String[] arrSplitEqual = null;
            arrSplitEqual = strSplit.split("[=]");

            if (arrSplitEqual.length > 1) {
                mapRequest.put(arrSplitEqual[0], arrSplitEqual[1]);
            } else {
                if (arrSplitEqual[0] != "") {
                    mapRequest.put(arrSplitEqual[0], "");
                }
            }
        }
        return mapRequest;
    }

    private class WatchPhoneListener extends AccountErrorListener<WatchPhoneRsp> {

        @Override
        public void onEnd(Response<WatchPhoneRsp> response) {
            super.onEnd(response);
        }

        @Override
        public void onSuccess(WatchPhoneRsp rsp, Response<WatchPhoneRsp> response) {
            // A result of 1 means success and 0 means failure with a server message; other
            // results, or a null body, show nothing.
            if (rsp != null) {

                int res = rsp.getResult();
                if (res == 1) {
                    // success
                    if (rsp.getWatch_mobile() != null
                            && !rsp.getWatch_mobile().equals("")) {
                        WatchBindCaptureActivity.this. 
                        watchMobile = rsp.getWatch_mobile();

                    }

                    // Falls back to the number-input screen when no watch number is known. The id
                    // and code are parsed from bindInfos, so this needs handleDecode to have split
                    // a "##" code into at least three parts first.
                    if (watchMobile == null || watchMobile.equals("")) {
                        // 请求watchphone失败，直接跳转到绑定界面
                        Intent intent = new Intent(WatchBindCaptureActivity.this,
                                WatchBindInputNumberActivity.class);
                        intent.putExtra("watch_userid",
                                Integer.valueOf(bindInfos[1]));
                        intent.putExtra("verify_code",
                                Integer.valueOf(bindInfos[2]));
                        WatchBindCaptureActivity.this.startActivity(intent);
                        WatchBindCaptureActivity.this.finish();

                    } else {
                        Log.i("watchMobile", watchMobile);

                    }

                } else if (res == 0) {

                    // faile
                    showToast(rsp.getErrMsg());

                }
            }

            super.onSuccess(rsp, response);
        }

        @Override
        public void onFailure(HttpException e, Response<WatchPhoneRsp> response) {
            showToast(R.string.get_watchphone_fail);
            super.onFailure(e, response);
        }

    }

    /**
     * Holds the "##" split of the last decoded text. It is set on every non-empty scan, including
     * URL-style codes.
     */
    private String[] bindInfos;

    /**
     * Posts the user's mobile, user id, token and the scanned watchUserId as an encrypted
     * session-key JSON body with encrypted headers. The call is asynchronous, and
     * WatchPhoneListener handles the reply on completion.
     */
    private void getWatchPhoneNumber() {
        UserManager userManager = UserManager.getInstance();
        String mobile = userManager.mobile;
        Integer userId = userManager.userId;
        Integer tWatchUserId = watchUserId;
        WatchPhoneListener callBack = new WatchPhoneListener();
        String authToken = UserManager.getInstance().token;
        String requestUrl = ServerConfig.getWatchPhoneUrl;

        TypedJsonRequest<WatchPhoneRsp> request = new TypedJsonRequest<WatchPhoneRsp>(
                requestUrl, WatchPhoneRsp.class)
                .setMethod(HttpMethods.Post)
                .setHeaders(AesUtil.buildEncryptHeaders())
                .setHttpBody(
                        new SessionKeyJsonBody(new WatchBindAppReq(mobile,
                                userId, authToken, tWatchUserId)))
                .setHttpListener(callBack);
        LiteHttpHolder.getClient().executeAsync(request);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bind_capture;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 保持Activity处于唤醒状态
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setTitleBar(R.string.scan_title);
        // 初始化 CameraManager
        CameraManager.init(getApplication());
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
        captureContainter = (RelativeLayout) findViewById(R.id.captureContainter);
        captureCropLayout = (RelativeLayout) findViewById(R.id.captureCropLayout);
        // 扫描动画初始化
        ImageView scanLine = (ImageView) findViewById(R.id.captureScanLine);
        // The scan line moves from the top of its parent to 0.9 of the parent's height in 1500 ms,
        // repeats forever, and reverses each pass, so it sweeps down and back.
        TranslateAnimation animation = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.ABSOLUTE,
                0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.9f);
        animation.setDuration(1500);
        animation.setRepeatCount(-1);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setInterpolator(new LinearInterpolator());
        scanLine.setAnimation(animation);

        // Manual entry replaces this screen: the scanner finishes so Back does not return to it.
        findViewById(R.id.text_input_bind_info).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(WatchBindCaptureActivity.this,
                                WatchBindManualActivity.class);
                        WatchBindCaptureActivity.this.startActivity(intent);
                        WatchBindCaptureActivity.this.finish();
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.capturePreview);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();

        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists.
            // Therefore surfaceCreated() won't be called, so init the camera
            // here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
            // The push-buffers surface type is needed on older Android versions for camera
            // preview.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        playBeep = true;

        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Silent and vibrate ringer modes turn the beep off for this session; vibration stays
        // enabled either way.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeepSound();
        vibrate = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Decoding is stopped synchronously before the camera driver is closed, so the handler
        // does not use a closed camera. Clearing it lets initCamera create a new one on the next
        // resume.
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }

        CameraManager.get().closeDriver();
    }

    @Override
    protected void onDestroy() {
        // The timer and player are released here rather than in onPause, because the player is
        // only created once while playBeep is true and is reused across resumes.
        inactivityTimer.shutdown();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Handler scan result
     *
     * @param result
     */
    public void handleDecode(String result) {
        // Accepts either "zwbind##<id>##<code>" or a URL with u and c parameters. Id and code must
        // be decimal integers. Any other content shows a toast and closes the screen rather than
        // scanning again. The beep and vibration run before the content is checked.
        boolean action = false;
        inactivityTimer.onActivity();
        playBeepSoundAndVibrate();
        try {
            if (!TextUtils.isEmpty(result)) {
                // zwbind##手表用户id##验证码 格式的二维码
                bindInfos = result.split("##");
                // Exactly three parts are required, as in "zwbind##123##456", which gives id 123
                // and code 456. Three parts with any other first part leave action false and close
                // the screen; they are not tried as a URL.
                if (bindInfos != null && bindInfos.length == 3) {
                    if ("zwbind".equals(bindInfos[0])) {
                        watchUserId = Integer.valueOf(bindInfos[1]);
                        verifyCode = Integer.valueOf(bindInfos[2]);
                        loadData();
                        action = true;
                    }
                } else {
                    // URL 参数格式的二维码
                    Map<String, String> elements = URLRequest(result);
                    if (elements.get("u") != null && elements.get("c") != null) {
                        watchUserId = Integer.parseInt(elements.get("u"));
                        verifyCode = Integer.parseInt(elements.get("c"));
                        // loadData is asynchronous, so when action is true this method does not
                        // finish the screen; the request callback decides what to open.
                        loadData();
                        action = true;
                    }
                }
            }
        } catch (NumberFormatException e) {
            // an id or code that is not a number: the invalid-code message below
        }
        if (!action) {
            Toast.makeText(this, "非有效的二维码！", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void loadData() {
        // Does nothing if no id was parsed. The reply is routed by the callbacks below.
        if (watchUserId != null) {

            ApiRequests.sendWatchBindAppListRequest(
                    UserManager.getInstance().mobile,
                    UserManager.getInstance().userId, watchUserId,
                    new AccountErrorListener<WatchBindAppListRsp>() {

                        @Override
                        public void onEnd(
                                Response<WatchBindAppListRsp> response) {
                            super.onEnd(response);
                        }

                        @Override
                        public void onFailure(HttpException e,
                                              Response<WatchBindAppListRsp> response) {
                            showToast(getResources().getString(
                                    R.string.get_data_netfail));
                            super.onFailure(e, response);
                        }

                        @Override
                        public void onStart(
                                AbstractRequest<WatchBindAppListRsp> request) {
                            Logger.logInfo(TAG, "start");
                            super.onStart(request);
                        }

                        @Override
                        public void onSuccess(WatchBindAppListRsp rsp,
                                              Response<WatchBindAppListRsp> response) {
                            Logger.logInfo(TAG, "onSuccess");
                            if (rsp != null) {

                                // A positive result with a non-empty bind list opens the relation
                                // screen with the list. A positive result with an empty or null
                                // list opens number input. On a zero or negative result, a null
                                // reply or a network failure, a toast is shown and this screen
                                // stays open.
                                if (rsp.getResult() > 0) {
                                    if (rsp.getBindList() != null
                                            && rsp.getBindList().size() > 0) {
                                        Intent intent = new Intent(
                                                WatchBindCaptureActivity.this,
                                                WatchRelationActivity.class);
                                        intent.putExtra("watch_userid",
                                                watchUserId);
                                        intent.putExtra("verify_code",
                                                verifyCode);
                                        intent.putExtra("bindlist",
                                                rsp.getBindList());
                                        WatchBindCaptureActivity.this.startActivity(intent);
                                        WatchBindCaptureActivity.this.finish();

                                    } else {
                                        // 说明没有自己的关联
                                        Intent intent = new Intent(
                                                WatchBindCaptureActivity.this,
                                                WatchBindInputNumberActivity.class);
                                        intent.putExtra("watch_userid",
                                                watchUserId);
                                        intent.putExtra("verify_code",
                                                verifyCode);
                                        WatchBindCaptureActivity.this.startActivity(intent);
                                        WatchBindCaptureActivity.this.finish();

                                    }
                                } else {
                                    showToast(rsp.getErrMsg());
                                }
                            } else {
                                showToast(getResources().getString(
                                        R.string.get_data_fail));
                            }
                            super.onSuccess(rsp, response);
                        }

                    });

        }
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.get().openDriver(surfaceHolder);
            // The camera resolution's x and y are used swapped: width takes point.y and height
            // takes point.x.
            Point point = CameraManager.get().getCameraResolution();
            int width = point.y;
            int height = point.x;
            // Scales the crop frame from layout pixels into those units, multiplying before
            // dividing so integer truncation happens once. Example: container 720x1280, frame at
            // left 160, top 320, size 400x400, point (1920,1080): x=160*1080/720=240,
            // y=320*1920/1280=480, crop 600x600. If the container has zero width or height, the
            // division throws and the catch shows the camera dialog.
            int x = captureCropLayout.getLeft() * width
                    / captureContainter.getWidth();
            int y = captureCropLayout.getTop() * height
                    / captureContainter.getHeight();
            int cropWidth = captureCropLayout.getWidth() * width
                    / captureContainter.getWidth();
            int cropHeight = captureCropLayout.getHeight() * height
                    / captureContainter.getHeight();
            // The locals shadow the fields of the same names, so the setters are what store the
            // results.
            setX(x);
            setY(y);
            setCropWidth(cropWidth);
            setCropHeight(cropHeight);
            setNeedCapture(false);

        } catch (Exception ioe) {
            showCameraDialog();
            return;
        }

        if (handler == null) {
            handler = new CaptureActivityHandler(this);
        }
    }

    public void showCameraDialog() {

        try {
            // A new PopupWindow is built on every call and replaces the stored one. Because the
            // new one is not yet showing, it is always shown when creation succeeds.
            initCameraDialog();
            if (dialog != null && !dialog.isShowing()) {
                dialog.setAnimationStyle(R.style.dialog_anim);
                dialog.showAtLocation(getWindow().getDecorView(),
                        Gravity.CENTER, 0, 0);
                dialog.setFocusable(true);

            }
        } catch (Exception e) {
            // ignore
        }
    }

    public void hideCameraDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.setFocusable(false);
            dialog.dismiss();
            // Dropping the reference lets the next showCameraDialog build a fresh window.
            dialog = null;
        }
    }

    public void initCameraDialog() {
        LayoutInflater lim = getLayoutInflater();

        View layoutHolder = lim.inflate(R.layout.dialog_camera, null);

        // The popup covers the whole window and takes focus; outside touches are off, so only its
        // cancel button dismisses it.
        dialog = new PopupWindow(layoutHolder, LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT, true);
        dialog.setOutsideTouchable(false);
        layoutHolder.setFocusableInTouchMode(true);

        layoutHolder.findViewById(R.id.btn_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideCameraDialog();
                    }
                });

    }

    private void initBeepSound() {
        // Builds the player once, only when the beep is wanted. Music-stream routing lets the
        // volume keys adjust the beep while this screen is in front.
        if (playBeep && mediaPlayer == null) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(
                    R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                // prepare() is synchronous, so the beep is ready to start at once. On an
                // IOException the player reference is dropped and scans stay silent.
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer = null;
            }
        }
    }

    private void playBeepSoundAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Vibrates for VIBRATE_DURATION, which is 200 ms.
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard stops a repeated callback from opening the camera a second time while the
        // surface is still alive.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Resetting the flag makes the next onResume wait for surfaceCreated instead of opening
        // the camera on a dead surface.
        hasSurface = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    public Handler getHandler() {
        return handler;
    }

    public int getCropWidth() {
        return cropWidth;
    }

    public void setCropWidth(int cropWidth) {
        this.cropWidth = cropWidth;
    }

    public int getCropHeight() {
        return cropHeight;
    }

    public void setCropHeight(int cropHeight) {
        this.cropHeight = cropHeight;
    }

    /**
     * initCamera always sets this to false; setNeedCapture is the only other way to change it.
     */
    public boolean isNeedCapture() {
        return isNeedCapture;
    }

    public void setNeedCapture(boolean isNeedCapture) {
        this.isNeedCapture = isNeedCapture;
    }

    /**
     * Left offset of the crop frame in camera-resolution units; 0 until initCamera succeeds.
     */
    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

}
