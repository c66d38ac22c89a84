/*
 * Shared base for the recharge screens. It sets up the title bar with a consume-record button, the
 * balance and phone views, and the charge grid, then posts an encrypted request for the charge
 * list. Subclasses customise it through initViews, getTitleRes, isUnsupportedNumber, getPayType
 * and setBottomVisible. The base never creates adapter, so a subclass must assign it in initViews
 * before the response arrives. The response fills charges in place, keeps readUrl, and toggles the
 * bottom area.
 */
package com.evletix.fwatch.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.data.Charge;
import com.evletix.fwatch.data.api.GetRechargeReq;
import com.evletix.fwatch.data.api.GetRechargeRsp;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.SessionKeyJsonBody;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.LiteHttpHolder;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.ServerConfig;

import java.util.ArrayList;

public class RechargeActivityBase extends BaseActivity  {

    private View bottomLayout;
    /**
     * Set by subclasses in initViews. It is notified after charges changes.
     */
    protected BaseAdapter adapter;
    private TextView balanceView;
    protected GridView chargeGrid;
    /**
     * Owned by this class and shared by reference with the subclass adapters. It is only ever
     * cleared and refilled, never replaced.
     */
    protected ArrayList<Charge> charges = new ArrayList<Charge>();
    protected View payButtonLayout;
    /**
     * Set from the charge-list response when the server sends one. It stays null until then.
     */
    protected String readUrl;

    protected void initViews() {
        // 标题栏
        ImageButton historyButton = (ImageButton) setTitleBar(getTitleRes()).addRightView(R.layout.layout_btn_icon)
                .findViewById(R.id.btn_icon);
        historyButton.setImageResource(R.drawable.consume_record);
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RechargeActivityBase.this, ConsumeRecordActivity.class);
                startActivity(intent);
            }

        });

        UserManager manager = UserManager.getInstance();
        balanceView = (TextView) findViewById(R.id.tv_balance);
        // Shows the cached sessionFlag value as the balance. onResume writes it again and then
        // queries a fresh balance.
        balanceView.setText(String.valueOf(manager.sessionFlag));
        ((TextView) findViewById(R.id.userPhone)).setText(manager.mobile);

        // 计费列表
        chargeGrid = (GridView) findViewById(R.id.gv_charge);
        // A transparent selector removes the default grid item highlight.
        chargeGrid.setSelector(new ColorDrawable(0));

        bottomLayout = findViewById(R.id.ll_charge_bottom);
        payButtonLayout = findViewById(R.id.rl_charge_btn);

        // Overridable hook. The base version returns false, so the pay button keeps its layout
        // visibility.
        if (isUnsupportedNumber()) {
            payButtonLayout.setVisibility(View.VISIBLE);
        }
    }

    protected void setBottomVisible(boolean visible){
        if (visible) {
            bottomLayout.setVisibility(View.VISIBLE);
        } else {
            bottomLayout.setVisibility(View.GONE);
        }
    }

    protected int getTitleRes() {
        return 0;
    };

    protected boolean isUnsupportedNumber() {
        return false;
    };

    protected int getPayType() {
        return GetRechargeReq.PAY_TYPE_DEFAULT;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews runs before the request is sent, so adapter and the views used in the listener
        // exist by the time a response arrives.
        initViews();
        // 获取计费列表
        String mobile = UserManager.getInstance().mobile;
        Integer userId = UserManager.getInstance().userId;
        Integer payType = getPayType();

        AccountErrorListener httpListener = new AccountErrorListener() {

            @Override
            public void onStart(AbstractRequest request) {
                super.onStart(request);
            }

            @Override
            public void onSuccess(Object o, Response res) {
                GetRechargeRsp t = (GetRechargeRsp) o;
                if (t != null) {
                    // Only a positive result counts as success. A null or non-positive result
                    // shows the server's error message instead.
                    if (null != t.getResult() && t.getResult().intValue() > 0) {
                        ArrayList<Charge> reCharges = t.getReCharges();
                        // 获取
                        if (t.getRead_url() != null) {
                            readUrl = t.getRead_url();
                        }
                        // An empty or missing list hides the bottom area, and the old charges are
                        // left as they are.
                        if ((null != reCharges) && (reCharges.size() > 0)) {
                            setBottomVisible(true);
                            charges.clear();
                            charges.addAll(reCharges);
                            adapter.notifyDataSetChanged();
                        } else {
                            setBottomVisible(false);
                        }

                    } else {
                        showToast(t.getErrMsg());
                    }

                } else {
                    showToast(Integer.valueOf(R.string.get_data_fail));
                }

                super.onSuccess(t, res);
            }

            @Override
            public void onFailure(HttpException e, Response res) {
                showToast(Integer.valueOf(R.string.get_data_netfail));

                super.onFailure(e, res);
            }

            @Override
            public void onEnd(Response res) {
                super.onEnd(res);
            }
        };

        String token = UserManager.getInstance().token;
        String password = UserManager.getInstance().password;

        GetRechargeReq reqData = new GetRechargeReq(mobile, userId, token, password, payType);
        String param = ServerConfig.getRechargeUrl;
        TypedJsonRequest<GetRechargeRsp> request = new TypedJsonRequest<GetRechargeRsp>(param, GetRechargeRsp.class)
                .setMethod(HttpMethods.Post)
                    .setHeaders(AesUtil.buildEncryptHeaders())
                    .setHttpBody(new SessionKeyJsonBody(reqData))
                    .setHttpListener(httpListener);
        // Asynchronous. Its listener updates the views when the response arrives.
        LiteHttpHolder.getClient().executeAsync(request);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (balanceView != null) {
            balanceView.setText(String.valueOf(UserManager.getInstance().sessionFlag));
            // Hands the view to RechargeUtils to update after the cached value has been shown.
            RechargeUtils.queryBalance(balanceView);
        }
    }
}
