/*
 * Turns socket broadcasts into connection handling and chat-state updates. onReceive reacts to the
 * connect, disconnect, exception and failure actions by signing in, moving to the server address
 * stored from the sign-in reply, or retrying. It then appends any package carried in the intent's
 * "message" bundle to pendingPackages and posts PackageQueueTask on the handler. That task drains
 * the list in order and dispatches each package by trade code to a handler that updates
 * ChatManager, the chat database, FriendListCache, toasts, dialogs or a system notification, then
 * passes it to the registered listeners unless the case suppressed it. A friend-list reply is
 * merged later by FriendsSyncTask on the same handler, which posts FriendsNotifyTask so listeners
 * hear of it only after the merge. retryCount, reconnectCount and disconnectTimer are shared by
 * onReceive, handleDisconnect and ConnectTimeoutTask and bound the reconnect attempts.
 */
package com.evletix.fwatch.socket;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.activity.BaseActivity;
import com.evletix.fwatch.activity.ChatActivity;
import com.evletix.fwatch.activity.LoginActivity;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.service.AlarmScheduler;
import com.evletix.fwatch.service.SptalkService;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.AddFriendConfirmRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.BasePackage;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.ChangeSeverRet;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.GetFriendListNotify;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.GetFriendsRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.GetGroupMembersRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.GetWatchFriendsRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.GetWatchGroupMembersRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.GroupNotifyRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.SendMsgRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.SignInRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.SpeakComeFromMsg;
import com.evletix.fwatch.talk.ChatDatabaseHelper;
import com.evletix.fwatch.talk.ChatDbManager;
import com.evletix.fwatch.talk.ChatFriend;
import com.evletix.fwatch.talk.ChatGroup;
import com.evletix.fwatch.talk.ChatManager;
import com.evletix.fwatch.talk.ChatMsg;
import com.evletix.fwatch.talk.FriendList;
import com.evletix.fwatch.talk.FriendListCache;
import com.evletix.fwatch.talk.FriendVerification;
import com.evletix.fwatch.talk.FriendVerificationComparator;
import com.evletix.fwatch.talk.PinYinComparator;
import com.evletix.fwatch.util.ActivityStack;
import com.evletix.fwatch.util.AppState;
import com.evletix.fwatch.util.AppUtils;
import com.evletix.fwatch.util.DateUtils;
import com.evletix.fwatch.util.Logger;
import com.evletix.fwatch.util.PinyinUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance owns the package queue, the retry counters and the timer, so those counts carry
 * from one broadcast to the next only while the same receiver instance gets them.
 */
public class SocketMessageReceiver extends BroadcastReceiver {

	/**
	 * Listener registry singleton; PackageQueueTask and FriendsNotifyTask walk its listeners list
	 * by index, and FriendsSyncTask uses the registry object as its lock.
	 */
	private PackageListenerRegistry listeners;

	/**
	 * Immediate reconnect attempts left before handleDisconnect switches to a delayed retry. Each
	 * reconnect in handleDisconnect or ConnectTimeoutTask takes one. It is reset to 3 on
	 * CONNECT_SUCCESS with a known server address and at the start of each ConnectTimeoutTask.
	 */
	public int retryCount = 3;

	/**
	 * Holds the single pending delayed retry; any earlier timer is cancelled before a new one is
	 * scheduled, and CONNECT_SUCCESS cancels it.
	 */
	private Timer disconnectTimer;
	/**
	 * Delayed 60-second retry rounds left. Example from 3: the first three failures use retryCount
	 * 3→2→1→0; the fourth schedules a timer, whose run sets this to 2 and retryCount to 3, then
	 * reconnects (retryCount 2). Two more failures bring retryCount to 0 and the next schedules
	 * again. After the third timer run this is 0 and no further timer is scheduled.
	 */
	private int reconnectCount = 3;

	/**
	 * Builds every collaborator up front so onReceive can queue and post from the first broadcast.
	 */
	public SocketMessageReceiver() {
		this.listeners = PackageListenerRegistry.getInstance();
		this.pendingPackages = new ArrayList<WatchChatNetBaseStruct.BasePackage>();
		// A Handler built without arguments attaches to the Looper of the constructing thread, so
		// queue draining, friend sync and listener notification all run one after another on that
		// thread.
		this.handler = new Handler();
		// queueTask and notifyTask are single reused instances; posting queueTask again while a
		// run is pending just queues a second run, which finds the list already drained and does
		// nothing.
		this.queueTask = new PackageQueueTask();
		this.notifyTask = new FriendsNotifyTask();
	}

	// 单线程下运行
	public final class PackageQueueTask implements Runnable {

		@Override
		public final void run() {
			// The lock is the task object itself, so it only keeps two runs of this same task from
			// overlapping.
			synchronized (this) {
				// The head is removed only after its handling and listener dispatch finish. If a
				// handler throws, the package stays at index 0 and is handled again by the next
				// posted run.
				while (pendingPackages.size() != 0) {
					WatchChatNetBaseStruct.BasePackage basePackage = pendingPackages
							.get(0);
					// A null entry is skipped but still removed below, so the loop always
					// advances.
					if (basePackage != null) {
						// some packages are fully handled here and not passed on to the listeners
						boolean notifyListeners = true;
						// Trade codes with no case here go straight to the listeners unchanged.
						switch (basePackage.mTradeCode) {
						case 2002: // 签到包返回协议
							WatchChatNetBaseStruct.SignInRecv signInRecv = (WatchChatNetBaseStruct.SignInRecv) basePackage;
							handleSignInMessage(signInRecv);
							// After a -201 sign-in result the account-error dialog has been shown,
							// and the listeners are not told.
							if (signInRecv.result == -201)
								notifyListeners = false;
							break;
						case 2005: // 服务器下发消息
							WatchChatNetBaseStruct.SpeakComeFromMsg speakMsg = (WatchChatNetBaseStruct.SpeakComeFromMsg) basePackage;
							handleSpeakComeFromMsg(speakMsg);
							break;
						case 2004: // 发送消息返回
							WatchChatNetBaseStruct.SendMsgRecv sendMsgRecv = (WatchChatNetBaseStruct.SendMsgRecv) basePackage;
							handleSendMsg(sendMsgRecv);
							break;
						case 2051: // app添加好友确认返回
							WatchChatNetBaseStruct.AddFriendConfirmRecv afcr = (WatchChatNetBaseStruct.AddFriendConfirmRecv) basePackage;
							handleAddFriendConfirm(afcr);
							break;
						// The change-server reply is consumed entirely by handleChangeServer;
						// listeners never see trade code 2054.
						case 2054:
							handleChangeServer(basePackage);
							notifyListeners = false;
							break;
						case 2010:
							WatchChatNetBaseStruct.GetWatchFriendsRecv getWatchFriendsRecv = (WatchChatNetBaseStruct.GetWatchFriendsRecv) basePackage;
							handleWatchFriends(getWatchFriendsRecv);
							break;
						case 2016:
							WatchChatNetBaseStruct.AddFriendForWatchRecv addfriendForWatchRecv = (WatchChatNetBaseStruct.AddFriendForWatchRecv) basePackage;
							// Codes handled only by showErrorToast still reach the listeners
							// afterwards; the toast only appears for the 4000-range codes mapped
							// there.
							showErrorToast(addfriendForWatchRecv.result);
							break;
						case 2037:
							WatchChatNetBaseStruct.GetWatchGroupMembersRecv getWatchGroupMembersRecv = (WatchChatNetBaseStruct.GetWatchGroupMembersRecv) basePackage;
							handleWatchGroupMembers(getWatchGroupMembersRecv);
							break;
						case 2022:
							WatchChatNetBaseStruct.CreateGroupRecv createGroupRecv = (WatchChatNetBaseStruct.CreateGroupRecv) basePackage;
							showErrorToast(createGroupRecv.result);
							break;
						case 2024:
							WatchChatNetBaseStruct.AddMemberInGroupRecv addMemberInGroupRecv = (WatchChatNetBaseStruct.AddMemberInGroupRecv) basePackage;
							showErrorToast(addMemberInGroupRecv.result);
							break;
						case 2026:
							WatchChatNetBaseStruct.DelMemberFromGroupRecv delMemberFromGroupRecv = (WatchChatNetBaseStruct.DelMemberFromGroupRecv) basePackage;
							showErrorToast(delMemberFromGroupRecv.result);
							break;
						case 2028:
							WatchChatNetBaseStruct.AlterGroupNameRecv alterGroupNameRecv = (WatchChatNetBaseStruct.AlterGroupNameRecv) basePackage;
							showErrorToast(alterGroupNameRecv.result);
							break;
						case 2030:
							WatchChatNetBaseStruct.QuitGroupRecv quitGroupRecv = (WatchChatNetBaseStruct.QuitGroupRecv) basePackage;
							showErrorToast(quitGroupRecv.result);
							break;
						case 2035:
							WatchChatNetBaseStruct.AlterWatchMarkRecv alterWatchMarkRecv = (WatchChatNetBaseStruct.AlterWatchMarkRecv) basePackage;
							showErrorToast(alterWatchMarkRecv.result);
							break;
						case 2047:
							WatchChatNetBaseStruct.AlterMarkRecv alterMarkRecv = (WatchChatNetBaseStruct.AlterMarkRecv) basePackage;
							showErrorToast(alterMarkRecv.result);
							break;
						case 2032:
							WatchChatNetBaseStruct.WatchAddPhoneFriendRecv watchAddPhoneFriendRecv = (WatchChatNetBaseStruct.WatchAddPhoneFriendRecv) basePackage;
							showErrorToast(watchAddPhoneFriendRecv.result);
							break;
						case 2017:
							WatchChatNetBaseStruct.WatchAddFriendConfirmReq watchAddFriendConfirmReq = (WatchChatNetBaseStruct.WatchAddFriendConfirmReq) basePackage;
							// Both verification requests (2017 and 2048) merge into the shared
							// ChatManager.verifications list before listeners are called, so
							// listeners see the merged list.
							mergeVerifications(watchAddFriendConfirmReq.vers);
							break;
						case 2048:
							WatchChatNetBaseStruct.AppAddFriendConfirmReq appAddFriendConfirmReq = (WatchChatNetBaseStruct.AppAddFriendConfirmReq) basePackage;
							mergeVerifications(appAddFriendConfirmReq.vers);
							break;
						case 2041:
							WatchChatNetBaseStruct.AddFriendRecv addFriendRecv = (WatchChatNetBaseStruct.AddFriendRecv) basePackage;
							showErrorToast(addFriendRecv.result);
							break;
						case 2050:
							WatchChatNetBaseStruct.SearchFriendRecv searchFriendRecv = (WatchChatNetBaseStruct.SearchFriendRecv) basePackage;
							showErrorToast(searchFriendRecv.result);
							break;
						case 2044:
							WatchChatNetBaseStruct.DelFriendRecv delFriendRecv = (WatchChatNetBaseStruct.DelFriendRecv) basePackage;
							showErrorToast(delFriendRecv.result);
							break;
						case 2020:
							WatchChatNetBaseStruct.DelWatchFriendRecv delWatchFriendRecv = (WatchChatNetBaseStruct.DelWatchFriendRecv) basePackage;
							showErrorToast(delWatchFriendRecv.result);
							break;
						case 2039:
							WatchChatNetBaseStruct.GetGroupMembersRecv getGroupMembersRecv = (WatchChatNetBaseStruct.GetGroupMembersRecv) basePackage;
							handleGroupMembers(getGroupMembersRecv);
							break;
						// The task object is created for every 2014 package even though it is only
						// posted on success.
						case 2014:
							FriendsSyncTask friendsSyncTask = new FriendsSyncTask();
							WatchChatNetBaseStruct.GetFriendsRecv getFriendsRecv = (WatchChatNetBaseStruct.GetFriendsRecv) basePackage;
							// A success result of 1 has no entry in showErrorToast, so no toast
							// appears for it.
							showErrorToast(getFriendsRecv.result);
							if (getFriendsRecv.result == 1) {
								friendsSyncTask.recv = getFriendsRecv;
								// The merge runs in a later handler turn, after this drain loop
								// ends. Listeners get this package through FriendsNotifyTask once
								// the merge finishes, which is why they are not notified here.
								handler.post(friendsSyncTask);
							}
							notifyListeners = false;
							break;
						// Trade code 2053 shows the other_login dialog and tears down the session.
						// closing is raised after closeSession here, whereas the sign-in path
						// raises it first.
						case 2053:
							ActivityStack activityStack = ActivityStack
									.getInstance();
							Activity activity = activityStack.getTopActivity();
							if (activity != null
									&& activity instanceof BaseActivity) {
								BaseActivity baseActivity = (BaseActivity) activity;
								baseActivity
										.showNetErrorDialog(R.string.other_login);
							}
							ChatSocketClient.instance.closeSession();
							ChatSocketClient.instance.closing = true;
							// The stored server address is reset, so the next CONNECT_SUCCESS
							// sends a sign-in package again if reset empties it.
							ServerAddressHolder.getInstance().reset();
							notifyListeners = false;
							break;
						case 2045:
							WatchChatNetBaseStruct.GroupNotifyRecv groupNotifyRecv = (WatchChatNetBaseStruct.GroupNotifyRecv) basePackage;
							handleGroupNofity(groupNotifyRecv);
							break;
						case 2052:
							WatchChatNetBaseStruct.GetFriendListNotify getFriendListNotify = (WatchChatNetBaseStruct.GetFriendListNotify) basePackage;
							handleGetFriendListNotify(getFriendListNotify);
							notifyListeners = false;
							break;
						case 2033:
							WatchChatNetBaseStruct.AddFriendSuccessRecv addFriendSuccessRecv = (WatchChatNetBaseStruct.AddFriendSuccessRecv) basePackage;
							// Package userId equal to the logged-in user means the phone's own
							// list changed; otherwise the package names a watch whose list is
							// fetched.
							int userId = UserManager.getInstance().userId;
							if (userId != addFriendSuccessRecv.userId) {
								if (addFriendSuccessRecv.result == 1) {
									ChatManager chatManager = ChatManager
											.getInstance();
									int addressVersion = chatManager
											.getAddressVersion(addFriendSuccessRecv.userId);
									// Each request passes the locally stored address version for
									// that user.
									WatchChatRequests.getWatchFriendList(
											userId, addFriendSuccessRecv.userId,
											addressVersion);
								}
							} else {
								if (addFriendSuccessRecv.result == 1) {
									ChatManager chatManager = ChatManager
											.getInstance();
									int addressVersion = chatManager
											.getAddressVersion(addFriendSuccessRecv.userId);
									WatchChatRequests.getPhoneFriendList(userId,
											addressVersion);
								}
							}
							// The toast text comes from the package itself, not from
							// showErrorToast's table.
							if (addFriendSuccessRecv.result == 1) {
								ActivityStack activityStack1 = ActivityStack
										.getInstance();
								Activity activity1 = activityStack1
										.getTopActivity();
								if (activity1 != null
										&& activity1 instanceof BaseActivity) {
									BaseActivity baseActivity = (BaseActivity) activity1;
									baseActivity
											.showToast(addFriendSuccessRecv.msg);
								}
							}
							break;
						}

						// The listener count is re-read on every step, so a listener added or
						// removed during dispatch changes how far the loop runs.
						if (notifyListeners) {
							for (int i = 0; i < listeners.getListenerCount(); i++) {
								listeners.listeners.get(i).onPackageReceived(basePackage);
							}
						}
					}
					pendingPackages.remove(0);
				}
			}
		}
	}

	/**
	 * 签到包
	 * 
	 * @param signInRecv
	 */
	private void handleSignInMessage(SignInRecv signInRecv) {
		// The alarm is cancelled and the service stopped for every sign-in reply, including -201,
		// before the result is examined.
		Logger.logInfo("handleSignInMessage", "签到包");
		AlarmScheduler.cancelAlarm(FWApplication.getAppContext());
		SptalkService.stopIfRunning(FWApplication.getAppContext());
		if (signInRecv.result == -201) {
			ActivityStack activityStack = ActivityStack.getInstance();
			Activity activity = activityStack.getTopActivity();
			if (activity != null && activity instanceof BaseActivity) {
				final BaseActivity baseActivity = (BaseActivity) activity;
				baseActivity.showNetErrorDialog(R.string.account_err);
			}
		} else {
			// Successful sign-in: the address and port from the reply are stored first, then
			// closing is raised before the session is closed. A DISCONNECT handled afterwards in
			// onReceive therefore takes the closing branch and connects to this address instead of
			// running the retry path.
			ServerAddressHolder holder = ServerAddressHolder.getInstance();
			holder.serverPort = signInRecv.port;
			holder.serverAddress = signInRecv.ip;
			ChatSocketClient.instance.closing = true;
			ChatSocketClient.instance.closeSession();

			ChatManager chatManager = ChatManager.getInstance();
			// The loop trusts msgCount, so msgs must hold at least that many entries.
			for (int i = 0; i < signInRecv.msgCount; i++) {
				ChatMsg msg = signInRecv.msgs.get(i);
				// Each offline message is stored and gets its database id before its unread
				// counter is raised.
				int msgId = chatManager.insertMsg(msg);
				msg.setMsgId(msgId);
				// Group messages are counted under user -1 and the group id, private ones under
				// the sender. Example: a group message for group 7 whose unread count is 2 sets
				// the count to 3.
				if (msg.getGrounpId() > 0) {
					int num = chatManager.getUnreadCount(-1,
							msg.getGrounpId());
					chatManager.updateVerificationFlag(-1,
							msg.getGrounpId(), num + 1);
				} else {
					int num = chatManager.getUnreadCount(msg.getUserId(),
							msg.getGrounpId());
					chatManager.updateVerificationFlag(msg.getUserId(),
							msg.getGrounpId(), num + 1);
				}
			}
			// The toast lookup runs only on the success branch; -201 is reported by the dialog
			// instead.
			showErrorToast(signInRecv.result);
		}
	}

	/**
	 * 服务器下发的消息
	 * 
	 * @param msg
	 */
	private  void handleSpeakComeFromMsg( SpeakComeFromMsg msg) {
		ChatManager chatManager = ChatManager.getInstance();
		// The message gets its database id first so the rest of the method and the listeners see
		// the stored id.
		int msgId = chatManager.insertMsg(msg.msg);
		msg.msg.setMsgId(msgId);
		// When the open conversation (ChatManager.currentGroup or currentFriend) matches, the
		// unread count is set to 0; otherwise it is raised by one.
		if (msg.msg.getGrounpId() > 0) {
			ChatFriend chatGroup = ChatManager.getInstance().currentGroup;
			if (chatGroup != null
					&& chatGroup.getGrounpId() == msg.msg.getGrounpId()) {
				chatManager.updateVerificationFlag(-1,
						msg.msg.getGrounpId(), 0);
			} else {
				int num = chatManager.getUnreadCount(-1,
						msg.msg.getGrounpId());
				chatManager.updateVerificationFlag(-1,
						msg.msg.getGrounpId(), num + 1);
			}
		} else {
			ChatFriend chatFriend = ChatManager.getInstance().currentFriend;
			if (chatFriend != null
					&& chatFriend.getUserId() == msg.msg
							.getUserId()) {
				chatManager.updateVerificationFlag(
						msg.msg.getUserId(),
						msg.msg.getGrounpId(), 0);
			} else {
				int num = chatManager.getUnreadCount(msg.msg.getUserId(),
						msg.msg.getGrounpId());
				chatManager.updateVerificationFlag(
						msg.msg.getUserId(),
						msg.msg.getGrounpId(), num + 1);
			}
		}

		Context context = FWApplication.getAppContext();
		boolean show = true;
		ActivityStack activityStack = ActivityStack.getInstance();
		Activity topActivity = activityStack.getTopActivity();
		// Notification is suppressed only when the top activity is a ChatActivity showing the same
		// group, or for private messages the same user id; any other screen, including a null top
		// activity, leaves show true.
		if (topActivity != null && topActivity instanceof ChatActivity) {
			ChatActivity chatActivity = (ChatActivity) topActivity;
			int groupId = chatActivity.groupId;
			int userId = chatActivity.userId;
			if (msg.msg.getGrounpId() > 0) {
				if (msg.msg.getGrounpId() == groupId) {
					show = false;
				} else {
					show = true;
				}
			} else {
				if (msg.msg.getUserId() == userId) {
					show = false;
				} else {
					show = true;
				}
			}
		}
		if (show) {
			ChatFriend chatFriend;
			if (msg.msg.getGrounpId() > 0) {
				chatFriend = ChatManager.getInstance()
						.getGroupById(msg.msg.getGrounpId());
			} else {
				chatFriend = ChatManager.getInstance().getFriendByUserId(
						msg.msg.getUserId());
			}
			// No notification is posted when the sender or group is not known to ChatManager.
			if (chatFriend != null) {
				NotificationManager nm = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				NotificationCompat.Builder contentBuilder = new NotificationCompat.Builder(context);
				RemoteViews views = new RemoteViews(context.getPackageName(),
						R.layout.list_msg_notify);
				Bitmap bitmap = null;
				// A negative group id means a private contact, whose avatar is read from
				// ImageLoader's disk cache if present; any other value uses the default group
				// head.
				if (chatFriend.getGrounpId() < 0) {
					String portrait = chatFriend.getIconUrl();
					File cache = null;
					if (portrait != null) {
						cache = ImageLoader.getInstance().getDiskCache().get(portrait);
					}
					if (cache != null) {
						bitmap = BitmapFactory.decodeFile(cache.getPath());
					} else {
						bitmap = BitmapFactory.decodeResource(
								context.getResources(),
								R.drawable.default_head);
					}
				} else {
					bitmap = BitmapFactory.decodeResource(
							context.getResources(),
							R.drawable.ic_default_group_head);
				}
				// Decoding a missing or corrupt file yields null, so a last fallback image is
				// always loaded before the size arithmetic below.
				if (bitmap == null) {
					bitmap = BitmapFactory.decodeResource(
							context.getResources(),
							R.drawable.ic_headuser);
				}

				// The radius is half the shorter side, so the circle fits the square crop made
				// next.
				int outerRadius = bitmap.getHeight() / 2;
				if(bitmap.getHeight()>bitmap.getWidth()){
					outerRadius = bitmap.getWidth()/2;
				}
				
				Bitmap squareBitmap = null;
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				// The crop keeps the centred square. Example: 120 wide by 80 high gives differ 20,
				// a crop from x 20 of 80x80, and radius 40, so no scaling follows.
				if (height > width) {
					int differ = (height - width) / 2;
					squareBitmap = Bitmap.createBitmap(bitmap, 0, differ, width, width);
				} else if (height < width) {
					int differ = (width - height) / 2;
					squareBitmap = Bitmap.createBitmap(bitmap, differ, 0, height, height);
				} else {
					squareBitmap = bitmap;
				}
				
				int diameter = outerRadius * 2;
				Bitmap scaleBitmap;
				// Scaling only happens when integer halving lost a pixel. Example: an 81x81 image
				// gives radius 40 and diameter 80, so it is scaled down to 80x80.
				if (squareBitmap.getWidth() != diameter
						|| squareBitmap.getHeight() != diameter) {
					scaleBitmap = Bitmap.createScaledBitmap(squareBitmap, diameter, diameter,
							true);
				} else {
					scaleBitmap = squareBitmap;
				}
				// A transparent ARGB_8888 canvas is needed so that pixels outside the circle stay
				// see-through.
				Bitmap rcornerBitmap = Bitmap.createBitmap(scaleBitmap.getWidth(),
						scaleBitmap.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(rcornerBitmap);
				Paint paint = new Paint();
				Rect rect = new Rect(0, 0, scaleBitmap.getWidth(),
						scaleBitmap.getHeight());
				paint.setAntiAlias(true);
				paint.setFilterBitmap(true);
				paint.setDither(true);
				canvas.drawARGB(0, 0, 0, 0);
				canvas.drawCircle(scaleBitmap.getWidth() / 2, scaleBitmap.getHeight() / 2, scaleBitmap.getWidth() / 2, paint);
				// With SRC_IN the image is drawn only where the circle was painted, giving a round
				// avatar.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(scaleBitmap, rect, rect, paint);
				// The intermediates are recycled only after drawBitmap has copied their pixels
				// into rcornerBitmap, and only when they are distinct objects from what is kept.
				if (squareBitmap != scaleBitmap) {
					squareBitmap.recycle();
				}
				if (scaleBitmap != bitmap) {
					scaleBitmap.recycle();
				}
				bitmap.recycle();
				bitmap = rcornerBitmap;

				views.setImageViewBitmap(R.id.friend_icon, bitmap);
				views.setTextViewText(R.id.tv_nicname,
						chatFriend.getShowName());
				// Setting the last message and time on the shared ChatFriend also changes what any
				// list holding that object shows.
				chatFriend.setLastMsg(msg.msg.getData(),
						msg.msg.getMsgType());
				chatFriend.setLastChatTime(msg.msg.getMsgSendDate());
				views.setTextViewText(R.id.tv_msg,
						chatFriend.getLastMsg());
				views.setTextViewText(R.id.tv_msg_time,
						chatFriend.getLastChatTime());
				Intent intent = new Intent(context, ChatActivity.class);
				intent.putExtra("user_id", chatFriend.getUserId());
				intent.putExtra("group_id", chatFriend.getGrounpId());
				// NEW_TASK is needed to start an activity from the application context; SINGLE_TOP
				// keeps the system from creating another ChatActivity when one is already on top.
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				// Request code 0 with FLAG_UPDATE_CURRENT means all these notifications share one
				// PendingIntent, whose user_id and group_id extras are replaced by the latest
				// message's.
				PendingIntent pendingIntent = PendingIntent.getActivity(
						context, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				contentBuilder.setAutoCancel(true);
				Uri uri = Uri.parse("android.resource://"
						+ context.getPackageName() + "/2131165187");
				NotificationCompat.Builder builder = contentBuilder.setContent(views);
				builder.setContentIntent(pendingIntent);
				builder = builder.setWhen(System.currentTimeMillis())
						.setTicker(chatFriend.getShowName() + ":"
								+ chatFriend.getLastMsg());
				builder.setOngoing(false);
				builder = builder.setAutoCancel(true);
				// The pattern waits 0 ms and then vibrates for 500 ms.
				builder.setVibrate(new long[] { 0L,
						500L });
				builder.setSound(uri);
				Notification notification = contentBuilder.build();
				// The small icon is set on the built Notification directly rather than through the
				// builder.
				notification.icon = R.drawable.notification_lbs_small;
				// The fixed id 102 makes each new message replace the previous notification
				// instead of adding another.
				nm.notify(102, notification);
			}
		}
	}

	/**
	 * 发送消息返回
	 * 
	 * @param sendMsgRecv
	 */
	private void handleSendMsg( SendMsgRecv sendMsgRecv) {
		showErrorToast(sendMsgRecv.result);
		// Removal inside the for-each is followed at once by break, which keeps the iterator from
		// throwing a ConcurrentModificationException.
		synchronized (this) {
			List<ChatMsg> pendingMsgs = ChatManager.getInstance().pendingMsgs;
			for (ChatMsg msg : pendingMsgs) {
				if (msg != null
						&& sendMsgRecv != null
						&& msg.getMsgId() == sendMsgRecv.msgId) {
					msg.setMsgSendState(ChatMsg.MSG_SEND_STATE_NORMAL);
					pendingMsgs.remove(msg);
					break;
				}
			}

		}
		// The stored state is set to normal whatever the result value, even when no pending
		// message matched the id.
		ChatManager.getInstance().updateMsgSendState(sendMsgRecv.msgId,
				ChatMsg.MSG_SEND_STATE_NORMAL);
	}

	/**
	 * app添加好友确认返回
	 * 
	 * @param afcr
	 */
	private static void handleAddFriendConfirm( AddFriendConfirmRecv afcr) {
		// Only result 0 (accepted) and 4005 (already handled) touch local state; any other value
		// just shows its toast.
		if (afcr.result == 0
				|| afcr.result == 4005) {
			ChatManager chatManager = ChatManager.getInstance();
			List<FriendVerification> verifications = chatManager.verifications;
			int userId = 0;
			for (FriendVerification verification : verifications) {
				// The first verification with the reply's msgId is used.
				if (verification.getMsgId() == afcr.msgId) {
					if (afcr.result == 0) {
						chatManager.updateVerificationState(
								verification.getUserId(),
								verification.getFriendId(),
								FriendVerification.VERIFICATION_PASS);
						verification
								.setVerificationState(FriendVerification.VERIFICATION_PASS);
						// Remembering the owner's id lets the friend list of the side that gained
						// a friend be refreshed after the loop.
						userId = verification.getUserId();
						break;
					} else {
						// 4005 branch: removing from verifications here is safe only because the
						// method returns before the iterator advances again.
						String msg = "该添加消息已经被其他监护人处理过";
						ActivityStack activityStack = ActivityStack
								.getInstance();
						Activity activity = activityStack.getTopActivity();
						// When the request belongs to the logged-in user, it is kept as passed if
						// that friend already exists and deleted otherwise.
						if (verification.getUserId() == UserManager
								.getInstance().userId) {
							msg = "您已处理过该条消息";
							if (chatManager.getFriendByUserId(verification
									.getFriendId()) != null) {
								chatManager
										.updateVerificationState(
												verification.getUserId(),
												verification.getFriendId(),
												FriendVerification.VERIFICATION_PASS);
								verification
										.setVerificationState(FriendVerification.VERIFICATION_PASS);
							} else {
								verifications.remove(verification);
								chatManager.deleteVerification(
										verification.getUserId(),
										verification.getFriendId());
							}
						} else {
							// For a watch's request the watch's cached friend list decides. If no
							// list is cached, nothing changes but the toast is still shown.
							FriendList friendList = FriendListCache
									.getInstance().getFriendList(
											verification.getUserId());
							if (friendList != null) {
								ChatFriend friend = friendList
										.findFriendById(verification
												.getFriendId());
								if (friend == null) {
									verifications.remove(verification);
									chatManager.deleteVerification(
											verification.getUserId(),
											verification.getFriendId());
								} else {
									verification
											.setVerificationState(FriendVerification.VERIFICATION_PASS);
									int verificationUserId = verification.getUserId();
									ChatDbManager dbManager = chatManager.dbManager;
									// The verification is written to the database only when the
									// store is open.
									if (dbManager.store != null) {
										chatManager.saveVerification(
												verificationUserId,
												verification);
									}
								}
							}
						}
						if (activity != null
								&& activity instanceof BaseActivity) {
							BaseActivity baseActivity = (BaseActivity) activity;
							baseActivity.showToast(msg);
						}
						return;
					}
				}
			}
			// userId stays 0 when no verification matched or the match had owner 0, and then no
			// refresh is requested.
			if (userId != 0) {
				int watchId = UserManager.getInstance().userId;
				if (userId == watchId) {
					int addressVersion = chatManager.getAddressVersion(watchId);
					WatchChatRequests.getPhoneFriendList(watchId, addressVersion);
				} else {
					int addressVersion = chatManager.getAddressVersion(userId);
					WatchChatRequests.getWatchFriendList(watchId, userId,
							addressVersion);
				}
			}
		} else {
			showErrorToast(afcr.result);
		}
	}

	/**
	 * 服务器切换返回
	 * 
	 * @param basePackage
	 */
	private static void handleChangeServer( BasePackage basePackage) {
		final ChangeSeverRet changeSeverRet = (ChangeSeverRet) basePackage;
		// -201 shows the account-error dialog; results other than -201 and 0 are ignored.
		if (changeSeverRet.result == -201) {
			ActivityStack activityStack = ActivityStack.getInstance();
			Activity activity = activityStack.getTopActivity();
			if (activity != null && activity instanceof BaseActivity) {
				BaseActivity baseActivity = (BaseActivity) activity;
				baseActivity.showNetErrorDialog(R.string.account_err);
			}
		} else if (changeSeverRet.result == 0) {
			AppState.setInForeground(true);
			int userId = UserManager.getInstance().userId;
			ChatManager chatManager = ChatManager.getInstance();
			int addressVersion = chatManager.getAddressVersion(userId);
			// After switching servers the phone's own friend list is requested again with the
			// stored address version.
			WatchChatRequests.getPhoneFriendList(userId, addressVersion);

			// The server time is read as yyyyMMddHHmmss and the offset from the local clock is
			// stored. Example: server 12:00:05 against local 12:00:00 gives +5000 ms, which
			// handleGroupNofity adds when stamping messages.
			Date date = DateUtils.parseDate("yyyyMMddHHmmss",
					changeSeverRet.severTime);
			long time = System.currentTimeMillis();
			long timestamp = date.getTime() - time;
			AppState.setTimestamp(timestamp);

			// Messages still awaiting a send reply are re-sent on the new connection;
			// handleSendMsg removes them once their reply arrives.
			for (ChatMsg msg : ChatManager.getInstance().pendingMsgs) {
				WatchChatRequests.sendMsg(msg);
			}
		}
	}

	/**
	 * 获取手表好友列表返回
	 * 
	 * @param getWatchFriendsRecv
	 */
	private static void handleWatchFriends( GetWatchFriendsRecv getWatchFriendsRecv) {
		showErrorToast(getWatchFriendsRecv.result);
		// Everything below runs only for result 1.
		if (getWatchFriendsRecv.result == 1) {
			ChatManager chatManager = ChatManager.getInstance();
			FriendListCache listCache = FriendListCache.getInstance();
			int watchId = getWatchFriendsRecv.watchId;
			List<ChatFriend> chatFriends = getWatchFriendsRecv.chatFriends;
			List<ChatGroup> chatGroups = getWatchFriendsRecv.chatGroups;
			int version = getWatchFriendsRecv.newVersion;
			// sync
			if (chatManager.dbManager.getAddressVersion(watchId) != version) {
				ChatDbManager dbManager = chatManager.dbManager;
				// Old watch data is cleared and the new version is saved before the friends are
				// written back.
				dbManager.deleteWatchData(watchId);
				dbManager.saveAddressVersion(watchId, version);
				for (ChatFriend chatFriend : chatFriends) {
					// A user id of 0 marks an entry known only by phone number.
					if (chatFriend.getUserId() == 0) {
						// phone friend
						dbManager.savePhoneFriend(watchId, chatFriend);
					} else {
						ChatDatabaseHelper store = dbManager.store;
						int friendId = chatFriend.getUserId();
						String[] friendArgs = { Integer.toString(watchId),
								Integer.toString(friendId) };
						Cursor cursor = store.db.query("twatchfriends", null,
								"user_id=? and friend_id=?", friendArgs, null,
								null, null);
						// The link row is inserted only when the query finds none, so repeated
						// syncs do not duplicate it.
						boolean hasFriend = false;
						if (cursor != null) {
							if (cursor.moveToNext()) {
								hasFriend = true;
							}
							cursor.close();
						}
						if (!hasFriend) {
							ContentValues values = new ContentValues();
							values.put("user_id", Integer.valueOf(watchId));
							values.put("friend_id", Integer.valueOf(friendId));
							if (store.db.insert("twatchfriends", null, values) < 0L) {
								Logger.logInfo(store.getClass().toString(),
										"insertWatchFriend failed");
							}
						}
						dbManager.store.saveWatchFriend(watchId, chatFriend);
					}
				}

				// Mark and sweep: every group row of this watch is set to update_flag 0, the
				// server's groups are saved, and rows still at 0 are deleted as groups the server
				// no longer lists.
				String[] watchArgs = { Integer.toString(watchId) };
				ContentValues flagValues = new ContentValues();
				flagValues.put("update_flag", Integer.valueOf(0));
				dbManager.store.db.update("twatchgroups", flagValues,
						"user_id=?", watchArgs);
				for (ChatGroup chatGroup : chatGroups) {
					dbManager.store.saveWatchGroup(watchId,
							chatGroup.getGrounpId(), chatGroup.getVersion(),
							chatGroup.getMarkName());
				}
				String[] unsyncedArgs = { Integer.toString(watchId),
						Integer.toString(0) };
				Cursor cursor = dbManager.store.db.query("twatchgroups", null,
						"user_id=? and update_flag=?", unsyncedArgs, null,
						null, null);
				if (cursor != null) {
					// An empty cursor is closed and nulled so the do/while below, which reads the
					// current row before moving, only runs on a cursor already on its first row.
					if (cursor.moveToFirst()) {
					} else {
						cursor.close();
						cursor = null;
					}
				}
				if (cursor != null) {
					int groupIndex = cursor
							.getColumnIndex("group_id");
					List<Integer> groupIds = new ArrayList<Integer>();
					do {
						groupIds.add(cursor.getInt(groupIndex));
					} while (cursor.moveToNext());
					cursor.close();
					for (int groupId : groupIds) {
						dbManager.store.deleteWatchGroup(watchId, groupId);
					}
				}
			}
			List<ChatFriend> deviceFriends = listCache.getDeviceFriends(
					getWatchFriendsRecv.watchId);
			// With nothing cached yet for this watch, the server lists (friends followed by
			// groups) become the cache as they are, without pinyin or sorting.
			if (deviceFriends == null) {
				List<ChatFriend> friends = new ArrayList<ChatFriend>();
				friends.addAll(getWatchFriendsRecv.chatFriends);
				friends.addAll(getWatchFriendsRecv.chatGroups);
				listCache.setFriends(getWatchFriendsRecv.watchId, friends);
			} else {
				// Otherwise, mark and sweep in memory: deleteFriends starts with every cached
				// friend, each one matched by the server is removed from it, and whatever is left
				// is deleted from the cache at the end.
				List<ChatFriend> deleteFriends = new ArrayList<ChatFriend>();
				deleteFriends.addAll(listCache
						.getDeviceFriends(getWatchFriendsRecv.watchId));
				deleteFriends.addAll(listCache
						.getOtherDeviceFriends(getWatchFriendsRecv.watchId));
				deleteFriends.addAll(listCache
						.getPhoneFriends(getWatchFriendsRecv.watchId));
				for (ChatFriend cf : getWatchFriendsRecv.chatFriends) {
					boolean hasFriend = false;
					for (ChatFriend chatFriend : deleteFriends) {
						// Two phone-only entries (both user id 0) match by phone number. Other
						// pairs match by user id, so a phone-only server entry never matches a
						// registered cached one.
						if (cf.getUserId() == 0 && chatFriend.getUserId() == 0) {
							if (TextUtils.equals(cf.getPhoneNumber(), chatFriend.getPhoneNumber())) {
								hasFriend = true;
								String oldMarkName = (String) chatFriend
										.getMarkName();
								String newMarkName = cf.getMarkName();
								// Pinyin is recomputed only when the mark name changed, either
								// name is null or the cached pinyin is missing.
								if (oldMarkName != null
										&& newMarkName != null
										&& oldMarkName.equals(newMarkName)
										&& chatFriend.getPinYin() != null) {
								} else {
									chatFriend.setMarkName(cf.getMarkName());
									PinyinUtils.setFriendPinyin(cf);
									chatFriend.setPinYin(cf.getPinYin());
								}
								// Removing and breaking at once keeps the inner for-each from
								// touching the modified list.
								deleteFriends.remove(chatFriend);
								break;
							}
						} else if (cf.getUserId() == chatFriend.getUserId()) {
							hasFriend = true;
							String oldMarkName = (String) chatFriend
									.getMarkName();
							String newMarkName = cf.getMarkName();
							String oldNicName = (String) chatFriend
									.getNicName();
							String newNicName = cf.getNicName();
							if (oldMarkName != null
									&& newMarkName != null
									&& oldNicName != null
									&& newNicName != null
									&& oldMarkName.equals(newMarkName)
									&& oldNicName.equals(newNicName)
									&& chatFriend.getPinYin() != null) {
							} else {
								PinyinUtils.setFriendPinyin(cf);
								chatFriend.setPinYin(cf.getPinYin());
							}
							chatFriend.setMarkName(cf.getMarkName());
							chatFriend.setDeviceType(cf.getDeviceType());
							chatFriend.setIconUrl(cf.getIconUrl());
							chatFriend.setNicName(cf.getNicName());
							chatFriend.setPhoneNumber(cf.getPhoneNumber());
							deleteFriends.remove(chatFriend);
							break;
						}
					}
					if (!hasFriend) {
						PinyinUtils.setFriendPinyin(cf);
						// New entries go into the phone, device or other-device list by the same
						// test used for deletion below, so an entry is always removed from the
						// list it was added to.
						if (cf.isPhoneFriend()) {
							listCache
									.getPhoneFriends(
											getWatchFriendsRecv.watchId).add(
											cf);
						} else if (cf.getDeviceType() == ChatFriend.DEVICE_PHONE) {
							listCache
									.getDeviceFriends(
											getWatchFriendsRecv.watchId).add(
											cf);
						} else {
							listCache.getOtherDeviceFriends(
									getWatchFriendsRecv.watchId).add(cf);
						}
					}
				}
				for (ChatFriend friend : deleteFriends) {
					if (friend.isPhoneFriend()) {
						listCache
								.getPhoneFriends(getWatchFriendsRecv.watchId)
								.remove(friend);
					} else if (friend.getDeviceType() == ChatFriend.DEVICE_PHONE) {
						listCache
								.getDeviceFriends(getWatchFriendsRecv.watchId)
								.remove(friend);
					} else {
						listCache.getOtherDeviceFriends(
								getWatchFriendsRecv.watchId).remove(friend);
					}
				}

				List<ChatFriend> deleteGroups = new ArrayList<ChatFriend>();
				deleteGroups.addAll(listCache
						.getGroups(getWatchFriendsRecv.watchId));
				for (ChatGroup cg : getWatchFriendsRecv.chatGroups) {
					boolean hasGroup = false;
					for (ChatFriend friend : deleteGroups) {
						if (cg.getGrounpId() == friend.getGrounpId()) {
							hasGroup = true;
							String oldMarkName = friend.getMarkName();
							String newMarkName = cg.getMarkName();
							if (oldMarkName != null
									&& newMarkName != null
									&& oldMarkName.equals(newMarkName)
									&& friend.getPinYin() != null) {
							} else {
								PinyinUtils.setFriendPinyin(cg);
								friend.setPinYin(cg.getPinYin());
							}
							friend.setMarkName(cg.getMarkName());
							deleteGroups.remove(friend);
							break;
						}
					}
					if (!hasGroup) {
						PinyinUtils.setFriendPinyin(cg);
						listCache.getGroups(getWatchFriendsRecv.watchId).add(cg);
					}
				}
				for (ChatFriend friend : deleteGroups) {
					listCache.getGroups(getWatchFriendsRecv.watchId).remove(
							friend);
				}
				// The four lists are sorted with ChatManager's shared comparator; this only
				// happens on the merge path.
				PinYinComparator pinYinComparator = chatManager.sortComparator;
				Collections.sort(listCache
						.getDeviceFriends(getWatchFriendsRecv.watchId),
						pinYinComparator);
				Collections.sort(listCache
						.getOtherDeviceFriends(getWatchFriendsRecv.watchId),
						pinYinComparator);
				Collections.sort(
						listCache.getGroups(getWatchFriendsRecv.watchId),
						pinYinComparator);
				Collections.sort(
						listCache.getPhoneFriends(getWatchFriendsRecv.watchId),
						pinYinComparator);
			}
		}
	}

	/**
	 * 获取群组成员返回
	 * 
	 * @param getWatchGroupMembersRecv
	 */
	private static void handleWatchGroupMembers( GetWatchGroupMembersRecv getWatchGroupMembersRecv) {
		showErrorToast(getWatchGroupMembersRecv.result);
		if (getWatchGroupMembersRecv.result == 1) {
			ChatManager chatManager = ChatManager.getInstance();
			// The watch's friend list must already be cached, since findGroupById is called on it
			// directly.
			ChatGroup group = FriendListCache.getInstance()
					.getFriendList(getWatchGroupMembersRecv.watchId)
					.findGroupById(getWatchGroupMembersRecv.groupid);
			if (group != null) {
				group.setVersion(getWatchGroupMembersRecv.newVersion);
				group.setGroupMasterId(getWatchGroupMembersRecv.masterid);
				// Members are merged by mark and sweep on user id: matches get new icon and
				// nickname, unmatched server members are added, and leftovers are removed.
				List<ChatFriend> deleteMembers = new ArrayList<ChatFriend>();
				deleteMembers.addAll(group.getMembers());
				for (ChatFriend fromService : getWatchGroupMembersRecv.chatFriends) {
					boolean hasMember = false;
					for (ChatFriend local : deleteMembers) {
						if (fromService.getUserId() == local.getUserId()) {
							hasMember = true;
							local.setIconUrl(fromService.getIconUrl());
							local.setNicName(fromService.getNicName());
							deleteMembers.remove(local);
							break;
						}
					}
					if (!hasMember) {
						// A new member reuses the watch's cached friend object when one exists, so
						// group and friend list share one object.
						ChatFriend cf = FriendListCache
								.getInstance()
								.getFriendList(getWatchGroupMembersRecv.watchId)
								.findFriendById(fromService.getUserId());
						if (cf != null) {
							group.addMember(cf);
						} else {
							group.addMember(fromService);
						}
					}
				}
				for (ChatFriend friend : deleteMembers) {
					group.removeMember(friend);
				}
				// Stored members are removed and then saved again in full, so the database mirrors
				// the merged list.
				chatManager.dbManager.removeGroupMember(
						getWatchGroupMembersRecv.watchId, group.getGrounpId());
				chatManager.dbManager.saveGroupMembers(
						getWatchGroupMembersRecv.watchId, group);
			}
		}
	}

	/**
	 * 获取群组成员接口返回
	 * 
	 * @param getGroupMembersRecv
	 */
	private static void handleGroupMembers( GetGroupMembersRecv getGroupMembersRecv) {
		showErrorToast(getGroupMembersRecv.result);
		if (getGroupMembersRecv.result == 1) {
			ChatManager chatManager = ChatManager.getInstance();
			// Same member merge as handleWatchGroupMembers, but on the phone's own groups in
			// ChatManager.
			ChatGroup group = chatManager
					.getGroupById(getGroupMembersRecv.groupid);
			if (group != null) {
				group.setVersion(getGroupMembersRecv.newVersion);
				group.setGroupMasterId(getGroupMembersRecv.masterid);
				List<ChatFriend> deleteMembers = new ArrayList<ChatFriend>();
				deleteMembers.addAll(group.getMembers());
				for (ChatFriend fromService : getGroupMembersRecv.chatFriends) {
					boolean hasMember = false;
					for (ChatFriend local : deleteMembers) {
						if (fromService.getUserId() == local.getUserId()) {
							hasMember = true;
							local.setIconUrl(fromService.getIconUrl());
							local.setNicName(fromService.getNicName());
							deleteMembers.remove(local);
							break;
						}
					}
					if (!hasMember) {
						ChatFriend cf = chatManager
								.getFriendByUserId(fromService.getUserId());
						if (cf != null) {
							group.addMember(cf);
						} else {
							group.addMember(fromService);
						}
					}
				}
				for (ChatFriend friend : deleteMembers) {
					group.removeMember(friend);
				}
				// The group row is written only when the stored version differs from the new
				// version. Example: stored 4 and new 5 trigger updateGroup; 5 and 5 skip it.
				int userId = UserManager.getInstance().userId;
				int localVersion = chatManager.dbManager
						.getGroupVersion(userId, group.getGrounpId());
				int serverVersion = group.getVersion();
				if (localVersion != serverVersion) {
					chatManager.dbManager.updateGroup(group);
				}
			}
		}
	}

	/**
	 * 好友列表同步通知
	 */
	public final class FriendsSyncTask implements Runnable {

		public GetFriendsRecv recv;

		@Override
		public final void run() {
			// Locks the listener registry object, not this task or the notify task.
			synchronized (listeners) {
				ChatManager chatManager = ChatManager.getInstance();
				List<ChatFriend> chatFriends = recv.chatFriends;
				List<ChatGroup> chatGroups = recv.chatGroups;
				int version = recv.newVersion;
				int userId = UserManager.getInstance().userId;
				final int localVersion = chatManager.dbManager
						.getAddressVersion(userId);
				// The database is rewritten only when the server's address version differs from
				// the stored one.
				if (localVersion != version) {
					ChatDbManager dbManager = chatManager.dbManager;
					ContentValues friendFlagValues = new ContentValues();
					// Mark and sweep over private friends: every row is set to update_flag 0, each
					// server friend is inserted or set back to 1, and rows still at 0 are swept
					// below.
					friendFlagValues.put("update_flag", Integer.toString(0));
					dbManager.store.db.update("tprivatefriends",
							friendFlagValues, null, null);
					for (ChatFriend chatFriend : chatFriends) {
						chatFriend.setFriendType(0);
						chatFriend.setChatMode(1);
						if (dbManager.store != null) {
							ChatDatabaseHelper store = dbManager.store;
							int id = chatFriend.getUserId();
							if (!store.hasPrivateFriend(id)) {
								ContentValues values = new ContentValues();
								values.put("user_id",
										Integer.toString(id));
								values.put("update_flag",
										Integer.toString(1));
								store.db.insert(
										"tprivatefriends",
										null, values);
							} else {
								String[] args = { Integer.toString(id) };
								ContentValues values = new ContentValues();
								values.put("update_flag",
										Integer.toString(1));
								store.db.update("tprivatefriends", values,
										"user_id=?", args);
							}
							dbManager.store.saveFriend(chatFriend);
						}
					}
					// The do/while reads a row before moving, so it relies on the returned cursor
					// being null or already positioned on a row.
					Cursor cursor = dbManager.store.getUnsyncedPrivateFriends();
					if (cursor != null) {
						int userIdIndex = cursor
								.getColumnIndex("user_id");
						List<Integer> userIds = new ArrayList<Integer>();
						do {
							userIds.add(cursor.getInt(userIdIndex));
						} while (cursor.moveToNext());
						cursor.close();
						// Each stale friend loses its private group rows, and its stored data when
						// it has a nonzero address version.
						for (int id : userIds) {
							dbManager.deleteGroup(id, -1);
							if (dbManager.getAddressVersion(id) != 0) {
								dbManager.deleteUserData(id);
							}
						}
					}

					// Groups get the same mark and sweep through the tgroup table.
					ContentValues groupFlagValues = new ContentValues();
					groupFlagValues.put("update_flag", Integer.toString(0));
					dbManager.store.db.update("tgroup", groupFlagValues, null,
							null);
					for (ChatGroup chatGroup : chatGroups) {
						dbManager.saveGroup(chatGroup);
					}
					cursor = dbManager.store.getUnsyncedGroups();
					if (cursor != null) {
						int groupIdIndex = cursor
								.getColumnIndex("group_id");
						List<Integer> groupIds = new ArrayList<Integer>();
						do {
							groupIds.add(cursor.getInt(groupIdIndex));
						} while (cursor.moveToNext());
						cursor.close();
						for (int id : groupIds) {
							dbManager.deleteGroup(-1, id);
						}
					}
					// The version is saved last; if anything above throws, the versions still
					// differ next time and the rewrite runs again.
					chatManager.dbManager.saveAddressVersion(userId, version);
				}
				// In-memory merge against ChatManager's mobile and other lists, run whether or not
				// the database was rewritten.
				List<ChatFriend> deleteFriends = new ArrayList<ChatFriend>();
				deleteFriends.addAll(chatManager.mobileFriends);
				deleteFriends.addAll(chatManager.otherFriends);
				for (ChatFriend fromSerive : recv.chatFriends) {
					boolean hasFriend = false;
					for (ChatFriend local : deleteFriends) {
						if (fromSerive.getUserId() == local.getUserId()) {
							hasFriend = true;
							String oldMarkName = local.getMarkName();
							String newMarkName = fromSerive.getMarkName();
							String oldNicName = local.getNicName();
							String newNicName = fromSerive.getNicName();
							// Pinyin is recomputed only when a mark name or nickname changed, any
							// of them is null, or the cached pinyin is missing.
							if (oldMarkName != null
									&& newMarkName != null
									&& oldNicName != null
									&& newNicName != null
									&& oldMarkName.equals(newMarkName)
									&& oldNicName.equals(newNicName)
									&& local.getPinYin() != null) {
							} else {
								PinyinUtils.setFriendPinyin(fromSerive);
								local.setPinYin(fromSerive.getPinYin());
							}
							local.setMarkName(fromSerive.getMarkName());
							local.setDeviceType(fromSerive.getDeviceType());
							local.setIconUrl(fromSerive.getIconUrl());
							local.setNicName(fromSerive.getNicName());
							local.setPhoneNumber(fromSerive.getPhoneNumber());
							deleteFriends.remove(local);
							break;
						}
					}
					if (!hasFriend) {
						PinyinUtils.setFriendPinyin(fromSerive);
						// Unmatched server friends are sorted into mobileFriends or otherFriends
						// by device type.
						if (fromSerive.getDeviceType() == ChatFriend.DEVICE_PHONE) {
							chatManager.mobileFriends.add(fromSerive);
						} else {
							chatManager.otherFriends.add(fromSerive);
						}
					}
				}
				for (ChatFriend friend : deleteFriends) {
					if (friend.getDeviceType() == ChatFriend.DEVICE_PHONE) {
						chatManager.mobileFriends.remove(friend);
					} else {
						// A removed non-phone friend also drops any friend list cached under its
						// user id.
						chatManager.otherFriends.remove(friend);
						int friendsUserId = friend.getUserId();
						FriendListCache listCache = FriendListCache
								.getInstance();
						if (listCache.getFriendList(friendsUserId) != null) {
							listCache.removeFriendList(friendsUserId);
						}
					}
				}

				// Groups are merged by group id the same way, with pinyin recomputed only when the
				// mark name changed.
				List<ChatFriend> deleteGroups = new ArrayList<ChatFriend>();
				deleteGroups.addAll(chatManager.groups);
				for (ChatGroup fromService : recv.chatGroups) {
					boolean hasGroup = false;
					for (ChatFriend local : deleteGroups) {
						if (fromService.getGrounpId() == local.getGrounpId()) {
							hasGroup = true;
							String oldMarkName = local.getMarkName();
							String newMarkName = fromService.getMarkName();
							if (oldMarkName != null
									&& newMarkName != null
									&& newMarkName.equals(oldMarkName)
									&& local.getPinYin() != null) {
							} else {
								PinyinUtils.setFriendPinyin(fromService);
								local.setPinYin(fromService.getPinYin());
							}
							local.setMarkName(fromService.getMarkName());
							deleteGroups.remove(local);
							break;
						}
					}
					if (!hasGroup) {
						PinyinUtils.setFriendPinyin(fromService);
						chatManager.groups.add(fromService);
					}
				}
				for (ChatFriend friend : deleteGroups) {
					chatManager.groups.remove(friend);
				}
				// sortAll runs before listeners are told, so they see sorted lists.
				chatManager.sortAll();
				// The shared notify task's recv is overwritten on each sync, so a pending notify
				// carries the latest reply.
				notifyTask.recv = recv;
				handler.post(notifyTask);
			}

		}
	}

	private Handler handler;
	/**
	 * 同步完成以后通知UI更新好友界面
	 */
	public final class FriendsNotifyTask implements Runnable {
		public GetFriendsRecv recv;

		@Override
		public final void run() {
			// Posted by FriendsSyncTask so that listeners receive the 2014 reply only after the
			// merge; the queue loop suppresses it for that reason.
			synchronized (this) {
				for (int i = 0; i < listeners.getListenerCount(); i++) {
					listeners.listeners.get(i).onPackageReceived(recv);
				}
			}
		}
	}

	/**
	 * Only onReceive appends here and only PackageQueueTask removes, always at index 0.
	 */
	private ArrayList<WatchChatNetBaseStruct.BasePackage> pendingPackages;

	private PackageQueueTask queueTask;
	private FriendsNotifyTask notifyTask;

	/**
	 * 获取好友列表通知
	 * 
	 * @param notify
	 */
	private void handleGetFriendListNotify(GetFriendListNotify notify) {
		int nUserId = notify.nUserId;
		int userId = UserManager.getInstance().userId;
		ChatManager chatManager = ChatManager.getInstance();
		// The notify names either the phone's own user, which refreshes the phone list, or a
		// watch, whose list is fetched through the logged-in user.
		if (nUserId == userId) {
			int addressVersion = chatManager.getAddressVersion(userId);
			WatchChatRequests.getPhoneFriendList(userId, addressVersion);
		} else {
			int addressVersion = chatManager.getAddressVersion(nUserId);
			WatchChatRequests.getWatchFriendList(userId, nUserId, addressVersion);
		}
	}

	/**
	 * 群组通知
	 * 
	 * @param groupNotifyRecv
	 */
	private static void handleGroupNofity(GroupNotifyRecv groupNotifyRecv) {
		ChatManager chatManager = ChatManager.getInstance();
		// Each group notify becomes a stored notify message stamped with local time plus the
		// server offset from handleChangeServer.
		ChatMsg msg = new ChatMsg();
		msg.setGrounpId(groupNotifyRecv.groupid);
		msg.setData(groupNotifyRecv.msg);
		msg.setMsgComeFrom(ChatMsg.MSG_TYPE_NOTIFY);
		long currentTime = System.currentTimeMillis() + AppState.getTimestamp();
		msg.setTime(currentTime);
		chatManager.insertMsg(msg);
		// The message is attached to the package so the listeners, which still receive 2045, can
		// show it.
		groupNotifyRecv.notify = msg;
		// Type 1: the logged-in user leaving drops the whole group, another user only drops that
		// member; no member refresh follows.
		if (groupNotifyRecv.type == 1) {
			if (UserManager.getInstance().userId == groupNotifyRecv.userid) {
				chatManager.removeGroup(groupNotifyRecv.groupid);
			} else {
				chatManager.removeGroupMember(groupNotifyRecv.groupid,
						groupNotifyRecv.userid);
			}
			return;
		} else if (groupNotifyRecv.type == 2) {
			chatManager.updateFriendState(-1, groupNotifyRecv.groupid,
					groupNotifyRecv.groupname);
			chatManager.getGroupById(groupNotifyRecv.groupid).setMarkName(
					groupNotifyRecv.groupname);
			return;
		} else if (groupNotifyRecv.type == 0) {
			if (groupNotifyRecv.userid == UserManager.getInstance().userId) {
				WatchChatRequests.getPhoneFriendList(groupNotifyRecv.userid,
						chatManager.getAddressVersion(groupNotifyRecv.userid));
			}
		} else if (groupNotifyRecv.type == 3) {
			if (groupNotifyRecv.userid == UserManager.getInstance().userId) {
				return;
			}
			chatManager.removeGroupMember(groupNotifyRecv.groupid,
					groupNotifyRecv.userid);
		}
		int userId = UserManager.getInstance().userId;
		// Members are requested with the stored group version so the server can tell how stale the
		// local copy is.
		int version = chatManager.getGroupVersion(userId, groupNotifyRecv.groupid);
		WatchChatRequests.getPhoneGroupMembers(userId, groupNotifyRecv.groupid,
				version);
	}

	/**
	 * 合并好友验证消息
	 * 
	 * @param list
	 */
	private static void mergeVerifications(List<FriendVerification> list) {
		ChatManager chatManager = ChatManager.getInstance();
		List<FriendVerification> verifications = chatManager.verifications;
		// An empty list simply takes the incoming list and saves each entry.
		if (verifications.size() == 0) {
			verifications.addAll(list);
			for (FriendVerification verification : list) {
				chatManager.saveVerification(verification.getUserId(),
						verification);
			}
		} else {
			for (FriendVerification verification : list) {
				// Every incoming verification is saved to the database, whether it is new or
				// matches one in memory.
				chatManager.saveVerification(verification.getUserId(),
						verification);
				boolean hasVerification = false;
				for (FriendVerification local : verifications) {
					// A pair matches on user id and friend id. Its state is replaced only when the
					// msgId differs, so a repeat of the same request keeps the local state.
					if (local.getUserId() == verification.getUserId()
							&& local.getFriendId() == verification.getFriendId()) {
						if (local.getMsgId() != verification.getMsgId()) {
							local.setVerificationState(verification
									.getVerificationState());
						}
						local.setMsgId(verification.getMsgId());
						local.setIconUrl(verification.getIconUrl());
						local.setNicname(verification.getNicname());
						local.setVerificationMsg(verification
								.getVerificationMsg());
						hasVerification = true;
						break;
					}
				}
				// Unmatched incoming entries are appended, and the whole list is then sorted with
				// FriendVerificationComparator.
				if (!hasVerification) {
					verifications.add(verification);
				}
			}
		}
		if (verifications.size() > 0) {
			Collections.sort(verifications, new FriendVerificationComparator());
		}
	}

	/**
	 * Toasts only when the app is in the foreground and the top activity is a BaseActivity.
	 */
	private static void showErrorToast(final int error) {
		if (AppUtils.isAppInBackground(FWApplication.getAppContext())) {
			return;
		}
		ActivityStack activityStack = ActivityStack.getInstance();
		Activity activity = activityStack.getTopActivity();
		if (activity == null) {
			return;
		}
		if (activity instanceof BaseActivity) {
		} else {
			return;
		}
		String msg = null;
		// Only codes 4000–4011 and 4013–4018 have text; 0, 1, 4012 and any other value show
		// nothing.
		switch (error) {
		case 4000:
			msg = "无该用户";
			break;
		case 4001:
			msg = "无该群组";
			break;
		case 4002:
			msg = "用户不在线";
			break;
		case 4003:
			msg = "没有与手表形成绑定关系";
			break;
		case 4004:
			msg = "手表没有绑定任何app，不能加为好友";
			break;
		case 4005:
			msg = "该添加消息已经被其他监护人处理过";
			break;
		case 4006:
			msg = "您不在此群组中";
			break;
		case 4007:
			msg = "你们不是好友关系";
			break;
		case 4008:
			msg = "您不是群创建者";
			break;
		case 4009:
			msg = "好友已经在群里";
			break;
		case 4010:
			msg = "该群已满";
			break;
		case 4011:
			msg = "新的群组名和原组名重复";
			break;
		case 4013:
			msg = "不支持图片解析";
			break;
		case 4014:
			msg = "只有群主才能添加成员";
			break;
		case 4015:
			msg = "不能添加自己为好友";
			break;
		case 4016:
			msg = "你们已经是好友关系了";
			break;
		case 4017:
			msg = "不能删除监护人";
			break;
		case 4018:
			msg = "服务器繁忙";
			break;
		}
		if (msg != null) {
			if (activity != null) {
				BaseActivity baseActivity = (BaseActivity) activity;
				baseActivity.showToast(msg);
			}
		}
	}

	private void handleDisconnect(Intent intent) {
		ActivityStack activityStack = ActivityStack.getInstance();
		Activity activity = activityStack.getTopActivity();
		// When no BaseActivity is on top (including a null top activity), the client reconnects at
		// once, ignoring retryCount, the background check and the delayed schedule; retryCount can
		// go below zero here.
		if (activity != null && activity instanceof BaseActivity) {
		} else {
			if (ChatSocketClient.instance == null) {
				return;
			}
			ChatSocketClient.getInstance(
					FWApplication.getAppContext()).closing = false;
			ChatSocketClient.getInstance(
					FWApplication.getAppContext()).closeSession();
			ChatSocketClient.getInstance(
					FWApplication.getAppContext()).connectToDefaultServer();
			retryCount--;
			return;
		}
		// On the login screen nothing is retried.
		if (activity != null && activity instanceof LoginActivity) {
			return;
		}
		// With immediate retries used up, a package with trade code 10001 is put into this
		// intent's "message" extra, which onReceive reads after this method returns and queues for
		// the listeners. A 60-second ConnectTimeoutTask is scheduled while reconnectCount is above
		// 0.
		if (retryCount <= 0) {
			Bundle reconnect = new Bundle();
			WatchChatNetBaseStruct.BasePackage basePackage = new WatchChatNetBaseStruct.BasePackage();
			basePackage.mTradeCode = 10001;
			reconnect.putSerializable("message", basePackage);
			intent.putExtra("message", reconnect);
			if (reconnectCount > 0) {
				if (disconnectTimer != null) {
					disconnectTimer.cancel();
					disconnectTimer = null;
				}
				disconnectTimer = new Timer();
				disconnectTimer.schedule(new ConnectTimeoutTask(), 60*1000);
			}
			return;
		}
		// Immediate retries are skipped while the app is in the background.
		if (AppUtils.isAppInBackground(FWApplication.getAppContext())) {
			return;
		}
		if (ChatSocketClient.instance == null) {
			return;
		}
		ChatSocketClient.getInstance(
				FWApplication.getAppContext()).closing = false;
		ChatSocketClient.getInstance(
				FWApplication.getAppContext()).closeSession();
		ChatSocketClient.getInstance(
				FWApplication.getAppContext()).connectToDefaultServer();
		// Each immediate retry uses one unit of retryCount; the next failure broadcast decides
		// again.
		retryCount--;

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Without a client instance every broadcast is ignored, including any package it carries.
		if (ChatSocketClient.instance == null) {
			return;
		}
		ServerAddressHolder holder = ServerAddressHolder.getInstance();
		// An empty stored address means no sign-in reply has been handled yet, so a sign-in
		// package (trade code 2001) is sent.
		if (intent.getAction().equals("CONNECT_SUCCESS")) {
			ChatSocketClient.instance.closing = false;
			if (TextUtils.isEmpty(holder.serverAddress)) {
				if (ChatSocketClient.instance != null) {
					WatchChatNetBaseStruct.BasePackage signinPack = new WatchChatNetBaseStruct.BasePackage();
					signinPack.mTradeCode = 2001;
					ChatSocketClient.instance.sendPackage(signinPack);
				}
			} else {
				// With a stored address, the change-server package (trade code 2042) is sent, a
				// package with trade code 10002 is queued for the listeners, and the retry
				// counters and timer are reset.
				if (ChatSocketClient.instance != null) {
					Logger.logInfo("SendPackageManager",
							"sendChangeServerPackage");
					WatchChatNetBaseStruct.BasePackage packge = new WatchChatNetBaseStruct.BasePackage();
					packge.mTradeCode = 2042;
					ChatSocketClient.instance.sendPackage(packge);
				}
				Bundle recon = new Bundle();
				WatchChatNetBaseStruct.BasePackage basePackage = new WatchChatNetBaseStruct.BasePackage();
				basePackage.mTradeCode = 10002;
				recon.putSerializable("message", basePackage);
				intent.putExtra("message", recon);
				retryCount = 3;
				reconnectCount = 3;
				if (disconnectTimer != null) {
					disconnectTimer.cancel();
					disconnectTimer = null;
				}
			}
		} else if (intent.getAction().equals("CAUGHT_EXCEPTION")) {
			// Exceptions and disconnects raised while closing is set are not retries. A DISCONNECT
			// in that state connects to the stored address set by a successful sign-in.
			if (!ChatSocketClient.instance.closing) {
				ServerAddressHolder.getInstance().reset();
				handleDisconnect(intent);
			}
		} else if (intent.getAction().equals("DISCONNECT")) {
			if (!ChatSocketClient.instance.closing) {
				ServerAddressHolder.getInstance().reset();
				handleDisconnect(intent);
			} else {
				if(holder.serverAddress!= null){
					ChatSocketClient.instance.connectToServer(holder.serverAddress,holder.serverPort);
				}
			}
		} else if (intent.getAction().equals("SEND_SUCCESS")) {
		} else if (intent.getAction().equals("CONNECT_FAIL")) {
			ServerAddressHolder.getInstance().reset();
			handleDisconnect(intent);
		}
		// Read last so that packages put into the intent by the branches above (10001, 10002) are
		// queued together with any package the sender attached.
		Bundle bundle = intent.getBundleExtra("message");
		if (bundle != null) {
			WatchChatNetBaseStruct.BasePackage basePackage = (WatchChatNetBaseStruct.BasePackage) bundle
					.getSerializable("message");
			if(basePackage != null){
				pendingPackages.add(basePackage);
				handler.post(queueTask);
			}
		}
	}

	/**
	 * Runs on the Timer's own thread, not on the handler, so it touches the counters and the
	 * client from that thread.
	 */
	public final class ConnectTimeoutTask extends TimerTask {

		@Override
		public final void run() {
			reconnectCount--;
			// retryCount is reset to 3 and this run uses one, leaving 2 immediate retries before
			// handleDisconnect schedules the next round.
			retryCount = 3;
			if (ChatSocketClient.instance == null) {
				return;
			}
			ChatSocketClient.getInstance(
					FWApplication.getAppContext()).closing = false;
			ChatSocketClient.getInstance(
					FWApplication.getAppContext()).closeSession();
			ChatSocketClient.getInstance(
					FWApplication.getAppContext()).connectToDefaultServer();
			retryCount--;
		}
	}

}
