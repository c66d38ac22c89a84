/*
 * Models one chat message: where it came from, its type, content, send and read state, and a
 * timestamp held as a yyyyMMddHHmmss digit string. setTime stores that string, either directly or
 * by formatting epoch milliseconds. getStrTime turns it into a label measured against today in
 * GMT+8, and getDateTime reads the same string as a number. getViewType folds origin and type into
 * one code from 0 to 6. setData reads the current type, so setMsgType must be called before
 * setData for voice messages.
 */
package com.evletix.fwatch.talk;

import com.litesuits.http.request.param.HttpParamModel;
import com.evletix.fwatch.util.AudioUtils;
import com.evletix.fwatch.util.DateCalcUtils;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * 聊天信息
 */
public class ChatMsg implements HttpParamModel {
	/* 语音&文本&图片 */

	public static int MSG_TYPE_TEXT = 0;
	public static int MSG_TYPE_VOICE = 1;
	public static int MSG_TYPE_PIC = 2;

	/* 接收&发送 */
	public static int MSG_RECV_TYPE_SEND = 0;
	public static int MSG_RECV_TYPE_RECV = 1;

	/* 通知类型 */
	public static int MSG_TYPE_NOTIFY = 2;

	/* 发送状况:正常&发送中&发送失败 */
	public static int MSG_SEND_STATE_NORMAL = 0;
	public static int MSG_SEND_STATE_SENDING = 1;
	public static int MSG_SEND_STATE_FAIL = 2;

	/* 语音是否已读 */
	public static int MSG_VOICE_UNREAD = 0;
	public static int MSG_VOICE_READ = 1;
	/**
	 * Holds MSG_RECV_TYPE_SEND or MSG_RECV_TYPE_RECV; any other value makes getViewType treat the
	 * message as a notification.
	 */
	private int mIsRecvMsg = MSG_RECV_TYPE_SEND; // 当前消息来源
	private int mMsgType = MSG_TYPE_TEXT; // 当前消息的类型（MSG_TYPE_TEXT文本类型//
											// MSG_TYPE_VOICE语音类型）
	private String mData; //内容
	private String mDate; // 保存当前消息时间
	/**
	 * Digit timestamp in yyyyMMddHHmmss form, set through setTime.
	 */
	private String mstrTime; //字符串格式化时间
	private int mUserId = -1; // 当前消息所属用户id
	private int mGroupId = -1; // 当前消息所属群组id
	private int mMsgState = MSG_VOICE_UNREAD; // 设置语音是否已读状态 消息的查看情况
	private int mRcdTime = 0;
	private int mPicIndex = -1;
	private boolean mIsShowTime = false;
	// 服务器ID
	private int mMsgId = 0;
	private int mMsgSendState = MSG_SEND_STATE_NORMAL;
	private boolean isPlayVoice;
	private int mTextLength = 0;

	public String getData() {
		return mData;
	}

	public String getDate() {
		return mDate;
	}
	
	/**
	 * Reads the 14-digit timestamp as a long rather than as epoch milliseconds, so values of the
	 * same length sort in time order; it throws if the time was never set.
	 */
	public long getDateTime(){
		return Long.parseLong(mstrTime);
	}

	public int getGrounpId() {
		return mGroupId;
	}

	public int getMsgComeFrom() {
		return mIsRecvMsg;
	}

	public int getMsgId() {
		return mMsgId;
	}

	public String getMsgSendDate() {
		return mstrTime;
	}

	public int getMsgSendState() {
		return mMsgSendState;
	}

	public int getMsgState() {
		return mMsgState;
	}

	public int getMsgType() {
		return mMsgType;
	}
	
	public int getPicMsgIndex() {
		return mPicIndex;
	}

	public int getRcdTime() {
		return mRcdTime;
	}
	
	/**
	 * Uses the same day rules as ChatFriend.setLastChatTime, but every label for a day other than
	 * today also ends with the time. For example, a message from one day ago gives "昨天 HH:mm",
	 * while today's gives only "HH:mm". It needs at least 12 characters in mstrTime.
	 */
	public String getStrTime(){
		Calendar now = Calendar.getInstance();
		now.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		
		String yearNum = String.valueOf(now.get(Calendar.YEAR));
		String monthNum = String.valueOf(now.get(Calendar.MONTH) + 1);
		String dayNum = String.valueOf(now.get(Calendar.DAY_OF_MONTH));
		
		String dayStr = mstrTime.substring(6, 8);
		String yearStr = mstrTime.substring(0, 4);
		String monthStr = mstrTime.substring(4, 6);
		String hourStr = mstrTime.substring(8, 10);
		String minuteStr = mstrTime.substring(10, 12);
		String strDate = yearStr + "-" + monthStr + "-" + dayStr;
		String nowDate = yearNum + "-" + monthNum + "-" + dayNum;
		
		String timeDisplay = null;
		long days = 0;
		days = DateCalcUtils.daysBetween(strDate, nowDate);
		if(days != 0) {
			if(days == 1) 
				timeDisplay = "昨天";
			else if(days<=7 ) {
				int dayOfWeek = DateCalcUtils.getDayOfWeek(strDate);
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
			// Adds the time after the day word or the date; if the weekday switch matched nothing,
			// the label starts with "null".
			timeDisplay += " "+hourStr+":"+minuteStr;
		}
		else 
			timeDisplay = hourStr+":"+minuteStr;
		return timeDisplay;
	}

	public int getTextLength() {
		return mTextLength;
	}

	public int getUserId() {
		return mUserId;
	}

	public boolean isPlayVoice() {
		return isPlayVoice;
	}

	public boolean isShowTime() {
		return mIsShowTime;
	}

	public void setData(String data) {
		// The duration is taken from the data only when the type is already voice, so the call
		// order matters: set the type first.
		if (mMsgType == MSG_TYPE_VOICE)
			mRcdTime = AudioUtils.getDuration(data);
		mData = data;
	}

	public void setGrounpId(int gid) {
		mGroupId = gid;
	}

	/**
	 * 
	 * @param msgComeFrom
	 *            msgComeFrom is MSG_RECV_TYPE_SEND;//发送消息
	 *            MSG_RECV_TYPE_RECV//接收
	 * 
	 */
	public void setMsgComeFrom(int msgComeFrom) {
		mIsRecvMsg = msgComeFrom;
	}

	public void setMsgId(int id) {
		mMsgId = id;
	}

	public void setMsgSendState(int sendSate) {
		mMsgSendState = sendSate;
	}

	public void setMsgState(int voiceState) {
		mMsgState = voiceState;
	}

	/**
	 * 
	 * @param type
	 *            type is MSG_TYPE_TEXT; //文本类型 MSG_TYPE_VOICE; //语音类型
	 */
	public void setMsgType(int type) {
		mMsgType = type;
	}

	public void setPicMsgIndex(int index) {
		mPicIndex = index;
	}

	public void setPlayVoice(boolean isPlayVoice) {
		this.isPlayVoice = isPlayVoice;
	}

	public void setRcdTime(int time) {
		mRcdTime = time;
	}

	public void setShowTime(boolean isShowTime) {
		mIsShowTime = isShowTime;
	}

	public void setTextLength(int length) {
		mTextLength = length;
	}

	public void setTime(String strTime) {
		mstrTime = strTime;
		
	}
	/**
	 * Formats epoch milliseconds with the JVM's default time zone, while getStrTime reads today's
	 * date in GMT+8.
	 */
	public void setTime(long date) {
		
		Date datetime = new Date(date);
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");//设置日期格式
		String time = df.format(datetime);
		setTime(time);
	
	}

	public void setUserId(int uid) {
		mUserId = uid;
	}

	/**
	 * Sent messages map to their type (0 to 2), received messages to type plus 3 (3 to 5), and any
	 * other origin to 6. For example, a received voice message (type 1) gives 4.
	 */
	public int getViewType() {
		if (getMsgComeFrom() == MSG_RECV_TYPE_SEND) {//发送消息
			return getMsgType();
		} else if (getMsgComeFrom() == MSG_RECV_TYPE_RECV) {//接收消息
			return getMsgType() + 3;
		}else{//通知类型消息
			return 6;
		}

	}
}
