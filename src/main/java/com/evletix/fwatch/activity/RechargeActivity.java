/*
 * Recharge screen built on RechargeActivityBase. It fills the charge grid with RechargeAdapter,
 * and a tap on a grid item starts RechargeUtils.recharge for that charge. The first time the
 * window gains focus, it may open RechargeDialogActivity, depending on the user's login state and
 * the time since the dialog was last shown.
 */
package com.evletix.fwatch.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.evletix.fwatch.adapter.RechargeAdapter;
import com.evletix.fwatch.data.Charge;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.PrefsHelper;

public class RechargeActivity extends RechargeActivityBase {

    /**
     * Makes the focus check in onWindowFocusChanged run once per activity instance. Without it,
     * every refocus would re-evaluate and could reopen the dialog.
     */
    private boolean firstFocusPending = true;

    @Override
    protected void initViews() {
        super.initViews();

        // 计费列表
        adapter = new RechargeAdapter(this , charges);
        chargeGrid.setAdapter(adapter);
        chargeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                Charge charge = charges.get(arg2);
                RechargeUtils.recharge(RechargeActivity.this, charge);
            }
        });

		// This runs after super.initViews(), so it replaces whatever visibility the base set from
		// isUnsupportedNumber.
		payButtonLayout.setVisibility(View.GONE);
		payButtonLayout.setOnClickListener(new View.OnClickListener() {

            @Override
			public void onClick(View v) {
				Intent intent = new Intent(RechargeActivity.this, RechargeActivityCmcc.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_recharge;
    }

    @Override
    protected int getTitleRes() {
        return R.string.title_recharge;
    }

    @Override
    protected boolean isUnsupportedNumber() {
        // Returns true for a null mobile, or for one matching neither pattern. Both patterns
        // accept only 11-digit numbers starting with 1, each with its own set of prefixes. For
        // example, "13012345678" matches the first pattern, so this returns false.
        final String mobile = UserManager.getInstance().mobile;
        if (mobile == null) {
            return true;
        } else {
            return !(mobile.matches("^1(3[0-2]|5[256]|8[56])\\d{8}$") || mobile
                    .matches("^1((33|53|8[09])[0-9]|349)\\d{7}$"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, not only on the first one.
        RechargeUtils.initSdk(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && firstFocusPending) {
            firstFocusPending = false;
            UserManager manager = UserManager.getInstance();
            // Both times are in seconds, so payTime is read as an interval in seconds.
            long currentTime = System.currentTimeMillis() / 1000;
            long lastTime = PrefsHelper.getPrefs(this).getLong("payTimeCharge");

            // firstLogin and payTime are boxed values, so each is null-checked before being
            // unboxed.
            if (manager.firstLogin != null && manager.firstLogin) {
                if (manager.payTime != null) {
                    // A payTime of 0 shows the dialog on every new instance. Otherwise it is
                    // throttled: with lastTime 1000, currentTime 5000 and payTime 3600, the
                    // difference of 4000 is greater than 3600, so the dialog opens.
                    if ((manager.payTime == 0)
                            || (currentTime - lastTime > manager.payTime)) {
                        // The time is stored before the dialog starts, so the next interval is
                        // counted from this display.
                        PrefsHelper.getPrefs(this).putLong("payTimeCharge", currentTime);
                        Intent intent = new Intent(this, RechargeDialogActivity.class);
                        intent.putExtra("paySource", UserManager.getInstance().paySource);
                        intent.putExtra("payDest", UserManager.getInstance().payDest);
                        this.startActivity(intent);
                    }
                }
            }
        }
    }

}
