// Stand-in for the ZBar scanner sample's com.zbar.lib.camera.CameraManager. The camera is a device, so
// this "camera" sees a picture from a file instead:
//
//     system property  fwatch.camera.frame = path of an image file (PNG/JPEG), e.g.
//     -Dfwatch.camera.frame=/tmp/bind-qr.png   (or System.setProperty in a test)
//
// openDriver reads that picture; every preview frame is that picture, upright as the portrait
// preview shows it. Without the property, or when the file cannot be read, openDriver throws
// IOException, as a missing or busy camera does. getCameraResolution reports the frame the way a
// camera does, in landscape: x = picture height, y = picture width. The code to scan must lie in
// the scan box that the activity maps onto the picture. Reading the pixels needs real bitmaps
// (under Robolectric: @GraphicsMode(NATIVE)).
package com.zbar.lib.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

public final class CameraManager {
    public static final String FRAME_PROPERTY = "fwatch.camera.frame";

    private static CameraManager cameraManager;

    private int[] frame;
    private int frameWidth;
    private int frameHeight;
    private boolean previewing;

    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager();
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    /** "Opens the camera": reads the picture named by the property (the holder is not drawn on). */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        String path = System.getProperty(FRAME_PROPERTY);
        if (path == null || path.length() == 0) {
            throw new IOException("no camera: system property " + FRAME_PROPERTY + " is not set");
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new IOException("camera frame cannot be read: " + path);
        }
        frameWidth = bitmap.getWidth();
        frameHeight = bitmap.getHeight();
        frame = new int[frameWidth * frameHeight];
        bitmap.getPixels(frame, 0, frameWidth, 0, 0, frameWidth, frameHeight);
        bitmap.recycle();
    }

    public synchronized void closeDriver() {
        previewing = false;
        frame = null;
    }

    public synchronized Point getCameraResolution() {
        return new Point(frameHeight, frameWidth);
    }

    public synchronized void startPreview() {
        previewing = frame != null;
    }

    public synchronized void stopPreview() {
        previewing = false;
    }

    /** While previewing, hands the next frame to handler as message what (obj: ARGB pixels,
     * arg1: width, arg2: height). */
    public synchronized void requestPreviewFrame(Handler handler, int what) {
        if (previewing && frame != null) {
            handler.obtainMessage(what, frameWidth, frameHeight, frame).sendToTarget();
        }
    }
}
