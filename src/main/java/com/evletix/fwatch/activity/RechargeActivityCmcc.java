/*
 * Recharge screen for the CMCC pay type. It reuses the base's charge-list request with
 * PAY_TYPE_CMCC and shows the charges in CmccRechargeAdapter. Tapping a charge posts an encrypted
 * CmccPayReq; on success, the returned pay_url opens in RechargeActivityCmccWeb. A banner chosen
 * from bannerIds opens readUrl in MiguActivity once the charge-list response has supplied it.
 * setBottomVisible also swaps the intro section and the not-supported text.
 */
package com.evletix.fwatch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.adapter.CmccRechargeAdapter;
import com.evletix.fwatch.data.Charge;
import com.evletix.fwatch.data.api.CmccPayReq;
import com.evletix.fwatch.data.api.CmccPayRsp;
import com.evletix.fwatch.data.api.GetRechargeReq;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.SessionKeyJsonBody;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.LiteHttpHolder;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.ServerConfig;
import com.evletix.player.util.ToastUtil;

public class RechargeActivityCmcc extends RechargeActivityBase {

    private ImageView adView;
    private View introLayout, notSupportedView;
    private int[] bannerIds = new int[] {R.drawable.banner_cmcc, R.drawable.banner_cmcc1};
    @Override
    protected void initViews() {
        super.initViews();

        // 计费列表
        adapter = new CmccRechargeAdapter(this, charges);

        chargeGrid.setAdapter(adapter);
        introLayout = findViewById(R.id.ll_cm_introduce);
        notSupportedView = findViewById(R.id.tv_notsuport);
        adView = (ImageView) findViewById(R.id.slide_view_ad);
        // The banner view is optional in the layout. When it is missing, no banner or link is set
        // up.
        if (adView != null) {
            long currentTime = System.currentTimeMillis();
            // Picks a banner from the current milliseconds modulo the array length. With two
            // banners, an even millisecond value shows index 0 and an odd one shows index 1.
            int realIndex = (int) (currentTime % bannerIds.length);
            adView.setImageResource(bannerIds[realIndex]);
            adView.setVisibility(View.VISIBLE);
            adView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // readUrl is null until the charge-list response provides it, so earlier taps
                    // do nothing.
                    if (readUrl != null) {
                        Intent intent = new Intent();
                        intent.putExtra("migu_url", readUrl);
                        intent.setClass(RechargeActivityCmcc.this, MiguActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }
        chargeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                Charge charge = charges.get(arg2);

                UserManager manager = UserManager.getInstance();
                String mobile = manager.mobile;
                Integer userId = manager.userId;

                // Stays open until onSuccess or onFailure hides it.
                showProgressDialog();
                AccountErrorListener errorListener = new AccountErrorListener() {
                    @Override
                    public void onSuccess(Object o, Response res) {
                        CmccPayRsp t = (CmccPayRsp) o;
                        super.onSuccess(t, res);

                        hideProgressDialog();
                        if (t != null) {
                            // Only a positive result opens the payment page. Its pay_url is passed
                            // under the "url" extra that RechargeActivityCmccWeb reads.
                            if (t.getResult() != null && t.getResult().intValue() > 0) {
                                Intent intent = new Intent(RechargeActivityCmcc.this, RechargeActivityCmccWeb.class);
                                intent.putExtra("url", t.getPay_url());
                                startActivity(intent);
                            } else {
                                ToastUtil.show(RechargeActivityCmcc.this, t.getErrMsg());
                            }

                        } else {
                            showToast(Integer.valueOf(R.string.get_data_fail));
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, Response res) {
                        super.onFailure(e, res);
                        showToast(Integer.valueOf(R.string.get_data_netfail));
                        hideProgressDialog();
                    }
                };

                // Only the selected charge's id is sent. The server decides the amount.
                Integer recharge_id = charge.getRecharge_id();
                String token = UserManager.getInstance().token;
                String password = UserManager.getInstance().password;

                CmccPayReq reqData = new CmccPayReq(mobile, userId, token, password, recharge_id);
                String url = ServerConfig.cmccPayUrl;
                TypedJsonRequest<CmccPayRsp> request = new TypedJsonRequest<CmccPayRsp>(url, CmccPayRsp.class)
                        .setMethod(HttpMethods.Post)
                        .setHeaders(AesUtil.buildEncryptHeaders())
                            .setHttpBody(new SessionKeyJsonBody(reqData)).setHttpListener(errorListener);
                LiteHttpHolder.getClient().executeAsync(request);
            }
        });
    }

    @Override
    protected void setBottomVisible(boolean visible) {
        super.setBottomVisible(visible);
        if (visible) {
            // A non-empty charge list shows the intro. An empty one shows the not-supported text
            // instead.
            introLayout.setVisibility(View.VISIBLE);
            notSupportedView.setVisibility(View.GONE);
        } else {
            introLayout.setVisibility(View.GONE);
            notSupportedView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_recharge_cmcc;
    }

    @Override
    protected int getTitleRes() {
        return R.string.title_cmweb;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getPayType() {
        // Makes the base class request the CMCC charge list.
        return GetRechargeReq.PAY_TYPE_CMCC;
    }

}
