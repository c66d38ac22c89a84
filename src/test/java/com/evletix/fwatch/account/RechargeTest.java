/*
 * Drives the account area through Robolectric: the balance on the account tab, the recharge grid,
 * the pay choice in the billing dialog, the result toast of the pay entry activity, and the
 * consume-record query over a date range. Each test boots the phone, resets the backend, logs in
 * and then walks the screens. openRecharge and payWithWeChat are shared steps. The second only
 * works after a charge was tapped, so that the billing dialog exists. Loads and dialogs arrive
 * asynchronously, so every check that depends on them goes through Phone.waitUntil.
 */
package com.evletix.fwatch.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.ConsumeRecordActivity;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.activity.RechargeActivity;
import com.evletix.fwatch.activity.RechargeDialogActivity;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.rs.wxapi.WXPayEntryActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** The balance, the recharge list and paying a charge through the billing SDK and WeChat. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {

    /** From the account tab (its balance shown) to the recharge screen with its list loaded. */
    private static RechargeActivity openRecharge(MainActivity main, String balance) {
        // The balance text on the account tab fills in asynchronously, so it is polled until it
        // equals the expected value instead of being read at once.
        main.findViewById(R.id.main_tab_account).performClick();
        TextView tabBalance = main.findViewById(R.id.tv_balance);
        Phone.waitUntil("the balance on the account tab", () -> balance.contentEquals(tabBalance.getText()));
        ((ListView) main.findViewById(R.id.account_list)).performItemClick(null, 2, 2); // 充值
        // The wait for exactly three grid entries holds the return until the list has loaded, so
        // callers can index grid positions 0 to 2.
        RechargeActivity recharge = Phone.next(RechargeActivity.class);
        GridView grid = recharge.findViewById(R.id.gv_charge);
        Phone.waitUntil("the recharge list", () -> grid.getAdapter().getCount() == 3);
        return recharge;
    }

    /** Chooses WeChat in the billing SDK's dialog, which shows the charge; returns WeChat's answer. */
    private static Intent payWithWeChat(String charge) {
        // The billing dialog can appear some time after the tap, so the latest AlertDialog is
        // polled until one exists.
        Phone.waitUntil("the pay dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog payDialog = ShadowAlertDialog.getLatestAlertDialog();
        // The product line and the amount, joined by a newline, must be among the dialog's texts;
        // this proves the tapped charge reached the dialog.
        assertTrue(Phone.texts(payDialog.getWindow().getDecorView()).contains(charge));
        // Item 1 of the dialog's list is the WeChat choice.
        Phone.find(payDialog.getWindow().getDecorView(), ListView.class).performItemClick(null, 1, 1); // 微信支付
        // A one-element array lets the lambda store the started intent, because a lambda may only
        // capture effectively final locals.
        Intent[] answer = new Intent[1];
        Phone.waitUntil("WeChat's answer", () ->
                (answer[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // The started activity must be the pay entry one. The intent is returned so that a test
        // can replay it as it is or with a success code.
        assertEquals(WXPayEntryActivity.class.getName(), answer[0].getComponent().getClassName());
        return answer[0];
    }

    @Test
    public void rechargeListAndUnpaidPayment() {
        // openRecharge waits for 2000 on the account tab, which is the balance this account has
        // after the reset.
        Phone.boot();
        BackendServer.reset();
        RechargeActivity recharge = openRecharge(Phone.login("13800000000", "123456"), "2000");
        assertEquals("2000", ((TextView) recharge.findViewById(R.id.tv_balance)).getText().toString());
        GridView grid = recharge.findViewById(R.id.gv_charge);
        // Grid position 1 is rendered through getView only to read its price label.
        assertEquals("充值30元", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.tv_charge_price)).getText().toString());

        // Tapping the same position 1 starts the payment, whose dialog must show 30 yuan paid with
        // 3 given.
        grid.performItemClick(null, 1, 1);
        // the WeChat stand-in answers as WeChat does when nothing was paid
        Robolectric.buildActivity(WXPayEntryActivity.class, payWithWeChat("商品：充值30元送3元\n金额：30.0元")).setup();
        // Only the failure toast is checked; this test does not look at the balance.
        Phone.waitUntil("the pay result", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The first-recharge offer paid (WeChat's server telling the order server so is the test's part). */
    @Test
    public void paidFirstRechargeOfferRaisesBalance() throws Exception {
        Phone.boot();
        BackendServer.reset();
        RechargeActivity recharge = openRecharge(Phone.login("13800000000", "123456"), "2000");
        // Giving the recharge window focus is the trigger this test relies on for the
        // first-recharge offer screen, because that screen is awaited right after.
        Phone.screen(recharge).windowFocusChanged(true);
        RechargeDialogActivity offer = Phone.next(RechargeDialogActivity.class);
        // The offer shows 10 paid and 5 given, which matches the charge text later checked in the
        // pay dialog.
        assertEquals("10", ((TextView) offer.findViewById(R.id.tv_charge1)).getText().toString());
        assertEquals("5", ((TextView) offer.findViewById(R.id.tv_charge2)).getText().toString());

        offer.findViewById(R.id.recharge_btn).performClick();
        Intent unpaid = payWithWeChat("商品：充值10元送5元\n金额：10.0元");
        // The prepay id extra carries the order id, which is used both in the notify body and in
        // the replayed intent.
        String order = unpaid.getStringExtra("_wxapi_payresp_prepayid");
        // The test itself posts the success notification to the order server as JSON with orderid
        // and result SUCCESS. It requires a 200 response before it tells the app that the payment
        // succeeded.
        HttpURLConnection notify = (HttpURLConnection) new URL("http://order.example:8989/imorder/notify").openConnection();
        notify.setDoOutput(true);
        try (OutputStream out = notify.getOutputStream()) {
            out.write(("{\"orderid\":\"" + order + "\",\"result\":\"SUCCESS\"}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, notify.getResponseCode());
        // Copying the unpaid intent keeps its extras, the prepay id among them; errcode 0 turns it
        // into a success answer.
        Intent paid = new Intent(unpaid).putExtra("_wxapi_baseresp_errcode", 0);
        Robolectric.buildActivity(WXPayEntryActivity.class, paid).setup();
        Phone.waitUntil("the pay result", () -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
        // After a success, the offer screen finishes itself.
        assertTrue(offer.isFinishing());

        // Pausing and resuming makes the recharge screen read the balance again. 3500 is 2000 plus
        // 1500, that is (10 + 5) × 100.
        Phone.screen(recharge).pause().resume();
        TextView balance = recharge.findViewById(R.id.tv_balance);
        Phone.waitUntil("the new balance", () -> "3500".contentEquals(balance.getText()));
    }

    @Test
    public void consumeRecordsOfADateRange() {
        Phone.boot();
        BackendServer.reset();
        MainActivity main = Phone.login("13800000000", "123456");
        main.findViewById(R.id.main_tab_account).performClick();
        // Tapping the balance on the account tab opens the consume records.
        main.findViewById(R.id.tv_balance).performClick();
        ConsumeRecordActivity records = Phone.next(ConsumeRecordActivity.class);
        ListView list = records.findViewById(R.id.lv_consumption_record);
        // the range starts a month back: the purchase of 45 days ago is not in it
        records.findViewById(R.id.btn_query).performClick();
        // Two records fall within the default range.
        Phone.waitUntil("the records", () -> list.getAdapter().getCount() == 2);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("小明:儿歌精选", ((TextView) first.findViewById(R.id.tv_mark_name)).getText().toString());
        assertEquals("300", ((TextView) first.findViewById(R.id.tv_price)).getText().toString());
        // The icon is compared by the resource it was created from, as recorded by Robolectric's
        // drawable shadow.
        assertEquals(R.drawable.ic_consume_for_watch,
                shadowOf(((ImageView) first.findViewById(R.id.iv_icon)).getDrawable()).getCreatedFromResId());

        records.findViewById(R.id.et_begin_time).performClick();
        // The begin field opens a DatePickerDialog, which is taken here as the latest dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate start = LocalDate.now().minusDays(60);
        // DatePicker months are zero-based, hence getMonthValue() - 1.
        picker.updateDate(start.getYear(), start.getMonthValue() - 1, start.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView begin = records.findViewById(R.id.et_begin_time);
        // The field must show the date in the yyyy-MM-dd form that LocalDate.toString gives.
        Phone.waitUntil("the chosen start", () -> start.toString().contentEquals(begin.getText()));
        records.findViewById(R.id.btn_query).performClick();
        // A start 60 days back takes in the purchase of 45 days ago, so the count goes from 2 to
        // 3.
        Phone.waitUntil("the records of the longer range", () -> list.getAdapter().getCount() == 3);
    }
}
