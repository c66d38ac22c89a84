// Stand-in for the photo picker library's com.photoselector.util.AnimationUtil: loads an animation
// resource and plays it on a view.
package com.photoselector.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

public class AnimationUtil {
    private final Animation animation;

    public AnimationUtil(Context context, int animRes) {
        animation = AnimationUtils.loadAnimation(context, animRes);
    }

    public void setLinearInterpolator() {
        animation.setInterpolator(new LinearInterpolator());
    }

    public void startAnimation(View view) {
        view.startAnimation(animation);
    }
}
