// Stand-in for PhotoView's uk.co.senab.photoview.PhotoViewAttacher: makes an ImageView zoomable
// (pinch, double tap, drag while zoomed) and reports taps. Unzoomed, the view keeps its own scale
// type, so a newly set picture shows as the layout says; update() returns to that state.
package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher implements View.OnTouchListener {
    private static final float MAX_SCALE = 3f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }

    private ImageView imageView;
    private final ImageView.ScaleType restingScaleType;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private float scale = 1f;
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaler;
    private OnViewTapListener viewTapListener;

    public PhotoViewAttacher(ImageView view) {
        imageView = view;
        // The view keeps its layout scale type until the first zoom, unlike PhotoView's own
        // attacher, which switches the view to MATRIX as soon as it is attached.
        restingScaleType = view.getScaleType() == ImageView.ScaleType.MATRIX
                ? ImageView.ScaleType.FIT_CENTER : view.getScaleType();
        view.setOnTouchListener(this);
        gestures = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (viewTapListener != null && imageView != null) {
                    viewTapListener.onViewTap(imageView, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap jumps at once between unzoomed and twice the size, where
                // PhotoView's attacher animates through a middle scale and then its maximum before
                // returning to the minimum.
                if (scale > 1f) {
                    update();
                } else {
                    zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }

            // A drag moves the picture only while the finger moves; there is no fling afterwards,
            // unlike PhotoView, which keeps the picture gliding.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scale > 1f) {
                    suppMatrix.postTranslate(-dx, -dy);
                    clampAndApply();
                }
                return true;
            }
        });
        scaler = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        viewTapListener = listener;
    }

    /** The picture changed (or should be shown whole again): drop any zoom. */
    public void update() {
        suppMatrix.reset();
        scale = 1f;
        if (imageView != null) {
            imageView.setScaleType(restingScaleType);
        }
    }

    /** Detaches from the view; the attacher does nothing afterwards. Calling it again is harmless. */
    public void cleanup() {
        if (imageView == null) {
            return;
        }
        imageView.setOnTouchListener(null);
        update();
        imageView = null;
        viewTapListener = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (imageView == null || imageView.getDrawable() == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && v.getParent() != null) {
            // While zoomed, a drag moves the picture rather than, say, a pager around it.
            v.getParent().requestDisallowInterceptTouchEvent(scale > 1f);
        }
        scaler.onTouchEvent(event);
        gestures.onTouchEvent(event);
        return true;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        if (imageView == null || imageView.getDrawable() == null) {
            return;
        }
        float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        if (target <= 1.001f) {
            update();
            return;
        }
        if (imageView.getScaleType() != ImageView.ScaleType.MATRIX) {
            // Start from the picture fitted in the view, as it was shown.
            Drawable d = imageView.getDrawable();
            baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, imageView.getWidth(), imageView.getHeight()), Matrix.ScaleToFit.CENTER);
            suppMatrix.reset();
            scale = 1f;
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
        }
        suppMatrix.postScale(target / scale, target / scale, focusX, focusY);
        scale = target;
        clampAndApply();
    }

    /** Keeps the zoomed picture covering the view (or centred along a side where it is smaller). */
    private void clampAndApply() {
        Drawable d = imageView.getDrawable();
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        drawMatrix.mapRect(r);
        float w = imageView.getWidth();
        float h = imageView.getHeight();
        float dx = r.width() <= w ? (w - r.width()) / 2 - r.left : (r.left > 0 ? -r.left : (r.right < w ? w - r.right : 0));
        float dy = r.height() <= h ? (h - r.height()) / 2 - r.top : (r.top > 0 ? -r.top : (r.bottom < h ? h - r.bottom : 0));
        suppMatrix.postTranslate(dx, dy);
        drawMatrix.postTranslate(dx, dy);
        imageView.setImageMatrix(drawMatrix);
    }
}
