/*
 * Shows a watch user's habit task. On creation it posts an encrypted query for the task list. A
 * reply with a task fills the running-task layout: praise counts, editable target and reward, and
 * a two-page pager of today's habits and records. Otherwise it shows the completed reward or the
 * habit tip. The pager adapter keeps both fragments in fields, and every branch of a successful
 * load pushes the reply to them. Praises and finished child requests come back through the
 * fragment listener callbacks, which either bump the local count or reload quietly with silentMode
 * set. Edit mode is a toggle on one text view: saving sends a set-task request when the count or
 * reward changed, and a delete request for habits the today page marked.
 */
package com.evletix.fwatch.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.data.api.BaseRsp;
import com.evletix.fwatch.data.api.DelHabitReq;
import com.evletix.fwatch.data.api.HabitListRsp;
import com.evletix.fwatch.data.api.HabitSetTaskRsp;
import com.evletix.fwatch.data.api.WatchBaseReq;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.SessionKeyJsonBody;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.fragment.HabitRecordFragment;
import com.evletix.fwatch.fragment.HabitTodayFragment;
import com.evletix.fwatch.fragment.DeleteCallback;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.HabitRequests;
import com.evletix.fwatch.http.LiteHttpHolder;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.Logger;
import com.evletix.fwatch.util.PreferenceHelper;
import com.evletix.fwatch.util.PrefsHelper;
import com.evletix.fwatch.util.ServerConfig;
import com.evletix.fwatch.view.InputFilterWatcher;
import com.evletix.fwatch.view.LengthLimitWatcher;
import com.evletix.fwatch.view.FixedViewPager;
import com.evletix.fwatch.view.TitleBar;

import java.util.ArrayList;

public class HabitTaskActivity extends BaseActivity implements
		View.OnClickListener, HabitTodayFragment.OnHabitActionListener {

	public class CMDReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean successed = intent.getBooleanExtra("successed", false);
			boolean isBack = intent.getBooleanExtra("isBack", false);
			int cmd = intent.getIntExtra("cmd", 0);
		}
	}

	/**
	 * Supplies two fixed pages. Position 0 is the today fragment, which receives the watch user id
	 * as an argument; any other position is the record fragment.
	 */
	private final class HabitPagerAdapter extends FragmentPagerAdapter {

		public HabitPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Bundle b = new Bundle();
			b.putSerializable("watch_userid", watchUserId);
			if (position == 0) {
				todayFragment = new HabitTodayFragment();
				todayFragment.setArguments(b);
				return todayFragment;
			} else {
				recordFragment = new HabitRecordFragment();
				return recordFragment;
			}
		}

		/**
		 * FragmentPagerAdapter calls getItem only when no fragment is already attached for a
		 * position. After re-creation it hands back the existing one, so the fields are reassigned
		 * here to keep pointing at the live instances the activity updates.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object item = super.instantiateItem(container, position);
			if (position == 0) {
				todayFragment = (HabitTodayFragment) item;
			} else {
				recordFragment = (HabitRecordFragment) item;
			}
			return item;
		}

		@Override
		public int getCount() {
			return 2;
		}

	}

	static final String TAG = HabitTaskActivity.class.getSimpleName();
	private Context context;

	private TextView historyText;

	private TitleBar titleBar;

	/**
	 * Task state from the last load or the launching intent. A taskId of 0 marks a completed or
	 * absent task, and targetCount minus obtainCount is the remaining praise count.
	 */
	String reward;
	Integer targetCount;
	Integer obtainCount;
	Integer taskId;

	private Button addButton;

	private TextView habitTipText;
	private TextView rewardTipText;
	private TextView rewardText;
	private LinearLayout noTaskLayout;
	private RelativeLayout hasTaskLayout;
	private RadioButton todayRadio;
	private RadioButton recordRadio;
	private FixedViewPager viewPager;

	private TextView obtainCountText;
	private EditText targetCountEdit;
	private TextView lastCountText;
	private EditText rewardEdit;

	/**
	 * When true, loads skip the progress dialog, and a reply with a task only updates the
	 * fragments without switching layouts. onRequestFinished sets it; the result-code-2 path
	 * clears it, and it starts false, so the first load is visible.
	 */
	private boolean silentMode;
	private TextView addHabitText;
	private TextView editHabitText;
	private HabitPagerAdapter pagerAdapter;

	private HabitTodayFragment todayFragment;
	private HabitRecordFragment recordFragment;
	private LinearLayout bottomLayout;
	private Integer watchUserId;

	private CMDReceiver cmdReceiver;

	private void initData(Bundle b) {
		if (b != null) {
			watchUserId = b.getInt("watch_userid");
		}

		Logger.logInfo(TAG, "initData():watch_userid=" + watchUserId);
	}

	/**
	 * Posts a WatchBaseReq for the signed-in account and this watch to the task query URL
	 * asynchronously. The listener decides what to show from the reply.
	 */
	private void loadHabitList() {

		Integer wid = watchUserId;
		AccountErrorListener loadHabitListener = new AccountErrorListener() {

			@Override
			public void onStart(AbstractRequest request) {
				super.onStart(request);
				if (!silentMode) {
					showProgressDialog();
				}
			}

			@Override
			public void onEnd(Response response) {
				super.onEnd(response);
				if (!silentMode) {
					hideProgressDialog();
				}
			}

			@Override
			public void onSuccess(Object t, Response response) {
				HabitListRsp rsp = (HabitListRsp) t;
				super.onSuccess(rsp, response);
				if (!silentMode) {
					hideProgressDialog();
				}
				Logger.logInfo(TAG, "success");
				if (rsp != null) {

					// A positive result means success; anything else shows the server's message.
					// Three branches follow: a task id in the reply means a running task, else a
					// locally stored reward means the last task was completed, else nothing is set
					// up yet.
					if (rsp.getResult() > 0) {

						// Reads the reward of the last completed task from the per-account
						// preference file ("u" plus the mobile number) under "habit_reward" plus
						// the watch id. showRewardComplete writes the same key.
						reward = PreferenceHelper
								.getInstance(context, "u" + UserManager.getInstance().mobile)
								.getString(
										"habit_reward" + watchUserId,
										null);

						if (rsp.getTask_id() != null) {
							targetCount = rsp.getTarget_count();
							obtainCount = rsp.getObtain_count();
							reward = rsp.getReward();
							taskId = rsp.getTask_id();
							// In silent mode only the fragments are refreshed; the visible layout
							// is left as it is.
							if (silentMode) {
								if (todayFragment != null
										&& recordFragment != null) {
									todayFragment.updateData(rsp, taskId);
									recordFragment.updateData(rsp, taskId);
								}
							} else {
								noTaskLayout.setVisibility(View.GONE);
								hasTaskLayout.setVisibility(View.VISIBLE);
								hasTaskLayout.setFocusable(true);
								hasTaskLayout.setFocusableInTouchMode(true);
								hasTaskLayout.requestFocus();
								// Needs targetCount and obtainCount, set just above, because it
								// unboxes both.
								refreshPraiseCounts();	
								
								if (todayFragment != null && recordFragment != null) {
									todayFragment.updateData(rsp,taskId);
									recordFragment.updateData(rsp, taskId);
								}																
							}
						} else if (reward != null) {

							if (!silentMode) {
								showRewardComplete();
								// Zero marks the task as finished, so a later edit skips the
								// set-task request, which needs taskId greater than 0.
								taskId = 0;
							}
							if (todayFragment != null && recordFragment != null) {
								todayFragment.updateData(rsp, taskId);
								recordFragment.updateData(rsp, taskId);
							}
						} else {
							PrefsHelper sp = PrefsHelper
									.getPrefs(context);
							// The same per-user "habit" flag HabitActivity reads; the tip appears
							// only while it is still false.
							boolean isHabit = sp.getBoolean("habit" + watchUserId, false);
							if (!isHabit) {
								habitTipText.setVisibility(View.VISIBLE);
							}
							if (todayFragment != null && recordFragment != null) {
								todayFragment.updateData(rsp, taskId);
								recordFragment.updateData(rsp, taskId);
							}
						}
					} else {
						showToast(rsp.getErrMsg());
					}
				}
			}

			@Override
			public void onFailure(HttpException e,
					Response response) {
				super.onFailure(e, response);
				Logger.logInfo(TAG, "fail");
				if (!silentMode) {
					hideProgressDialog();
				}
				showToast(R.string.get_data_fail);
			}
		};
		Integer userId = UserManager.getInstance().userId;
		String mobile = UserManager.getInstance().mobile;
		String token = UserManager.getInstance().token;
		// The body is wrapped in SessionKeyJsonBody and sent with AesUtil's encrypt headers. The
		// reply is parsed as HabitListRsp and handed to the listener above.
		TypedJsonRequest request = (TypedJsonRequest) new TypedJsonRequest<>(ServerConfig.queryTaskUrl, HabitListRsp.class)
				.setMethod(HttpMethods.Post)
				.setHeaders(AesUtil.buildEncryptHeaders())
				.setHttpBody(new SessionKeyJsonBody(new WatchBaseReq(mobile, userId, token, wid)))
				.setHttpListener(loadHabitListener);
		LiteHttpHolder.getClient().executeAsync(request);
	}

	/**
	 * Formats the obtained count and the remaining count into the two resource strings and refills
	 * the editable fields. With target 10 and obtained 3 it shows 3 earned and 7 left. Both counts
	 * are unboxed, so they must be set first.
	 */
	final void refreshPraiseCounts() {
		String str1 = getResources().getString(R.string.get_praise_count);
		String str2 = String.format(str1, obtainCount);

		SpannableStringBuilder style1 = new SpannableStringBuilder(str2);
		obtainCountText.setText(style1);

		targetCountEdit.setText(targetCount + "");
		// Puts the cursor after the last digit, for example position 2 for "10".
		targetCountEdit.setSelection(targetCount.toString().length());
		str1 = getResources().getString(R.string.last_praise_count);
		str2 = String.format(str1, (targetCount - obtainCount));
		SpannableStringBuilder style2 = new SpannableStringBuilder(str2);
		lastCountText.setText(style2);
		rewardEdit.setText(reward);
	}

	/**
	 * Stores the current reward under the per-account "habit_reward" key, so a later load with no
	 * task id takes the completed branch. It then switches to the no-task layout, shows the reward
	 * and relabels the button.
	 */
	final void showRewardComplete() {
		PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(context, "u" + UserManager.getInstance().mobile);
		preferenceHelper.putString("habit_reward" + watchUserId, reward);
		noTaskLayout.setVisibility(View.VISIBLE);
		hasTaskLayout.setVisibility(View.GONE);
		rewardTipText.setVisibility(View.VISIBLE);
		rewardText.setVisibility(View.VISIBLE);
		rewardText.setText(reward);
		addButton.setText(R.string.complete_habit);
		noTaskLayout.setFocusable(true);
		noTaskLayout.setFocusableInTouchMode(true);
		noTaskLayout.requestFocus();

	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_habit_task;
	}

	/**
	 * Handles results from AddTaskActivity and AddHabitActivity, both started with request 1.
	 * RESULT_OK reloads quietly through onRequestFinished; code 2 reloads with the dialog and full
	 * layout switch; other codes do nothing.
	 */
	@Override
	protected void onActivityResult(int arg0, int resultCode, Intent intent) {
		super.onActivityResult(arg0, resultCode, intent);
		if (resultCode == RESULT_OK) {
			onRequestFinished();
		} else if (resultCode == 2) {
			silentMode = false;
			loadHabitList();
		}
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
			// Started for a result so onActivityResult can reload once the task is added.
			startActivityForResult(intent2, 1);
			break;
		// Pages switch without animation, and the bottom bar is shown only on the today page.
		case R.id.radio_today:
			viewPager.setCurrentItem(0, false);
			bottomLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.radio_record:
			viewPager.setCurrentItem(1, false);
			bottomLayout.setVisibility(View.GONE);
			break;
		case R.id.tv_add_habit:
			Intent i = new Intent(context, AddHabitActivity.class);
			i.putExtra("watch_userid", watchUserId);
			startActivityForResult(i, 1);
			break;
		// The label doubles as the mode flag: the edit label enters edit mode and the complete
		// label saves and leaves it. Comparing with resource strings keeps this working in any
		// locale.
		case R.id.tv_edit_habit:
			String text = editHabitText.getText().toString();
			if (text.equals(getResources().getString(R.string.edit_habit))) {
				editHabitText.setText(R.string.complete_edit);
				addHabitText.setVisibility(View.GONE);
				targetCountEdit.setEnabled(true);
				targetCountEdit.setSelection(targetCountEdit.getText().length());
				rewardEdit.setEnabled(true);
				todayFragment.setEditMode(true);
				// The records tab is locked while editing, keeping the today page with its pending
				// edits in view.
				recordRadio.setClickable(false);
			} else if (text.equals(getResources().getString(
					R.string.complete_edit))) {
				// Count and reward are validated and sent only while a task is running; with
				// taskId 0 the save only handles deletions.
				if (taskId > 0) {
					final String strCount = targetCountEdit.getText().toString()
							.trim();
					final String strReward = rewardEdit.getText().toString()
							.trim();
					// Rejects an empty count, zero, or a target below the praises already earned,
					// for example target 2 with 3 earned.
					if (strCount.equals("")
							|| Integer.parseInt(strCount) == 0
							|| (Integer.parseInt(strCount) < obtainCount)) {
						showToast(R.string.target_count_tip);
						return;
					}
					if (strReward.equals("")) {
						showToast(R.string.task_reward_warn);
						return;
					}
					// Nothing is sent when both values match the current ones. targetCount is
					// compared as text, so "10" matches 10.
					if (!strCount.equals(targetCount + "")
							|| !strReward.equals(reward)) {
						Integer newTargeCount = Integer.parseInt(strCount);
						HabitRequests.sendHabitSetTaskRequest(newTargeCount,
								strReward, watchUserId,
								new AccountErrorListener() {

									@Override
									public void onStart(
											AbstractRequest request) {
										super.onStart(request);

									}

									@Override
									public void onEnd(Response response) {
										super.onEnd(response);

									}

									@Override
									public void onSuccess(Object t,
											Response response) {
										HabitSetTaskRsp rsp = (HabitSetTaskRsp) t;
										super.onSuccess(rsp, response);
										Logger.logInfo(TAG, "success");
										if (rsp != null
												&& rsp.getResult() > 0) {
											// Local state changes only after the server accepts.
											// If the new target is already reached, the task is
											// marked complete and a quiet reload follows.
											targetCount = Integer
													.parseInt(strCount);
											reward = strReward;
											refreshPraiseCounts();
											if (obtainCount >= targetCount) {
												showRewardComplete();
												taskId = 0;
												onRequestFinished();
											}
										} else {
											if (rsp != null) {
												showToast(rsp.getErrMsg());
											}
											// On rejection or failure the fields are redrawn from
											// the unchanged state, which reverts the user's edits
											// on screen.
											refreshPraiseCounts();
										}
									}

									@Override
									public void onFailure(HttpException e,
											Response response) {
										super.onFailure(e, response);
										Logger.logInfo(TAG, "fail");
										refreshPraiseCounts();
									}
								});
					}

				}
				// Send the habits marked for deletion in the today page
				HabitTodayFragment fragment = todayFragment;
				// Deletions are sent whatever the taskId. DeleteCallback receives the fragment and
				// the id list to handle the reply.
				if (fragment.deletedIds.size() > 0) {
					ArrayList deleteList = fragment.deletedIds;
					Integer fragmentWatchUserId = fragment.watchUserId;
					DeleteCallback deleteListener = new DeleteCallback(fragment, deleteList);
					Integer userId = UserManager.getInstance().userId;
					String mobile = UserManager.getInstance().mobile;
					String token = UserManager.getInstance().token;
					TypedJsonRequest request = (TypedJsonRequest) new TypedJsonRequest<>(ServerConfig.delHabitUrl, BaseRsp.class)
							.setMethod(HttpMethods.Post)
							.setHeaders(AesUtil.buildEncryptHeaders())
							.setHttpBody(new SessionKeyJsonBody(new DelHabitReq(mobile, userId, token, fragmentWatchUserId, deleteList)))
							.setHttpListener(deleteListener);
					LiteHttpHolder.getClient().executeAsync(request);
				}

				// The UI leaves edit mode at once, without waiting for either request to finish.
				editHabitText.setText(R.string.edit_habit);
				recordRadio.setClickable(true);
				addHabitText.setVisibility(View.VISIBLE);
				targetCountEdit.setEnabled(false);
				rewardEdit.setEnabled(false);
				todayFragment.setEditMode(false);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData(savedInstanceState);
		context = this;

		// initData ran first, so the intent extras overwrite the id and task fields whenever an
		// intent exists.
		Intent intent = getIntent();
		if (intent != null) {
			watchUserId = intent.getIntExtra("watch_userid", 0);
			this.targetCount = intent.getIntExtra("target_count", 0);
			this.reward = intent.getStringExtra("reward");
			this.taskId = intent.getIntExtra("task_id", 0);
		}

		titleBar = setTitleBar(R.string.watch_habit);
		historyText = (TextView) titleBar.addRightView(R.layout.layout_btn_text).findViewById(R.id.btn_text);
		historyText.setText(R.string.reward_history);
		historyText.setOnClickListener(this);
		addButton = (Button) findViewById(R.id.button);
		addButton.getPaint().setFakeBoldText(true);
		addButton.setOnClickListener(this);
		findViewById(R.id.view_divider).setOnClickListener(this);

		noTaskLayout = (LinearLayout) findViewById(R.id.ll_no_task);
		hasTaskLayout = (RelativeLayout) findViewById(R.id.rl_has_task);

		noTaskLayout.setFocusable(true);
		noTaskLayout.setFocusableInTouchMode(true);
		noTaskLayout.requestFocus();

		habitTipText = (TextView) findViewById(R.id.tv_habit_tip);
		rewardTipText = (TextView) findViewById(R.id.tv_reward_tip);
		rewardText = (TextView) findViewById(R.id.tv_reward);
		rewardText.getPaint().setFakeBoldText(true);

		obtainCountText = (TextView) findViewById(R.id.tv_obtain_count);
		targetCountEdit = (EditText) findViewById(R.id.et_target_count);
		targetCountEdit.setEnabled(false);
		lastCountText = (TextView) findViewById(R.id.tv_last_count);
		rewardEdit = (EditText) findViewById(R.id.tv_reward_task);
		// The reward input is wrapped in InputFilterWatcher and LengthLimitWatcher, with the
		// task_reward_limit resource as the length limit.
		rewardEdit.addTextChangedListener(new LengthLimitWatcher(rewardEdit,
				new InputFilterWatcher(rewardEdit, null, 255),
				getResources().getInteger(R.integer.task_reward_limit)));
		rewardEdit.setEnabled(false);
		todayRadio = (RadioButton) findViewById(R.id.radio_today);
		recordRadio = (RadioButton) findViewById(R.id.radio_record);
		todayRadio.setOnClickListener(this);
		recordRadio.setOnClickListener(this);
		viewPager = (FixedViewPager) findViewById(R.id.pager);
		addHabitText = (TextView) findViewById(R.id.tv_add_habit);
		editHabitText = (TextView) findViewById(R.id.tv_edit_habit);
		addHabitText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		addHabitText.getPaint().setAntiAlias(true);
		addHabitText.setOnClickListener(this);
		editHabitText.setOnClickListener(this);
		bottomLayout = (LinearLayout) findViewById(R.id.ll_bottom);
		pagerAdapter = new HabitPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);

		// The adapter is attached before the first load. Updates from the reply are skipped while
		// either fragment field is still null.
		loadHabitList();

		// Listens for the fwatch.ACTION_CMD broadcast for the activity's lifetime; onDestroy
		// unregisters it.
		cmdReceiver = new CMDReceiver();
		IntentFilter fiter = new IntentFilter();
		fiter.addAction("fwatch.ACTION_CMD");
		registerReceiver(cmdReceiver, fiter);
	}

	@Override
	protected void onDestroy() {
		if (cmdReceiver != null) {
			unregisterReceiver(cmdReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Counts a praise locally instead of reloading. Both counts are null until a running task has
	 * loaded, and then nothing happens. Reaching the target, for example going from 9 to 10 of 10,
	 * shows the completed reward and zeroes taskId.
	 */
	@Override
	public void onPraiseSucceeded() {
		if (obtainCount != null && targetCount != null) {
			obtainCount += 1;
			refreshPraiseCounts();
			if (obtainCount >= targetCount) {
				showRewardComplete();
				taskId = 0;
			}
		}
	}

	/**
	 * Called when a child request finishes. It reloads without the dialog or a layout switch so
	 * the fragments get fresh data.
	 */
	@Override
	public void onRequestFinished() {
		silentMode = true;
		loadHabitList();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Logger.logInfo(TAG, "onRestoreInstanceState():watch_userid="
				+ watchUserId);

		initData(savedInstanceState);

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Logger.logInfo(TAG, "onSaveInstanceState():watch_userid=" + watchUserId);

		// Saved so initData can restore the id when the activity is re-created.
		outState.putInt("watch_userid", watchUserId);

		super.onSaveInstanceState(outState);
	}

}
