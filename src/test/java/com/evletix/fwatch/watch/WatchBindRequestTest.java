/*
 * A second account scans a watch that already has a guardian: the bind becomes a request, which
 * the guardian accepts on the verification screen, and the asker then sees the watch. Accounts
 * switch through Screens.logout and Screens.login, which keep each new home screen so leaveHome
 * can pause it when another screen comes over. The camera reads a QR image file named by a system
 * property, so the property is set before the scan screen opens.
 */
package com.evletix.fwatch.watch;

import static com.evletix.fwatch.watch.Screens.DEMO;
import static com.evletix.fwatch.watch.Screens.PASSWORD;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.activity.VerificationActivity;
import com.evletix.fwatch.activity.WatchContactsActivity;
import com.evletix.fwatch.activity.WatchRelationActivity;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.talk.ChatManager;
import com.zbar.lib.WatchBindCaptureActivity;
import com.zbar.lib.camera.CameraManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import backend.BackendServer;

/** Scanning a watch that has a guardian asks that guardian, who accepts on the verification screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchBindRequestTest {
    private static final String MOTHER = "13811110003";

    @Before
    public void beepPlays() {
        // Any sound the media player is given reports 200 ms, so the scan screen's beep can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    @Test
    public void theGuardianAcceptsAndTheWatchReachesTheAskersHomeScreen() throws Exception {
        Phone.boot();
        BackendServer.addAccount(MOTHER, PASSWORD, "小明妈妈");
        MainActivity mother = Screens.login(MOTHER, PASSWORD);
        // The bind panel is visible only while the account has no watch.
        Phone.waitUntil("no watch yet", () -> mother.findViewById(R.id.ll_bind_watch).getVisibility() == View.VISIBLE);
        // The QR code carries the watch ID 20001, the same ID later looked up as a friend.
        System.setProperty(CameraManager.FRAME_PROPERTY, Screens.qrImage("zwbind##20001##482913").getPath());
        mother.findViewById(R.id.btn_bind_watch).performClick();
        Screens.leaveHome();
        // Reporting the preview surface as created starts the camera, which then reads the frame
        // file named above.
        Screens.surfaceReady(Phone.next(WatchBindCaptureActivity.class), R.id.capturePreview);
        WatchRelationActivity relation = Phone.next(WatchRelationActivity.class);
        GridView grid = relation.findViewById(R.id.gridview);
        // Item click on the second relation, passing its child view with position and id 1.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        relation.findViewById(R.id.btn_next).performClick();
        // The confirmation dialog's OK sends the bind request.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // The relation screen finishes once the request has been sent.
        Phone.waitUntil("the request sent", relation::isFinishing);

        // logout returns the login screen it opens; the guardian logs in there with the demo
        // account.
        MainActivity father = Screens.login(Screens.logout(), DEMO, PASSWORD);
        Screens.waitForWatches(father, "小明");
        // Contacts are opened only after the chat manager knows the watch.
        Phone.waitUntil("the watch in the address book", () -> ChatManager.getInstance().getFriendByUserId(20001) != null);
        ((GridView) ((ViewGroup) father.findViewById(R.id.viewPager)).getChildAt(0)).performItemClick(null, 0, 0);
        Screens.leaveHome();
        Screens.start(WatchContactsActivity.class).get().findViewById(R.id.ll_add_info_contact).performClick();
        VerificationActivity requests = Phone.next(VerificationActivity.class);
        ListView list = requests.findViewById(R.id.tv_content);
        Phone.waitUntil("the request", () -> Phone.texts(list).contains("小明妈妈"));
        // Accepts the first request in the list; the row then shows the accepted state.
        list.getChildAt(0).findViewById(R.id.btn_positive).performClick();
        Phone.waitUntil("the request accepted", () -> Phone.texts(list).contains("已同意"));

        MainActivity again = Screens.login(Screens.logout(), MOTHER, PASSWORD);
        // After logging back in, the asker's home screen must show the watch.
        Screens.waitForWatches(again, "小明");
    }
}
