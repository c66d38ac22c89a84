/*
 * Recharge prompt that turns the paySource and payDest extras into a Charge. It shows the price
 * and the bonus amount, and starts RechargeUtils.recharge with that charge when the button is
 * tapped. The close button just finishes the activity.
 */
package com.evletix.fwatch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletix.fwatch.data.Charge;
import com.evletix.fwatch.rs.R;

public class RechargeDialogActivity extends BaseActivity {
    private TextView priceText;
    private TextView bonusText;

    Charge charge;

    private ImageView closeButton;
    private TextView rechargeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recharge_dialog);
        Intent intent = getIntent();

        // Both extras default to 0 when missing, which shows 0 and 0.
        int paySource = intent.getIntExtra("paySource", 0);
        int payDest = intent.getIntExtra("payDest", 0);

        charge = new Charge();
        charge.setType(1);
        // paySource is the price and payDest is the recharge total. Both are in units that the
        // display divides by 100.
        charge.setPrice(paySource);
        charge.setRecharge(payDest);

        rechargeButton = (TextView) findViewById(R.id.recharge_btn);
        rechargeButton.setBackground(getResources().getDrawable(R.drawable.recharge_btn_style));
        rechargeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RechargeUtils.recharge(RechargeDialogActivity.this, charge);
            }
        });

        closeButton = (ImageView) findViewById(R.id.recharge_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        priceText = (TextView) findViewById(R.id.tv_charge1);
        // Integer division truncates. For example, 1050 shows as "10".
        priceText.setText(String.valueOf(charge.getPrice() / 100));

        bonusText = (TextView) findViewById(R.id.tv_charge2);
        // The bonus is the recharge total minus the price. With paySource 1000 and payDest 1500,
        // this gives 500, which displays as "5".
        int gameCoin = charge.getRecharge() - charge.getPrice();
        bonusText.setText(String.valueOf(gameCoin / 100));

        // Set up after the views, before the user can tap recharge.
        RechargeUtils.initSdk(this);
    }
}
