/*
 * Lets the user choose a praise amount for a habit task, either a preset 10, 20 or 30 or a custom
 * value typed into a dialog, and enter a reward text. It then submits both through HabitRequests
 * for the watch user id taken from the "watch_userid" intent extra. The chosen amount is held as
 * text in praiseValue and is parsed to an int only when the OK button sends the request. On a
 * positive server result the activity returns result code 2 and finishes, and the watch user id is
 * carried across recreation through the saved bundle.
 */
package com.evletix.fwatch.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.data.api.HabitSetTaskRsp;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.HabitRequests;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.Logger;
import com.evletix.fwatch.view.InputFilterWatcher;
import com.evletix.fwatch.view.LengthLimitWatcher;

public class AddTaskActivity extends BaseActivity implements View.OnClickListener {

    static final String TAG = AddTaskActivity.class.getSimpleName();

    private Integer userId;
    private EditText rewardEdit;
    RadioButton rbOne;
    private RadioButton rbTwo;
    private RadioButton rbThree;
    RadioButton rbDefault;
    private Button okButton;
    private String rewardText;
    Dialog dialog;
    /**
     * Praise amount as digit text; it starts at "10" to match the first preset, and onClick parses
     * it with Integer.parseInt when sending.
     */
    String praiseValue = "10";

    /**
     * Sets userId from the bundle only when one is given, keeping the current value for a null
     * bundle.
     */
    private void initData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            userId = savedInstanceState.getInt("watch_userid");
        }
        Logger.logInfo(TAG, "initData():watch_userid=" + userId);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_task;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_ok:
                // Whitespace is trimmed, so a reward made only of spaces counts as empty and is
                // rejected with a toast before any request is made.
                rewardText = rewardEdit.getText().toString().trim();
                if (CommonUtils2.isNullOrEmpty(rewardText)) {
                    showToast(Integer.valueOf(R.string.task_reward_warn));
                    return;
                }
                HabitRequests.sendHabitSetTaskRequest(Integer.valueOf(Integer.parseInt(praiseValue)), rewardText, userId, new AccountErrorListener() {

                    @Override
                    public final void onStart(AbstractRequest request) {
                        super.onStart(request);
                        showProgressDialog();
                    }

                    @Override
                    public final void onSuccess(Object object, Response response) {
                        HabitSetTaskRsp rsp = (HabitSetTaskRsp) object;
                        super.onSuccess(rsp, response);
                        Logger.logInfo(TAG, "success");
                        hideProgressDialog();
                        // Only a non-null response with a positive result counts as success; a
                        // null response does nothing beyond hiding the dialog.
                        if (rsp != null && rsp.getResult() > 0) {
                            showToast(Integer.valueOf(R.string.add_task_success));
                            Intent intent = new Intent();
                            // Result code 2 is what the caller sees on success; no data is put in
                            // the Intent.
                            setResult(2, intent);
                            finish();
                        } else if (rsp != null) {
                            showToast(rsp.getErrMsg());
                        }
                    }

                    @Override
                    public final void onFailure(HttpException e, Response response) {
                        super.onFailure(e, response);
                        Logger.logInfo(TAG, "fail");
                        hideProgressDialog();
                        showToast(Integer.valueOf(R.string.add_task_fail));
                    }

                    @Override
                    public final void onEnd(Response response) {
                        super.onEnd(response);
                        hideProgressDialog();
                    }
                });
                break;
            // Each preset click checks its own button and sets the matching amount; if rbDefault
            // loses its check as a result, its listener restores the default label.
            case R.id.rb_1:
                rbOne.setChecked(true);
                praiseValue = "10";
                break;
            case R.id.rb_2:
                rbTwo.setChecked(true);
                praiseValue = "20";
                break;
            case R.id.rb_3:
                rbThree.setChecked(true);
                praiseValue = "30";
                break;
            case R.id.rb_default:
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_set_praise, null);
                Button confirmButton = (Button) dialogView.findViewById(R.id.btn_ok);
                Button cancelButton = (Button) dialogView.findViewById(R.id.btn_cancel);
                final EditText praiseEdit = (EditText) dialogView.findViewById(R.id.et_dialog);
                // AlertDialog builds its window content during show(), so the custom view is set
                // afterwards.
                dialog = new AlertDialog.Builder(this).create();
                dialog.show();
                // Not cancelable, so only the dialog's two buttons can close it.
                dialog.setCancelable(false);
                // Clearing these window flags lets the EditText inside the AlertDialog take focus
                // and receive the soft keyboard, which the next line asks to show.
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.setContentView(dialogView);
                cancelButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public final void onClick(View arg0) {
                        dialog.dismiss();
                        // Cancelling returns to the first preset by simulating a click, which runs
                        // onClick and resets praiseValue to "10".
                        rbOne.performClick();
                    }
                });
                confirmButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public final void onClick(View arg0) {
                        String praiseText = praiseEdit.getText().toString().trim();
                        // Empty or unparsable text leaves praiseCount at 0, so the check below
                        // accepts only text that parses to a non-zero int; this also keeps the
                        // later Integer.parseInt on praiseValue from failing.
                        int praiseCount = 0;
                        try {
                            praiseCount = Integer.parseInt(praiseText);
                        } catch (NumberFormatException e) {
                            praiseCount = 0;
                        }
                        if (!praiseText.equals("")
                                && praiseCount != 0) {
                            praiseValue = praiseText;
                            rbDefault.setChecked(true);
                            // The custom amount is shown as rbDefault's label while it stays
                            // checked.
                            rbDefault.setText(praiseValue);
                            dialog.dismiss();
                        } else {
                            showToast(Integer.valueOf(R.string.praise_count_tip));
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // When an intent is present, its extra (default 0) overrides any value restored by
            // initData.
            userId = intent.getIntExtra("watch_userid", 0);
        }
        setTitleBar(R.string.add_task);
        rewardEdit = (EditText) findViewById(R.id.et_reward);
        // The reward field's input goes through a LengthLimitWatcher built from an
        // InputFilterWatcher on the same field and the reward length limit read from resources.
        rewardEdit.addTextChangedListener(new LengthLimitWatcher(rewardEdit, new InputFilterWatcher(rewardEdit, null, 255),
                getResources().getInteger(R.integer.task_reward_limit)));
        rbOne = (RadioButton) findViewById(R.id.rb_1);
        rbTwo = (RadioButton) findViewById(R.id.rb_2);
        rbThree = (RadioButton) findViewById(R.id.rb_3);
        rbDefault = (RadioButton) findViewById(R.id.rb_default);
        okButton = (Button) findViewById(R.id.bt_ok);
        okButton.getPaint().setFakeBoldText(true);
        rbOne.setOnClickListener(this);
        rbTwo.setOnClickListener(this);
        rbThree.setOnClickListener(this);
        okButton.setOnClickListener(this);
        rbDefault.setOnClickListener(this);
        // Restores rbDefault's default label whenever it is unchecked, so a custom number shows
        // only while that button is selected.
        rbDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    rbDefault.setText(R.string.task_praise_default);
                }
            }
        });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Logger.logInfo(TAG, "onRestoreInstanceState():watch_userid=" + userId);
        // Reads the id from the bundle again before the superclass restores view state.
        initData(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.logInfo(TAG, "onSaveInstanceState():watch_userid=" + userId);
        // The key must match the one read in initData and passed by the caller.
        outState.putInt("watch_userid", userId);
        super.onSaveInstanceState(outState);
    }
}
