/*
 * Follows one monthly app near its deadline: the badge on the account tab, the month manager list,
 * a renewal chosen in the fee dialog, and the badge gone on return home. The row is taken with
 * Shop.row before renewing and compared after with the row the list lays out, so both the view
 * built earlier and a freshly laid-out one must show the new date. Expected dates come from
 * LocalDate.now(), three days ahead before renewing and three months further after.
 */
package com.evletix.fwatch.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.badge.widget.BadgeView;
import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.activity.MonthManagerActivity;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.WatchManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import java.time.LocalDate;

/** Monthly apps near their deadline: the badge on the account tab, the list, renewing. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    @Test
    public void subscriptionNearItsDeadlineIsRenewed() {
        Phone.boot();
        BackendServer.reset();
        MainActivity main = Phone.login("13800000000", "123456");
        // The badge is attached to the tab only when the app learns of a near deadline, so
        // accountBadge may return null at first.
        Phone.waitUntil("the badge on the account tab", () -> accountBadge(main) != null
                && accountBadge(main).getVisibility() == View.VISIBLE);

        main.findViewById(R.id.main_tab_account).performClick();
        ((ListView) main.findViewById(R.id.account_list)).performItemClick(null, 1, 1);
        MonthManagerActivity months = Phone.next(MonthManagerActivity.class);
        ListView list = months.findViewById(R.id.lv_month_manager);
        Phone.waitUntil("the subscriptions", () -> list.getAdapter().getCount() == 1);
        View row = Shop.row(list, "英语每日学");
        TextView button = row.findViewById(R.id.tv_local_app_buttontype);
        assertEquals("过期", button.getText().toString());
        // LocalDate.toString gives the year-month-day form the row is expected to show, for
        // example today plus three days.
        assertEquals(LocalDate.now().plusDays(3).toString(), ((TextView) row.findViewById(R.id.tv_price_or_date)).getText().toString());

        button.performClick();
        Phone.waitUntil("the fee points", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ListView points = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewById(R.id.lv_charge);
        // Position 1 of the fee list; its period and price are in the trailing note, and the
        // expected deadline below adds three months to the old one.
        points.performItemClick(null, 1, 1); // 3个月, 250
        Phone.waitUntil("the renewal", () -> "购买成功".equals(ShadowToast.getTextOfLatestToast()));
        // every row that shows the app tells the new deadline, the one the list laid out too
        Phone.waitUntil("the list laid out", () -> list.getChildCount() > 0);
        for (View shown : new View[] {row, list.getChildAt(0)}) {
            assertEquals("续费", ((TextView) shown.findViewById(R.id.tv_local_app_buttontype)).getText().toString());
            assertEquals(LocalDate.now().plusDays(3).plusMonths(3).toString(),
                    ((TextView) shown.findViewById(R.id.tv_price_or_date)).getText().toString());
        }

        // the renewal reloads the near-deadline list; the home screen reads it when it comes back
        Phone.waitUntil("the list reloaded", () -> !WatchManager.getInstance().hasNearDeadlineApp());
        Phone.screen(main).pause().resume();
        Phone.waitUntil("the badge gone", () -> accountBadge(main).getVisibility() != View.VISIBLE);
    }

    /**
     * Returns the first BadgeView among the account tab's siblings, or null before one is
     * attached.
     */
    private static BadgeView accountBadge(MainActivity main) {
        ViewGroup tab = (ViewGroup) main.findViewById(R.id.main_tab_account).getParent();
        for (int i = 0; i < tab.getChildCount(); i++) {
            if (tab.getChildAt(i) instanceof BadgeView) {
                return (BadgeView) tab.getChildAt(i);
            }
        }
        return null;
    }
}
