/*
 * Turns notification button broadcasts into commands for MusicService, reading the "mode" extra
 * and the flags on the shared NotificationHelper singleton. The autoPlay flag set here is read
 * back by MusicService.onAudioFocusChange, which acts on focus changes only while autoPlay is
 * true, so a track the user paused is not resumed when focus returns.
 */
package com.evletix.player.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evletix.player.R;
import com.evletix.player.activity.ActivityStack;
import com.evletix.player.activity.MusicActivity;
import com.evletix.player.notification.NotificationHelper;
import com.evletix.player.service.MusicService;
import com.evletix.player.util.ThrottleUtil;
import com.evletix.player.util.ToastUtil;

/**
 * Notification消息接收器，发送对应的消息到服务
 * 
 */
public class Mp3Receiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing "mode" extra gives null, which matches no branch, so the broadcast is ignored.
        String mode = intent.getStringExtra("mode");
        NotificationHelper notificationHelper = NotificationHelper
                .getInstance();

        if ("play".equals(mode)) {
            // The playing flag decides the direction of the toggle: not playing sends
            // COMMAND_START, playing sends COMMAND_PAUSE.
            if (!notificationHelper.playing) {
                notificationHelper.autoPlay = true;
                notificationHelper.sendServiceCommand(MusicService.COMMAND_START,
                        context);
            } else {
                notificationHelper.autoPlay = false;
                notificationHelper.sendServiceCommand(MusicService.COMMAND_PAUSE,
                        context);
            }
        } else if("next".equals(mode)) {
            // Track changes are refused with a toast while a decode is still pending (prepared is
            // true) or while ThrottleUtil.isThrottled reports true for the DEFAULT_HANDLE_TIMEOUT
            // window.
            if (!notificationHelper.prepared
                    && !ThrottleUtil.isThrottled(MusicService.DEFAULT_HANDLE_TIMEOUT)) {
                notificationHelper.autoPlay = true;
                notificationHelper.sendServiceCommand(MusicService.COMMAND_NEXT,
                        context);
            } else {
                ToastUtil.showResource(context, R.string.player_too_fast);
            }
        } else if("last".equals(mode)) {
            if (!notificationHelper.prepared
                    && !ThrottleUtil.isThrottled(MusicService.DEFAULT_HANDLE_TIMEOUT)) {
                notificationHelper.autoPlay = true;
                notificationHelper.sendServiceCommand(MusicService.COMMAND_PREIVIOUS,
                        context);
            } else {
                ToastUtil.showResource(context, R.string.player_too_fast);
            }
        }else if("cancel".equals(mode)){
            // Pausing first stops playback before stopService makes the service release its player
            // in onDestroy; the music screens are then finished through ActivityStack.
            notificationHelper.sendServiceCommand(MusicService.COMMAND_PAUSE, context);
            context.stopService(new Intent(context, MusicService.class));
            ActivityStack.getInstance().finishActivitiesOfClass(MusicActivity.class);
        }
    }

}
