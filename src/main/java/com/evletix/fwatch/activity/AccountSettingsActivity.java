/*
 * Lets the signed-in user view and change their head image and see their nickname and phone
 * number. Tapping the header image opens a chooser whose click listener starts the camera, starts
 * the gallery picker, or opens the current head image full screen. Camera results (request code 3)
 * and gallery results (request code 0) both feed cropPicture, which asks a crop activity for a
 * square image written to a fixed file. The crop result (request code 1) is decoded, compressed
 * and uploaded, and UploadHeadCallback shows the bitmap only after the server confirms it. List
 * rows are read from UserManager, and onResume rewrites the nickname row so a changed nickname
 * appears on return.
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
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.fwatch.data.SetHeadIconRsp;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.ApiRequests;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.AppState;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.FileUtil;
import com.evletix.fwatch.util.FileUtils;
import com.evletix.fwatch.util.ImageUtils;
import com.evletix.fwatch.util.Logger;
import com.evletix.fwatch.view.HeadImageOptions;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 账号设置处理Activity
 */
public class AccountSettingsActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = AccountSettingsActivity.class.getName();
    private ImageView headImageView;
    private ListView listView;
    /**
     * Row values in display order: index 0 is the nickname and index 1 the phone number, matching
     * itemTitleIds index for index.
     */
    private List<String> titles;
    /**
     * Row labels; SettingsAdapter indexes this array by row position, so it must keep the same
     * length and order as titles.
     */
    private final int[] itemTitleIds = { R.string.nick_name, R.string.phone_number };
    private SettingsAdapter settingsAdapter;
    /**
     * Where cropPicture told the crop activity to write its output; it is read back when request
     * code 1 returns.
     */
    private Uri cropUri;
    /**
     * File the camera was told to write to; kept for the request code 3 result and saved across
     * recreation in onSaveInstanceState.
     */
    private String photoPath;

    /** 头像选择对话框的点击处理 */
    View.OnClickListener dialogClickListener = new View.OnClickListener() {

        @Override
        public final void onClick(View v) {

            // Each branch closes the chooser after acting; the camera and gallery branches
            // continue in onActivityResult.
            switch (v.getId()) {
                case R.id.tv_photo:
                    Intent phontIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // 如果SD卡的相片根目录不存在的话创建目录
                    File destDir = new File(AppState.photoDir);
                    // mkdirs also creates missing parent directories, so the target folder exists
                    // before its path is handed to the camera.
                    if (!destDir.exists()) {
                        destDir.mkdirs();
                    }

                    new DateFormat();
                    // The file name is built from the current time, so each shot gets its own file
                    // under AppState.photoDir; the hh pattern gives the 12-hour clock hour.
                    photoPath = AppState.photoDir + DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
                    phontIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
                    // Request code 3 routes the result to the camera branch of onActivityResult.
                    startActivityForResult(phontIntent, 3);
                    hideSelectDialog();
                    break;

                case R.id.tv_picture:
                    pickPicture();
                    hideSelectDialog();
                    break;

                case R.id.tv_image_detail:
                    Intent intent = new Intent(AccountSettingsActivity.this, ImagePagerActivity.class);
                    ArrayList<String> list = new ArrayList<String>();
                    String headUrl = UserManager.getInstance().headUrl;

                    // ImagePagerActivity receives a one-element list under image_urls; with no
                    // head URL stored there is nothing to show, so only a toast appears.
                    if (!CommonUtils2.isNullOrEmpty(headUrl)) {
                        list.add(headUrl);
                        intent.putExtra("image_urls", list);
                        startActivity(intent);
                    } else {
                        showToast(R.string.no_head_image);
                    }
                    hideSelectDialog();
                    break;

                default:
                    break;
            }
        }

    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app may run long enough for this activity to be destroyed; saving photoPath
        // lets the recreated instance still find the shot.
        outState.putString("photoPath", photoPath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored first so a pending camera result (request code 3) crops the right file.
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString("photoPath");
        }
        setTitleBar(R.string.account_setting);
        LayoutInflater inflater = LayoutInflater.from(this);
        View headerView = inflater.inflate(R.layout.list_header_account_settings, null);
        headImageView = (ImageView) headerView.findViewById(R.id.iv_head);
        headImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                showSelectDialog(dialogClickListener);
            }
        });

        String headUrl = UserManager.getInstance().headUrl;
        if (!CommonUtils2.isNullOrEmpty(headUrl)) {
            ImageLoader.getInstance().displayImage(headUrl, headImageView, HeadImageOptions.getDefaultOptions());
        }

        listView = (ListView) findViewById(R.id.lv_account_settings);
        // The header is added before setAdapter and marked not selectable, so it scrolls with the
        // rows but does not take item clicks itself.
        listView.addHeaderView(headerView, null, false);
        listView.setOnItemClickListener(this);
        listView.setHeaderDividersEnabled(false);// 不显示分割线
        // Values are copied from UserManager once here; only the nickname is refreshed later, in
        // onResume.
        titles = new ArrayList<String>();
        titles.add(UserManager.getInstance().nickname);
        titles.add(UserManager.getInstance().mobile);
        settingsAdapter = new SettingsAdapter();
        listView.setAdapter(settingsAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions count the header view, so position 0 is the header and position 1 is the first
        // adapter row, the nickname.
        switch (position) {
            case 0:
                pickPicture();
                break;

            case 1:
                startActivity(new Intent(this, AlterNicknameActivity.class));
                break;
        }
    }

    /**
     * 选择图片
     */
    private void pickPicture() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setType("image/*");
            // Request code 0 sends the chosen image URI to the gallery branch of onActivityResult.
            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            // 未找到图片查看器
            showToast(R.string.find_no_photo);
        }  catch (Exception e){
            // 未找到图片查看器
            showToast(R.string.find_no_photo2);
        }
    }
    
    /**
     * 切割选择的图片
     * 
     * @param imgPath 待切的图片地址
     */
    private void cropPicture(String imgPath) {
        // A null path does nothing: no crop starts and no message is shown.
        if (imgPath != null) {
            try {
                Intent intent = new Intent();
                intent.setAction("com.android.camera.action.CROP");
                String imgType = FileUtil.getMimeType(new File(imgPath));
                intent.setDataAndType(Uri.fromFile(new File(imgPath)), imgType);
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", 1);// aspectX aspectY 是宽高的比例
                intent.putExtra("aspectY", 1);
                intent.putExtra("outputX", 150);// outputX outputY 是裁剪图片宽高
                intent.putExtra("outputY", 150);
                intent.putExtra("scale", true);// 是否保持比例
                intent.putExtra("scaleUpIfNeeded", true);
                // 返回裁剪后的图片uri
                cropUri = Uri.parse("file:///" + Environment.getExternalStorageDirectory().getPath() + "/small.jpg");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                // Request code 1 leads to decoding the file at cropUri and uploading it.
                startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException e) {
                // 图片裁切错误
                showToast(R.string.picture_cut_err);
            }
        }
    }

    /**
     * 上传头像的回调
     */
    private final class UploadHeadCallback extends AccountErrorListener {

        /**
         * The cropped image, held until the server confirms so the header image only changes after
         * a successful upload.
         */
        private Bitmap bitmap;

        public UploadHeadCallback(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public final void onStart(AbstractRequest request) {
            showProgressDialog();
            super.onStart(request);
        }

        @Override
        public final void onEnd(Response response) {
            hideProgressDialog();
            // A connection that did not succeed shows the upload-failure toast; a successful one
            // is only logged here, with the outcome handled in onSuccess.
            if (response.isConnectSuccess()) {
                Logger.logInfo(TAG, "uploadHead.onEnd():" + response.toString());
            } else {
                showToast(R.string.upload_fail);
            }
            super.onEnd(response);
        }

        
        @Override
        public final void onSuccess(Object rawRsp, Response res) {
            SetHeadIconRsp rsp = (SetHeadIconRsp) rawRsp;            
            hideProgressDialog();
            // A positive result code counts as success, and then both the stored head URL and the
            // visible image change; anything else, including a null response, gets the
            // parse-failure toast.
            if (rsp != null && rsp.getResult() > 0) {
                String headUrl = rsp.getHeadUrl();
                UserManager.getInstance().headUrl = headUrl;
                headImageView.setImageBitmap(bitmap);
                showToast(R.string.upload_success);
            } else {
                showToast(R.string.parse_fail);
            }
            // Each override does its own UI work first and then hands the event on to
            // AccountErrorListener.
            super.onSuccess(rsp, res);
        }

        @Override
        public final void onFailure(HttpException e, Response res) {
            hideProgressDialog();
            showToast(R.string.upload_fail);
            super.onFailure(e, res);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_account_settings;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 选择相片型步骤
        if (0 == requestCode) {
            // A cancelled pick does nothing; an OK result with no data, or a URI that FileUtils
            // cannot turn into a path, leaves the path empty and shows the not-found toast.
            if (Activity.RESULT_OK == resultCode) {
                String path = "";
                if (data != null) {
                    path = FileUtils.getPathFromUri(this, data.getData());
                }
                if (!TextUtils.isEmpty(path)) {
                    cropPicture(path);
                } else {
                    showToast(R.string.find_no_file);
                }
            }
        } // 裁切照片步骤
        else if (1 == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                InputStream inputStream = null;
                try {
                    // Reads the file the crop activity wrote; a null bitmap after compression is
                    // reported with the same toast as any exception in this block.
                    inputStream = getContentResolver().openInputStream(cropUri);
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    bitmap = ImageUtils.compressBitmap(bitmap);
                    if (bitmap == null) {
                        showToast(R.string.picture_parse_err);
                    } else {
                        // 上传切割好的图片到服务器
                        Integer myUserId = UserManager.getInstance().userId;
                        // The current user id is passed for both user arguments, and the callback
                        // keeps the bitmap for display once the server confirms.
                        ApiRequests.sendSetHeadIconRequest(myUserId, myUserId, "0", bitmap, new UploadHeadCallback(bitmap));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(R.string.picture_parse_err);
                } finally {
                    // The stream is closed whether or not an exception occurred above.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }// 手机拍照步骤
        else if (3 == requestCode && Activity.RESULT_OK == resultCode) {
            // The camera wrote its file to external storage, so without storage mounted there is
            // nothing to crop and the method returns early.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                showToast(R.string.invalidSD);
                return;
            }
            cropPicture(photoPath);
        }
        // Reached for every request code except the early return for unmounted storage.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 设置列表adapter
     */
    private final class SettingsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Guards against titles not yet being built.
            return titles == null ? 0 : titles.size();
        }

        @Override
        public Object getItem(int position) {
            return titles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SettingViewHolder holder = null;
            View view = convertView;
            // Row views are inflated once and their children cached in a SettingViewHolder stored
            // as the view's tag; recycled views reuse that holder.
            if (view == null) {
                view = LayoutInflater.from(AccountSettingsActivity.this).inflate(R.layout.listitem_account_setting,
                        null);
                holder = new SettingViewHolder();
                holder.titleView = (TextView) view.findViewById(R.id.iv_icon);
                holder.valueView = (TextView) view.findViewById(R.id.iv_value);
                holder.arrowView = (ImageView) view.findViewById(R.id.iv_list_go);
                view.setTag(holder);
            } else {
                holder = (SettingViewHolder) view.getTag();
            }
            // Label and value come from the two parallel arrays at the same position; only the
            // nickname row shows the arrow.
            holder.titleView.setText(itemTitleIds[position]);
            holder.valueView.setText(titles.get(position));
            if (itemTitleIds[position] == R.string.nick_name) {
                holder.arrowView.setVisibility(View.VISIBLE);
            } else {
                holder.arrowView.setVisibility(View.GONE);
            }
            return view;
        }
    }

    /**
     * 列表名称类
     */
    private final class SettingViewHolder {
        TextView titleView;
        TextView valueView;
        ImageView arrowView;
    }

    /**
     * 当昵称修改后取得昵称进行刷新
     */
    @Override
    protected void onResume() {
        String nickname = UserManager.getInstance().nickname;
        // onResume runs after onCreate, so titles already holds both entries; replacing index 0
        // picks up a nickname changed while this screen was in the background.
        titles.remove(0);
        titles.add(0, nickname);
        settingsAdapter.notifyDataSetChanged();
        super.onResume();
    }
}
