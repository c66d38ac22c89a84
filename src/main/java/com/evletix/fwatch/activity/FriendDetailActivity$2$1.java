package com.evletix.fwatch.activity;

import android.view.View;

import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.socket.ChatSocketClient;

final class FriendDetailActivity$2$1 implements android.view.View.OnClickListener {
    
    final FriendDetailActivity$2 parent;
    
    FriendDetailActivity$2$1(FriendDetailActivity$2 outer) {
        parent = outer;
    }
    
    @Override
    public final void onClick(View view) {
        parent.activity.hideDialog();
        // Watch friends are deleted on behalf of the logged-in user through delWatchFriend. Phone
        // friends use DelPhoneFriendReq. Results arrive through onPackageReceived.
        if (parent.activity.isRemoteFriend)
            com.evletix.fwatch.socket.WatchChatRequests.delWatchFriend(UserManager.getInstance().userId.intValue(), parent.activity.userId, parent.activity.friend.getUserId(), parent.activity.friend.getPhoneNumber());
        else
            deletePhoneFriend(parent.activity.userId, parent.activity.friend.getUserId());
    }
    
    private void deletePhoneFriend(int selfUserId, int userId) {
                // Nothing is sent without a socket or while the app is in the background, and then
                // no reply arrives.
                if (ChatSocketClient.instance == null || !com.evletix.fwatch.util.AppState.isInForeground()) 
                    return;
                com.evletix.fwatch.socket.WatchChatNetBaseStruct.DelPhoneFriendReq req;
                req = new com.evletix.fwatch.socket.WatchChatNetBaseStruct.DelPhoneFriendReq();
                req.appUserId = selfUserId;
                req.friendUserId = userId;
                ChatSocketClient.instance.sendPackage(req);
    }
}
