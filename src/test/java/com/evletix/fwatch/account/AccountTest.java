/*
 * Covers registering, logging in and resetting a password from LoginActivity against the
 * in-process BackendServer. Each test boots the app, fills fields through type and waits for the
 * asynchronous toasts through waitForToast. nicknameOnHome reads the nickname shown on the account
 * tab. Verification codes are read back from the backend instead of from an SMS.
 */
package com.evletix.fwatch.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.LoginActivity;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.activity.ModifyPasswordActivity;
import com.evletix.fwatch.activity.RegisterActivity;
import com.evletix.fwatch.rs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** The account screens from the login screen: register, log in, reset the password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Test
    public void registerWithSmsCodeOpensHome() {
        Phone.boot();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_register).performClick();
        RegisterActivity register = Phone.next(RegisterActivity.class);
        type(register, R.id.et_number, "13911112222");
        register.findViewById(R.id.btn_get_verify_code).performClick();
        waitForToast("验证码已发送");
        String code = BackendServer.lastVerifyCode("13911112222"); // the SMS the person reads
        type(register, R.id.et_nickname, "小红妈妈");
        type(register, R.id.et_password, "abc123");
        type(register, R.id.et_password2, "abc123");

        register.findViewById(R.id.btn_register).performClick(); // no code yet
        // With the code field empty, the form reports an error on that field.
        assertEquals("请输入验证码", ((EditText) register.findViewById(R.id.et_verify_code)).getError().toString());
        // Picks a code that is surely wrong: if the real code is 123456 it types 654321, otherwise
        // it types 123456.
        type(register, R.id.et_verify_code, code.equals("123456") ? "654321" : "123456");
        register.findViewById(R.id.btn_register).performClick();
        waitForToast("注册失败[验证码错误]");
        // A rejected registration must leave no account for that number on the backend.
        assertEquals(null, BackendServer.userId("13911112222"));

        type(register, R.id.et_verify_code, code);
        register.findViewById(R.id.btn_register).performClick();
        // With the right code the app goes straight to the home screen, which shows the new
        // nickname.
        assertEquals("小红妈妈", nicknameOnHome(Phone.next(MainActivity.class)));
    }

    @Test
    public void loginShowsNicknameOrServerError() {
        Phone.boot();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_number, "13800000000");
        type(login, R.id.et_password, "654321");
        login.findViewById(R.id.btn_login).performClick();
        // With a wrong password, the toast carries the server's error.
        waitForToast("登录失败[密码错误]");
        assertEquals("小明爸爸", nicknameOnHome(Phone.login("13800000000", "123456")));
    }

    @Test
    public void resetPasswordReplacesTheOldOne() {
        Phone.boot();
        // A fresh account keeps the password change away from the shared test account.
        BackendServer.addAccount("13933334444", "old123", "小刚爸爸");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_number, "13933334444");
        login.findViewById(R.id.tv_forget_password).performClick();
        ModifyPasswordActivity reset = Phone.next(ModifyPasswordActivity.class);
        // The number typed on the login screen is carried over to the reset screen.
        assertEquals("13933334444", ((EditText) reset.findViewById(R.id.et_number)).getText().toString());
        reset.findViewById(R.id.btn_get_verify_code).performClick();
        waitForToast("验证码已发送");
        type(reset, R.id.et_verify_code, BackendServer.lastVerifyCode("13933334444"));
        type(reset, R.id.et_password, "new456");
        type(reset, R.id.et_password2, "new456");
        reset.findViewById(R.id.btn_modify_password).performClick();
        waitForToast("密码修改成功");
        // Success closes the reset screen, which brings back the same login screen.
        assertTrue(reset.isFinishing());

        // The old password must now be rejected.
        type(login, R.id.et_password, "old123");
        login.findViewById(R.id.btn_login).performClick();
        waitForToast("登录失败[密码错误]");
        assertEquals("小刚爸爸", nicknameOnHome(Phone.login("13933334444", "new456")));
    }

    /**
     * The cast is unchecked, so the id must belong to an EditText.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void waitForToast(String text) {
        // Polls the latest toast, since server replies arrive asynchronously.
        Phone.waitUntil("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String nicknameOnHome(MainActivity main) {
        // The account tab has to be selected before its nickname view is read.
        main.findViewById(R.id.main_tab_account).performClick();
        return ((TextView) main.findViewById(R.id.tv_nickname)).getText().toString();
    }
}
