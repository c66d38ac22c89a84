/*
 * Defines the plain field holders exchanged in the chat protocol. Every nested type except
 * ApplicantMessage extends BasePackage, whose mTradeCode defaults to -1. Most request types set
 * their own code in an instance initializer, so each new instance is already tagged, while most
 * reply types keep -1. Every list-valued field is created empty in its constructor, so a freshly
 * built object never holds a null list.
 */
package com.evletix.fwatch.socket;

import com.litesuits.http.request.param.HttpParamModel;
import com.evletix.fwatch.talk.ChatFriend;
import com.evletix.fwatch.talk.ChatGroup;
import com.evletix.fwatch.talk.ChatMsg;
import com.evletix.fwatch.talk.FriendVerification;

import java.util.ArrayList;

public final class WatchChatNetBaseStruct {

	public static class BasePackage implements HttpParamModel
	{
		private static final long serialVersionUID = 1L;
		/**
		 * -1 means no code was assigned; it stays so for any subclass without an initializer, such
		 * as AddFriendRecv, unless a caller sets it.
		 */
		public int 				mTradeCode 	= -1;
	}
	
	/**
	 * Reply carrying only a result value; it sets no code of its own.
	 */
	public static class AddFriendRecv extends BasePackage
	{
		public int result;
	}
	
	//手表添加好友
	public static class AddFriendForWatchRecv extends BasePackage
	{
		public int result;//1为正常，2为头像已过期，3为好友已存在，4为好友信息错误(如果是添加好友，则可能是pinyin错误)
	}
	
	public static class AddFriendSuccessRecv extends BasePackage{
		public int userId;
		public int friendId;
		public String msg;
		public int result;
	}
	
	public static class ChangeSeverRet extends BasePackage{
		public int result;
		public String severTime;
	}
	
	public static class AlterMarkRecv extends BasePackage
	{
		public int result;
	}
	
	public static class AlterWatchMarkRecv extends BasePackage
	{
		public int result;
	}
	
	public static class DelFriendRecv extends BasePackage
	{
		public int result;
	}
	
	public static class DelWatchFriendRecv extends BasePackage
	{
		public int watchId;
		public int result;
	}
	
	public static class CreateGroupRecv extends BasePackage
	{
		public int groupid;
		public int result;	// 1为成功，7为错误
		public int version;
	}
	
	public static class AddMemberInGroupRecv extends BasePackage
	{
		public int friend_id;
		public int result;
	}
	
	public static class DelMemberFromGroupRecv extends BasePackage
	{
		public int result;
	}
	
	public static class AlterGroupNameRecv extends BasePackage
	{
		public int result;
	}
	
	public static class QuitGroupRecv extends BasePackage
	{
		public int result;
	}
	
	public static class GroupNotifyRecv extends BasePackage
	{
		public int type; //1为建立群组 2为群名改变 3为增加群成员（包括登入登出） 4为删除群成员
		public int groupid;
		public String msg; // 该字段保留 为list字段
		public String groupname;
		public int userid;
		
		public ChatMsg notify;
	}
	
	public static class QuitGroupReq extends BasePackage
	{
		{
			// The instance initializer runs after BasePackage's field initializer, so new
			// QuitGroupReq() ends with mTradeCode 2029 rather than -1; the other tagged types
			// follow the same pattern.
			mTradeCode		= 2029;
		}
		
		public int groupId;
		public int appUserId;
		public int quitUserId;
	}
	
	public static class UpdateGroupNameReq extends BasePackage
	{
		{
			mTradeCode		= 2027;
		}
		
		public int groupid;
		public String groupName;
		public int appUserId;
	}
	
	public static class DelGroupMemberReq extends BasePackage
	{
		{
			mTradeCode		= 2025;
		}
		
		public int groupId;
		public int appUserId;
		public int friendUserId;
	}
	
	public static class AddFriendToGroupReq extends BasePackage
	{
		{
			mTradeCode		= 2023;
		}
		
		public int groupId;
		public int appUserId;
		public int friendUserId;
	}
	
	public static class CreateGroupReq extends BasePackage
	{
		{
			mTradeCode		= 2021;
		}
		
		public int appUserId;
		public String groupName;

	}
	
	public static class DelPhoneFriendReq extends BasePackage
	{
		{
			mTradeCode		= 2043;
		}
		
		public int appUserId;
		public int friendUserId;
	}
	
	public static class updatePhoneFriendMarknameReq extends BasePackage
	{
		{
			mTradeCode		= 2046;
		}
		
		public int appUserId;
		public int friendId;
		public String markName;
	}
	
	public static class AddAppPhoneFriendReq extends BasePackage
	{
		{
			mTradeCode		= 2040;
		}
		
		public int appUserId;		// appuser的id
		public int friendId;		// 加好友的id
		public String markname;		// 好友备注名
		public String  appPinYin;		// applicant 的拼音
		public String friendPinYin;		// friend的拼音
		public String verifyMsg;
	}
	
	public static class GetPhoneGroupMembersReq extends BasePackage
	{
		{
			mTradeCode		= 2038;
		}
		
		public int appUserId;
		public int groupId;
		public int version;
	}
	
	public static class HeartReq extends BasePackage
	{
		{
			mTradeCode		= 2000;
		}
		
		public int appUserId;
	}
	
	public static class GetPhoneFriendListReq extends BasePackage
	{
		{
			mTradeCode		= 2013;
		}
		
		public int appUserId;		
		public int version;
	}

	public static class GetWatchFriendListReq extends BasePackage
	{
		{
			mTradeCode		= 2009;
		}
		
		public int wacthUserId;		
		public int appUserId;
		public int version;
	}
	
	//删除好友
	public static class DelWatchFriendReq extends BasePackage
	{
		{
			mTradeCode		= 2019;
		}
		
		public int appUserId;		
		public int wacthUserId;
		public int friendUserId;
		public String phonenum;
	}
	
	public static class UpdateWatchFriendMarkNameReq extends BasePackage
	{
		{
			mTradeCode		= 2034;
		}
		
		public int appUserId;		
		public int wacthUserId;
		public int friendUserId;
		public String markname;
		public String pinyin;
	}
	
	public static class ControlWatchAddAppFriendReq extends BasePackage
	{
		{
			mTradeCode		= 2015;
		}
		
		public int wacthUserId;		
		public int appUserId;		
		public int friendUserId;  //第几个好友（从1开始）
		public String phoneNum;
		
		public String watchPinYin;
		public String friendPinYin;
		public String verifyMsg;
		public String markname;
	}
	
	/**
	 * Element type of ControlWatchAddPhoneFriendReq.applicants; it implements HttpParamModel
	 * directly, so it has no mTradeCode.
	 */
	public static class ApplicantMessage implements HttpParamModel{
		public String phoneNum;
		public String phonename;
		public String pinyin;
	}
	
	public static class ControlWatchAddPhoneFriendReq extends BasePackage
	{
		{
			mTradeCode		= 2031;
		}
		
		
		public int appUserId;
		public int wacthUserId;		
		public ArrayList<ApplicantMessage> applicants;
		/**
		 * Starts with an empty list; callers add the entries themselves.
		 */
		public ControlWatchAddPhoneFriendReq(){
			applicants = new ArrayList<ApplicantMessage>();
		}
	}
	
	public static class WatchAddPhoneFriendRecv extends BasePackage
	{
		public int watchId;		
		public int result;
	}
	
	public static class GetGroupMembersRecv extends BasePackage
	{
		public int groupid;
		public int masterid;
		public int newVersion; 
		public int membersCount; 
		public ArrayList<ChatFriend> chatFriends;
		
		public int result;		
		/**
		 * Creates the member list empty; membersCount is a separate field, and this class does not
		 * tie it to the list size.
		 */
		public GetGroupMembersRecv(){
			chatFriends = new ArrayList<ChatFriend>();
		}
	}
	
	/**
	 * Reuses the parent constructor, so chatFriends is also created empty here; only watchId is
	 * added.
	 */
	public static class GetWatchGroupMembersRecv extends GetGroupMembersRecv
	{
		public int watchId;
		
	}
	
	public static class GetWatchGroupMembersReq extends BasePackage
	{
		{
			mTradeCode		= 2036;
		}

		public int appuserid;
		public int friendUserId;
		public int groupid;
		public int groupVersion; 		
	}
	
	public static class GetFriendsRecv extends BasePackage
	{
		{
			// Tagged 2014, one above the 2013 of GetPhoneFriendListReq; unlike most replies, this
			// one sets a code.
			mTradeCode		= 2014;
		}
		
		public int result;			
		public int newVersion;			
		public int groupCount;
		public int freindCount;
		public ArrayList<ChatFriend> chatFriends;
		public ArrayList<ChatGroup> chatGroups;
		
		/**
		 * Both lists start empty; groupCount and freindCount are plain fields that nothing here
		 * keeps equal to the list sizes.
		 */
		public GetFriendsRecv(){
			chatFriends = new ArrayList<ChatFriend>();
			chatGroups = new ArrayList<ChatGroup>();
		}		
	}
	
	public static class GetWatchFriendsRecv extends BasePackage
	{
		{
			// Tagged 2010, one above the 2009 of GetWatchFriendListReq.
			mTradeCode		= 2010;
		}
		
		public int result;			
		public int newVersion;
		public int groupCount;
		public int watchId;
		public int freindCount;
		public ArrayList<ChatFriend> chatFriends;
		public ArrayList<ChatGroup> chatGroups;
		
		public GetWatchFriendsRecv(){
			chatFriends = new ArrayList<ChatFriend>();
			chatGroups = new ArrayList<ChatGroup>();
		}		
	}
	

	public static class GetFriendListNotify extends BasePackage
	{
		public int nUserId;
	}
	
	/**
	 * Has no initializer, so mTradeCode stays -1 until a caller sets it; vers starts as an empty
	 * list.
	 */
	public static class WatchAddFriendConfirmReq extends BasePackage
	{
		public ArrayList<FriendVerification> vers;
		
		public WatchAddFriendConfirmReq(){
			vers = new ArrayList<FriendVerification>();
		}		
	}
	
	public static class AddFriendConfirmRecv extends BasePackage
	{
		public int msgId;
		public int result; //1表示确认成功，7表示失败
	}
	
	public static class SearchFriendRecv extends BasePackage
	{
		public String nicname;
		public String url;
		public int userid;
		public int friend_type;
		public int result;//1表示有 7表示没有
	}
	
	public static class SearchFriendReq extends BasePackage
	{
		{
			mTradeCode		= 2049;
		}
		
		public String phone;			
		public int friendid;			
		public int userid;
	}
	
	/**
	 * Has no Req or Recv suffix, yet sets code 2018 in the same way as the request types.
	 */
	public static class AddFriendConfirm extends BasePackage
	{
		{
			mTradeCode		= 2018;
		}
		
		public int result;
		public int userid;
		public int msgid;
	}
	
	public static class SpeakComeFromMsg extends BasePackage
	{
		public ChatMsg msg;
		
		/**
		 * msg is created up front, so it is non-null on a new instance.
		 */
		public SpeakComeFromMsg(){
			msg = new ChatMsg();
		}		
	}
	
	public static class SendMsgRecv extends BasePackage
	{
		public int result; //1是消息发送成功，7消息发送失败, 2代表该好友已经不存在了
		public int msgId;
	}
	
	public static class SendMsgReq extends BasePackage
	{
		{
			mTradeCode		= 2003;
		}
		
		/**
		 * Unlike SpeakComeFromMsg, msg is not created here and starts null until assigned.
		 */
		public ChatMsg msg;
	}
	
	
	/**
	 * Like WatchAddFriendConfirmReq, it has no initializer, so mTradeCode stays -1; vers starts
	 * empty.
	 */
	public static class AppAddFriendConfirmReq extends BasePackage
	{
		public ArrayList<FriendVerification> vers;
		
		public AppAddFriendConfirmReq(){
			vers = new ArrayList<FriendVerification>();
		}		
	}
	
	public static class SignInRecv extends BasePackage
	{
		{
			// One of the few replies that set their own code, here 2002.
			mTradeCode		= 2002;
		}
		
		public int result; //1签到成功 7消息打包错误 8userid错误
		public String errMsg;
		public int msgCount;
		public ArrayList<ChatMsg> msgs;
		
		//有离线消息的返回，以下三项为空
		public String ip;
		public int port;
		
		/**
		 * A long, while port is an int; this class does not relate ipLength to ip.
		 */
		public long ipLength;
		
		public SignInRecv(){
			msgs = new ArrayList<ChatMsg>();
		}		
	}
	
	/**
	 * Has no initializer: mTradeCode stays -1 unless a caller sets it.
	 */
	public static class SignOutReq extends BasePackage
	{
		public int userid; 
	}	
	
	public static class SignOutRecv extends BasePackage
	{
		public int result; //1代表注销成功，7代表失败
	}
}
