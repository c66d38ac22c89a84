package com.evletix.fwatch.watch;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.PopupWindow;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.LoginActivity;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.activity.SettingActivity;
import com.evletix.fwatch.rs.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

/** The watch screens' tests' hands: the home screen kept to leave and come back to, the camera, popups. */
final class Screens {
    static final String DEMO = "13800000000";
    static final String PASSWORD = "123456";

    private static ActivityController<MainActivity> home;

    private Screens() {
    }

    /** Logs in on the login screen and keeps the home screen it opens, to leave and return to it. */
    static MainActivity login(String mobile, String password) {
        return keepHome(Phone.login(mobile, password));
    }

    /** Logs in on this login screen. */
    static MainActivity login(LoginActivity login, String mobile, String password) {
        return keepHome(Phone.login(login, mobile, password));
    }

    private static MainActivity keepHome(MainActivity main) {
        home = Phone.screen(main);
        return main;
    }

    /** Waits for the next screen the app starts and starts it, keeping its controller (to resume it later). */
    static <T extends Activity> ActivityController<T> start(Class<T> expected) {
        return Phone.screen(Phone.next(expected));
    }

    /** Logs out on the settings screen, as the user does; the login screen that then opens. */
    static LoginActivity logout() {
        leaveHome();
        Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.rl_exit).performClick();
        tapInPopup(R.id.btn_ok);
        return Phone.next(LoginActivity.class);
    }

    /** Another screen comes over the home screen. */
    static void leaveHome() {
        home.pause().stop();
    }

    /** The screens above have closed: the home screen is back. */
    static void backHome() {
        home.restart().start().resume();
    }

    /** Waits until the home screen's cover flow shows exactly these watches (by name, in any order). */
    static void waitForWatches(MainActivity main, String... names) {
        Set<String> expected = new TreeSet<>(Arrays.asList(names));
        Phone.waitUntil("the watches " + expected + " on the home screen", () -> {
            Set<String> shown = new TreeSet<>(Phone.texts(main.findViewById(R.id.fancyCoverFlow)));
            shown.retainAll(Arrays.asList("小明", "小红", "小亮", "小雨"));
            return shown.equals(expected);
        });
    }

    /** A picture of a QR code with the text, as the camera would see it (in target/). */
    static File qrImage(String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 640; y++) {
            for (int x = 0; x < 480; x++) {
                int cx = x - 120;
                int cy = y - 200;
                boolean dark = cx >= 0 && cy >= 0 && cx < 240 && cy < 240 && code.get(cx, cy);
                image.setRGB(x, y, dark ? 0x000000 : 0xFFFFFF);
            }
        }
        File f = new File("target/qr-" + Integer.toHexString(text.hashCode()) + ".png");
        f.getParentFile().mkdirs();
        ImageIO.write(image, "png", f);
        return f;
    }

    /** The camera preview's surface is ready (as the system reports it to the scan screen). */
    static void surfaceReady(Activity activity, int surfaceId) {
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) activity.findViewById(surfaceId)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
            cb.surfaceCreated(holder);
        }
    }

    /** Taps the view with this id in the popup window shown last. */
    static void tapInPopup(int id) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("a popup window", popup);
        View v = popup.getContentView().findViewById(id);
        assertNotNull("the popup's button", v);
        v.performClick();
    }
}
