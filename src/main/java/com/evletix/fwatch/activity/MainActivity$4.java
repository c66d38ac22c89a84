package com.evletix.fwatch.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.evletix.fwatch.util.ActivityStack;
import com.evletix.player.activity.MusicActivity;

final class MainActivity$4 implements View.OnClickListener {
	final MainActivity activity;
	
	MainActivity$4(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		MainActivity activity = this.activity;
		ActivityStack.getInstance();
		Activity topActivity = ActivityStack.getTopActivity();
        activity.startActivity(new Intent(topActivity, MusicActivity.class));
	}
}
