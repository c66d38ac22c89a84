package com.evletix.fwatch.activity;

import android.text.TextUtils;
import android.view.View;

import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.socket.WatchChatRequests;
import com.evletix.fwatch.talk.ChatManager;

final class FriendDetailActivity$3 implements android.view.View.OnClickListener {
    
    final FriendDetailActivity activity;
    
    FriendDetailActivity$3(FriendDetailActivity outer) {
        activity = outer;
    }
    
    @Override
    public final void onClick(View view) {
        String txt;
        boolean succ;
        ChatManager.getInstance();
        txt = activity.markNameInput.getText().toString();
        // An unchanged, non-empty name is rejected. An empty name never matches this check and is
        // sent as "".
        if ((txt.equals(activity.friend.getMarkName()))
                && !TextUtils.isEmpty(activity.friend.getMarkName())) {
            activity.showToast(Integer.valueOf(R.string.remark_same));
            return;
        }
        if (TextUtils.isEmpty(txt))
            txt = "";
        // A group remark goes to updateGroupName. The logged-in user's own friend uses the
        // phone-friend request. A watch's friend needs both the app user id and the watch id.
        if (activity.isGroupRemark) {
            succ = WatchChatRequests.updateGroupName(
                    activity.userId, activity.friend.getGrounpId(), txt);
        } else {
            int appUserId = UserManager.getInstance().userId;
            if (activity.userId == appUserId) {
                succ = com.evletix.fwatch.socket.WatchChatRequests.updatePhoneFriendMarkname(activity.userId, activity.friend.getUserId(), txt);
            }else{
                succ = WatchChatRequests.updateWatchFriendMarkName(appUserId, activity.userId, activity.friend.getUserId(), txt);
            }
        }        
        // Progress is shown only when the request was sent; onPackageReceived hides it.
        if (succ)
            activity.showProgressDialog(true);

    }
}
