/*
 * Edits a watch wearer's profile: name, phone, sex, age, height, weight, step length and head
 * image, for the watch whose id comes from the "watch_userid" extra or the saved state. onCreate
 * fills the fields from the WatchInfoRsp that WatchManager holds for that id. The finish button
 * and onBack both rebuild a WatchInfoRsp from the fields and compare it with isInfoChanged, so an
 * unchanged form just closes. Changes are posted as a SetWatchInfoReq with AesUtil headers and a
 * SessionKeyJsonBody, and UploadInfoCallback copies them into watchInfo and the chat friend entry
 * only after a positive server result. The head image goes through a gallery pick or a camera shot
 * (request codes 0 and 4), a square crop (code 1) and an upload handled by UploadHeadCallback, and
 * the photo path and crop target are kept across recreation.
 */
package com.evletix.fwatch.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.data.SetHeadIconRsp;
import com.evletix.fwatch.data.WatchInfoRsp;
import com.evletix.fwatch.data.api.BaseRsp;
import com.evletix.fwatch.data.api.SetWatchInfoReq;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.SessionKeyJsonBody;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.ApiRequests;
import com.evletix.fwatch.http.LiteHttpHolder;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.session.WatchManager;
import com.evletix.fwatch.socket.PackageListener;
import com.evletix.fwatch.socket.PackageListenerRegistry;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct;
import com.evletix.fwatch.socket.WatchChatRequests;
import com.evletix.fwatch.talk.ChatDbManager;
import com.evletix.fwatch.talk.ChatFriend;
import com.evletix.fwatch.talk.ChatManager;
import com.evletix.fwatch.talk.FriendList;
import com.evletix.fwatch.talk.FriendListCache;
import com.evletix.fwatch.util.AppState;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.FileUtil;
import com.evletix.fwatch.util.FileUtils;
import com.evletix.fwatch.util.ImageUtils;
import com.evletix.fwatch.util.Logger;
import com.evletix.fwatch.util.PinyinUtils;
import com.evletix.fwatch.util.ServerConfig;
import com.evletix.fwatch.view.HeadImageOptions;
import com.evletix.fwatch.view.InvalidCharWatcher;
import com.evletix.fwatch.view.LengthLimitWatcher;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * 手表设置信息界面
 */
public class WatchSettingsActivity extends BaseActivity implements View.OnClickListener, PackageListener {

    public static final String TAG = WatchSettingsActivity.class.getSimpleName();

    /**
     * Title-bar text button created in onCreate; clicking it validates the form, compares it with
     * the stored record and uploads it only if something changed.
     */
    private TextView finishButton;

    /**
     * Exit confirmation popup, built anew by each showExitDialog call; the cancel handler reads
     * this field to dismiss it.
     */
    PopupWindow popupWindow;
    private View dialogView;

    /**
     * Shows the head URL loaded in onCreate and, after a successful upload, the compressed bitmap
     * set directly by UploadHeadCallback.
     */
    private ImageView headImage;// 用户头像
    EditText nameEdit;

    /**
     * Holds the sex as the digit text "0" or "1", mirroring the spinner position; both save paths
     * parse it with Integer.valueOf, so it must hold a number when they run.
     */
    TextView sexText;
    TextView selectedSexView;
    private Spinner sexSpinner;
    /**
     * Starts true and is cleared by the first selection that arrives with a view, so only that
     * first selected view gets disabled.
     */
    boolean sexSpinnerReady = true;
    private RelativeLayout sexLayout;

    EditText ageEdit;
    EditText phoneEdit;

    EditText heightEdit;
    EditText weightEdit;
    EditText stepEdit;
    /**
     * Target that the crop screen writes to, read back under request code 1; it is saved in
     * onSaveInstanceState so the result can still be read if the activity is recreated while the
     * crop screen is open.
     */
    private Uri cropUri;
    /**
     * File the camera is told to write to (request code 4); it is kept in the instance state for
     * the same reason as cropUri.
     */
    private String takePhotoSavePath;
    /**
     * Set from the chat friend's mark name or WatchManager's display name, and changed again by
     * request code 3 and by a successful info upload.
     */
    private String markName; // 备注名称
    /**
     * Record returned by WatchManager.findWatch for userId; when it is null the form stays empty
     * and both finish and back just close the screen.
     */
    WatchInfoRsp watchInfo;
    /**
     * initData may set it from saved state, then onCreate overwrites it from the intent extra
     * whenever an intent is present, defaulting to 0 when the extra is missing.
     */
    private Integer userId = 0;// 穿戴的用户Id（手表ID）
    /**
     * Set when onCreate asks for the phone friend list; while it is true a friend-list reply hides
     * the progress dialog, and a reply with result 1 clears it.
     */
    private boolean waitingForFriends = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_watch_settings;
    }

    /**
     * Handles the three entries of the head-image choice dialog opened from onClick; each entry
     * closes that dialog after acting.
     */
    private View.OnClickListener dialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = null;
            switch (v.getId()) {
                case R.id.tv_image_detail:// 查看大图
                    intent = new Intent(WatchSettingsActivity.this, ImagePagerActivity.class);
                    ArrayList<String> urls = new ArrayList<>();
                    // Viewing needs a non-empty head URL; ImagePagerActivity receives it as a
                    // one-element list starting at index 0, otherwise a no_head_image toast is
                    // shown.
                    if (watchInfo != null
                            && !CommonUtils2.isNullOrEmpty(watchInfo.getHeadUrl())) {
                        urls.add(watchInfo.getHeadUrl());
                        intent.putExtra("image_urls", urls);
                        intent.putExtra("image_index", 0);
                        startActivity(intent);
                    } else {
                        showToast(R.string.no_head_image);
                    }
                    hideSelectDialog();
                    break;

                case R.id.tv_photo:// 拍照
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Creates the photo directory first so the camera has a place to write the
                    // file.
                    File dir = new File(AppState.photoDir);
                    if (!dir.exists())
                        dir.mkdirs();
                    Calendar time = Calendar.getInstance(Locale.CHINA);
                    // Names the file after the current time with the pattern yyyyMMdd_hhmmss under
                    // AppState.photoDir, so shots taken in different seconds get different files.
                    takePhotoSavePath = AppState.photoDir + DateFormat.format("yyyyMMdd_hhmmss", time)
                            + ".jpg";
                    File phoFile = new File(takePhotoSavePath);

                    // With EXTRA_OUTPUT the camera writes the image to this file instead of
                    // returning it in the result Intent, which is why request code 4 crops
                    // takePhotoSavePath and ignores data.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(phoFile));
                    startActivityForResult(intent, 4);
                    hideSelectDialog();
                    break;

                case R.id.tv_picture:// 从相册
                    // The picked image comes back under request code 0; if no app handles the pick
                    // intent, find_no_photo is shown instead.
                    try {
                        intent = new Intent(Intent.ACTION_PICK, null);
                        intent.setType("image/*");
                        startActivityForResult(intent, 0);
                    } catch (ActivityNotFoundException e) {
                        showToast(R.string.find_no_photo);
                    }

                    hideSelectDialog();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 默认隐藏软键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Runs before the intent is read, so a watch id from the intent extra replaces one
        // restored from the saved state.
        initData(savedInstanceState);
        // 获取穿戴手表的Id
        Intent intent = getIntent();
        if (intent != null) {
            userId = intent.getIntExtra("watch_userid", 0);
            watchInfo = WatchManager.getInstance().findWatch(userId);
        }

        // 标题栏
        finishButton = (TextView)setTitleBar(R.string.account_setting).addRightView(R.layout.layout_btn_text)
                .findViewById(R.id.btn_text);
        finishButton.setText(R.string.finish);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These locals describe the signed-in account, not the watch; the local userId
                // shadows the field that holds the watch id.
                String account = UserManager.getInstance().mobile;
                Integer userId = UserManager.getInstance().userId;
                final String name = nameEdit.getText().toString();
                String phone = phoneEdit.getText().toString();
                // The phone must be exactly 11 characters, so an empty field also blocks saving; a
                // 10-digit entry, for example, shows input_true_phone and keeps the screen open.
                if (phone != null && phone.length() != 11) {
                    showToast(R.string.input_true_phone);
                } else if (watchInfo == null) {
                    finish();
                } else {
                    // The new record keeps the stored watch's id, and the form fields fill in the
                    // rest.
                    final WatchInfoRsp infoToSave = new WatchInfoRsp(watchInfo.getUserId());
                    infoToSave.setName(name);
                    infoToSave.setWatchMobile(phone);
                    // Empty numeric fields become 0 so that isInfoChanged can call equals on every
                    // numeric field of infoToSave without a null check.
                    if (ageEdit.getText().toString().equals("")) {
                        infoToSave.setAge(0);
                    } else {
                        infoToSave.setAge(Integer.valueOf(ageEdit.getText().toString()));
                    }

                    infoToSave.setSex(Integer.valueOf(sexText.getText().toString()));
                    if (heightEdit.getText().toString().equals("")) {
                        infoToSave.setStature(0);
                    } else {
                        infoToSave.setStature(Integer.parseInt(heightEdit.getText().toString()));
                    }
                    if (weightEdit.getText().toString().equals("")) {
                        infoToSave.setWeight(0);
                    } else {
                        infoToSave.setWeight(Integer.parseInt(weightEdit.getText().toString()));

                    }
                    if (stepEdit.getText().toString().equals("")) {
                        infoToSave.setStep(0);
                    } else {
                        infoToSave.setStep(Integer.parseInt(stepEdit.getText().toString()));
                    }

                    // An unchanged form closes the screen without sending any request.
                    if (!isInfoChanged(infoToSave)) {
                        finish();
                    } else {
                        // Carries the account, the signed-in user's id and token, and the edited
                        // record; UploadInfoCallback changes local state only after the server
                        // answers with a positive result.
                        SetWatchInfoReq req = new SetWatchInfoReq(account,
                                userId, UserManager.getInstance().token, infoToSave);

                        TypedJsonRequest<BaseRsp> request = new TypedJsonRequest<>(
                                ServerConfig.setWatchDevInfoUrl, BaseRsp.class);
                        request.setMethod(HttpMethods.Post).setHeaders(AesUtil.buildEncryptHeaders())
                                .setHttpBody(new SessionKeyJsonBody(req))
                                .setHttpListener(new UploadInfoCallback(infoToSave));
                        // Runs asynchronously: this listener returns at once, and the callback
                        // drives the progress dialog and the final finish.
                        LiteHttpHolder.getClient().executeAsync(request);
                    }
                }
            }
        });

        headImage = (ImageView)findViewById(R.id.iv_head);
        headImage.setOnClickListener(this);
        nameEdit = (EditText)findViewById(R.id.et_name);
        nameEdit.addTextChangedListener(new LengthLimitWatcher(nameEdit, new InvalidCharWatcher(
                nameEdit, null), getResources().getInteger(R.integer.nick_name_limit)));
        sexText = (TextView)findViewById(R.id.tv_sex);
        ageEdit = (EditText)findViewById(R.id.et_age);
        phoneEdit = (EditText)findViewById(R.id.et_phone_number);
        heightEdit = (EditText)findViewById(R.id.et_height);
        weightEdit = (EditText)findViewById(R.id.et_weight);
        stepEdit = (EditText)findViewById(R.id.et_step_length);

        // A non-empty mark name on the chat friend takes priority; otherwise the name comes from
        // WatchManager.getDisplayName.
        ChatFriend friend = ChatManager.getInstance().getFriendByUserId(
                userId.intValue());
        if (friend != null && !CommonUtils2.isNullOrEmpty(friend.getMarkName())) {
            markName = friend.getMarkName();
        } else {
            markName = WatchManager.getInstance().getDisplayName(userId);
        }
        sexSpinner = (Spinner)findViewById(R.id.spinner);
        sexLayout = (RelativeLayout)findViewById(R.id.ll_sex);
        sexLayout.setOnClickListener(this);

        // 根据身高自动计算步长
        heightEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change to the height rewrites the step length as 30% of the height,
                // truncated: 170 gives 170 * 0.3 = 51.0, so "51". Text that is not an integer,
                // including an empty field, leaves str null, and the step field is cleared.
                String str = null;
                try {
                    int height = Integer.parseInt(s.toString());
                    int step = (int)(height * 0.3);
                    str = String.valueOf(step);
                } catch (Exception e) {
                }
                stepEdit.setText(str);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The fields are filled only when a watch record exists, and each setSelection puts the
        // cursor after the loaded text.
        if (watchInfo != null) {
            if (!CommonUtils2.isNullOrEmpty(watchInfo.getHeadUrl())) {
                // 加载头像
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(watchInfo.getHeadUrl(),
                                    headImage,
                                    HeadImageOptions.getDefaultOptions());
            }

            if (!CommonUtils2.isNullOrEmpty(watchInfo.getName())) {
                nameEdit.setText(watchInfo.getName());
                nameEdit.setSelection(nameEdit.getText().length());
            }

            if (watchInfo != null) {
                Integer sex = watchInfo.getSex();
                // Only 0 and 1 are applied; any other or missing value leaves sexText and the
                // spinner as they were.
                if (sex != null && (sex == 0 || sex == 1)) {
                    sexText.setText(watchInfo.getSex() + "");
                    sexSpinner.setSelection(watchInfo.getSex());
                }
            }

            if (watchInfo.getAge() != null) {
                ageEdit.setText(watchInfo.getAge().toString());
                ageEdit.setSelection(ageEdit.getText().length());
            }
            if (!CommonUtils2.isNullOrEmpty(watchInfo.getWatchMobile())) {
                phoneEdit.setText(watchInfo.getWatchMobile());
                phoneEdit.setSelection(phoneEdit.getText().length());
            }
            if (watchInfo.getStature() != null) {
                heightEdit.setText(String.valueOf(watchInfo.getStature()));
                heightEdit.setSelection(heightEdit.getText().length());
            }
            if (watchInfo.getWeight() != null) {
                weightEdit.setText(String.valueOf(watchInfo.getWeight()));
                weightEdit.setSelection(weightEdit.getText().length());
            }
            // Step must be filled after height: filling height fires the height watcher, which
            // writes a computed step, and this line then replaces it with the stored value.
            if (watchInfo.getStep() != null) {
                stepEdit.setText(String.valueOf(watchInfo.getStep()));
                stepEdit.setSelection(stepEdit.getText().length());
            }
        }

        // Registers for socket packages; onDestroy removes the same listener, so the two calls
        // have to stay paired.
        PackageListenerRegistry.getInstance().addListener(this);
        // 尝试获取通讯录信息
        FriendList friendList = FriendListCache.getInstance().getFriendList(userId);
        friend = ChatManager.getInstance().getFriendByUserId(userId.intValue());
        if (friendList != null && friend == null) {
            int myId = UserManager.getInstance().userId;
            int addressVersion = ChatManager.getInstance().getAddressVersion(myId);
            // The progress dialog appears only if the request call returned true, but
            // waitingForFriends is set either way.
            if (WatchChatRequests.getPhoneFriendList(myId, addressVersion))
                showProgressDialog();
            waitingForFriends = true;
        }
        sexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Mirrors the chosen position into sexText, so position 1 makes sexText "1", the
                // value the save paths parse.
                selectedSexView = (TextView)view;
                Logger.logInfo(WatchSettingsActivity.TAG, "OnItemSelected");
                if (selectedSexView != null && sexSpinnerReady) {
                    selectedSexView.setEnabled(false);
                    sexSpinnerReady = false;
                }
                sexText.setText(String.valueOf(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request codes match the starts elsewhere: 0 for the gallery pick, 1 for the crop, 3
        // for a mark-name result and 4 for the camera.
        if (0 == requestCode) {
            // 相册
            if (Activity.RESULT_OK == resultCode && null != data) {
                Uri originUri = data.getData();
                if (originUri != null) {
                    // A picked item is cropped only if it resolves to a file path; otherwise
                    // find_no_file is shown.
                    String imgPath = FileUtils.getPathFromUri(this, originUri);
                    if (!CommonUtils2.isNullOrEmpty(imgPath)) {
                        cropPicture(imgPath);
                    } else {
                        showToast(R.string.find_no_file);
                    }
                }
            }
        } else if (1 == requestCode) {
            // 相册裁切过的图片
            if (Activity.RESULT_OK == resultCode) {
                try {
                    // Reads the crop output from cropUri and closes the stream in finally, even if
                    // decoding throws.
                    InputStream in = getContentResolver().openInputStream(cropUri);
                    Bitmap b;
                    try {
                        b = BitmapFactory.decodeStream(in);
                    } finally {
                        if (in != null)
                            in.close();
                    }
                    // The upload needs a watch record; the compressed bitmap is both sent and
                    // passed to UploadHeadCallback so it can be shown after success.
                    if (watchInfo != null) {
                        final Bitmap compressB = ImageUtils.compressBitmap(b);
                        if (compressB != null) {
                            ApiRequests.sendSetHeadIconRequest(UserManager.getInstance().userId,
                                                               watchInfo.getUserId(),
                                                               "1", compressB,
                                                               new UploadHeadCallback(compressB));
                        } else {
                            showToast(R.string.picture_parse_err);
                        }
                    }
                    // Releases the decoded original; only the compressed copy is kept.
                    b.recycle();
                } catch (Exception e) {
                    showToast(R.string.parse_fail);
                    e.printStackTrace();
                }
            }
        } else if (3 == requestCode) {
            if (Activity.RESULT_OK == resultCode && data != null) {
                // Reads the new mark name under the key "new name", stores it on both the chat
                // friend and the watch record, then saves WatchManager.
                Bundle b = data.getExtras(); // data为B中回传的Intent
                markName = b.getString("new name");
                ChatFriend friend = ChatManager.getInstance()
                        .getFriendByUserId(Integer.valueOf(userId).intValue());
                friend.setMarkName(markName);// 更新备注名称
                WatchInfoRsp watch = WatchManager.getInstance().findWatch(userId);
                if (watch != null)
                    watch.setMarkName(markName);// 更新手表信息
                WatchManager.getInstance().save();
            }
        } else if (4 == requestCode && Activity.RESULT_OK == resultCode) {// 照相机拍照后的返回
            // Cropping the camera file needs mounted external storage; otherwise the result is
            // dropped with an invalidSD toast.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                showToast(R.string.invalidSD);
                return;
            }
            // 获取裁切图片
            cropPicture(takePhotoSavePath);
        }
        // Every request code reaches BaseActivity here, except when the early return for missing
        // storage is taken.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Callback for the head-icon upload; it holds the compressed bitmap so that a successful
     * upload can show it without loading the new URL.
     */
    final private class UploadHeadCallback extends AccountErrorListener {
        private Bitmap mBitmap;

        public UploadHeadCallback(Bitmap bitmap) {
            this.mBitmap = bitmap;
        }

        @Override
        public void onEnd(Response response) {
            // Hides the progress dialog shown in onStart; onSuccess and onFailure hide it as well.
            hideProgressDialog();
            if (response.isConnectSuccess()) {
                Logger.logInfo(TAG, "uploadHead.onEnd():" + response.toString());
            }
            super.onEnd(response);
        }

        @Override
        public void onFailure(HttpException e, Response response) {
            hideProgressDialog();
            showToast(R.string.upload_fail);
            super.onFailure(e, response);
        }

        @Override
        public void onStart(AbstractRequest request) {
            showProgressDialog();
            Logger.logInfo(TAG, "uploadHead.onStart():" + request.toString());
            super.onStart(request);
        }

        @Override
        public void onSuccess(Object t, Response response) {
            SetHeadIconRsp rsp = (SetHeadIconRsp)t;
            hideProgressDialog();
            // A null response, a null result or a result of 0 or below counts as failure. With
            // AppState.isWifiOnly() the toast shows both the result and the message; otherwise it
            // shows the server message if there is one, else the plain parse_fail text.
            if (rsp == null || rsp.getResult() == null || rsp.getResult() <= 0) {
                Integer result = null;
                String msg = null;
                if (rsp != null) {
                    result = rsp.getResult();
                    msg = rsp.getErrMsg();
                }
                if (AppState.isWifiOnly()) {
                    showToast(getResources().getString(R.string.parse_fail) + "[result="
                            + result + ", msg=" + msg + "]");
                } else if (!CommonUtils2.isNullOrEmpty(msg)) {
                    showToast(getResources().getString(R.string.parse_fail) + "[" + msg + "]");
                } else {
                    showToast(R.string.parse_fail);
                }
            } else {
                // Stores the returned URL on watchInfo so the large-image view opens it, and shows
                // the local bitmap at once; watchInfo is non-null here because the upload is only
                // sent when it exists.
                String url = rsp.getHeadUrl();
                watchInfo.setHeadUrl(url);
                headImage.setImageBitmap(mBitmap);

                showToast(R.string.upload_success);
            }
            super.onSuccess(rsp, response);
        }
    }

    /**
     * True when any field of watchInfo2 differs from watchInfo, and a null name or phone in
     * watchInfo2 also counts as a change. Needs watchInfo non-null and the numeric fields of
     * watchInfo2 set, which both callers ensure. For example, a stored null age against an empty
     * age field compares 0 with null and counts as changed.
     */
    final boolean isInfoChanged(WatchInfoRsp watchInfo2) {
        return watchInfo2.getName() == null || !watchInfo2.getName().equals(watchInfo.getName())
                || watchInfo2.getWatchMobile() == null
                || !watchInfo2.getWatchMobile().equals(watchInfo.getWatchMobile())
                || !watchInfo2.getAge().equals(watchInfo.getAge())
                || watchInfo2.getSex() != watchInfo.getSex()
                || !watchInfo2.getStature().equals(watchInfo.getStature())
                || !watchInfo2.getWeight().equals(watchInfo.getWeight())
                || !watchInfo2.getStep().equals(watchInfo.getStep());
    }

    /**
     * Callback for the info upload; it keeps the sent record so that the local copy is updated
     * only after the server accepts it.
     */
    final class UploadInfoCallback extends AccountErrorListener {
        private WatchInfoRsp infoToSave;

        public UploadInfoCallback(WatchInfoRsp infoToSave) {
            super();
            this.infoToSave = infoToSave;
        }

        @Override
        public void onFailure(HttpException e, Response response) {
            showToast(R.string.set_watch_fail);
            super.onFailure(e, response);
        }

        @Override
        public void onStart(AbstractRequest request) {
            // The progress dialog stays up until onEnd hides it.
            showProgressDialog();
            Logger.logInfo(TAG, "uploadWatchInfo.onStart():" + request.toString());
            super.onStart(request);
        }

        @Override
        public void onEnd(Response response) {
            hideProgressDialog();
            if (response.isConnectSuccess()) {
                response.printInfo();
            }
            super.onEnd(response);
        }

        @Override
        public void onSuccess(Object t, Response response) {
            BaseRsp rsp = (BaseRsp)t;
            // Failure means the response or its result is missing, the result is 0 or below, or
            // the watch id field is null. The toast follows the same detail rules as the head
            // upload, and the text is also logged.
            if (rsp == null || rsp.getResult() == null || rsp.getResult() <= 0 || userId == null) {
                Integer result = rsp != null ? rsp.getResult() : null;
                String msg = rsp != null ? rsp.getErrMsg() : null;
                if (AppState.isWifiOnly()) {
                    showToast(getResources().getString(R.string.set_watch_fail) + "[result="
                            + result + ", msg=" + msg + "]");
                } else if (!CommonUtils2.isNullOrEmpty(msg)) {
                    showToast(getResources().getString(R.string.set_watch_fail) + "[" + msg + "]");
                } else {
                    showToast(R.string.set_watch_fail);
                }
                Logger.logInfo(TAG, getResources().getString(R.string.set_watch_fail) + "[result="
                        + result + ", msg=" + msg + "]");
            } else {
                if (watchInfo != null) {
                    // Copies the accepted values into watchInfo, the record obtained from
                    // WatchManager, so the stored record matches what was sent.
                    watchInfo.setName(infoToSave.getName());
                    watchInfo.setSex(infoToSave.getSex());
                    watchInfo.setAge(infoToSave.getAge());
                    watchInfo.setWatchMobile(infoToSave.getWatchMobile());
                    watchInfo.setStature(infoToSave.getStature());
                    watchInfo.setWeight(infoToSave.getWeight());
                    watchInfo.setStep(infoToSave.getStep());
                }
                showToast(R.string.set_watch_success);
                Logger.logInfo(TAG, "设置手表信息成功！");

                // When the watch is a chat friend whose nickname differs from the new name, the
                // nickname is updated. Pinyin and sort order are refreshed only when the friend
                // has no mark name, and the friend is saved when the chat store exists.
                ChatManager cm = ChatManager.getInstance();
                ChatFriend cf = cm.getFriendByUserId(userId.intValue());
                if (cf != null) {
                    String newName = nameEdit.getText().toString();
                    String oldName = cf.getNicName();
                    if (newName != null && oldName != null && !newName.equals(oldName)) {
                        cf.setNicName(nameEdit.getText().toString());
                        // 拼音更新
                        if (cf.getMarkName() == null || cf.getMarkName().length() == 0) {
                            PinyinUtils.setFriendPinyin(cf);
                            cm.sortAll();
                        }
                        ChatDbManager dbManager = cm.dbManager;
                        if (dbManager.store != null) {
                            dbManager.store.saveFriend(cf);
                        }
                        markName = cf.getShowName();
                    }
                } else {
                    // When the watch is not a chat friend, the phone friend list is requested
                    // again for the signed-in user.
                    Integer myId = UserManager.getInstance().userId;
                    if (myId != null) {
                        int addressVersion = ChatManager.getInstance().getAddressVersion(myId.intValue());
                        WatchChatRequests.getPhoneFriendList(myId.intValue(), addressVersion);
                    }
                }

                // The screen closes only after a successful save; on failure it stays open so the
                // user can try again.
                finish();
            }
            super.onSuccess(rsp, response);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters so that package callbacks stop reaching this activity once it is destroyed.
        PackageListenerRegistry.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.logInfo(TAG, "onSaveInstanceState():watch_userid=" + userId);
        // The watch id is saved under the same key as the intent extra, along with the photo
        // path and crop target.
        outState.putInt("watch_userid", userId);
        outState.putString("take_photo_path", takePhotoSavePath);
        outState.putParcelable("crop_uri", cropUri);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Logs the current watch id, then reads the bundle again through initData.
        Logger.logInfo(TAG, "onRestoreInstanceState():watch_userid=" + userId);
        initData(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Shared restore step; a null bundle, as on a first start, leaves userId, takePhotoSavePath
     * and cropUri unchanged.
     */
    private void initData(Bundle savedInstanceState) {
        // onCreate和onRestoreInstanceState调用
        if (savedInstanceState != null) {
            userId = savedInstanceState.getInt("watch_userid");
            takePhotoSavePath = savedInstanceState.getString("take_photo_path");
            cropUri = savedInstanceState.getParcelable("crop_uri");
        }
        Logger.logInfo(TAG, "initData():watch_userid=" + userId);
    }

    @Override
    public void onBack() {
        // Builds the same comparison record as the finish button, but shows the exit dialog
        // instead of uploading when something changed, and skips the phone-length check. Parse
        // errors, such as non-numeric text, are caught and printed, and the screen stays open.
        try {
            if (watchInfo != null) {
                final String name = nameEdit.getText().toString();
                String phone = phoneEdit.getText().toString();
                final WatchInfoRsp infoToSave = new WatchInfoRsp(watchInfo.getUserId());
                infoToSave.setName(name);
                infoToSave.setWatchMobile(phone);
                if (ageEdit.getText().toString().equals("")) {
                    infoToSave.setAge(0);
                } else {
                    infoToSave.setAge(Integer.valueOf(ageEdit.getText().toString()));
                }
                infoToSave.setSex(Integer.valueOf(sexText.getText().toString()));
                if (heightEdit.getText().toString().equals("")) {
                    infoToSave.setStature(0);
                } else {
                    infoToSave.setStature(Integer.parseInt(heightEdit.getText().toString()));
                }
                if (weightEdit.getText().toString().equals("")) {
                    infoToSave.setWeight(0);
                } else {
                    infoToSave.setWeight(Integer.parseInt(weightEdit.getText().toString()));

                }
                if (stepEdit.getText().toString().equals("")) {
                    infoToSave.setStep(0);
                } else {
                    infoToSave.setStep(Integer.parseInt(stepEdit.getText().toString()));
                }

                if (!isInfoChanged(infoToSave)) {
                    finish();
                } else {
                    showExitDialog();
                }
            } else {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key always shows the exit dialog, without the change check that onBack
        // performs.
        showExitDialog();
    }

    @Override
    public void onClick(View v) {
        // Tapping the head image opens the photo choice dialog; the sex row passes its click to
        // the spinner, so tapping anywhere on the row opens it.
        switch (v.getId()) {
            case R.id.iv_head:// 头像
                showSelectDialog(dialogClickListener);
                break;
            case R.id.ll_sex:// 性别
                sexSpinner.performClick();
                break;
            default:
                break;
        }
    }

    private void showExitDialog() {
        // Builds a new full-screen, focusable popup on each call and shows it centred on the decor
        // view. OK finishes without saving and Cancel only dismisses. Exceptions while building or
        // showing the popup are ignored.
        try {
            LayoutInflater inflater = getLayoutInflater();
            dialogView = inflater.inflate(R.layout.dialog_back, null);
            popupWindow = new PopupWindow(dialogView, ViewGroup.LayoutParams.MATCH_PARENT,
                                          ViewGroup.LayoutParams.MATCH_PARENT, true);
            popupWindow.setOutsideTouchable(false);
            dialogView.setFocusableInTouchMode(true);

            View cancelBtn = dialogView.findViewById(R.id.btn_cancel);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (popupWindow != null && popupWindow.isShowing()) {
                        // Focus is dropped before dismissing so the popup no longer takes input.
                        popupWindow.setFocusable(false);
                        popupWindow.dismiss();
                    }
                }
            });
            View okBtn = dialogView.findViewById(R.id.btn_ok);
            okBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
            if (popupWindow != null && !popupWindow.isShowing()) {
                popupWindow.showAtLocation(getWindow().getDecorView(),
                                           Gravity.CENTER,
                                           0,
                                           0);
                popupWindow.setFocusable(true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 截取照片
     *
     * @param filePath 图片路径
     */
    private void cropPicture(String filePath) {
        // A null path does nothing.
        if (filePath != null) {
            try {
                Intent intent = new Intent();
                // Asks a crop activity for a square 1:1 image scaled to 150 by 150 and written as
                // JPEG; the result comes back under request code 1.
                intent.setAction("com.android.camera.action.CROP");
                String mIMEType = FileUtil.getMimeType(new File(filePath));
                intent.setDataAndType(Uri.fromFile(new File(filePath)), mIMEType);
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("outputX", 150);
                intent.putExtra("outputY", 150);
                intent.putExtra("scale", true);
                intent.putExtra("scaleUpIfNeeded", true);
                // Points at small.jpg in the external storage root, and is assigned before the
                // crop starts so that request code 1 and the saved state both see the current
                // target.
                cropUri = Uri.parse("file:///" + Environment.getExternalStorageDirectory().getPath()
                        + "/small.jpg");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException e) {
                // If no app answers the crop action, picture_cut_err is shown, while cropUri
                // already holds the new target.
                showToast(R.string.picture_cut_err);
            }
        }
    }

    @Override
    public void onPackageReceived(WatchChatNetBaseStruct.BasePackage bp) {
        // Only packages with trade code 2014 are handled, cast to GetFriendsRecv. While waiting,
        // every such reply hides the progress dialog, but only result 1 ends the waiting, so a
        // later reply can still hide it.
        if (bp.mTradeCode == 2014) {
            WatchChatNetBaseStruct.GetFriendsRecv friendsRecv = (WatchChatNetBaseStruct.GetFriendsRecv)bp;
            if (waitingForFriends) {// 避免重复通讯录申请
                if (friendsRecv.result == 1) { // 申请通讯录成功
                    waitingForFriends = false;
                }
                hideProgressDialog();
            }
        }
    }
}
