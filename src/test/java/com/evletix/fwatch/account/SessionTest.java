/*
 * Checks the session after login: the chat and command sockets coming online at the backend,
 * logging out from settings, and three ways the server ends the session. Each way ends at the
 * login screen after a popup is confirmed. The shared confirm helper searches every root view in
 * the window manager's list, not only activity windows, so popups raised outside an activity are
 * found as well.
 */
package com.evletix.fwatch.account;

import static org.junit.Assert.assertEquals;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.LoginActivity;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.activity.SettingActivity;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import backend.BackendServer;

/** After login: the home screen's sockets; leaving the account by hand, by a login elsewhere, by the server. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private static final String MOBILE = "13800000000";

    @Test
    public void homeScreenSignsInOnBothSocketsAndLogoutLeaves() {
        Phone.boot();
        MainActivity main = Phone.login(MOBILE, "123456");
        // Both sockets must be online before logout; otherwise the later check that they closed
        // would pass without anything happening.
        Phone.waitUntil("the chat sign-in", () -> BackendServer.isChatOnline(MOBILE));
        Phone.waitUntil("the command socket login", () -> BackendServer.isCmdOnline(MOBILE));
        main.findViewById(R.id.main_tab_account).performClick();
        Phone.tapText(main.getWindow().getDecorView(), "设置");
        SettingActivity setting = Phone.next(SettingActivity.class);
        setting.findViewById(R.id.rl_exit).performClick();
        confirm("确定退出当前账号吗？");
        Phone.next(LoginActivity.class);
        // Logging out leaves the kept password as an empty string.
        assertEquals("", UserManager.getInstance().password);
        Phone.waitUntil("both sockets to close", () -> !BackendServer.isChatOnline(MOBILE) && !BackendServer.isCmdOnline(MOBILE));
    }

    @Test
    public void loginElsewhereShowsOtherLogin() {
        Phone.boot();
        Phone.login(MOBILE, "123456");
        Phone.waitUntil("the chat session", () -> BackendServer.isChatOnline(MOBILE));
        // A full second with no HTTP traffic lets the home screen's requests finish before the
        // other login is made.
        Phone.waitUntil("the home screen's requests", () -> BackendServer.httpQuietFor(1000));
        // The boolean selects which popup follows: true leads to the other-device message here,
        // and false to the account-error message in the tests below.
        BackendServer.loginElsewhere(MOBILE, true);
        confirm("您的账号已在其他设备登录");
        Phone.next(LoginActivity.class);
    }

    @Test
    public void accountErrorLeadsToLogin() {
        Phone.boot();
        MainActivity main = Phone.login(MOBILE, "123456");
        BackendServer.loginElsewhere(MOBILE, false);
        // The refresh listener is a private field, so it is read by reflection and called
        // directly; the request it makes is the one that meets the account error.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        confirm("账号异常，请重新登录");
        Phone.next(LoginActivity.class);
    }

    @Test
    public void chatSignInOfAReplacedLoginLeadsToLogin() {
        Phone.boot();
        Phone.login(MOBILE, "123456");
        Phone.waitUntil("the chat session", () -> BackendServer.isChatOnline(MOBILE));
        Phone.waitUntil("the home screen's requests", () -> BackendServer.httpQuietFor(1000));
        BackendServer.loginElsewhere(MOBILE, false);
        BackendServer.dropChat(MOBILE); // the connection breaks; the app signs in again (2001 -> 2002 -201)
        confirm("账号异常，请重新登录");
        Phone.next(LoginActivity.class);
    }

    /** Waits for a window on screen (the app's popups among them) with the text, and taps its OK button. */
    static void confirm(String text) {
        View[] window = new View[1];
        // Popups come asynchronously, so the search repeats until a match is found. When several
        // match, the last one shown in the list wins.
        Phone.waitUntil("a window saying " + text, () -> {
            // WindowManagerGlobal is a hidden class and is reached by reflection. Its mViews list
            // holds the root view of each added window.
            Object global = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(
                    SessionTest.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
            for (View root : ReflectionHelpers.<List<View>>getField(global, "mViews")) {
                if (root.isShown() && Phone.texts(root).contains(text)) {
                    window[0] = root;
                }
            }
            return window[0] != null;
        });
        // Every window these tests confirm is expected to carry a btn_ok button.
        window[0].findViewById(R.id.btn_ok).performClick();
    }
}
