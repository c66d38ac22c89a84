/*
 * Runs the chat screen for one friend or one group. onCreate takes the ids from saved state or the
 * launch extras, sets ChatManager's current friend or group, binds ChatAdapter to ChatManager's
 * shared message list, wires the input, voice, expression and "more" panels, then loads history.
 * sendMessage adds an outgoing message to the list, stores it through insertMsg and sends it
 * through enqueueMessage; incoming packets arrive in onPackageReceived because the activity
 * registers itself as a PackageListener. Hold-to-talk recording is driven by onTouchEvent plus
 * amplitudeTask ticking on mainHandler every 300 ms. The proximity sensor switches between speaker
 * and earpiece through setSpeakerOutput.
 */
package com.evletix.fwatch.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoPreviewActivity;
import com.photoselector.ui.PhotoSelectorActivity;
import com.photoselector.util.AnimationUtil;
import com.photoselector.util.CommonUtils;
import com.evletix.fwatch.adapter.ChatAdapter;
import com.evletix.fwatch.fragment.BaseFragment;
import com.evletix.fwatch.fragment.ExpressionFragment;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.socket.PackageListener;
import com.evletix.fwatch.socket.PackageListenerRegistry;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct;
import com.evletix.fwatch.socket.WatchChatRequests;
import com.evletix.fwatch.talk.ChatContact;
import com.evletix.fwatch.talk.ChatDatabaseHelper;
import com.evletix.fwatch.talk.ChatFriend;
import com.evletix.fwatch.talk.ChatGroup;
import com.evletix.fwatch.talk.ChatManager;
import com.evletix.fwatch.talk.ChatMsg;
import com.evletix.fwatch.talk.VoiceRecorder;
import com.evletix.fwatch.util.ActivityStack;
import com.evletix.fwatch.util.AppState;
import com.evletix.fwatch.util.AudioUtils;
import com.evletix.fwatch.util.FileUtils;
import com.evletix.fwatch.util.Logger;
import com.evletix.fwatch.view.CheckableImageButton;
import com.evletix.fwatch.view.DropdownListView;
import com.evletix.fwatch.view.ExpressionViewPager;
import com.evletix.fwatch.view.LengthLimitWatcher;
import com.evletix.fwatch.view.TitleBar;
import com.evletix.player.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 聊天界面
 */

public class ChatActivity extends BaseActivity implements SensorEventListener,
		AudioManager.OnAudioFocusChangeListener, PackageListener, DropdownListView.OnRefreshListener {

	/**
	 * Group nickname display mode. onCreate reads it from the show_nicname column of tgroup and
	 * onStart refreshes it from currentGroup; it stays 0 for private chats.
	 */
	public int nicknameType;
	/**
	 * Created while the activity is built, so amplitudeTask and shortHintTask run on the UI thread
	 * and may touch views.
	 */
	private Handler mainHandler = new Handler();

	TitleBar titleBar;

	// 音频输出
	private boolean speakerOn;

	/**
	 * Created lazily in onSensorChanged the first time playback moves to the speaker.
	 */
	private Handler proximityHandler;

	/**
	 * Hides the "switched to speaker" hint; posted 3 s after each such switch.
	 */
	private Runnable proximityTask;

	/**
	 * Latest proximity reading, compared against the sensor's maximum range to tell near from far.
	 */
	float proximityValue;

	AudioManager audioManager;

	/**
	 * Recording limit in ms for group chats and for friends whose device type is a watch.
	 */
	private final int shortTimeoutMs = 10000;

	/**
	 * Recording limit in ms for friends on any other device type.
	 */
	private final int longTimeoutMs = 60000;

	/**
	 * Once the remaining recording time is at or below this many ms, amplitudeTask replaces the
	 * volume animation with a seconds countdown.
	 */
	private final int countdownThresholdMs = 5 * 1000;

	private final int tickCount = 10;

	private final boolean autoPlayEnabled = false;

	private final int defaultTab = 0;

	private final int textTab = 1;

	private final int voiceTab = 2;

	/**
	 * When true, the text input row is showing; a mode-button click hides it, shows the
	 * hold-to-talk label, then flips this flag. onTouchEvent handles recording only while the flag
	 * is false.
	 */
	boolean voiceMode = true;

	/**
	 * Set on ACTION_DOWN inside the talk label and cleared on start failure, by resetRecordingUi
	 * and by discardVoiceRecording; onPause aborts a recording while it is set.
	 */
	boolean isRecording = false;

	/**
	 * Previous touch y, used on ACTION_MOVE to detect an upward slide past the top of the talk
	 * label.
	 */
	private float lastTouchY;

	/**
	 * Cleared when a send reply carries result 4012 and set again by a reply with result 0.
	 */
	private boolean canSend = true;

	// 距离传感器
	SensorManager sensorManager = null;
	Sensor proximitySensor = null;

	/**
	 * One PhotoModel per picture message; each carries the same picIndex as its message's
	 * picMsgIndex, so openPhotoPreview can map a message to its position in this list.
	 */
	private ArrayList<PhotoModel> photoModels = null;

	private DropdownListView chatListView = null;

	/**
	 * ChatManager's shared list rather than a private copy; the adapter renders it, and history,
	 * sent and received messages are all appended to this same object.
	 */
	private List<ChatMsg> messages = null;
	/**
	 * ChatManager's pending list; enqueueMessage appends every outgoing message here before
	 * sending it.
	 */
	private List<ChatMsg> sendQueue = null;

	ChatAdapter adapter;

	EditText inputBox;

	ImageButton modeButton;

	private ImageButton titleIconButton = null;

	private View expressButton;

	View expressionPanel;

	/**
	 * Looked up only the first time the "more" button opens it, so every hide path checks it for
	 * null.
	 */
	LinearLayout morePanel;

	TextView speakingText, sendButton, moreButton, speakerChangeText;

	/**
	 * Writes voice files; stopRecording returns the file path or null.
	 */
	private VoiceRecorder voiceRecorder = null;

	/** 聊天对象用户ID */
	public int userId = -1;

	/** 群ID */
	public int groupId = -1;

	/**
	 * Running counter that numbers picture messages in the order they reach this screen; history,
	 * older pages, received and sent pictures all increment it.
	 */
	private int picCount = 0;

	/**
	 * Full path the camera app writes to for request code 1; saved in the instance state so the
	 * result can still be sent after recreation.
	 */
	String picPath;

	/**
	 * Set on ACTION_DOWN to the expected file path, then replaced by stopRecording's return when
	 * the finger is lifted.
	 */
	private String voicePath;

	/** 录音时长上限(毫秒) */
	public int recordLimitMs;

	/**
	 * Origin flag passed to sendMessage for typed text.
	 */
	int lastSendType = ChatMsg.MSG_RECV_TYPE_SEND;

	/**
	 * Pages for expressionPager; onCreate adds the ExpressionFragment.
	 */
	private List<BaseFragment> expressionPages = null;

	private ExpressionViewPager expressionPager;

	private CheckableImageButton defaultExpressTab, collectExpressTab;

	private View recordNotice;

	private View recordingView;

	private View shortRecordView;

	private View cancelRecordView;

	private TextView recordText;

	/**
	 * Time of the newest message shown with a timestamp; sendMessage compares new messages against
	 * it.
	 */
	private long lastMsgTime = 0;

	/**
	 * Milliseconds recorded so far, advanced by 300 on each amplitudeTask tick and zeroed by
	 * resetRecordingUi.
	 */
	private int recordElapsedMs = 0;

	/** 单例引用 */
	public static ChatActivity instance = null;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_chat;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clearing the shared list drops whatever an earlier chat screen left in it, so the
		// adapter starts empty before loadHistory fills it.
		messages = ChatManager.getInstance().messages;
		messages.clear();
		instance = this;

		// Paired with removeListener in onDestroy; until then every received package is delivered
		// to onPackageReceived.
		PackageListenerRegistry.getInstance().addListener(this);

		photoModels = new ArrayList<PhotoModel>();
		sendQueue = ChatManager.getInstance().pendingMsgs;
		// With no saved state, falls back to the launch extras, so a new launch and a restore read
		// the same keys: user_id, group_id and friend.
		if (savedInstanceState == null) {
			savedInstanceState = getIntent().getExtras();
		}

		if (savedInstanceState != null) {

			if (savedInstanceState.containsKey("user_id")) {
				userId = savedInstanceState.getInt("user_id", -1);
			}
			if (savedInstanceState.containsKey("group_id")) {
				groupId = savedInstanceState.getInt("group_id",
						-1);
			}

			// 设置当前聊天对象
			if (savedInstanceState.containsKey("friend")) {
				Logger.logInfo("ChatActivity", "containsKey friend");
				// The serialized entry decides both ids. For a group, the same object is cast to
				// ChatGroup, so a group entry must be stored as a ChatGroup or the cast throws.
				ChatFriend f = (ChatFriend) savedInstanceState
						.getSerializable("friend");
				groupId = f.getGrounpId();
				userId = f.getUserId();
				if (groupId > 0) {
					ChatManager.getInstance().currentGroup = (ChatGroup) savedInstanceState
							.getSerializable("friend");
				} else {
					ChatManager.getInstance().currentFriend = (ChatFriend) savedInstanceState.getSerializable("friend");
				}
			} else {
				// Without a friend object the current target is looked up by id, with groupId
				// above 0 selecting a group.
				if (groupId > 0)
					ChatManager.getInstance().setCurrentGroup(groupId);
				else
					ChatManager.getInstance().setCurrentFriend(userId);
			}
			Logger.logInfo("ChatActivity","mGroupId=" + groupId + ",mUserId=" + userId);
			
			// Group chats also fetch the member list; the reply comes back as trade code 2039 in
			// onPackageReceived.
			if (groupId > 0) {
				if (ChatManager.getInstance().currentGroup == null) {
					ChatManager.getInstance().setCurrentGroup(groupId);
				}
				
				int current_user_id = UserManager.getInstance().userId;
				// The version passed to the members request is the stored group version for this
				// user and group.
				int version = ChatManager.getInstance().getGroupVersion(current_user_id, groupId);
				WatchChatRequests.getPhoneGroupMembers(current_user_id, groupId, version);
				// Group recording uses the 10 s limit whatever the members' devices are.
				recordLimitMs = shortTimeoutMs;
				
			} else {
				// If the friend is still unknown after the lookup, recordLimitMs stays 0, and the
				// first amplitudeTask tick, 300 ms after recording starts, ends and sends the
				// recording at once because 0 - 0 is not above 500.
				ChatFriend f = ChatManager.getInstance().currentFriend;
				if (f == null) {
					ChatManager.getInstance().setCurrentFriend(userId);
					f = ChatManager.getInstance().currentFriend;
				}

				if (f != null) {
					if (f.getDeviceType() == ChatFriend.DEVICE_WACTH)
					{
						recordLimitMs = shortTimeoutMs;
					} else {
						recordLimitMs = longTimeoutMs;
					}

				}
			}

			if (groupId > 0) {
				// Opening the chat marks it read; this dereference requires currentGroup to be set
				// by one of the paths above.
				ChatManager.getInstance().currentGroup.setUnreadMsgCount(0);

				// 读取群昵称显示方式
				ChatManager chatManager = ChatManager.getInstance();
				ChatDatabaseHelper helper = chatManager.dbManager.store;
				// A null cursor or an empty result both fall back to display mode 0; the cursor is
				// closed on every path that opened one.
				Cursor cursor = helper.db.query("tgroup",
						new String[] { "show_nicname" }, "group_id=?",
						new String[] { Integer.toString(groupId) }, null,
						null, null);
				int showType;
				if (cursor == null) {
					showType = 0;
				} else if (!cursor.moveToFirst()) {
					cursor.close();
					showType = 0;
				} else {
					showType = cursor.getInt(cursor
							.getColumnIndex("show_nicname"));
					cursor.close();
				}
				nicknameType = showType;
			} else {
				// Requires currentFriend to be set by one of the branches above.
				ChatManager.getInstance().currentFriend.setUnreadMsgCount(0);
			}
		}

		// 设置标题
		titleBar = setTitleBar();
		// The title comes from the current group when groupId is above 0, otherwise from the
		// current friend.
		String title = "";
		if (groupId > 0) {
			title = ChatManager.getInstance().currentGroup.getShowName();
		} else {
			title = ChatManager.getInstance().currentFriend.getShowName();

		}
		titleBar.setTitle(title);

		// 设置右边按钮
		if (null == titleIconButton) {
			// Guarded so the right-hand view is added to the title bar only once.
			View v = titleBar.addRightView(R.layout.layout_btn_icon);
			titleIconButton = (ImageButton) v.findViewById(R.id.btn_icon);
		}
		// A non-negative userId marks a private chat. The detail button is hidden when the target
		// is missing from ChatManager's friend or group list, since the detail screens look it up
		// by id.
		if (userId >= 0) {
			titleIconButton.setImageResource(R.drawable.icon_private_chat);
			if(ChatManager.getInstance().getFriendByUserId(userId) == null)
				titleIconButton.setVisibility(View.GONE);
		} else {
			titleIconButton.setImageResource(R.drawable.icon_public_chat);
			if (ChatManager.getInstance().getGroupById(groupId) == null)
				titleIconButton.setVisibility(View.GONE);
		}

		// Starts with the keyboard hidden even when the input box gets focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		chatListView = (DropdownListView) findViewById(R.id.chat_main);
		adapter = new ChatAdapter(ChatActivity.this, messages);
		chatListView.setAdapter(adapter);
		chatListView.setDivider(null);

		voiceRecorder = new VoiceRecorder();

		speakingText = (TextView) findViewById(R.id.chat_speaking);
		inputBox = (EditText) findViewById(R.id.chat_edit_box);

		modeButton = (ImageButton) findViewById(R.id.model_btn);
		sendButton = (TextView) findViewById(R.id.send_btn);
		moreButton = (TextView) findViewById(R.id.more_btn);
		speakerChangeText = (TextView) findViewById(R.id.tv_speaker_change);

		expressButton = findViewById(R.id.chat_express);

		// A touch on the list hides the keyboard and both bottom panels; returning false lets the
		// list still scroll and handle clicks.
		chatListView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					InputMethodManager manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
					manager.hideSoftInputFromWindow(v.getWindowToken(), 0);

					hideExpressionPanel();

					if (null != morePanel
							&& morePanel.getVisibility() == View.VISIBLE) {
						AnimationUtil bottomDown = new AnimationUtil(
								getApplicationContext(),
								R.anim.translate_down);
						bottomDown.setLinearInterpolator();
						bottomDown.startAnimation(morePanel);
						morePanel.setVisibility(View.GONE);
					}
					break;
				}
				return false;
			}
		});

		// 初始化表情视图
		expressionPanel = findViewById(R.id.pop_expression);

		expressionPager = (ExpressionViewPager) findViewById(R.id.viewpager);
		expressionPages = new ArrayList<BaseFragment>();

		ExpressionFragment fragment = new ExpressionFragment();

		// An expression tap sends the contact's pinYin as a text message, but only while the panel
		// is visible, so taps that arrive after it has closed are ignored.
		fragment.clickListener = new ExpressionFragment.OnExpressionClickListener() {
			@Override
			public void onExpressionClick(ChatContact contact) {
				if (expressionPanel.getVisibility() == View.VISIBLE) {
					sendMessage(ChatMsg.MSG_RECV_TYPE_SEND,
							ChatMsg.MSG_TYPE_TEXT, contact.pinYin);
				}
			}
		};

		/* 初始化" 收藏" tab */
		View expressCollectView = findViewById(R.id.express_collect);
		// The collect tab is set up and then hidden, leaving the expression fragment as the
		// pager's page.
		collectExpressTab = (CheckableImageButton) expressCollectView
				.findViewById(R.id.ib_select);
		collectExpressTab.setImageResource(R.drawable.express_collect);
		expressionPages.add(fragment);
		expressCollectView.setVisibility(View.GONE);// 隐藏该 tab

		/* 初始化"表情 "tab */
		View expressDefaultView = findViewById(R.id.express_default);
		defaultExpressTab = (CheckableImageButton) expressDefaultView
				.findViewById(R.id.ib_select);
		defaultExpressTab.setImageResource(R.drawable.express_default);

		ExpressionPagerAdapter pagerAdapter = new ExpressionPagerAdapter(
				getSupportFragmentManager());
		expressionPager.setAdapter(pagerAdapter);

		// 录音提醒
		recordNotice = findViewById(R.id.record_noctice);
		recordingView = findViewById(R.id.rl_recording);
		shortRecordView = findViewById(R.id.rl_short);
		cancelRecordView = findViewById(R.id.rl_rcd_cancel);
		recordText = (TextView) findViewById(R.id.tv_record_text);
		volumeIcon = (ImageView) findViewById(R.id.iv_volume);

		recordNotice.setVisibility(View.GONE);

		// Toggles between the text row and the hold-to-talk label. Going back to text restores
		// whichever of send and more matches the current input, and both directions close the open
		// panels before voiceMode flips.
		modeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (voiceMode == true) {
					speakingText.setVisibility(View.VISIBLE);
					sendButton.setVisibility(View.GONE);
					moreButton.setVisibility(View.VISIBLE);
					findViewById(R.id.chat_edit_layout).setVisibility(
							View.GONE);
					modeButton
							.setImageResource(R.drawable.chat_btn_text_model);
					InputMethodManager manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
					manager.hideSoftInputFromWindow(v.getWindowToken(), 0);

				} else {
					speakingText.setVisibility(View.GONE);

					if (TextUtils.isEmpty(inputBox.getEditableText()
							.toString())) {
						sendButton.setVisibility(View.GONE);
						moreButton.setVisibility(View.VISIBLE);
					} else {
						sendButton.setVisibility(View.VISIBLE);
						moreButton.setVisibility(View.GONE);
					}
					findViewById(R.id.chat_edit_layout).setVisibility(
							View.VISIBLE);
					modeButton
							.setImageResource(R.drawable.chat_btn_voice_model);

					InputMethodManager manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
					manager.hideSoftInputFromWindow(v.getWindowToken(),
							InputMethodManager.HIDE_IMPLICIT_ONLY);

				}

				// 隐藏面板
				hideExpressionPanel();

				if (null != morePanel
						&& morePanel.getVisibility() == View.VISIBLE) {
					AnimationUtil bottomDown = new AnimationUtil(
							getApplicationContext(), R.anim.translate_down);
					bottomDown.setLinearInterpolator();
					bottomDown.startAnimation(morePanel);
					morePanel.setVisibility(View.GONE);
				}

				voiceMode = !voiceMode;

			}

		});

		// Shows the send button while the box has text and the more button while it is empty.
		TextWatcher watcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!TextUtils.isEmpty(inputBox.getText().toString())) {
					sendButton.setVisibility(View.VISIBLE);
					moreButton.setVisibility(View.GONE);
				} else {
					sendButton.setVisibility(View.GONE);
					moreButton.setVisibility(View.VISIBLE);
				}

			}
		};
		// The watcher is wrapped so input is capped at the chat_input_limit integer resource
		// before the visibility toggle runs.
		inputBox.addTextChangedListener(new LengthLimitWatcher(inputBox,
				watcher, getResources().getInteger(R.integer.chat_input_limit)));

		// Tapping or focusing the box closes the expression and more panels so they do not overlap
		// the keyboard.
		inputBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				hideExpressionPanel();

				if (null != morePanel
						&& morePanel.getVisibility() == View.VISIBLE) {
					AnimationUtil bottomDown = new AnimationUtil(
							getApplicationContext(), R.anim.translate_down);
					bottomDown.setLinearInterpolator();
					bottomDown.startAnimation(morePanel);
					morePanel.setVisibility(View.GONE);
				}

			}
		});

		inputBox.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					hideExpressionPanel();

					if (null != morePanel
							&& morePanel.getVisibility() == View.VISIBLE) {
						AnimationUtil bottomDown = new AnimationUtil(
								getApplicationContext(), R.anim.translate_down);
						bottomDown.setLinearInterpolator();
						bottomDown.startAnimation(morePanel);
						morePanel.setVisibility(View.GONE);
					}

				}
			}
		});

		sendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Empty text is not sent; sendMessage clears the box afterwards.
				if (!TextUtils.isEmpty(inputBox.getText().toString())) {
					lastSendType = ChatMsg.MSG_RECV_TYPE_SEND;
					sendMessage(lastSendType, ChatMsg.MSG_TYPE_TEXT, inputBox
							.getText().toString());
				}

			}
		});

		// Toggles the more panel. The item listeners are attached again each time it opens,
		// replacing the previous ones.
		moreButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 隐藏软键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);

				if (null != morePanel
						&& morePanel.getVisibility() == View.VISIBLE) {
					morePanel.setVisibility(View.GONE);

				} else {
					hideExpressionPanel();
					morePanel = (LinearLayout) findViewById(R.id.chat_more);
					morePanel.setVisibility(View.VISIBLE);

					AnimationUtil bottomUp = new AnimationUtil(
							getApplicationContext(), R.anim.translate_up_current);
					bottomUp.setLinearInterpolator();
					bottomUp.startAnimation(morePanel);

					morePanel.findViewById(R.id.item_popupwindows_camera)
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// isCameraAvailable opens the camera itself, so a camera held
									// by another app shows the failure toast instead of launching
									// capture.
									if (!isCameraAvailable()) {
										showToast(R.string.camera_limit_fail);
									} else {
										Intent intent = new Intent(
												MediaStore.ACTION_IMAGE_CAPTURE);
										String timeStamp = String
												.valueOf(System
														.currentTimeMillis());
										// Folder type 1 with the user id for a friend, 0 with the
										// group id for a group, the same convention onTouchEvent
										// uses for voice files; for example group 12 gives
										// getFolderPath(12, 0).
										int dstType = 1;
										int dstId = 0;
										if (groupId > 0) {
											dstType = 0;
											dstId = groupId;
										} else {
											dstId = userId;
										}
										String path = FileUtils.getFolderPath(
												dstId, dstType);
										FileUtil.ensureDir(path);
										// The file is named by the current millis with no
										// extension, and its path is kept in picPath for the
										// request 1 result.
										File saveDir = new File(path, timeStamp);
										Uri imgUri = Uri.fromFile(saveDir);
										picPath = saveDir.getPath();

										intent.putExtra(
												MediaStore.EXTRA_OUTPUT, imgUri);
										startActivityForResult(intent, 1);
									}

									morePanel.setVisibility(View.GONE);
								}
							});

					morePanel.findViewById(R.id.item_popupwindows_Photo)
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Request code 2; the selected photos come back under the
									// "photos" extra.
									CommonUtils.launchActivityForResult(
											ChatActivity.this,
											PhotoSelectorActivity.class,
											2);
									morePanel.setVisibility(View.GONE);
								}
							});

					morePanel.findViewById(R.id.item_headphone_mode)
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									if (adapter.isVoicePlaying()) {
										setSpeakerOutput(false);
									}

									// voiceMode 3 is receiver mode: onSensorChanged returns early
									// while it is set, so the proximity sensor no longer changes
									// the output. onStart resets it to 0.
									UserManager.getInstance().voiceMode = 3;
									showToast(R.string.change_receiver);
									morePanel.setVisibility(View.GONE);
								}
							});

					morePanel.findViewById(R.id.item_speaker_mode)
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									if (adapter.isVoicePlaying()) {
										setSpeakerOutput(true);
									}

									// Back to mode 0, so the proximity sensor drives the output
									// again.
									UserManager.getInstance().voiceMode = 0;
									showToast(R.string.change_speaker);
									morePanel.setVisibility(View.GONE);
								}
							});

					// Private chats with a watch, or with an unknown friend, hide the camera and
					// photo entries, so only voice and text can be sent there.
					if (groupId < 0) {
						ChatFriend f = ChatManager.getInstance().currentFriend;
						if (f == null || f.getDeviceType() == ChatFriend.DEVICE_WACTH) {
							morePanel.findViewById(R.id.ll_camera).setVisibility(
									View.GONE);
							morePanel.findViewById(R.id.ll_photo).setVisibility(
									View.GONE);
						}
					}


				}

			}
		});

		// Opens the friend or group detail screen with both ids, choosing by whether groupId is
		// negative.
		titleIconButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("user_id", userId);
				intent.putExtra("groud_id", groupId);
				if (groupId < 0) {
					intent.setClass(ChatActivity.this, FriendDetailActivity.class);
				} else {
					intent.setClass(ChatActivity.this, GroupDetailActivity.class);
				}
				startActivity(intent);
			}
		});

		/* 表情按钮事件监听 */
		expressButton.setOnClickListener(new OnClickListener() {

			// Opening the expression panel hides the keyboard and closes the more panel; a second
			// tap closes it.
			@Override
			public void onClick(View v) {

				if (expressionPanel.getVisibility() == View.VISIBLE) {
					expressionPanel.setVisibility(View.GONE);
				} else if (expressionPanel.getVisibility() == View.GONE) {
					InputMethodManager manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
					manager.hideSoftInputFromWindow(v.getWindowToken(), 0);

					AnimationUtil bottomUp = new AnimationUtil(
							getApplicationContext(), R.anim.translate_up_current);
					bottomUp.setLinearInterpolator();
					bottomUp.startAnimation(expressionPanel);
					expressionPanel.setVisibility(View.VISIBLE);

					if (null != morePanel
							&& morePanel.getVisibility() == View.VISIBLE) {
						AnimationUtil bottomDown = new AnimationUtil(
								getApplicationContext(), R.anim.translate_down);
						bottomDown.setLinearInterpolator();
						bottomDown.startAnimation(morePanel);
						morePanel.setVisibility(View.GONE);
					}

				}

			}
		});

		// Pull-down at the top calls onRefreshHead to page in older history.
		chatListView.setOnRefreshListenerHead(this);

		// A failed history load is only logged; the screen still opens with an empty list.
		try {
			loadHistory();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// The listener is registered in onResume and removed in onPause, not here.
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Reacts to the proximity sensor. A far reading moves audio to the speaker and a near one to
	 * the earpiece, unless receiver mode is selected.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {

		// Receiver mode fixes the output to the earpiece, so readings are ignored.
		if (UserManager.getInstance().voiceMode == 3) {
			return;
		}

		proximityValue = event.values[0];

		// A reading at or beyond the maximum range means nothing is near the phone. If a voice
		// message is playing through the earpiece, a hint is shown for 3 s before the switch.
		if (proximityValue >= proximitySensor.getMaximumRange()) {
			if (speakerOn) {
				// do nothing
			} else {
				/* 播放时, 切到扬声器 */
				if (adapter.isVoicePlaying()) {

					if (null == proximityHandler) {
						proximityHandler = new Handler();
					}

					if (null == proximityTask) {
						proximityTask = new Runnable() {

							@Override
							public void run() {
								speakerChangeText.setVisibility(View.GONE);
							}
						};
					}

					// Posted on every such reading; the task only hides the hint, so repeated
					// posts are harmless.
					proximityHandler.postDelayed(proximityTask, 3 * 1000);

					speakerChangeText.setVisibility(View.VISIBLE);
				}

			}
			setSpeakerOutput(true);
		} else {
			// Moving from the speaker to the ear restarts the current voice message from 0 so the
			// part heard on the speaker is replayed at the ear.
			if (speakerOn) {
				// 正在播放的语音从头开始
				if (adapter.voicePlayer != null) {
					ChatAdapter.VoicePlayer player = adapter.voicePlayer;
					if (player.player.isPlaying()) {
						player.player.seekTo(0);
					}
				}
			}

			setSpeakerOutput(false);
		}
	}

	/**
	 * Routes playback and records the choice in speakerOn. The AudioSystem.setForceUse lookup runs
	 * before either branch, so if reflection fails, the exception is logged and neither branch's
	 * audio calls run.
	 */
	public void setSpeakerOutput(boolean on) {

		speakerOn = on;

		try {
			setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

			Class<?> audioSystemClass = Class
					.forName("android.media.AudioSystem");
			Method setForceUse = audioSystemClass.getMethod("setForceUse",
					int.class, int.class);

			if (on) {

				audioManager.setMicrophoneMute(false);
				audioManager.setSpeakerphoneOn(true);
				audioManager
						.setMode(AudioManager.MODE_NORMAL /* 0 */);

			} else {
				// Clears any forced routing for communication audio before switching to
				// communication mode, so audio leaves the loudspeaker.
				setForceUse.invoke(null, 0 /* AudioSystem.FOR_COMMUNICATION */,
						0 /* AudioSystem.FORCE_NONE */);
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION /* 3 */);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {

	}

	/**
	 * Refreshes the title and nickname mode on each return to the screen, clears the chat's
	 * verification flag and puts voiceMode back to 0.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (groupId > 0) {

			ChatGroup currentGroup = ChatManager.getInstance().currentGroup;
			ChatManager.getInstance().updateVerificationFlag(-1, groupId, 0);
			String title = currentGroup.getShowName();
			titleBar.setTitle(title);
			nicknameType = currentGroup.getShowNicnameType();
		} else {
			ChatManager.getInstance().updateVerificationFlag(userId, -1, 0);
			String title = ChatManager.getInstance().currentFriend.getShowName();
			titleBar.setTitle(title);
		}

		// 恢复默认音频号
		UserManager.getInstance().voiceMode = 0;

		adapter.notifyDataSetChanged();
	}

	/**
	 * Leaves the audio on the speaker with normal mode when the screen is no longer visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		setSpeakerOutput(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops package delivery before the ids are reset to -1 below.
		PackageListenerRegistry.getInstance().removeListener(this);
		if (groupId > 0) {
			ChatManager.getInstance().updateVerificationFlag(-1, groupId, 0);
		} else {
			ChatManager.getInstance().updateVerificationFlag(userId, -1, 0);
		}

		// Only clears ChatManager's current friend and group if no newer chat screen has replaced
		// instance, so the newer screen keeps its target.
		if (instance == this) {
			ChatManager.getInstance().currentFriend = null;
			ChatManager.getInstance().currentGroup = null;
			instance = null;
		}

		setSpeakerOutput(true);

		groupId = -1;
		userId = -1;
		photoModels = null;
	}

	/**
	 * Aborts any recording in progress and stops playback before the sensor listener is removed.
	 */
	@Override
	protected void onPause() {
		if (isRecording) {
			resetRecordingUi();
			discardVoiceRecording();
		}

		if (null != adapter) {
			adapter.stopVoice();
		}

		sensorManager.unregisterListener(this);
		super.onPause();
	}

	@Override
	protected void onResume() {

		sensorManager.registerListener(this, proximitySensor,
				SensorManager.SENSOR_DELAY_NORMAL);

		super.onResume();

	}

	/**
	 * Runs after onCreate and onStart. It restores the ids and picPath, and brings back the
	 * current friend or group from the bundle only when ChatManager no longer lists it.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {

			ChatManager cdm = ChatManager.getInstance();
			userId = savedInstanceState.getInt("user_id");
			groupId = savedInstanceState.getInt("group_id");

			picPath = savedInstanceState.getString("pic_path", null);

			if (groupId > 0) {
				if (null == cdm.getGroupById(groupId))
					cdm.currentGroup = (ChatGroup) savedInstanceState
							.getSerializable("friend");
			} else {
				if (null == cdm.getFriendByUserId(userId))
					cdm.currentFriend = (ChatFriend) savedInstanceState
							.getSerializable("friend");
			}

		}
	}

	/**
	 * The target is serialized only when ChatManager cannot find it by id, mirroring the check in
	 * onRestoreInstanceState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("user_id", userId);
		outState.putInt("group_id", groupId);

		if (null != picPath)
			outState.putString("pic_path", picPath);

		ChatManager cdm = ChatManager.getInstance();
		if (groupId > 0) {
			if (null == cdm.getGroupById(groupId))
				outState.putSerializable("friend", cdm.currentGroup);
		} else {
			if (null == cdm.getFriendByUserId(userId))
				outState.putSerializable("friend", cdm.currentFriend);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request 0 carries a thumbnail Bitmap in the "data" extra, request 1 means the camera
		// wrote picPath, and request 2 returns a list of picked photos.
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				String fileName = String.valueOf(System.currentTimeMillis());
				Bitmap bm = (Bitmap) data.getExtras().get("data"); // get bitmap
																	// spec
																	// Picture
				int reqCode = 1;
				// Folder type 1 for friends and 0 for groups, passed to saveBitmap together with
				// userId.
				if (groupId > 0) {
					reqCode = 0;
				}
				String finalPath = FileUtils.saveBitmap(bm, fileName, userId,
						reqCode);
				sendMessage(ChatMsg.MSG_RECV_TYPE_SEND, ChatMsg.MSG_TYPE_PIC,
						finalPath);

			}
			break;
		case 1:
			// Sends the file the camera wrote, then clears picPath so a stale path is not saved or
			// sent again.
			if (resultCode == RESULT_OK) {
				sendMessage(ChatMsg.MSG_RECV_TYPE_SEND, ChatMsg.MSG_TYPE_PIC,
						picPath);
				picPath = null;
			}

			break;
		case 2:
			if (resultCode == RESULT_OK) {
				if (null != data) {
					if (data.getExtras() != null) {

						List<PhotoModel> models = (List<PhotoModel>) data
								.getExtras().getSerializable("photos");
						if (models != null) {
							if (!models.isEmpty()) {

								// Each picked photo becomes its own picture message, in list
								// order.
								for (int i = 0; i < models.size(); ++i) {
									sendMessage(ChatMsg.MSG_RECV_TYPE_SEND,
											ChatMsg.MSG_TYPE_PIC, models.get(i)
													.getOriginalPath());
								}

							}
						}

					}
				}
			}

			break;

		}
	}

	/**
	 * 检测camera是否可用
	 * 
	 * @return
	 */
	static boolean isCameraAvailable() {
		// Opens the camera and round-trips its parameters. Any exception reports it unavailable,
		// and an opened camera is released in either case.
		boolean isAvailable = true;
		Camera c = null;
		try {
			c = Camera.open(); // attempt to get a Camera instance throws
			// Exception if camera is used by other's
			Camera.Parameters mParameters = c.getParameters();
			c.setParameters(mParameters);
		} catch (Exception e) {
			isAvailable = false;
		}

		if (c != null) {
			c.release();
		}
		return isAvailable;
	}

	/**
	 * Loads the first page, offset 0, and numbers the pictures in it.
	 */
	private void loadHistory() throws IOException {
		List<ChatMsg> res = ChatManager.getInstance().loadChatHistory(userId, groupId,
				0);
		if (null != res) {
			// The list was cleared in onCreate, so after this it holds exactly the loaded history.
			messages.addAll(0, res);

			// Pictures are numbered in list order starting from the current picCount; for example,
			// three messages with a picture in the middle give that picture index 1.
			for (ChatMsg msg : messages) {
				if (msg.getMsgType() == ChatMsg.MSG_TYPE_PIC) {

					++picCount;

					msg.setPicMsgIndex(picCount);

					PhotoModel model = new PhotoModel(msg.getData());
					model.setPicIndex(picCount);
					photoModels.add(model);

				}

				// Leaves lastMsgTime at the newest message flagged to show a time, so the first
				// sent message is compared against it.
				if (msg.isShowTime()) {
					lastMsgTime = msg.getDateTime();
				}
			}

			adapter.notifyDataSetChanged();
			// Scrolls to the newest message at the bottom.
			chatListView.setSelection(messages.size() - 1);
		}
	}

	/**
	 * Opens the gallery at the photo whose picIndex equals index. Picture indexes are not
	 * positions: after a first load with pictures 1 and 2, an older page adds picture 3 at the
	 * front, giving [3, 1, 2], so index 1 opens position 1.
	 */
	public final void openPhotoPreview(int index) {

		ActivityStack.getInstance();
		// Ignores taps that reach this screen while another activity is on top.
		if (ActivityStack.getTopActivity() != this)
			return;

		Bundle b = new Bundle();
		b.putSerializable("photos", photoModels);

		// If no photo has that index, no position is put in the bundle.
		int i = 0;
		for (PhotoModel photo : photoModels) {
			if (photo.getPicIndex() == index) {
				b.putInt("position", i);
				break;
			}
			++i;
		}
		CommonUtils.launchActivity(this, PhotoPreviewActivity.class, b);
	}

	final void hideExpressionPanel() {
		if (null != expressionPanel
				&& expressionPanel.getVisibility() == View.VISIBLE) {
			AnimationUtil bottomDown = new AnimationUtil(
					getApplicationContext(), R.anim.translate_down);
			bottomDown.setLinearInterpolator();
			bottomDown.startAnimation(expressionPanel);
			expressionPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * Serves expressionPages to the pager; getCount reads the list at call time and returns 0
	 * while it is null.
	 */
	public final class ExpressionPagerAdapter extends FragmentPagerAdapter {

		public ExpressionPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final Fragment getItem(int index) {
			return expressionPages.get(index);
		}

		@Override
		public final int getCount() {
			return null == expressionPages ? 0 : expressionPages.size();
		}

	}

	/**
	 * 录音音量图标
	 */
	private ImageView volumeIcon;

	/**
	 * Handles hold-to-talk on touches that reach the activity, and only while the talk label is
	 * visible. Each event is hit-tested against the label's current window rectangle.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (!voiceMode) {
			int[] loc = new int[2];
			speakingText.getLocationInWindow(loc);

			int width = speakingText.getWidth();
			int height = speakingText.getHeight();

			int startY = loc[1];
			int startX = loc[0];

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (event.getY() > startY && event.getX() > startX
						&& event.getX() < (startX + width)
						&& event.getY() < (startY + height)) {

					// Transient focus pauses other players while recording; it is requested again
					// after the recorder starts.
					AudioManager audioManager2 = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					audioManager2
							.requestAudioFocus(
									null, // do nothing by now
									AudioManager.STREAM_MUSIC,
									AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

					long millSecs = System.currentTimeMillis();
					isRecording = true;

					lastTouchY = event.getY();

					// Voice files go to a "voice" subfolder of the friend or group folder and are
					// named by the press time in ms.
					String fileDir = groupId > 0 ? FileUtils.getFolderPath(
							groupId, 0)
							: FileUtils.getFolderPath(userId,
									1);
					fileDir += "/voice";
					String fileName = millSecs + ".zmfwatch";

					voicePath = fileDir + "/" + fileName;

					recordElapsedMs = 0;

					boolean started = voiceRecorder.startRecording(fileDir,
							fileName);

					// On success the label shows the release prompt, the notice enters recording
					// state 2, and amplitudeTask is first posted 300 ms later.
					if (started) {

						speakingText.setPressed(true);

						if (adapter.isVoicePlaying()) {
							adapter.stopVoice(); // 停止该聊天所有录音播放
						}

						audioManager2
								.requestAudioFocus(
										null, // do nothing by now
										AudioManager.STREAM_MUSIC,
										AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

						// 修改状态
						speakingText.setText(R.string.release_over);

						showRecordState(2);

						// 开始记录动画
						mainHandler.postDelayed(amplitudeTask, 300);

					} else {
						// On failure the recorder is stopped, the flag cleared and a toast asks
						// the user to allow recording.
						voiceRecorder.stopRecording();

						isRecording = false;

						showToast(R.string.open_record);

					}

				}

			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

				// 判断手指是滑出按钮还是滑入按钮

				if (isRecording) {
					// Sliding up past the top, or out of the left, right or bottom edge, switches
					// to the cancel state; lifting then discards the recording.
					if ((event.getY() < lastTouchY && event.getY() < startY)
							|| (event.getX() < startX)
							|| (event.getY() > (startY + height))
							|| (event.getX() > (startX + width))) {
						speakingText.setText(R.string.record_cancel);
						showRecordState(1);
					} else if (event.getY() > startY && event.getX() > startX
							&& event.getX() < (startX + width)
							&& event.getY() < (startY + height)) {
						// Sliding back inside returns to the recording state.
						speakingText.setText(R.string.release_over);
						showRecordState(2);
					}

					lastTouchY = event.getY();
				}

			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (isRecording) {
					// Lifting inside the label keeps the recording; lifting outside it discards
					// it.
					if (event.getY() > startY && event.getX() > startX
							&& event.getX() < (startX + width)
							&& event.getY() < (startY + height)) {

						voicePath = voiceRecorder.stopRecording();

						audioManager
								.abandonAudioFocus(null);

						if (null != voicePath) {

							int duration = AudioUtils.getDuration(voicePath);

							// A recording with no measurable duration shows the too-short hint,
							// which shortHintTask clears 500 ms later, and its file is deleted.
							if (duration <= 0) {

								showRecordState(0);
								mainHandler.postDelayed(shortHintTask, 500);

								if (null != voicePath) {
									File file = new File(voicePath);
									if (file.exists())
										file.delete();
								}

								return super.onTouchEvent(event);
							}

						} else {
							// A null path from the recorder returns without resetting the UI here.
							return super.onTouchEvent(event);
						}

						resetRecordingUi();

						// sendMessage checks the duration again and drops voice files of zero
						// length.
						sendMessage(ChatMsg.MSG_RECV_TYPE_SEND,
								ChatMsg.MSG_TYPE_VOICE, voicePath);

					} else {
						discardVoiceRecording();

					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				// A cancelled gesture is treated like lifting outside the label.
				discardVoiceRecording();
			}
		}

		return super.onTouchEvent(event);

	}

	/**
	 * Stops the recorder, resets the UI, gives up audio focus and deletes the file, so a cancelled
	 * recording leaves nothing on disk.
	 */
	private void discardVoiceRecording() {
		speakingText.setPressed(false);
		speakingText.setText(R.string.press_speak);

		isRecording = false;

		voicePath = voiceRecorder.stopRecording();

		resetRecordingUi();

		audioManager.abandonAudioFocus(null);

		if (null != voicePath) {
			File file = new File(voicePath);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	private void resetRecordingUi() {

		isRecording = false;
		recordElapsedMs = 0;
		// Removing both tasks stops the tick loop and any pending hint, so no tick can send a
		// recording after a reset.
		mainHandler.removeCallbacks(shortHintTask);
		mainHandler.removeCallbacks(amplitudeTask);
		volumeIcon.setImageResource(R.drawable.amp1);
		findViewById(R.id.rl_anim).setVisibility(View.VISIBLE);
		findViewById(R.id.rl_time).setVisibility(View.GONE);
		recordNotice.setVisibility(View.GONE);

		speakingText.setPressed(false); // very important
		speakingText.setText(R.string.press_speak);

	}

	/**
	 * State 0 shows the too-short hint, 1 the cancel hint and 2 the recording view; any other
	 * value only makes the notice visible.
	 */
	private void showRecordState(int state) {

		recordNotice.setVisibility(View.VISIBLE);

		if (state == 0) {
			shortRecordView.setVisibility(View.VISIBLE);
			cancelRecordView.setVisibility(View.GONE);
			recordingView.setVisibility(View.GONE);
			recordText.setText(R.string.record_too_short);
		} else if (state == 1) {
			shortRecordView.setVisibility(View.GONE);
			cancelRecordView.setVisibility(View.VISIBLE);
			recordingView.setVisibility(View.GONE);
			recordText.setText(R.string.record_cancel);
		} else if (state == 2) {
			shortRecordView.setVisibility(View.GONE);
			cancelRecordView.setVisibility(View.GONE);
			recordingView.setVisibility(View.VISIBLE);
			recordText.setText(R.string.record_continue);
		}
	}

	/**
	 * Recording tick, reposted every 300 ms. Remaining time is recordLimitMs minus
	 * recordElapsedMs; while it is above 500 the task shows volume or a countdown, otherwise it
	 * stops and sends.
	 */
	private Runnable amplitudeTask = new Runnable() {

		@Override
		public void run() {

			if ((recordLimitMs - recordElapsedMs) > 500) {

				// With a 10000 ms limit, the tick at elapsed 5100 leaves 4900, so the countdown
				// shows 4 after integer division; at 9300 it shows 0, and at 9600, with 400 left,
				// recording ends.
				if ((recordLimitMs - recordElapsedMs) <= countdownThresholdMs) {
					findViewById(R.id.rl_anim).setVisibility(View.GONE);
					findViewById(R.id.rl_time).setVisibility(View.VISIBLE);
					int time = (recordLimitMs - recordElapsedMs) / 1000;
					TextView tv = (TextView) findViewById(R.id.tv_number);
					tv.setText(Integer.toString(time));
				} else {

					// Maximum amplitude divided by 2700 and truncated picks the icon; for example
					// 8000 gives 2, which shows amp2, and anything from 32400 up falls into the
					// default amp7.
					double maxAmplitude = voiceRecorder.recorder != null ? voiceRecorder.recorder
							.getMaxAmplitude() / 2700.0 : 0.0;

					int factor = (int) maxAmplitude;

					Log.i("signalEMA", Integer.toString(factor));

					switch (factor) {

					case 0:
					case 1:
						volumeIcon.setImageResource(R.drawable.amp1);
						break;
					case 2:
					case 3:
						volumeIcon.setImageResource(R.drawable.amp2);
						break;
					case 4:
					case 5:
						volumeIcon.setImageResource(R.drawable.amp3);
						break;
					case 6:
					case 7:
						volumeIcon.setImageResource(R.drawable.amp4);
						break;
					case 8:
					case 9:
						volumeIcon.setImageResource(R.drawable.amp5);
						break;
					case 10:
					case 11:
						volumeIcon.setImageResource(R.drawable.amp6);
						break;
					default:
						volumeIcon.setImageResource(R.drawable.amp7);

					}

				}

				// The next tick is posted before the elapsed time is advanced, so elapsed counts
				// completed ticks.
				mainHandler.postDelayed(amplitudeTask, 300);
				recordElapsedMs += 300;
			} else {

				// At the limit, stopRecording's return value is not used; the message is sent with
				// the path set at ACTION_DOWN.
				voiceRecorder.stopRecording(); // manually timeout.

				resetRecordingUi();

				sendMessage(ChatMsg.MSG_RECV_TYPE_SEND, ChatMsg.MSG_TYPE_VOICE,
						voicePath);
			}

		}
	};

	/**
	 * Clears the too-short notice after its 500 ms display.
	 */
	private Runnable shortHintTask = new Runnable() {

		@Override
		public void run() {

			resetRecordingUi();
		}
	};

	/**
	 * Adds the message to ChatManager's pending list and then sends it; the send reply arrives as
	 * trade code 2004.
	 */
	public final void enqueueMessage(ChatMsg msg) {
		sendQueue.add(msg);
		WatchChatRequests.sendMsg(msg);
	}

	/**
	 * Builds an outgoing message, shows it, stores it and sends it. Empty data is ignored.
	 */
	final void sendMessage(int rcvname, int type, String data) {
		if (TextUtils.isEmpty(data))
			return;

		// AppState.getTimestamp is added as an offset to local time, so messages carry
		// server-aligned time.
		long serverTime = System.currentTimeMillis() + AppState.getTimestamp();

		ChatMsg msg = new ChatMsg();

		// Pictures get the next picCount and a matching PhotoModel so they can be previewed.
		if (type == ChatMsg.MSG_TYPE_PIC) {
			Log.i("addmsg", Integer.toString(picCount));
			msg.setPicMsgIndex(++picCount);
			PhotoModel model = new PhotoModel(data);
			model.setPicIndex(picCount);
			photoModels.add(model);
		} else if (type == ChatMsg.MSG_TYPE_VOICE) {
			// Voice files with a duration of 0 or less are dropped before anything is shown or
			// stored.
			int duration = AudioUtils.getDuration(data);
			if (duration <= 0) {
				// DO NOTE SEND
				return;
			}
		}
		msg.setMsgSendState(ChatMsg.MSG_SEND_STATE_SENDING);
		msg.setMsgComeFrom(rcvname);
		msg.setMsgType(type);
		msg.setData(data);
		msg.setGrounpId(groupId);
		msg.setUserId(userId);
		msg.setTime(serverTime);

		// A timestamp row is shown when the message is at least 300 units of getDateTime later
		// than the last timestamped one, and it becomes the new reference.
		if (msg.getDateTime() - lastMsgTime >= 300L) {
			msg.setShowTime(true);
			lastMsgTime = msg.getDateTime();
		}

		messages.add(msg);
		adapter.notifyDataSetChanged();

		if (type == ChatMsg.MSG_TYPE_TEXT) {
			ChatManager.getInstance();
			// The input box is cleared unless the text is a friendMap key, as expression codes
			// are, so tapping an expression does not wipe typed text.
			String f = ChatManager.friendMap.get(msg.getData());
			if (f == null)
				inputBox.setText("");
		}

		chatListView.setSelection(chatListView.getCount() - 1);

		// Stored first so the message carries its database id when it is queued and sent.
		int id = ChatManager.getInstance().insertMsg(msg);

		msg.setMsgId(id);

		enqueueMessage(msg);
	}

	/**
	 * Resets picture numbering and empties the shared list. The null checks allow calls after
	 * onDestroy has nulled photoModels.
	 */
	public final void clearMessages() {
		picCount = 0;

		if (null != photoModels)
			photoModels.clear();

		if (null != messages)
			messages.clear();

		if (null != adapter)
			adapter.notifyDataSetChanged();

	}

	/**
	 * Dispatches server packages by trade code. The result code from a sign-in (2002) or
	 * group-member (2039) reply is checked at the end for codes that hide the detail button.
	 */
	@Override
	public final void onPackageReceived(WatchChatNetBaseStruct.BasePackage pkg) {

		int intent_id = -1;
		switch (pkg.mTradeCode) {
		case 2002: {
			WatchChatNetBaseStruct.SignInRecv recv = (WatchChatNetBaseStruct.SignInRecv) pkg;
			intent_id = recv.result;

			for (ChatMsg msg : recv.msgs) {
				// Keeps only queued messages for this chat: a positive group id must match
				// groupId, otherwise the sender's user id must match userId.
				if (msg.getGrounpId() > 0 ? msg.getGrounpId() == groupId : msg.getUserId() == userId) {
					messages.add(msg);
					if (msg.getMsgType() == ChatMsg.MSG_TYPE_PIC) {
						PhotoModel model = new PhotoModel(msg.getData());
						model.setPicIndex(++picCount);
						msg.setPicMsgIndex(picCount);
						photoModels.add(model);

					}
				}

			}
			adapter.notifyDataSetChanged();
			chatListView.setSelection(messages.size() - 1);
		}
			break;
		case 2004: {
			WatchChatNetBaseStruct.SendMsgRecv sendMsg = (WatchChatNetBaseStruct.SendMsgRecv) pkg;
			// Send replies only update canSend (result 0 sets it, 4012 clears it) and redraw, so
			// the message's send state shows.
			if (sendMsg.result == 0) {
				if(!canSend) {
					canSend = true;
				}
			}
			else if(sendMsg.result == 4012) {
				if(canSend)
					canSend = false;
			}
			
			adapter.notifyDataSetChanged();
		}
			break;
		case 2005: {

			WatchChatNetBaseStruct.SpeakComeFromMsg msg = (WatchChatNetBaseStruct.SpeakComeFromMsg) pkg;

			// A pushed message for another group or user is ignored; one for this screen is marked
			// read, gets picture numbering and is appended.
			if (msg.msg.getGrounpId() > 0) {
				if (groupId != msg.msg.getGrounpId())
					return;
			} else {
				if (msg.msg.getUserId() != userId)
					return;
			}

			if (msg.msg.getMsgType() == ChatMsg.MSG_TYPE_PIC) {

				PhotoModel model = new PhotoModel(msg.msg.getData());
				model.setPicIndex(++picCount);
				msg.msg.setPicMsgIndex(picCount);

				photoModels.add(model);

			}

			if (groupId > 0) {
				ChatManager chatManager = ChatManager.getInstance();
				Log.i("ChatDbOperationManager", "" + groupId);
				chatManager.currentGroup.setUnreadMsgCount(0);
			} else
				ChatManager.getInstance().currentFriend.setUnreadMsgCount(0);

			messages.add(msg.msg);
			adapter.notifyDataSetChanged();
			chatListView.setSelection(messages.size() - 1);
		}
			break;
		case 2039:
			WatchChatNetBaseStruct.GetGroupMembersRecv m = (WatchChatNetBaseStruct.GetGroupMembersRecv) pkg;
			intent_id = m.result;
			
			// Result 1 for this group reloads currentGroup by id and keeps the old object if that
			// lookup yields nothing.
			if(m.result == 1) {
				if (m.groupid == groupId) {
					ChatGroup g = ChatManager.getInstance().currentGroup;
					ChatManager.getInstance().setCurrentGroup(groupId);
					if (null == ChatManager.getInstance().currentGroup) {
						ChatManager.getInstance().currentGroup = g;
					}
				}
			}
			else {
				// Result 0 with a group that has no members asks for the member list again with
				// version 0.
				if(m.result == 0) {
					ChatGroup g = ChatManager.getInstance().currentGroup;
					if(g != null) {
						if(g.getMemberCount() == 0) {
							int current_user_id = UserManager.getInstance().userId;
							int version = 0;
							WatchChatRequests.getPhoneGroupMembers(current_user_id, groupId, version);
						}
					}
				}
			}
			break;
		case 2045: {
			WatchChatNetBaseStruct.GroupNotifyRecv groupMsg = (WatchChatNetBaseStruct.GroupNotifyRecv) pkg;

			if (groupId == groupMsg.groupid) {
				int current_user_id = UserManager.getInstance().userId;
				ChatGroup g = ChatManager.getInstance().currentGroup;

				// Notice type 1 removes a member, or hides the detail button if the current user
				// was the one removed; 2 is a rename; 0 refreshes members using the group's stored
				// version. Every notice for this group is also shown as a message.
				if (groupMsg.type == 1) {
					if (groupMsg.userid == current_user_id) {
						titleIconButton.setVisibility(View.GONE);
					} else
						g.removeMember(groupMsg.userid);
				} else if (groupMsg.type == 2) {
					titleBar.setTitle(groupMsg.groupname);
				} else if (groupMsg.type == 0) {
					WatchChatRequests.getPhoneGroupMembers(current_user_id,
							groupMsg.groupid, g.getVersion());
				}

				messages.add(groupMsg.notify);
				adapter.notifyDataSetChanged();
				chatListView.setSelection(messages.size() - 1);
			}
		}
			break;
		}


		// Results 4000, 4001 and 4006 hide the detail button.
		if(intent_id != -1) {
			switch(intent_id) {
			case 4000:
			case 4001:
			case 4006: {
				titleIconButton.setVisibility(View.GONE);
			}
				break;
			}
		}
	}

	public final void setItemLongPress(boolean longPressed) {
		expressionPager.setIsItemLongPress(longPressed);
	}

	public final boolean isPrivateChat() {
		return (groupId <= 0);
	}

	/**
	 * Loads the next older page, using the number of loaded messages as the offset, and prepends
	 * it.
	 */
	@Override
	public final void onRefreshHead() {
		List<ChatMsg> res = ChatManager.getInstance().loadChatHistory(userId, groupId,
				messages.size());
		if (null != res && res.size() > 0) {
			messages.addAll(0, res);
			chatListView.onRefreshComplete();
			adapter.notifyDataSetChanged();
			// Selecting the last item of the new page keeps the previously top message in view
			// instead of jumping to the top.
			chatListView.setSelection(res.size() - 1);

			List<PhotoModel> tphotos = null;

			// Older pictures continue numbering from picCount, so they get higher indexes than
			// newer ones; openPhotoPreview matches by index, not by position.
			for (ChatMsg msg : res) {
				if (msg.getMsgType() == ChatMsg.MSG_TYPE_PIC) {
					++picCount;
					msg.setPicMsgIndex(picCount);

					if (null == tphotos) {
						tphotos = new ArrayList<PhotoModel>();
					}

					PhotoModel photo = new PhotoModel(msg.getData());
					photo.setPicIndex(picCount);
					tphotos.add(photo);

				}

				// lastMsgTime only moves forward, so older timestamps never lower it.
				if (msg.isShowTime() && msg.getDateTime() > lastMsgTime) {
					lastMsgTime = msg.getDateTime();
				}

			}

			// Prepended as a block so photoModels stays in the same order as the messages.
			if (null != tphotos) {
				photoModels.addAll(0, tphotos);
			}

		} else {
			chatListView.onRefreshComplete();
		}
	}
}
