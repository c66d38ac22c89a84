/*
 * Drives the chat screen through a voice message and two picture messages, checking each against
 * the friend's waiting-message queue on the backend. The voice is recorded by a touch down and a
 * touch up on the hold-to-talk button. Between the two, bytes are written to the recorder's output
 * path and the main looper is idled for three seconds. The first picture comes back as the photo
 * picker's result and the second as the camera intent's result. Each send waits until the queue
 * has grown by one, because the assertions read the queue by position 0, 1 and 2.
 */
package com.evletix.fwatch.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.ChatActivity;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.talk.VoiceRecorder;
import com.photoselector.ui.PhotoSelectorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class ChatMediaTest {
    /** A held-down recording goes out as voice and plays; a picture goes out from the picker and the camera. */
    @Test
    public void voiceAndPhotos() throws Exception {
        Phone.boot();
        // the phone's audio: a recorded file lasts 3 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // login(2) below waits until two contacts are synced, so this friend must exist before
        // login.
        Talk.friendOfMe(Talk.HONG, "小红妈妈");
        ChatActivity chat = Talk.openChat(Talk.login(2), "小红妈妈");

        // The mode button shows the hold-to-talk button, which has no height until laid out; its
        // centre is computed from its size, so the wait must come first.
        chat.findViewById(R.id.model_btn).performClick();
        View speak = chat.findViewById(R.id.chat_speaking);
        Phone.waitUntil("the hold-to-talk button", () -> speak.getHeight() > 0);
        // Window coordinates of the button's centre, used for both touch events so the up lands
        // where the down did.
        int[] at = new int[2];
        speak.getLocationInWindow(at);
        float x = at[0] + speak.getWidth() / 2f;
        float y = at[1] + speak.getHeight() / 2f;
        // Down time 0 and meta state 0; dispatching through the activity lets the button's touch
        // handling start the recording.
        chat.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
        // The private voiceRecorder field is read after the touch down, because the recorder's
        // output path is known only once recording has begun.
        java.lang.reflect.Field f = ChatActivity.class.getDeclaredField("voiceRecorder");
        f.setAccessible(true);
        ShadowMediaRecorder mic = shadowOf(((VoiceRecorder) f.get(chat)).recorder);
        // The 4500 bytes written here reappear as the length in the expected backend entry.
        Files.write(new File(mic.getOutputPath()).toPath(), new byte[4500]); // what the microphone took down
        // Idling the looper for 3 s lets the held time pass before the finger is lifted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        chat.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));

        int me = BackendServer.userId(Talk.ME);
        // The voice entry is the sender id, ":[1]" and the recorded file's byte count, 4500.
        Phone.waitUntil("the voice at the friend", () -> BackendServer.waitingMessages(Talk.HONG).equals(List.of(me + ":[1]4500")));
        ListView list = (ListView) chat.findViewById(R.id.chat_main);
        // The last child of the list is the newest bubble, the voice just sent.
        View bubble = list.getChildAt(list.getChildCount() - 1);
        assertTrue(Phone.texts(bubble).contains("3\""));
        bubble.findViewById(R.id.tv_chatcontent_right).performClick();
        assertTrue("playing", ((AnimationDrawable) ((ImageView) bubble.findViewById(R.id.iv_voice_anim_right)).getDrawable()).isRunning());

        // a picture from the picker
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/park.png");
        // The DCIM folder may not exist yet, and FileOutputStream cannot create missing parents.
        picture.getParentFile().mkdirs();
        writePicture(picture);
        // A second click on the mode button toggles away from the voice input before the more
        // panel is opened.
        chat.findViewById(R.id.model_btn).performClick();
        chat.findViewById(R.id.more_btn).performClick();
        chat.findViewById(R.id.item_popupwindows_Photo).performClick();
        PhotoSelectorActivity picker = Phone.next(PhotoSelectorActivity.class);
        GridView grid = (GridView) picker.findViewById(R.id.photoselector_grid);
        // The picker fills its grid after it starts, so the first cell is tapped only once the
        // grid has rows.
        Phone.waitUntil("the pictures", () -> grid.getChildCount() > 0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        picker.findViewById(R.id.photoselector_btn_done).performClick();
        // Robolectric does not return results on its own; this hands the picker's code and intent
        // to the chat, matched by the intent that started the picker.
        shadowOf(chat).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Phone.waitUntil("the picture at the friend", () -> BackendServer.waitingMessages(Talk.HONG).size() == 2);
        // Picture entries are tagged [2] and carry the file's byte length, so the expected text
        // depends on the exact PNG written.
        assertEquals(me + ":[2]" + picture.length(), BackendServer.waitingMessages(Talk.HONG).get(1));

        // a picture from the camera, which writes it where the chat asked
        chat.findViewById(R.id.more_btn).performClick();
        chat.findViewById(R.id.item_popupwindows_camera).performClick();
        Intent camera = shadowOf(chat).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The chat put its target location in EXTRA_OUTPUT; the test writes the picture there, as
        // the camera would.
        File shot = Phone.MediaScanner.file(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        writePicture(shot);
        // The result carries no data intent, so the chat has to read the photo from the location
        // it asked for.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        Phone.waitUntil("the photo at the friend", () -> BackendServer.waitingMessages(Talk.HONG).size() == 3);
        assertEquals(me + ":[2]" + shot.length(), BackendServer.waitingMessages(Talk.HONG).get(2));

    }

    /**
     * Writes a 40x30 ARGB bitmap as PNG; the quality argument has no effect on PNG, so the same
     * size gives the same byte count.
     */
    private static void writePicture(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
