/*
 * Shows the habit screen for one watch user. The watch id and an optional reward arrive as intent
 * extras. The title-bar history link and the main button open their screens with that same id. The
 * id is written to the saved-state bundle and read back by initData, but in onCreate the intent
 * extra overwrites it whenever an intent is present. The habit tip appears only when no reward was
 * passed and the per-user "habit" preference flag is false.
 */
package com.evletix.fwatch.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.util.Logger;
import com.evletix.fwatch.util.PrefsHelper;
import com.evletix.fwatch.view.TitleBar;

public class HabitActivity extends BaseActivity implements View.OnClickListener{

	private static final String TAG = HabitActivity.class.getSimpleName();
	private Context context;
	private TextView historyText;
	private Button addButton;
	private TitleBar titleBar;
	private String reward;
	private TextView habitTipText;
	private TextView rewardTipText;
	private TextView rewardText;
	
	/**
	 * Watch user id forwarded to every screen opened from here and used as the suffix of the
	 * preference key. It is boxed, so it stays null until the bundle or intent supplies it.
	 */
	private Integer watchUserId;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_habit;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_text:
			Intent intent = new Intent(this, HistoryRewardActivity.class);
			intent.putExtra("watch_userid", watchUserId);
			startActivity(intent);
			break;
		case R.id.button:
			Intent intent2 = new Intent(this, AddTaskActivity.class);
			intent2.putExtra("watch_userid", watchUserId);
			startActivity(intent2);
			break;
		default:
			break;
		}
	}

	private void initData(Bundle b) {
		if(b != null){
			// getInt returns 0 when the key is absent from the bundle.
			watchUserId = b.getInt("watch_userid");
		}

		Logger.logInfo(TAG, "initData():watch_userid=" + watchUserId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initData(savedInstanceState);

		context = this;
		
		Intent intent = getIntent();
		if(intent != null){
			// This runs after initData, so a present intent wins over the restored bundle. A
			// missing extra gives 0.
			watchUserId = intent.getIntExtra("watch_userid", 0);
			reward = intent.getStringExtra("reward");
		}
		titleBar = setTitleBar(R.string.watch_habit);
		historyText = (TextView) titleBar.addRightView(R.layout.layout_btn_text).findViewById(R.id.btn_text);
		historyText.setText(R.string.reward_history);
		historyText.setOnClickListener(this);
		addButton = (Button) findViewById(R.id.button);
		addButton.getPaint().setFakeBoldText(true);
		addButton.setOnClickListener(this);
		habitTipText = (TextView) findViewById(R.id.tv_habit_tip);
		rewardTipText = (TextView) findViewById(R.id.tv_reward_tip);
		rewardText = (TextView) findViewById(R.id.tv_reward);
		rewardText.getPaint().setFakeBoldText(true);
		
		// The reward and its caption are shown only when the caller passed a reward; otherwise
		// they keep their layout visibility.
		if(reward != null){
			rewardText.setVisibility(View.VISIBLE);
			rewardText.setText(reward);
			rewardTipText.setVisibility(View.VISIBLE);
		}
		

		PrefsHelper sp = PrefsHelper.getPrefs(context);
		// The key is "habit" plus the id: id 7 reads "habit7", so each watch user keeps a separate
		// flag.
		boolean isHabit = sp.getBoolean("habit"
				+ watchUserId, false);

		if (!isHabit && reward == null) {
			habitTipText.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Logger.logInfo(TAG, "onRestoreInstanceState():watch_userid=" + watchUserId);
		
		initData(savedInstanceState);
		
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Logger.logInfo(TAG, "onSaveInstanceState():watch_userid=" + watchUserId);

		outState.putInt("watch_userid", watchUserId);
		
		super.onSaveInstanceState(outState);
	}

}
