package com.evletix.fwatch.activity;

import android.view.View;

final class FriendDetailActivity$2 implements android.view.View.OnClickListener {
    
    final FriendDetailActivity activity;
    
    FriendDetailActivity$2(FriendDetailActivity outer) {
        activity = outer;
    }
    
    @Override
    public final void onClick(View view) {
        // Deleting needs confirmation; the request itself is sent by FriendDetailActivity$2$1.
        activity.showDialog(
                new FriendDetailActivity$2$1(this),
                activity.getResources().getString(
                        com.evletix.fwatch.rs.R.string.delete_friend));

    }
}
