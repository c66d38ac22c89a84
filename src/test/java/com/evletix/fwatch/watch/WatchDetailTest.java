/*
 * Exercises the watch detail screen and the settings screen it opens, using native graphics so
 * that the Bitmap work in jpeg behaves as on a device. The first test binds a second watch, checks
 * the details and guardians of the selected watch, then unbinds it and expects the other watch on
 * the home screen. The second test saves new settings and checks them on the details. It then
 * picks a gallery photo and answers the settings screen's two result requests in order, and checks
 * that a camera shot's file is passed on to the next request. answer consumes requests in the
 * order they were started, so its calls must follow the screen's own order.
 */
package com.evletix.fwatch.watch;

import static com.evletix.fwatch.watch.Screens.DEMO;
import static com.evletix.fwatch.watch.Screens.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.activity.WatchDetailActivity;
import com.evletix.fwatch.activity.WatchSettingsActivity;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.WatchManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** The watch's details and guardians, unbinding; its settings and picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchDetailTest {
    @Test
    public void detailsShowTheWatchAndItsGuardiansAndUnbindingTakesItOffTheHomeScreen() {
        Phone.boot();
        BackendServer.reset();
        // Watch 20002 is bound to DEMO after the reset, so two covers are on the home screen when
        // openDetail waits.
        BackendServer.bindWatch(DEMO, 20002, "妈妈");
        MainActivity main = Screens.login(DEMO, PASSWORD);
        WatchDetailActivity detail = openDetail(main, "小明", "小红").get();
        Phone.waitUntil("the watch's details and guardians", () -> {
            List<String> shown = Phone.texts(detail.getWindow().getDecorView());
            // All four texts must be shown at the same time; DEMO's number stands in the list as
            // one of the guardians.
            return shown.contains("13900000001") && shown.contains("130") && shown.contains("爸爸")
                    && shown.contains(DEMO);
        });

        detail.findViewById(R.id.release_bind).performClick();
        Screens.tapInPopup(R.id.btn_ok);
        // The detail screen finishing marks the unbinding as done, and the toast must read
        // "解除绑定成功".
        Phone.waitUntil("the unbinding", detail::isFinishing);
        assertEquals("解除绑定成功", ShadowToast.getTextOfLatestToast());
        Screens.backHome();
        // Back home, the remaining watch 小红 must be listed.
        Screens.waitForWatches(main, "小红");
    }

    @Test
    public void settingsAreSavedAndShownAgainAndANewPictureIsUploaded() throws Exception {
        Phone.boot();
        BackendServer.reset();
        ActivityController<WatchDetailActivity> detail = openDetail(Screens.login(DEMO, PASSWORD), "小明");
        Phone.waitUntil("the details", () -> Phone.texts(detail.get().getWindow().getDecorView()).contains("13900000001"));
        detail.get().findViewById(R.id.btn_text).performClick();
        // The details are stopped while the settings screen is in front, then restarted once the
        // settings have been saved.
        detail.pause().stop();
        WatchSettingsActivity settings = Phone.next(WatchSettingsActivity.class);

        ((EditText) settings.findViewById(R.id.et_name)).setText("明明");
        ((EditText) settings.findViewById(R.id.et_phone_number)).setText("1391234567");
        settings.findViewById(R.id.btn_text).performClick();
        // A 10-digit number is refused at once with the toast asking for an 11-digit number, so no
        // wait is needed before the check.
        assertEquals("请输入11位手机号码", ShadowToast.getTextOfLatestToast());
        ((EditText) settings.findViewById(R.id.et_phone_number)).setText("13912345678");
        ((EditText) settings.findViewById(R.id.et_height)).setText("135");
        ((EditText) settings.findViewById(R.id.et_weight)).setText("30");
        ((Spinner) settings.findViewById(R.id.spinner)).setSelection(0);
        settings.findViewById(R.id.btn_text).performClick();
        Phone.waitUntil("the settings saved", settings::isFinishing);
        // The settings screen finishing, and then the toast "设置手表信息成功", confirm the save.
        assertEquals("设置手表信息成功", ShadowToast.getTextOfLatestToast());
        detail.restart().start().resume();
        Phone.waitUntil("the new settings on the details", () -> {
            List<String> shown = Phone.texts(detail.get().getWindow().getDecorView());
            // The new name, number, height 135 and weight 30 must all show on the details.
            return shown.contains("明明") && shown.contains("13912345678") && shown.contains("135") && shown.contains("30");
        });

        detail.get().findViewById(R.id.btn_text).performClick();
        WatchSettingsActivity again = Phone.next(WatchSettingsActivity.class);
        again.findViewById(R.id.iv_head).performClick();
        // The head picture opens a dialog; tv_picture chooses the gallery.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_picture).performClick();
        // A 600-pixel square JPEG under DCIM is the photo the gallery hands back.
        File photo = jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/head.jpg"), 600);
        // The first pending request, the gallery, is answered OK with the file's Uri.
        answer(again, new Intent().setData(Uri.fromFile(photo)));
        jpeg(new File(Environment.getExternalStorageDirectory(), "small.jpg"), 150);
        // small.jpg (150 pixels) is written before the second request is answered with an empty
        // Intent, so the file already exists when that result arrives.
        answer(again, new Intent());
        Phone.waitUntil("the picture uploaded", () -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
        // After the upload, the watch kept by WatchManager must carry the new head URL from the
        // backend's picture host.
        assertTrue(WatchManager.getInstance().findWatch(20001).getHeadUrl().startsWith("http://dev.server.example"));

        // from the camera: its shot goes to the crop screen
        again.findViewById(R.id.iv_head).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(again).getNextStartedActivityForResult();
        // The camera choice must start an ACTION_IMAGE_CAPTURE request.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Phone.MediaScanner.file maps the EXTRA_OUTPUT Uri to a file, and a 600-pixel JPEG is
        // written there as if the camera had taken it.
        File shot = jpeg(Phone.MediaScanner.file(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 600);
        // The camera result carries no data, so the screen has to use the file at the output path.
        shadowOf(again).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The following request must be given the path of the camera's file.
        assertEquals(shot.getPath(), shadowOf(again).getNextStartedActivityForResult().intent.getData().getPath());
    }

    /** Waits for the watches on the home screen, then taps the chosen one's cover. */
    private static ActivityController<WatchDetailActivity> openDetail(MainActivity main, String... watches) {
        Screens.waitForWatches(main, watches);
        FancyCoverFlow covers = main.findViewById(R.id.fancyCoverFlow);
        int chosen = covers.getSelectedItemPosition();
        // The selected cover is clicked with its own position and the adapter's id for that
        // position.
        covers.performItemClick(covers.getSelectedView(), chosen, covers.getAdapter().getItemId(chosen));
        Screens.leaveHome();
        // Screens.start builds the detail screen that the cover click asked for.
        return Screens.start(WatchDetailActivity.class);
    }

    /** The screen the activity started for a result (gallery, crop) answers OK with this data. */
    private static void answer(Activity activity, Intent data) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The result is delivered against the same request Intent, with RESULT_OK.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    /** A square JPEG picture of this size at the path. */
    private static File jpeg(File f, int size) throws Exception {
        // Parent folders such as DCIM are created first, since the file is opened for writing
        // right after.
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(40, 120, 200));
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The solid-colour bitmap is written as a JPEG at quality 90, and the stream is closed
            // even if compress throws.
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }
}
