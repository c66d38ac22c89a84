// Stand-in for the ZBar scanner sample's com.zbar.lib.decode.CaptureActivityHandler, with ZXing in
// place of the native ZBar decoder. As in the sample: a decode thread takes the camera's preview
// frames (CameraManager), cuts out the activity's scan box (getX/getY/getCropWidth/getCropHeight,
// in frame pixels) and decodes it; a hit goes back to the main thread as
// activity.handleDecode(text), a miss asks for the next frame.
package com.zbar.lib.decode;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.zbar.lib.WatchBindCaptureActivity;
import com.zbar.lib.camera.CameraManager;

import java.util.EnumMap;
import java.util.Map;

public final class CaptureActivityHandler extends Handler {
    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;
    /** A missed frame is followed by the next one about this much later, as at a camera's frame rate. */
    private static final long FRAME_INTERVAL_MS = 100;

    private enum State {
        PREVIEW, SUCCESS, DONE
    }

    private final WatchBindCaptureActivity activity;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    private State state;

    public CaptureActivityHandler(WatchBindCaptureActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
        decodeThread = new HandlerThread("zbar-decode");
        decodeThread.start();
        decodeHandler = new DecodeHandler(decodeThread.getLooper(), activity, this);
        state = State.SUCCESS;
        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        if (state == State.DONE) {
            return;
        }
        switch (message.what) {
            case DECODE_SUCCEEDED:
                state = State.SUCCESS;
                activity.handleDecode((String) message.obj);
                break;
            case DECODE_FAILED:
                state = State.PREVIEW;
                CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
                break;
            default:
                break;
        }
    }

    public void quitSynchronously() {
        state = State.DONE;
        CameraManager.get().stopPreview();
        decodeThread.quit();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }

    private void restartPreviewAndDecode() {
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
        }
    }

    /** Runs on the decode thread. */
    private static final class DecodeHandler extends Handler {
        private final WatchBindCaptureActivity activity;
        private final Handler resultHandler;
        private final MultiFormatReader reader = new MultiFormatReader();

        DecodeHandler(Looper looper, WatchBindCaptureActivity activity, Handler resultHandler) {
            super(looper);
            this.activity = activity;
            this.resultHandler = resultHandler;
            Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            reader.setHints(hints);
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what != DECODE) {
                return;
            }
            String text = decode((int[]) message.obj, message.arg1, message.arg2);
            if (text != null) {
                resultHandler.obtainMessage(DECODE_SUCCEEDED, text).sendToTarget();
            } else {
                try {
                    Thread.sleep(FRAME_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
                resultHandler.obtainMessage(DECODE_FAILED).sendToTarget();
            }
        }

        /** Decodes the scan box of the frame (the whole frame if the box lies outside it). */
        private String decode(int[] pixels, int width, int height) {
            LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            int left = Math.max(0, activity.getX());
            int top = Math.max(0, activity.getY());
            int right = Math.min(width, activity.getX() + activity.getCropWidth());
            int bottom = Math.min(height, activity.getY() + activity.getCropHeight());
            if (right > left && bottom > top) {
                source = source.crop(left, top, right - left, bottom - top);
            }
            try {
                return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
            } catch (ReaderException e) {
                return null;
            } finally {
                reader.reset();
            }
        }
    }
}
