/*
 * Three binding paths for the demo account, which starts with one watch. The successful path scans
 * a valid code, types two numbers, picks a relation and waits for both watches at home. The others
 * type a code by hand with a wrong verification code, and scan a code whose ID field is not a
 * number. scan, number and relation follow the order the screens appear, and each scenario ends on
 * the toast it expects.
 */
package com.evletix.fwatch.watch;

import static com.evletix.fwatch.watch.Screens.DEMO;
import static com.evletix.fwatch.watch.Screens.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;
import android.widget.GridView;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.activity.WatchBindInputNumberActivity;
import com.evletix.fwatch.activity.WatchBindManualActivity;
import com.evletix.fwatch.activity.WatchRelationActivity;
import com.evletix.fwatch.rs.R;
import com.zbar.lib.WatchBindCaptureActivity;
import com.zbar.lib.camera.CameraManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Binding a watch that has no guardian yet, by its QR code or by hand. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchBindTest {
    /**
     * Runs before each test: any sound reports 200 ms.
     */
    @Before
    public void beepPlays() {
        // the scan screen's beep (a raw resource) plays as any short sound would
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    @Test
    public void scanningTheWatchCodeBindsItAndTheHomeScreenShowsIt() throws Exception {
        // This code carries watch ID 20002.
        MainActivity main = scan("zwbind##20002##735104");
        // Two numbers: number expects the field error to be set exactly when more than one try is
        // given.
        number("1390000", "13900000002");
        relation(1).findViewById(R.id.btn_next).performClick();
        Phone.waitUntil("the bind answer", () -> "绑定成功".equals(ShadowToast.getTextOfLatestToast()));
        // Restarting and resuming home lets it reload the watch list, which should now hold both
        // watches.
        Screens.backHome();
        Screens.waitForWatches(main, "小明", "小红");
    }

    @Test
    public void aWrongCodeTypedByHandIsRefused() throws Exception {
        Phone.boot();
        BackendServer.reset();
        MainActivity main = Screens.login(DEMO, PASSWORD);
        Screens.waitForWatches(main, "小明");
        // With no frame property the camera sees nothing, leaving manual entry as the way on.
        System.clearProperty(CameraManager.FRAME_PROPERTY);
        main.findViewById(R.id.ic_watch_mbind).performClick();
        Phone.next(WatchBindCaptureActivity.class).findViewById(R.id.text_input_bind_info).performClick();
        WatchBindManualActivity manual = Phone.next(WatchBindManualActivity.class);
        EditText watchId = manual.findViewById(R.id.et_watch_userid);
        watchId.setText("20002000200"); // more digits than a watch ID has
        ((EditText) manual.findViewById(R.id.et_verify_code)).setText("111111");
        manual.findViewById(R.id.btn_bind).performClick();
        // The too-long ID is refused at the field, before any request is sent.
        assertEquals("请输入手表ID", watchId.getError().toString());
        watchId.setText("20002");
        long typed = System.currentTimeMillis();
        Phone.waitUntil("a second to pass", () -> System.currentTimeMillis() - typed > 1000); // the button takes one click a second
        manual.findViewById(R.id.btn_bind).performClick();

        // A single number, so no field error is expected.
        number("13900000002");
        WatchRelationActivity relation = relation(0);
        relation.findViewById(R.id.btn_next).performClick();
        Phone.waitUntil("the refusal", () -> "绑定失败[验证码错误]".equals(ShadowToast.getTextOfLatestToast()));
        // A refused bind leaves the relation screen open to retry.
        assertFalse(relation.isFinishing());
    }

    @Test
    public void aCodeWhoseIdIsNoNumberIsRefused() throws Exception {
        // The ID field holds letters, so the code is rejected before any number screen.
        scan("zwbind##xiaohong##735104");
        Phone.waitUntil("the refusal", () -> "非有效的二维码！".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Logs in, then the bind button's scan screen sees a QR code with this text; returns the home screen. */
    private static MainActivity scan(String code) throws Exception {
        // Every scenario that uses scan starts from a fresh boot and a reset backend.
        Phone.boot();
        BackendServer.reset();
        MainActivity main = Screens.login(DEMO, PASSWORD);
        Screens.waitForWatches(main, "小明");
        System.setProperty(CameraManager.FRAME_PROPERTY, Screens.qrImage(code).getPath());
        main.findViewById(R.id.ic_watch_mbind).performClick();
        Screens.leaveHome();
        Screens.surfaceReady(Phone.next(WatchBindCaptureActivity.class), R.id.capturePreview);
        return main;
    }

    /** The number screen comes next: types the watch's number (the last one; those before are refused). */
    private static void number(String... tries) {
        WatchBindInputNumberActivity number = Phone.next(WatchBindInputNumberActivity.class);
        EditText field = number.findViewById(R.id.et_phone_number);
        for (String watchNumber : tries) {
            field.setText(watchNumber);
            number.findViewById(R.id.btn_bind).performClick();
        }
        // One try expects no error on the field; several expect the error from a refused try to
        // remain set.
        assertEquals(tries.length > 1, field.getError() != null);
    }

    /** The relation screen comes next: picks the relation at this place in the grid. */
    private static WatchRelationActivity relation(int position) {
        WatchRelationActivity relation = Phone.next(WatchRelationActivity.class);
        GridView grid = relation.findViewById(R.id.gridview);
        // Item click with the child view, passing position as both position and id.
        grid.performItemClick(grid.getChildAt(position), position, position);
        return relation;
    }
}
