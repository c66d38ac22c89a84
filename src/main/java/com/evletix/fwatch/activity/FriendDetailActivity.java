/*
 * Shows one contact's details (avatar, nickname, phone number and an editable remark) for the
 * logged-in user's own friends or for a watch's friends. From this screen the user can save the
 * remark, open a chat or clear its history, or delete the contact. onCreate finds the friend from
 * the intent extras, the saved state, ChatManager or FriendListCache, sets which buttons are
 * visible, and attaches nested click listeners that send socket requests. Replies arrive in
 * onPackageReceived, which onCreate registers and onDestroy unregisters; it updates the cached
 * lists, shows a toast and closes the screen, returning a saved remark under the "new name" extra.
 */
package com.evletix.fwatch.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.session.WatchManager;
import com.evletix.fwatch.socket.ChatSocketClient;
import com.evletix.fwatch.socket.PackageListener;
import com.evletix.fwatch.socket.PackageListenerRegistry;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.AlterMarkRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.AlterWatchMarkRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.BasePackage;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.DelFriendRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.DelWatchFriendRecv;
import com.evletix.fwatch.socket.WatchChatRequests;
import com.evletix.fwatch.talk.ChatFriend;
import com.evletix.fwatch.talk.ChatManager;
import com.evletix.fwatch.talk.FriendList;
import com.evletix.fwatch.talk.FriendListCache;
import com.evletix.fwatch.util.ActivityStack;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.PinyinUtils;
import com.evletix.fwatch.view.HeadImageOptions;
import com.evletix.fwatch.view.InvalidCharWatcher;
import com.evletix.fwatch.view.LengthLimitWatcher;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Collections;
import java.util.Iterator;

/**
 * 好友详情页
 */
public class FriendDetailActivity extends BaseActivity implements PackageListener{

	private CircleImageView iconView = null;
    /**
     * 保存按钮
     */
	private TextView rightTitleButton = null;
	/**
	 * 昵称
	 */
	private EditText markNameLabel = null;
	/**
	 * 朋友
	 */
	ChatFriend friend = null;
	/**
	 * 电话
	 */
	private EditText phoneView = null;
	/**
	 * markName
	 */
	EditText markNameInput = null;
	/**
	 * 发送消息或清空聊天记录
	 */
	private Button sendMessageButton = null;
	/**
	 * Its visibility is set in several steps of onCreate, and later steps override earlier ones.
	 */
	private Button deleteButton = null;
	/**
	 * 发送信息模式
	 */
	boolean sendMessageMode = false;
	
	/**
	 * Owner of the friend list being shown: the logged-in user's id, or a watch's id when
	 * isRemoteFriend is true. Requests and FriendListCache lookups are keyed by it.
	 */
	int userId = 0;
	/**
	 * true表示查看的是非登录用户（手表）的好友
	 */
	boolean isRemoteFriend = false;
	/**
	 * 是否在联系人中
	 */
	private boolean inContacts = false;
	/**
	 * 是否是群聊的备注名称
	 */
	boolean isGroupRemark = false;
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_friend_detail;
	}
	
	/**
	 * Converts 10 dp to pixels, rounded to the nearest pixel. At density 2.0 this gives
	 * 10*2+0.5=20.5, cast to 20; at density 1.5 it gives 15.5, cast to 15. Without resources it
	 * returns 10 unscaled.
	 */
	private int getPaddingPx(){
		Resources r = getResources();
		if(r == null){
			return 10;
		}
		float px = 10;
		float scale = r.getDisplayMetrics().density;
		return (int)(px * scale + 0.5f);
	}

	/**
	 * Reads the "new name" extra, the same key that onPackageReceived puts in its own result, and
	 * copies it into both the input and the friend object.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (Activity.RESULT_OK == resultCode) {
			markNameInput.setText(data.getExtras().getString("new name"));
			friend.setMarkName(data.getExtras().getString("new name"));
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Intent extras take priority, and the state written by onSaveInstanceState is used only
		// when the intent has none. Both bundles carry the same keys: send_msg, friend_id and
		// user_id.
		if (bundle == null) bundle = savedInstanceState;
		if (bundle!=null &&bundle.containsKey("send_msg")){
			sendMessageMode = bundle.getBoolean("send_msg");
		}		
		rightTitleButton = (TextView)setTitleBar(R.string.contact_detail).addRightView(R.layout.layout_btn_text).findViewById(R.id.btn_text);
		rightTitleButton.setText(this.getResources().getString(R.string.save));
		iconView = (CircleImageView) findViewById(R.id.friend_icon);		
		markNameLabel = (EditText)findViewById(R.id.tv_mark_name);
		markNameLabel.setFocusable(false);
		markNameInput = (EditText)findViewById(R.id.et_markname);
		phoneView = (EditText)findViewById(R.id.tv_phone_number);
		phoneView.setFocusable(false);
		sendMessageButton = (Button)findViewById(R.id.send_message);
		deleteButton = (Button)findViewById(R.id.delete_friend);
		// While a group chat is open, the main button always opens the chat and deleting is
		// hidden.
		if (ChatActivity.instance != null && ChatActivity.instance.groupId > 0){
			sendMessageMode = true;
			deleteButton.setVisibility(View.GONE);			
		}
		if (sendMessageMode){
			sendMessageButton.setText(R.string.send_message);
		}
		else{
			sendMessageButton.setText(R.string.clean_chat_record);
			sendMessageButton.setBackgroundResource(R.drawable.btn_red_selector);
			sendMessageButton.setPadding(0, getPaddingPx(), 0, getPaddingPx());
			deleteButton.setVisibility(View.GONE);  
		}
		// friend_id chooses the list: the same id as user_id means the user is viewing themselves,
		// another user_id means a watch's friend, and the logged-in id means an own friend.
		if(bundle != null && bundle.containsKey("friend_id")){
			int mineUserId = bundle.getInt("user_id");
			int friendId = bundle.getInt("friend_id");
			this.userId = mineUserId;
			// A user viewing their own card gets neither the chat button nor the delete button.
			if(mineUserId==friendId){
				sendMessageButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.GONE);
			}else if(mineUserId!=UserManager.getInstance().userId){
				//不是登陆用户的好友
				sendMessageButton.setVisibility(View.GONE);
				// Chat is hidden for a watch's friend, and deleting goes through delWatchFriend
				// instead of the phone-friend request.
				isRemoteFriend = true;
				if(friendId==0){
					friend = FriendListCache.getInstance().getFriendList(this.userId).findFriendByPhone(phoneView.getText().toString());
				}
				friend = FriendListCache.getInstance().getFriend(this.userId, friendId);
			}else{
				this.isRemoteFriend = false;
				// Looks in ChatManager's in-memory friends first and falls back to its database
				// when the friend is not loaded.
				friend = ChatManager.getInstance().getFriendByUserId(friendId);
				if(friend==null){
					friend = ChatManager.getInstance().dbManager.getFriend(friendId,-1);
				}
			}
		}else{
			// Without a friend_id the friend currently open in ChatManager is shown, and its owner
			// is the logged-in user.
			friend = ChatManager.getInstance().currentFriend;
			this.userId = UserManager.getInstance().userId;
		}
		if(!this.inContacts){
			FriendListCache flc = FriendListCache.getInstance();
			if(friend!=null){
				FriendList list = flc.getFriendList(friend.getUserId());
				// The friend counts as a contact when its id has its own cached friend list or
				// belongs to a known watch.
				if(list!=null || WatchManager.getInstance().findWatch(friend.getUserId())!=null){
					inContacts = true;
				}
			}
		}
		// For a contact, delete is shown only when viewing a watch's friend. Otherwise delete is
		// shown only when no chat screen exists.
		if(inContacts){
			if (!isRemoteFriend){
				deleteButton.setVisibility(View.GONE);
			}
			else{
				deleteButton.setVisibility(View.VISIBLE);
			}
		}else{
			if (ChatActivity.instance == null){
				deleteButton.setVisibility(View.VISIBLE);
			}
		}
		if (friend!=null){
			markNameLabel.setText(friend.getNicName());
			if (!CommonUtils2.isNullOrEmpty(friend.getIconUrl())) {
				ImageLoader.getInstance().displayImage(friend.getIconUrl(), iconView,
						HeadImageOptions.getDefaultOptions());
			} else {
				// With no icon URL, the default avatar depends on device type: phone, watch, or
				// any other type.
				if (friend.getDeviceType() == ChatFriend.DEVICE_PHONE) {
					iconView.setImageResource(R.drawable.ic_headuser);
				} else if (friend.getDeviceType() == ChatFriend.DEVICE_WACTH) {
					iconView.setImageResource(R.drawable.default_watch_head);
				} else {
					iconView.setImageResource(R.drawable.default_head);
				}
			}
			phoneView.setText(friend.getPhoneNumber());
			// Both branches set black text; only an existing remark is filled in, with the cursor
			// placed at its end.
			if (friend.getMarkName() == null){
				ColorStateList colors = getResources().getColorStateList(R.color.black);
				if (colors != null){
					markNameInput.setTextColor(colors);
				}
			}
			else{
				ColorStateList colors = getResources().getColorStateList(R.color.black);
				if (colors != null){
					markNameInput.setTextColor(colors);
				}
				markNameInput.setText(friend.getMarkName());
				markNameInput.setSelection(friend.getMarkName().length());
			}
		}
		// Listeners are attached only when a friend was found, so with no friend every button does
		// nothing.
		if (null != friend){
			sendMessageButton.setOnClickListener(new SendOrClearClickListener(this));
	        deleteButton.setOnClickListener(new DeleteFriendClickListener(this));
	        // Restricts the remark to the length in the nick_name_limit integer resource, passing
	        // changes through an InvalidCharWatcher.
	        markNameInput.addTextChangedListener(new LengthLimitWatcher(markNameInput,new InvalidCharWatcher(markNameInput, null),getResources().getInteger(R.integer.nick_name_limit)));
	        rightTitleButton.setOnClickListener(new SaveMarkNameClickListener(this));
	        markNameInput.addTextChangedListener(new MarkNameLogWatcher(this));
	    }
		// Must be paired with removeListener in onDestroy so that replies stop reaching a finished
		// screen.
		PackageListenerRegistry.getInstance().addListener(this);
    }

	@Override
	protected void onStart() {		
		super.onStart();
	}
	
	@Override
	public void onPackageReceived(BasePackage bp) {
		// -1 marks a package that is not a remark reply, so the closing block at the end skips it.
		// Only the two remark cases overwrite it with the server's result.
		int errorCode = -1;
		switch(bp.mTradeCode){
		case 2047:
			AlterMarkRecv alterMarkRecv = (AlterMarkRecv)bp;
			errorCode = alterMarkRecv.result;
			if(errorCode==0){
				if(friend!=null){
					// A remark change on the user's own friend updates the friend state in
					// ChatManager.
					ChatManager.getInstance().updateFriendState(friend.getUserId(), -1, markNameInput.getText().toString());
				}
				errorCode = 0;
			}
			break;
		case 2035:
			AlterWatchMarkRecv mAlterWatchMarkRecv = (AlterWatchMarkRecv)bp;
			errorCode = mAlterWatchMarkRecv.result;
			if(errorCode==0){
				if(friend!=null){
					// A remark change on a watch's friend is saved under the watch's userId.
					ChatManager.getInstance().updateMarkName(this.userId, friend.getUserId(), markNameInput.getText().toString());
				}
				errorCode = 0;
			}
			break;
		case 2020:
			// A delete reply always ends the progress dialog, whether or not it succeeded.
			hideProgressDialog();
			DelWatchFriendRecv dwfr = (DelWatchFriendRecv)bp;
			if (dwfr.result==0){
				showToast(R.string.delete_success);
	    		FriendList list = FriendListCache.getInstance().getFriendList(userId);
	    		// This local variable is the same object as the field. It is removed from
	    		// whichever bucket of the watch's list holds it: phone friends, phone-type device
	    		// friends, or other device friends.
	    		ChatFriend friend = FriendDetailActivity.this.friend;
	    		if(friend.isPhoneFriend()){
                    list.phoneFriends.remove(friend);
                }else{
                	if(friend.getDeviceType()==ChatFriend.DEVICE_PHONE){
                		 list.deviceFriends.remove(friend);
                	}else{
                		list.otherDeviceFriends.remove(friend);
                	}
                }
	    		FriendDetailActivity.this.finish();
	        }
			break;
		// Removes the user's own friend from ChatManager, then closes this screen and any open
		// chat with that friend.
		case 2044:
			hideProgressDialog();
			DelFriendRecv dfr = (DelFriendRecv)bp;
			if (dfr.result==0){
				showToast(R.string.delete_success);
        		ChatManager.getInstance().removeFriend(FriendDetailActivity.this.friend);
	    		FriendDetailActivity.this.finish();
	            if(ChatActivity.instance!=null){
                    ChatActivity.instance.finish();
	                }
	        }
			break;
		}	
		// Example: a 2047 reply with result 0 takes this path, while result 3 only hides the
		// dialog. Delete replies leave errorCode at -1 and skip both branches.
		if(errorCode==0){
			hideProgressDialog();
			showToast(R.string.change_success);
			friend.setMarkName(markNameInput.getText().toString());
			ChatManager cm = ChatManager.getInstance();
			// The logged-in user's own data lives in ChatManager. A group's or friend's copy there
			// gets the new remark, has its pinyin recomputed, and its list is re-sorted so the
			// name appears in the right place.
			if(userId==UserManager.getInstance().userId){
				if(friend.getGrounpId()>0){
					//群改备注名称
					final ChatFriend group = cm.getGroupById(this.friend.getGrounpId());
					if(group!=null){
						group.setMarkName(markNameInput.getText().toString());
						PinyinUtils.setFriendPinyin(group);
						cm.sortGroups();
					}
				}else if(friend!=null){
					final ChatFriend mFriend = cm.getFriendByUserId(friend.getUserId());
					if(mFriend!=null){
						mFriend.setMarkName(markNameInput.getText().toString());
						PinyinUtils.setFriendPinyin(mFriend);
						if(mFriend.getDeviceType() == ChatFriend.DEVICE_PHONE){
							Collections.sort(cm.mobileFriends, cm.sortComparator);
						}else{
							Collections.sort(cm.otherFriends, cm.sortComparator);
						}
					}
				}
			}else{
				// A watch's data lives in FriendListCache under userId, so the matching group or
				// friend in that list is updated and re-sorted in the same way.
				FriendListCache flc = FriendListCache.getInstance();
				FriendList fl = flc.getFriendList(userId);
				if(friend!=null && fl!=null){
					if(friend.getGrounpId()>0){
						//群改备注名称
						final ChatFriend group = fl.findGroupById(this.friend.getGrounpId());
						if(group!=null){
							group.setMarkName(markNameInput.getText().toString());
							PinyinUtils.setFriendPinyin(group);
							Collections.sort(fl.groups, cm.sortComparator);
						}
					}else if(friend!=null){
						final ChatFriend card = fl.findFriendById(this.friend.getUserId());
						if(card!=null){
							card.setMarkName(markNameInput.getText().toString());
							PinyinUtils.setFriendPinyin(card);
							if(card.getDeviceType() == ChatFriend.DEVICE_PHONE){
								Collections.sort(fl.deviceFriends, cm.sortComparator);
							}else{
								Collections.sort(fl.otherDeviceFriends, cm.sortComparator);
							}
						}
					}
				}
			}
		    // Hands the new remark back to the caller, which onActivityResult reads under the same
		    // key.
		    Intent intent=new Intent();
        	intent.putExtra("new name", markNameInput.getText().toString());
        	setResult(RESULT_OK, intent); 
			FriendDetailActivity.this.finish();
		}else if(errorCode!=-1){
			hideProgressDialog();
		}
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops onPackageReceived from running against a destroyed activity.
        PackageListenerRegistry.getInstance().removeListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the keys that onCreate reads back when the intent carries no extras.
        outState.putBoolean("send_msg", sendMessageMode);
        if (this.friend != null){
        	outState.putInt("friend_id", friend.getUserId());
        }
        outState.putInt("user_id", this.userId);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Main button: in send mode it opens the chat, otherwise it asks for confirmation before
     * clearing the chat history.
     */
    static final class SendOrClearClickListener implements android.view.View.OnClickListener {
        
        final FriendDetailActivity activity;
        
        SendOrClearClickListener(FriendDetailActivity outer) {
            activity = outer;
        }
        
        @Override
        public final void onClick(View view) {
            try {
                if (activity.sendMessageMode) {
                    if (ChatActivity.instance != null) {
                        ChatActivity.instance.finish();
                        // Iterator.remove is used so that GroupDetailActivity entries can be
                        // dropped from the stack while it is being traversed, without a
                        // ConcurrentModificationException.
                        for (Iterator<Activity> iterator = ActivityStack.getInstance().activityStack.iterator(); iterator
                                .hasNext();) {
                            Activity stacked = iterator.next();
                            if (stacked.getClass().equals(
                                    com.evletix.fwatch.activity.GroupDetailActivity.class)) {
                                iterator.remove();
                                stacked.finish();
                            }
                        }

                    }
                    Intent intent = new Intent();
                    // A friend that ChatManager does not know is passed to the chat as the whole
                    // object; a known one is passed by user and group ids.
                    if (ChatManager.getInstance().getFriendByUserId(activity.friend.getUserId()) == null) {
                        intent.putExtra("friend", activity.friend);
                    } else {
                        intent.putExtra("user_id", activity.friend.getUserId());
                        intent.putExtra("group_id", activity.friend.getGrounpId());
                    }
                    intent.setClass(activity.getApplicationContext(),
                            com.evletix.fwatch.activity.ChatActivity.class);
                    activity.startActivity(intent);
                    activity.finish();

                } else {
                    // The confirmation text is built from the delete_and string, the friend's
                    // shown name, and the record string.
                    activity.showDialog(
                            new ClearHistoryConfirmListener(this),
                            (new StringBuilder(String.valueOf(activity.getResources().getString(
                                    com.evletix.fwatch.rs.R.string.delete_and)))).append(activity.friend.getShowName()).append(activity.getResources().getString(com.evletix.fwatch.rs.R.string.record)).toString());

                }

            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Runs after the clear is confirmed: it empties the stored history and, if a chat screen
     * exists, its displayed messages.
     */
    static final class ClearHistoryConfirmListener implements View.OnClickListener {
        
        final SendOrClearClickListener parent;
        
        ClearHistoryConfirmListener(SendOrClearClickListener outer) {
            parent = outer;
        }
        
        @Override
        public final void onClick(View view) {
            ChatManager.getInstance().clearChatHistory(parent.activity.friend);
            if (ChatActivity.instance != null)
                ChatActivity.instance.clearMessages();
            parent.activity.hideDialog();
            parent.activity.showToast(Integer.valueOf(R.string.clean_success));
        }
    }

    /**
     * Confirmation step for deleting a friend.
     */
    static final class DeleteFriendClickListener implements android.view.View.OnClickListener {
        
        final FriendDetailActivity activity;
        
        DeleteFriendClickListener(FriendDetailActivity outer) {
            activity = outer;
        }
        
        @Override
        public final void onClick(View view) {
            // Deleting needs confirmation; the request itself is sent by DeleteFriendConfirmListener.
            activity.showDialog(
                    new DeleteFriendConfirmListener(this),
                    activity.getResources().getString(
                            com.evletix.fwatch.rs.R.string.delete_friend));

        }
    }

    static final class DeleteFriendConfirmListener implements android.view.View.OnClickListener {
        
        final DeleteFriendClickListener parent;
        
        DeleteFriendConfirmListener(DeleteFriendClickListener outer) {
            parent = outer;
        }
        
        @Override
        public final void onClick(View view) {
            parent.activity.hideDialog();
            // A watch's friend is deleted with the logged-in id, the watch id, the friend's id and
            // phone. An own friend is deleted with a DelPhoneFriendReq. onPackageReceived handles
            // the DelWatchFriendRecv and DelFriendRecv replies.
            if (parent.activity.isRemoteFriend)
                com.evletix.fwatch.socket.WatchChatRequests.delWatchFriend(UserManager.getInstance().userId.intValue(), parent.activity.userId, parent.activity.friend.getUserId(), parent.activity.friend.getPhoneNumber());
            else
                deletePhoneFriend(parent.activity.userId, parent.activity.friend.getUserId());
        }
        
        private void deletePhoneFriend(int selfUserId, int userId) {
                    // Nothing is sent without a socket client or while the app is in the
                    // background, and the user is not told.
                    if (ChatSocketClient.instance == null || !com.evletix.fwatch.util.AppState.isInForeground()) 
                        return;
                    com.evletix.fwatch.socket.WatchChatNetBaseStruct.DelPhoneFriendReq req;
                    req = new com.evletix.fwatch.socket.WatchChatNetBaseStruct.DelPhoneFriendReq();
                    req.appUserId = selfUserId;
                    req.friendUserId = userId;
                    ChatSocketClient.instance.sendPackage(req);
        }
    }

    /**
     * Sends the remark change. A progress dialog stays up until onPackageReceived handles a remark
     * reply.
     */
    static final class SaveMarkNameClickListener implements android.view.View.OnClickListener {
        
        final FriendDetailActivity activity;
        
        SaveMarkNameClickListener(FriendDetailActivity outer) {
            activity = outer;
        }
        
        @Override
        public final void onClick(View view) {
            String txt;
            boolean succ;
            ChatManager.getInstance();
            txt = activity.markNameInput.getText().toString();
            // An unchanged, non-empty remark is rejected with a toast. An empty remark matching an
            // empty stored one is still sent.
            if ((txt.equals(activity.friend.getMarkName()))
                    && !TextUtils.isEmpty(activity.friend.getMarkName())) {
                activity.showToast(Integer.valueOf(R.string.remark_same));
                return;
            }
            if (TextUtils.isEmpty(txt))
                txt = "";
            // A group remark goes through updateGroupName; otherwise the request depends on
            // whether the list belongs to the logged-in user or to a watch.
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
            // The dialog is shown only when the request function reports that it sent the request,
            // so a failed send leaves the screen idle.
            if (succ)
                activity.showProgressDialog(true);

        }
    }

    /**
     * Logs the inserted character count for each change to the remark input; the other two
     * callbacks do nothing.
     */
    static final class MarkNameLogWatcher implements TextWatcher {
        
        final FriendDetailActivity activity;
        
        MarkNameLogWatcher(FriendDetailActivity outer) {
            activity = outer;
        }
        
        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.i("addTextChangedListener", (new StringBuilder("count=")).append(count).toString());
        }
        
        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        
        @Override
        public final void afterTextChanged(Editable editable) {
        }
    }
}
