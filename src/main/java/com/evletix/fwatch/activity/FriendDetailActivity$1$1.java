package com.evletix.fwatch.activity;

import android.view.View;

import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.talk.ChatManager;

final class FriendDetailActivity$1$1 implements View.OnClickListener {
    
    final FriendDetailActivity$1 parent;
    
    FriendDetailActivity$1$1(FriendDetailActivity$1 outer) {
        parent = outer;
    }
    
    @Override
    public final void onClick(View view) {
        // Clears both the stored history and the open chat screen's messages so they stay
        // consistent.
        ChatManager.getInstance().clearChatHistory(parent.activity.friend);
        if (ChatActivity.instance != null)
            ChatActivity.instance.clearMessages();
        parent.activity.hideDialog();
        parent.activity.showToast(Integer.valueOf(R.string.clean_success));
    }
}
