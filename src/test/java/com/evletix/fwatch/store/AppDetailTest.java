/*
 * Drives the app store screens under Robolectric against BackendServer. The tests cover a free
 * app's download being paused and resumed, priced and monthly apps paid from a learning-coin
 * balance or refused when it is too low, a watch app sent to a chosen watch, and a download
 * refused under the Wi‑Fi-only setting. Each test calls Phone.boot and BackendServer.reset before
 * anything else, logs in, opens an app's detail screen and clicks its buttons. Phone.waitUntil
 * covers each asynchronous step before the assertions that depend on it. Two helpers share the
 * purchase-dialog check and the balance check on the account tab.
 */
package com.evletix.fwatch.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.activity.SoftDetailActivity;
import com.evletix.fwatch.activity.SoftListActivity;
import com.evletix.fwatch.app.LocalAppDao;
import com.evletix.fwatch.data.AppDetail;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.view.CaptionImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** An app's details: download to the phone, buying, installing on the watch, renewing. */
@RunWith(RobolectricTestRunner.class)
public class AppDetailTest {

    @Test
    public void downloadPausedAndResumedIsKeptAndCounted() {
        // Boot, reset, Shop.atHome and login run in this order; the "1990次下载" asserted below is
        // the count seen right after the reset.
        Phone.boot();
        BackendServer.reset();
        // Every test here that downloads to the phone calls Shop.atHome before logging in;
        // downloadWaitsForWifiAsSetByDefault leaves it out, and its download is refused.
        Shop.atHome();
        MainActivity main = Phone.login("13800000000", "123456");
        SoftDetailActivity detail = Shop.openFromGrid(main, 3); // 绘本故事: 小熊绘本, free
        TextView count = detail.findViewById(R.id.tv_size_and_count);
        // The text itself is passed as the failure message, so a wrong count shows up in the
        // report.
        assertTrue(count.getText().toString(), count.getText().toString().startsWith("1990次下载"));
        CaptionImageButton phone = detail.findViewById(R.id.ib_cmd_mobile);
        phone.performClick();
        // The pattern needs one or two digits with no leading zero, then "%+": "45%+" matches
        // while "0%+" and "100%+" do not, so the pause click below lands while the download is
        // partway through.
        Phone.waitUntil("the download under way", () -> phone.getText().matches("[1-9][0-9]?%\\+"));
        phone.performClick();
        // A pause is taken to have happened only when the caption ends in "%-" and the tag has
        // become 4; either alone is not enough.
        Phone.waitUntil("the download to pause", () -> phone.getText().endsWith("%-") && (Integer) phone.getTag() == 4);
        phone.performClick();
        // The third click resumes the download; tag 1 is what every test here treats as
        // downloaded.
        Phone.waitUntil("the download to finish", () -> (Integer) phone.getTag() == 1);

        // Exactly one local record must exist after the pause and resume, naming the app, with a
        // file over 90000 bytes at its path.
        List<AppDetail> kept = LocalAppDao.loadAllLocalApps();
        assertEquals(1, kept.size());
        assertEquals("小熊绘本", kept.get(0).getAppName());
        assertTrue(new File(kept.get(0).getPath()).length() > 90000);
        // the finished download was reported: the store counts it
        SoftDetailActivity again = Shop.openFromGrid(main, 3);
        // Reopening the same grid cell must show 1991, one more than before the download; the wait
        // allows for the count being fetched after the screen opens.
        Phone.waitUntil("the new count", () -> ((TextView) again.findViewById(R.id.tv_size_and_count)).getText().toString()
                .startsWith("1991次下载"));
    }

    @Test
    public void pricedAppIsPaidFromTheBalanceUnlessItIsShort() {
        Phone.boot();
        BackendServer.reset();
        Shop.atHome();
        MainActivity main = Phone.login("13800000000", "123456");
        main.findViewById(R.id.main_tab_soft).performClick();
        ExpandableListView recommend = main.findViewById(R.id.listview_recommend);
        // The adapter is null until the recommend data arrives, so the null check has to come
        // before the group count.
        Phone.waitUntil("the recommend groups", () -> recommend.getExpandableListAdapter() != null
                && recommend.getExpandableListAdapter().getGroupCount() > 0);
        // getChildView builds the first group's first child directly from the adapter, which is
        // where the subject grid lives, without laying out or scrolling the list.
        GridView hot = (GridView) recommend.getExpandableListAdapter().getChildView(0, 0, true, null, recommend)
                .findViewById(R.id.gridview_subject);
        hot.performItemClick(null, 0, 0); // 儿歌大合集, 300
        SoftDetailActivity detail = Phone.next(SoftDetailActivity.class);
        // The detail screen shows the price as "300学习币", and that is the amount the dialog asks
        // for.
        assertTrue(Phone.texts(detail.getWindow().getDecorView()).contains("300学习币"));
        CaptionImageButton phone = detail.findViewById(R.id.ib_cmd_mobile);
        phone.performClick();
        // For a priced app, the phone button opens the purchase dialog instead of starting a
        // download.
        confirmPurchase("儿歌大合集", "300学习币");
        Phone.waitUntil("the purchase", () -> "购买成功".equals(ShadowToast.getTextOfLatestToast()));
        Phone.waitUntil("the bought app downloaded", () -> (Integer) phone.getTag() == 1);
        // 1700 is the balance left after paying 300, i.e. a starting balance of 2000 for this
        // account after the reset.
        showsBalance(main, "1700");

        // the encyclopedia costs more than is left
        Phone.screen(detail).pause().stop().destroy();
        Shop.openSubject(main, 0);
        SoftListActivity list = Phone.next(SoftListActivity.class);
        ListView apps = list.findViewById(R.id.listview_soft);
        // The ListView adapter's count includes footer views, so "5 + footers" means exactly five
        // apps in the subject.
        Phone.waitUntil("the subject's apps", () -> apps.getAdapter().getCount() == 5 + apps.getFooterViewsCount());
        Shop.row(apps, "少儿百科全书").performClick();
        confirmPurchase("少儿百科全书", "5000学习币");
        // 5000 is more than the 1700 left, so the purchase is refused with the top-up toast.
        Phone.waitUntil("the refusal", () -> "学习币余额不足，请先充值".equals(ShadowToast.getTextOfLatestToast()));
        // The balance must still be 1700, showing nothing was taken for the refused purchase.
        showsBalance(main, "1700");
    }

    /** Confirms the purchase dialog after checking what it asks for. */
    private static void confirmPurchase(String app, String price) {
        // getLatestAlertDialog is null until a dialog has been shown, so it is checked before
        // isShowing.
        Phone.waitUntil("the purchase dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        // Both lines must be present: the app's name after "购买应用：" and the price after "需支付：".
        assertTrue(Phone.texts(dialog).containsAll(Arrays.asList("购买应用：" + app, "需支付：" + price)));
        dialog.findViewById(R.id.tv_confirm_pay).performClick();
    }

    /** The account tab, once the home screen is back in front, shows the balance. */
    private static void showsBalance(MainActivity main, String balance) {
        // The home screen goes through pause and resume, as when it comes back to the front,
        // before the account tab is opened.
        Phone.screen(main).pause().resume();
        main.findViewById(R.id.main_tab_account).performClick();
        TextView shown = main.findViewById(R.id.tv_balance);
        // The balance is compared as exact text, e.g. "1700", not as a number.
        Phone.waitUntil("the balance " + balance, () -> balance.equals(shown.getText().toString()));
    }

    @Test
    public void watchAppInstalledOnTheWatchesChosen() {
        Phone.boot();
        BackendServer.reset();
        MainActivity main = Phone.login("13800000000", "123456");
        Shop.openSubject(main, 0);
        SoftListActivity list = Phone.next(SoftListActivity.class);
        ListView apps = list.findViewById(R.id.listview_soft);
        Phone.waitUntil("the subject's apps", () -> apps.getAdapter().getCount() > apps.getFooterViewsCount());
        Shop.row(apps, "计算小能手").performClick();
        SoftDetailActivity detail = Phone.next(SoftDetailActivity.class);
        assertTrue(Phone.texts(detail.getWindow().getDecorView()).contains("计算小能手"));
        detail.findViewById(R.id.ib_cmd_watch).performClick();

        // The watch chooser is a PopupWindow, found through the application shadow as the latest
        // popup.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView watches = popup.getContentView().findViewById(R.id.list_sync_watch);
        // Exactly one watch is offered; its row view is built straight from the adapter.
        Phone.waitUntil("the watches to choose from", () -> watches.getAdapter() != null && watches.getAdapter().getCount() == 1);
        View watch = watches.getAdapter().getView(0, null, watches);
        // The row names the watch "小明" and shows it as not yet chosen ("未选择").
        assertTrue(Phone.texts(watch).containsAll(Arrays.asList("小明", "未选择")));
        // Clicking the row's sync-type icon chooses that watch; OK then sends the app.
        watch.findViewById(R.id.iv_sync_type).performClick();
        popup.getContentView().findViewById(R.id.tv_ok).performClick();
        Phone.waitUntil("the install", () -> "同步成功".equals(ShadowToast.getTextOfLatestToast()));
        // After the success toast, the backend lists app "w1001" on watch 20001, and the chooser
        // has closed.
        assertTrue(BackendServer.watchApps(20001).contains("w1001"));
        assertFalse(popup.isShowing());
    }

    @Test
    public void monthlyAppOfANewAccountAsksTheFeePointsPrice() {
        Phone.boot();
        BackendServer.reset();
        // A freshly added account starts with a balance of 0, which the last assertion checks.
        BackendServer.addAccount("13800000005", "123456", "小芳妈妈"); // registered just now: no balance
        MainActivity main = Phone.login("13800000005", "123456");
        Shop.openSubject(main, 7); // 每日一练: 英语每日学, never subscribed
        SoftDetailActivity detail = Phone.next(SoftDetailActivity.class);
        TextView until = detail.findViewById(R.id.tv_price_or_date);
        // The price text starts empty until the details load, so the wait is for any text at all.
        Phone.waitUntil("the app's details", () -> until.getText().length() > 0);
        assertEquals("100学习币/月", until.getText().toString());
        Button renew = detail.findViewById(R.id.btn_renewal);
        assertEquals("续费", renew.getText().toString());
        renew.performClick();

        Phone.waitUntil("the fee points", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ListView points = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewById(R.id.lv_charge);
        // Two fee points are offered; the second, built from the adapter, reads 3 months for 250.
        assertEquals(2, points.getAdapter().getCount());
        assertTrue(Phone.texts(points.getAdapter().getView(1, null, points)).containsAll(Arrays.asList("3个月", "250学习币")));
        // Choosing the first point (1 month, 100) against a balance of 0 must be refused, leaving
        // the price text and the balance unchanged.
        points.performItemClick(null, 0, 0); // 1个月, 100
        Phone.waitUntil("the refusal", () -> "学习币余额不足，请先充值".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("100学习币/月", until.getText().toString());
        showsBalance(main, "0");
    }

    @Test
    public void downloadWaitsForWifiAsSetByDefault() {
        Phone.boot();
        BackendServer.reset();
        // No Shop.atHome call precedes this login, unlike the downloading tests.
        MainActivity main = Phone.login("13800000000", "123456"); // on the mobile network
        SoftDetailActivity detail = Shop.openFromGrid(main, 3);
        CaptionImageButton phone = detail.findViewById(R.id.ib_cmd_mobile);
        phone.performClick();
        Phone.waitUntil("the refusal", () -> "已设置仅在WiFi下下载，请连接WiFi".equals(ShadowToast.getTextOfLatestToast()));
        // Tag 0 means the download never started, and no local app record was stored.
        assertEquals(0, (int) (Integer) phone.getTag());
        assertTrue(LocalAppDao.loadAllLocalApps().isEmpty());
    }
}
