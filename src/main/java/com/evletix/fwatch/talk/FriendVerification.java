/*
 * A plain data holder for one friend or binding verification request: who sent it, their nickname
 * and avatar, the message text, its device type, its kind and its verification state.
 */
package com.evletix.fwatch.talk;

import com.litesuits.http.request.param.HttpParamModel;

public class FriendVerification implements HttpParamModel {
	/**
	 * The three values mVerificationState can take.
	 */
	public static int VERIFICATION_UN_PASS = 0;
	public static int VERIFICATION_PASS = 1;
	public static int VERIFICATION_READ = 2;

	/**
	 * The values msg_type can take: a friend request or a binding request.
	 */
	public static int ADDFRIEND = 0;
	public static int BINDVERIFY = 1;
	/**
	 * Set to -1 until assigned, like mFriendId.
	 */
	private int mUserId = -1;
	private int mFriendId = -1; // 发起验证的用户id
	private String mNicname = null; // 昵称
	/**
	 * Starts as VERIFICATION_UN_PASS until setVerificationState changes it.
	 */
	private int mVerificationState = VERIFICATION_UN_PASS; // 验证状态
	private String mIconUrl = null; // 头像资源Url
	private String mVerificationMsg = null; // 验证消息
	/**
	 * Stored and returned as given, with no range check.
	 */
	private int mDevice_type = 0;
	private int msg_type = ADDFRIEND;
	/**
	 * Starts at 0 until setMsgId is called.
	 */
	private int mMsgId = 0;

	public int getDevice_type() {
		return mDevice_type;
	}

	public int getFriendId() {
		return mFriendId;
	}

	public String getIconUrl() {
		return mIconUrl;
	}

	public int getMsgId() {
		return mMsgId;
	}

	public int getMsg_type() {
		return msg_type;
	}

	public String getNicname() {
		return mNicname;
	}

	public int getUserId() {
		return mUserId;
	}

	public String getVerificationMsg() {
		return mVerificationMsg;
	}

	public int getVerificationState() {
		return mVerificationState;
	}

	public void setDevice_type(int deviceType) {
		mDevice_type = deviceType;
	}

	public void setFriendId(int mFriendId) {
		this.mFriendId = mFriendId;
	}

	public void setIconUrl(String mIconUrl) {
		this.mIconUrl = mIconUrl;
	}

	public void setMsgId(int id) {
		mMsgId = id;
	}

	public void setMsg_type(int msgType) {
		msg_type = msgType;
	}

	public void setNicname(String mNicname) {
		this.mNicname = mNicname;
	}

	public void setUserId(int userId) {
		mUserId = userId;
	}

	public void setVerificationMsg(String mVerificationMsg) {
		this.mVerificationMsg = mVerificationMsg;
	}

	public void setVerificationState(int mVerificationState) {
		this.mVerificationState = mVerificationState;
	}
}
