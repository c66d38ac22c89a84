/*
 * Drives the account-settings screen under Robolectric after a login, checking the head picture
 * and the nickname from end to end. Each test starts with Phone.boot and Phone.login, then opens
 * the settings from the account tab. Intents that the app starts for a result are answered by
 * hand, in place of the gallery, camera and crop screens. The jpeg helper writes the image files
 * those screens would return. Nickname changes are checked on both screens, in the per-user
 * preferences and after a second login.
 */
package com.evletix.fwatch.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.AccountSettingsActivity;
import com.evletix.fwatch.activity.AlterNicknameActivity;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.PreferenceHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The account's picture and nickname, from the account tab. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    /** A JPEG file as a gallery or a crop screen would leave it. */
    static File jpeg(String name, int size, int color) throws Exception {
        // The name is taken relative to the application's cache directory, so a second call with
        // the same name overwrites the same file.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // The bitmap is square and filled with one color: a size of 600 gives a 600x600 picture.
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The image is written at quality 90, and try-with-resources closes the stream so the
            // file is complete before it is returned.
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    @Test
    public void headPictureFromGalleryOrCameraIsCroppedUploadedAndShown() throws Exception {
        // Each test boots and logs in on its own; Phone.next below takes the
        // AccountSettingsActivity that the edit row started.
        Phone.boot();
        MainActivity main = Phone.login("13800000000", "123456");
        main.findViewById(R.id.main_tab_account).performClick();
        main.findViewById(R.id.ll_edit).performClick();
        AccountSettingsActivity settings = Phone.next(AccountSettingsActivity.class);
        ShadowActivity screen = shadowOf(settings);

        // Tapping the head picture opens a dialog: its tv_picture entry asks for the gallery, and
        // tv_photo (further down) asks for the camera.
        settings.findViewById(R.id.iv_head).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_picture).performClick();
        // The shadow records the gallery request instead of opening anything, so the test has to
        // answer it itself.
        ShadowActivity.IntentForResult pick = screen.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // the gallery hands back the chosen picture
        File photo = jpeg("photo.jpg", 600, Color.BLUE);
        // Answers that request as a gallery would, with RESULT_OK and the file's Uri as data,
        // which runs the app's onActivityResult.
        screen.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // The app must follow the pick with the system crop action on that same file.
        ShadowActivity.IntentForResult crop = screen.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(photo.getPath(), crop.intent.getData().getPath());
        // the crop screen writes its 150x150 result where it was asked to
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Moves the 150x150 green JPEG to the EXTRA_OUTPUT path the app chose; renameTo returns
        // false if the move fails, and the assertion catches that.
        assertTrue(jpeg("crop.jpg", 150, Color.GREEN).renameTo(new File(out.getPath())));
        // The crop result carries no data, so the app has to read the picture from its own output
        // path.
        screen.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

        // The upload finishes asynchronously, so the test polls for the success toast instead of
        // asserting at once.
        Phone.waitUntil("the upload", () -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
        settings.finish();
        // Pausing and resuming the main screen makes the account tab refresh once the settings
        // screen is gone.
        Phone.screen(main).pause().resume(); // back on the account tab
        ImageView avatar = main.findViewById(R.id.iv_head);
        String url = UserManager.getInstance().headUrl;
        // A drawable alone is not enough: the image loader's memory cache must also hold a bitmap
        // for the new head URL.
        Phone.waitUntil("the new picture on the account tab", () -> avatar.getDrawable() instanceof BitmapDrawable
                && !MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache()).isEmpty());
        // The new head URL must point at the test backend's head path.
        assertTrue(url.startsWith("http://dev.server.example:9029/head"));

        // from the camera: its shot goes to the crop screen
        main.findViewById(R.id.ll_edit).performClick();
        // A second visit opens a fresh settings screen.
        settings = Phone.next(AccountSettingsActivity.class);
        settings.findViewById(R.id.iv_head).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Phone.MediaScanner.file turns the EXTRA_OUTPUT Uri given to the camera into a file, and
        // the red shot is placed there as a camera would place it.
        File shot = Phone.MediaScanner.file(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertTrue(jpeg("shot.jpg", 600, Color.RED).renameTo(shot));
        // The camera returns no data intent, so the app must rely on the path it passed in.
        shadowOf(settings).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The next request must be the crop of that same shot.
        assertEquals(shot.getPath(), shadowOf(settings).getNextStartedActivityForResult().intent.getData().getPath());
    }

    @Test
    public void nicknameChangedShownAndKept() {
        Phone.boot();
        MainActivity main = Phone.login("13800000000", "123456");
        main.findViewById(R.id.main_tab_account).performClick();
        main.findViewById(R.id.ll_edit).performClick();
        AccountSettingsActivity settings = Phone.next(AccountSettingsActivity.class);
        // Row 1 of the settings list is the nickname row; performItemClick with a null view only
        // fires the list's listener.
        ListView rows = settings.findViewById(R.id.lv_account_settings);
        rows.performItemClick(null, 1, 1); // 昵称
        AlterNicknameActivity edit = Phone.next(AlterNicknameActivity.class);
        EditText name = edit.findViewById(R.id.et_nickname);
        // The editor opens showing the test account's current nickname.
        assertEquals("小明爸爸", name.getText().toString());

        // An empty name is refused with a toast, and the editor stays open.
        name.setText("");
        Phone.tapText(edit.getWindow().getDecorView(), "保存");
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(!edit.isFinishing());

        name.setText("大明");
        Phone.tapText(edit.getWindow().getDecorView(), "保存");
        // The save completes asynchronously, so the editor finishing is what marks it done.
        Phone.waitUntil("the change saved", edit::isFinishing);
        // Resuming makes the settings list read the nickname again.
        Phone.screen(settings).pause().resume();
        Phone.waitUntil("the new nickname listed", () -> Phone.texts(rows).contains("大明"));
        Phone.screen(main).pause().resume();
        assertEquals("大明", ((TextView) main.findViewById(R.id.tv_nickname)).getText().toString());
        // kept: on the phone for the next start, and by the server for the next login
        assertEquals("大明", PreferenceHelper.getInstance(main, "u13800000000").getString("nickname", null));
        MainActivity next = Phone.login("13800000000", "123456");
        // After a second login the session's nickname must still be the new one.
        assertEquals("大明", UserManager.getInstance().nickname);
    }
}
