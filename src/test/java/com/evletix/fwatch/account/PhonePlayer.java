package com.evletix.fwatch.account;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The phone's MediaPlayer as it behaves with nothing loaded yet (use with @Config(shadows =
 * PhonePlayer.class)): Robolectric's player throws there, a phone's reports an error and plays
 * nothing, with a duration and position of 0.
 */
@Implements(MediaPlayer.class)
public class PhonePlayer extends ShadowMediaPlayer {

    @Implementation
    @Override
    protected void start() {
        if (getDataSource() != null) {
            super.start();
        }
    }

    @Implementation
    @Override
    protected int getDuration() {
        return getDataSource() == null ? 0 : super.getDuration();
    }

    @Implementation
    @Override
    protected int getCurrentPosition() {
        return getDataSource() == null ? 0 : super.getCurrentPosition();
    }

    @Implementation
    @Override
    protected void seekTo(int position) {
        if (getDataSource() != null) {
            super.seekTo(position);
        }
    }
}
