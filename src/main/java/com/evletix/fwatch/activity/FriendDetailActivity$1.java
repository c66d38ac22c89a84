package com.evletix.fwatch.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.evletix.fwatch.talk.ChatManager;
import com.evletix.fwatch.util.ActivityStack;

import java.util.Iterator;

/**
 * Click handler for the button that either sends a message or clears the chat record.
 */
final class FriendDetailActivity$1 implements android.view.View.OnClickListener {
    
    final FriendDetailActivity activity;
    
    FriendDetailActivity$1(FriendDetailActivity outer) {
        activity = outer;
    }
    
    @Override
    public final void onClick(View view) {
        try {
            // Closes the existing chat screen and any GroupDetailActivity on the stack before
            // opening a fresh ChatActivity.
            if (activity.sendMessageMode) {
                if (ChatActivity.instance != null) {
                    ChatActivity.instance.finish();
                    for (Iterator<Activity> iterator = ActivityStack.getInstance().activityStack.iterator(); iterator
                            .hasNext();) {
                        Activity activity1 = iterator.next();
                        if (activity1.getClass().equals(
                                com.evletix.fwatch.activity.GroupDetailActivity.class)) {
                            iterator.remove();
                            activity1.finish();
                        }
                    }

                }
                Intent intent = new Intent();
                // A friend unknown to ChatManager is passed whole as "friend". A known one is
                // passed by user_id and group_id.
                if (ChatManager.getInstance().getFriendByUserId(activity.friend.getUserId()) == null) {
                    intent.putExtra("friend", activity.friend);
                } else {
                    intent.putExtra("user_id", activity.friend.getUserId());
                    intent.putExtra("group_id", activity.friend.getGrounpId());
                }
                intent.setClass(activity.getApplicationContext(),
                        com.evletix.fwatch.activity.ChatActivity.class);
                activity.startActivity(intent);
                activity.finish();

            } else {
                // Clearing needs confirmation. The prompt is built as delete_and + show name +
                // record.
                activity.showDialog(
                        new FriendDetailActivity$1$1(this),
                        (new StringBuilder(String.valueOf(activity.getResources().getString(
                                com.evletix.fwatch.rs.R.string.delete_and)))).append(activity.friend.getShowName()).append(activity.getResources().getString(com.evletix.fwatch.rs.R.string.record)).toString());

            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
