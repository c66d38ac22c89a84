package com.evletix.fwatch.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;

/**
 * Only logs the count of inserted characters; beforeTextChanged and afterTextChanged do nothing.
 */
final class FriendDetailActivity$4 implements TextWatcher {
    
    final FriendDetailActivity activity;
    
    FriendDetailActivity$4(FriendDetailActivity outer) {
        activity = outer;
    }
    
    @Override
    public final void onTextChanged(CharSequence charsequence, int i, int j, int k) {
        Log.i("addTextChangedListener", (new StringBuilder("count=")).append(k).toString());
    }
    
    @Override
    public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
    }
    
    @Override
    public final void afterTextChanged(Editable editable) {
    }
}
