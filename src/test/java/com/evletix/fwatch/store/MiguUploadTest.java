/*
 * Drives one purchase end to end through the store screens against BackendServer. It boots,
 * resets, sets up Wi-Fi, logs in, opens a list subject and taps an app's watch button. It then
 * confirms payment, picks a watch in the sync popup and confirms the install. The upload assertion
 * sits between the purchase and the install, so it checks what reached the server before any watch
 * is chosen. Each step waits on a visible result through Phone.waitUntil rather than a fixed
 * delay.
 */
package com.evletix.fwatch.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.activity.SoftListActivity;
import com.evletix.fwatch.rs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import java.util.Arrays;

/** A migu app: bought, its resources fetched by the phone and handed on to the server, then installed. */
@RunWith(RobolectricTestRunner.class)
public class MiguUploadTest {

    @Test
    public void boughtMiguResourcesAreUploadedThenInstalled() {
        Phone.boot();
        BackendServer.reset();
        // Must run before the purchase: the resources are fetched over the network the phone
        // reports as connected Wi-Fi, into storage that reports free room.
        Shop.atHome();
        MainActivity main = Phone.login("13800000000", "123456");
        Shop.openSubject(main, 0); // 学习应用
        SoftListActivity list = Phone.next(SoftListActivity.class);
        ListView apps = list.findViewById(R.id.listview_soft);
        // Footer rows count in the adapter, so more items than footers means at least one app row
        // has loaded.
        Phone.waitUntil("the subject's apps", () -> apps.getAdapter().getCount() > apps.getFooterViewsCount());
        Shop.row(apps, "国学启蒙").findViewById(R.id.ib_cmd_watch).performClick();

        // The latest dialog may be null before the purchase dialog is built, so it is checked for
        // null before isShowing.
        Phone.waitUntil("the purchase dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewById(R.id.tv_confirm_pay).performClick();
        Phone.waitUntil("the purchase", () -> "购买成功".equals(ShadowToast.getTextOfLatestToast()));
        // The wait needs the popup's list and its adapter, not just the popup, because getView is
        // called on that adapter below.
        Phone.waitUntil("the watches to install on", () -> {
            PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return p != null && p.isShowing() && p.getContentView().findViewById(R.id.list_sync_watch) != null
                    && ((ListView) p.getContentView().findViewById(R.id.list_sync_watch)).getAdapter() != null;
        });
        // The server must hold both lessons for this app, in this order, before any watch is
        // chosen.
        assertEquals(Arrays.asList("lesson1", "lesson2"), BackendServer.miguUploads("guoxue"));

        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView watches = popup.getContentView().findViewById(R.id.list_sync_watch);
        View watch = watches.getAdapter().getView(0, null, watches);
        // Tapping the row's sync icon marks the first watch; the OK button then sends the install.
        watch.findViewById(R.id.iv_sync_type).performClick();
        popup.getContentView().findViewById(R.id.tv_ok).performClick();
        Phone.waitUntil("the install", () -> "同步成功".equals(ShadowToast.getTextOfLatestToast()));
        // Membership only, so other apps already on the watch do not affect the check.
        assertTrue(BackendServer.watchApps(20001).contains("g7001"));
    }
}
