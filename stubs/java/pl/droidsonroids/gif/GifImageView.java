// Stand-in for android-gif-drawable's pl.droidsonroids.gif.GifImageView, whose native GIF decoder
// cannot load under Robolectric: an ImageView that plays an animated GIF resource through the
// platform decoder (API 28+); where that cannot decode it, the picture is shown still.
package pl.droidsonroids.gif;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageResource(int resId) {
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                Drawable d = ImageDecoder.decodeDrawable(ImageDecoder.createSource(getResources(), resId));
                setImageDrawable(d);
                if (d instanceof AnimatedImageDrawable) {
                    ((AnimatedImageDrawable) d).start();
                }
                return;
            } catch (Exception e) {
                // not decodable here: shown still below
            }
        }
        super.setImageResource(resId);
    }
}
