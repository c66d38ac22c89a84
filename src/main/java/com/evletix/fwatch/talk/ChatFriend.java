/*
 * Holds one chat contact's profile and conversation summary: ids, device and chat-mode codes,
 * names, avatar, phone numbers, last message and unread count. Most members store or return a
 * field as is, but a few turn raw input into display text. setLastChatTime turns a digit timestamp
 * into a short label measured against today's date in GMT+8, setLastMsg can replace picture and
 * voice messages by placeholders, and getShowName picks the best name that is present. ChatGroup
 * extends this class and writes mFriendType directly.
 */
package com.evletix.fwatch.talk;

import com.litesuits.http.request.param.HttpParamModel;
import com.evletix.fwatch.util.DateCalcUtils;
import com.evletix.fwatch.util.FaceUtils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * 好友类型
 */

public class ChatFriend implements HttpParamModel {
	public static final int TYPE_FRIEND = 0; // 好友
	final static int TYPE_STRANGER = 1; // 陌生人

	public static final int DEVICE_PHONE = 0; // 手机
	public static final int DEVICE_WACTH = 1; // 手表
	public static final int DEVICE_MTK = 4; // MTK
	public static final int DEVICE_TOY = 5; // 玩具
	public static final int DEVICE_UNKNOW = -1; // 未知

	public static final int CHAT_PUBLIC = 0; // 公开聊天
	public static final int CHAT_PRIVATE = 1; // 私密聊天

	public static final int NO_SHOW_NICNAME = 0;
	public static final int DO_SHOW_NICNAME = 1;
	// 好友类别
	protected int mFriendType = TYPE_FRIEND;

	private int mUserId = -1; // 用户Id
	private int mGrounpId = -1; // 群组id
	private int mDeviceType = DEVICE_PHONE;
	private int mChatMode = CHAT_PRIVATE; // 聊天模式
	private boolean mPhoneFriend = false;
	private String mNicName = null; // 昵称
	private String mMarkName = null; // 备注名
	private String mIconUrl = null; // 头像资源Url
	private String mLastMsg = null; // 最近会话内容
	private String mLastTime = null; // 最近会话时间
	private int mUnreadMsgCount = 0; // 未读聊天记录数量
	/**
	 * Numeric form of the raw timestamp given to setLastChatTime, while mLastTime holds its
	 * display label.
	 */
	private long mTime = 0;
	private String mPinYin = null;
	private String mPhoneNumber = null; // 手机号码
	private String mShortPhoneNum = null;

	// 是否显示昵称
	private int mShowNicname = DO_SHOW_NICNAME;;

	public int getChatMode() {
		return mChatMode;
	}

	public long getChatTime() {
		return mTime;
	}

	public int getDeviceType() {
		return mDeviceType;
	}

	public int getFriendType() {
		return mFriendType;
	}

	public int getGrounpId() {
		return mGrounpId;
	}

	public String getIconUrl() {
		return mIconUrl;
	}

	/**
	 * Returns null whenever there is no last message, even if a time label was set earlier.
	 */
	public String getLastChatTime(){
		if(mLastMsg == null)
			return null;
		else
			return mLastTime;
	}
	public String getLastMsg() {
		// When the last message text is a key of ChatManager.friendMap, it is passed through
		// FaceUtils.extractFaceText and wrapped in square brackets; otherwise the stored text is
		// returned unchanged.
		if(ChatManager.friendMap.containsKey(mLastMsg)){
			return "["+FaceUtils.extractFaceText(mLastMsg)+"]";
		}
		return mLastMsg;
	}

	public String getMarkName() {
		return mMarkName;
	}

	public String getNicName() {
		return mNicName;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public String getPinYin() {
		return mPinYin;
	}

	public String getShortPhoneNum() {
		return mShortPhoneNum;
	}

	/**
	 * Tries each name in order of preference, skipping null and empty strings. For example, with
	 * no mark name, nickname "Tom" and user id 12 it returns "Tom"; with neither name and user id
	 * 0 or -1 it falls back to the group id, so the defaults give "-1".
	 */
	public String getShowName() {
		String showName;
		if(mMarkName!=null && mMarkName.length() > 0) {
			showName = mMarkName;
		}
		else if(mNicName!=null && mNicName.length() > 0) {
			showName = mNicName;
		}
		else if(mUserId > 0) {
			showName = Integer.toString(mUserId);
		}
		else {
			showName = Integer.toString(mGrounpId);
		}
		return showName;
	}

	public int getShowNicnameType() {
		return mShowNicname;
	}

	public int getUnreadMsgCount() {
		return mUnreadMsgCount;
	}

	public int getUserId() {
		return mUserId;
	}

	public boolean isPhoneFriend() {
		return mPhoneFriend;
	}

	public void setChatMode(int mod) {
		mChatMode = mod;
	}

	public void setDeviceType(int type) {
		mDeviceType = type;
	}

	public void setFriendType(int type) {
		mFriendType = type;
	}

	public void setGrounpId(int id) {
		mGrounpId = id;
	}

	public void setIconUrl(String url) {
		mIconUrl = url;
	}
	
	/**
	 * Expects a digit string laid out as year (4), month, day, hour and minute (2 each), so at
	 * least 12 characters. A non-numeric string throws from Long.parseLong, and a shorter one
	 * throws from substring.
	 */
	public void setLastChatTime(String time) {
		
		mTime = Long.parseLong(time);
		Calendar now = Calendar.getInstance();
		// Today's date is read in GMT+8, so the day count depends on that zone and not on the
		// device's zone.
		now.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		
		String yearNum = String.valueOf(now.get(Calendar.YEAR));
		String monthNum = String.valueOf(now.get(Calendar.MONTH) + 1);
		String dayNum = String.valueOf(now.get(Calendar.DAY_OF_MONTH));
		
		String dayStr = time.substring(6, 8);
		String yearStr = time.substring(0, 4);
		String monthStr = time.substring(4, 6);
		String hourStr = time.substring(8, 10);
		String minuteStr = time.substring(10, 12);
		String strDate = yearStr + "-" + monthStr + "-" + dayStr;
		String nowDate = yearNum + "-" + monthNum + "-" + dayNum;
		
		String timeDisplay = null;
		long days = 0;
		days = DateCalcUtils.daysBetween(strDate, nowDate);
		// A gap of 0 days shows "HH:mm", 1 day shows "昨天", any other count up to 7 (negative ones
		// included) shows a weekday name, and a larger gap shows the date as yyyy-MM-dd.
		if(days != 0) {
			if(days == 1) 
				timeDisplay = "昨天";
			else if(days<=7 ) {
				int dayOfWeek = DateCalcUtils.getDayOfWeek(strDate);
				// The switch assumes getDayOfWeek returns 1 for Sunday through 7 for Saturday; any
				// other value leaves the label null.
				switch(dayOfWeek) {
				case 1:
					timeDisplay = "星期日";
					break;
				case 2:
					timeDisplay = "星期一";
					break;
				case 3:
					timeDisplay = "星期二";
					break;
				case 4:
					timeDisplay = "星期三";
					break;
				case 5:
					timeDisplay = "星期四";
					break;
				case 6:
					timeDisplay = "星期五";
					break;
				case 7:
					timeDisplay = "星期六";
					break;
				}
			}
			else 
				timeDisplay = strDate;	
		}
		else 
			timeDisplay = hourStr+":"+minuteStr;
		mLastTime = timeDisplay;
	}

	public void setLastMsg(String msg) {
		mLastMsg = msg;
	}
	/**
	 * Picture and voice messages are stored as fixed placeholder labels, so the summary never
	 * holds their raw data; any other type keeps msg.
	 */
	public void setLastMsg(String msg, int type) {
		if(type == ChatMsg.MSG_TYPE_PIC) {
			mLastMsg = "[图片]";
		}
		else if(type == ChatMsg.MSG_TYPE_VOICE) {
			mLastMsg = "[语音]";
		}
		else { 
			mLastMsg = msg;
		}
	}
	public void setMarkName(String markName) {
		if(markName == null)
			mMarkName = markName;
		else if(markName.equals("NULL"))
			mMarkName = null;
		else {
			mMarkName = markName;
		}

	}

	public void setNicName(String nicName) {
		this.mNicName = nicName;
	}

	public void setPhoneFriend(boolean phoneFriend) {
		mPhoneFriend = phoneFriend;
	}

	public void setPhoneNumber(String number) {
		mPhoneNumber = number;
	}

	public void setPinYin(String pinYin) {
		mPinYin = pinYin;
	}

	public void setShortPhoneNum(String shortPhoneNum) {
		mShortPhoneNum = shortPhoneNum;
	}

	public void setShowNicnameType(int type) {
		mShowNicname = type;
	}

	public void setUnreadMsgCount(int count) {
		mUnreadMsgCount = count;
	}

	public void setUserId(int id) {
		mUserId = id;
	}
}
