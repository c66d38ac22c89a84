/*
 * Lets the signed-in user change their nickname. onCreate adds a save button to the title bar,
 * limits the length of the input and fills it with the stored nickname. Saving a non-empty
 * nickname sends an encrypted POST with the user's mobile, id, token, nickname and its pinyin
 * initials. NicknameCallback disables the button and shows progress while the request runs. On
 * success it stores the new nickname locally and closes the screen; otherwise it re-enables the
 * button so the user can retry.
 */
package com.evletix.fwatch.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.data.api.BaseRsp;
import com.evletix.fwatch.data.api.UpdateNicknameReq;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.SessionKeyJsonBody;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.LiteHttpHolder;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.PinyinUtils;
import com.evletix.fwatch.util.ServerConfig;
import com.evletix.fwatch.view.InputFilterWatcher;
import com.evletix.fwatch.view.LengthLimitWatcher;

public class AlterNicknameActivity extends BaseActivity {

    protected static final String LOG_TAG = AlterNicknameActivity.class
            .getName();

    private TextView saveButton;
    private String originalNickname;

    EditText nicknameInput;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_alter_nickname;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // addRightView returns the inflated layout, and the save button is found inside that view.
        View view = setTitleBar(R.string.change_nickname)
                .addRightView(R.layout.layout_btn_text);
        saveButton = (TextView) view.findViewById(R.id.btn_text);
        saveButton.setText(R.string.save);

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String nickname = nicknameInput.getText().toString();

                // Only an empty string is rejected, so a nickname of only spaces is still sent.
                if (TextUtils.isEmpty(nickname)) {
                    showToast(R.string.nickname_null_tip);
                } else {
                    // 更新昵称
                    String mobile = UserManager.getInstance().mobile;
                    Integer appuserid = UserManager.getInstance().userId;
                    // The callback keeps the nickname that was sent, so later edits to the input
                    // are not what gets stored on success.
                    NicknameCallback jsonHandler = new NicknameCallback(
                            nickname);

                    // 更新昵称同时，更新昵称首字母
                    String token = UserManager.getInstance().token;
                    // The initials come from the same text that is sent, so the server gets both
                    // values together in one request.
                    String nicknamePinyin = PinyinUtils.getPinyinInitial(nickname);

                    {
                    	 LiteHttpHolder.getClient().
                         executeAsync(new TypedJsonRequest<>(ServerConfig.updateAppNicknameUrl,BaseRsp.class).setMethod(HttpMethods.Post).setHeaders(AesUtil.buildEncryptHeaders()).setHttpBody(new SessionKeyJsonBody(new UpdateNicknameReq(mobile, appuserid,token,nickname,nicknamePinyin))).setHttpListener(jsonHandler));
                    }
                }
            }
        });

        nicknameInput = (EditText) findViewById(R.id.et_nickname);
        // LengthLimitWatcher enforces the nick_name_limit integer resource on each change and also
        // uses this filter watcher.
        InputFilterWatcher filterWatcher = new InputFilterWatcher(nicknameInput, null, 255);
        nicknameInput.addTextChangedListener(new LengthLimitWatcher(
                nicknameInput,filterWatcher, getResources().getInteger(R.integer.nick_name_limit)));

        originalNickname = UserManager.getInstance().nickname;
        nicknameInput.setText(originalNickname);
    }

    private final class NicknameCallback extends AccountErrorListener {

        private String nickname;

        public NicknameCallback(String nickname) {
            this.nickname = nickname;
        }

        @Override
        public void onFailure(HttpException e, Response res) {
            // Hides progress and re-enables the button so the user can try again after a network
            // error.
            hideProgressDialog();
            showToast(R.string.error_network);
            saveButton.setEnabled(true);
            super.onFailure(e, res);
        }

        @Override
        public void onStart(AbstractRequest request) {
            // The button is disabled before the request starts, which blocks a second submit while
            // this one is in flight.
            saveButton.setEnabled(false);
            showProgressDialog();
            super.onStart(request);
        }

        @Override
        public void onSuccess(Object t, Response res) {
        	BaseRsp result = (BaseRsp)t;
            hideProgressDialog();
            // Only a result above zero counts as success; a null body or a result of zero or less
            // is treated as failure.
            if (result != null && result.getResult() > 0) {
                // 更新当前用户的昵称并保存到本地
                UserManager.getInstance().nickname = nickname;

                // Saving keeps the new nickname after restarts instead of only in the in-memory
                // session.
                UserManager.getInstance().save();
                showToast(R.string.change_nickname_success);
                finish();
            } else {
                showToast(R.string.change_nickname_fail);
                saveButton.setEnabled(true);
            }
            // The base listener runs after this screen's own handling on both the success path and
            // the failure path.
            super.onSuccess(result, res);
        }
    };
}
