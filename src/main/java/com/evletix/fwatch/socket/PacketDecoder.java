/*
 * Turns one received packet held in a ByteBuffer into a typed message object and passes it to the
 * rest of the app as a broadcast. parsePacket reads the 16-byte header through parseHeader and
 * bounds the body by the header's length. It then switches on the trade code: short replies are
 * read in place at fixed offsets, and replies that carry lists go to the private parse helpers.
 * Each helper walks its body with a running offset, and readLength checks every variable length or
 * count before it is used. The finished object goes out as a broadcast limited to the app's own
 * package, and parsePacket itself returns null.
 */
package com.evletix.fwatch.socket;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.AddFriendConfirmRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.AddFriendForWatchRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.AddFriendRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.AddFriendSuccessRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.AddMemberInGroupRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.AlterGroupNameRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.AlterMarkRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.AlterWatchMarkRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.AppAddFriendConfirmReq;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.BasePackage;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.ChangeSeverRet;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.CreateGroupRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.DelFriendRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.DelMemberFromGroupRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.DelWatchFriendRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.GetFriendListNotify;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.GetFriendsRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.GetGroupMembersRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.GetWatchFriendsRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.GetWatchGroupMembersRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.GroupNotifyRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.QuitGroupRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.SearchFriendRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.SendMsgRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.SignInRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.SignOutRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.SpeakComeFromMsg;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.WatchAddFriendConfirmReq;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.WatchAddPhoneFriendRecv;
import com.evletix.fwatch.talk.ChatFriend;
import com.evletix.fwatch.talk.ChatGroup;
import com.evletix.fwatch.talk.ChatMsg;
import com.evletix.fwatch.talk.FriendVerification;
import com.evletix.fwatch.util.ByteUtils;
import com.evletix.fwatch.util.FileUtils;
import com.evletix.fwatch.util.Logger;

import java.nio.ByteBuffer;

/**
 * Holds only static methods and no shared state. parsePacket changes the position and limit of the
 * buffer it is given, so a caller that reuses the buffer must reset it.
 */
public final class PacketDecoder {

	/**
	 * The decoded fields of the 16-byte header, in wire order: magic at 0, length at 4, trade code
	 * at 8, version at 12.
	 */
	public static final class PacketHeader {

		public String magic;
		/**
		 * Counts the bytes after the first 8, so the whole packet is length + 8 bytes long and the
		 * body is length - 8 bytes.
		 */
		public int length;
		/**
		 * Chooses which branch of the switch in parsePacket decodes the body.
		 */
		public int tradeCode;
		public String version;
	}

	/**
	 * Expects the packet to start at index 0 of the buffer. The result reaches listeners only
	 * through the broadcast at the end.
	 */
	public static BasePackage parsePacket(ByteBuffer buffer) {
		BasePackage pkg = null;
		// parse header
		buffer.position(0);
		// The header is read from a 16-byte slice, so parseHeader's offsets start at 0 and it
		// cannot read past byte 16.
		buffer.limit(16);
		PacketHeader h = parseHeader(buffer.slice());
		// A length below 8 would put the body's end before its start. A length above capacity - 8
		// would put the end past the buffer. Example: capacity 256 allows a length of at most 248.
		if (h == null || h.length < 8 || h.length > buffer.capacity() - 8) {
			return null;
		}
		buffer.rewind();
		// Setting the position to 16 is allowed because the limit is still 16 from the header
		// step. The new limit h.length + 8 is never below 16, because of the check above.
		buffer.position(16);
		buffer.limit(h.length + 8);
		// The body is a slice, so all body offsets below count from byte 16 of the packet. Its
		// capacity equals h.length - 8, which is the bound readLength checks against.
		ByteBuffer bodyBuffer = buffer.slice();
		switch (h.tradeCode) {
		case 2002:
			// login
			SignInRecv recv = new SignInRecv();
			recv.mTradeCode = h.tradeCode;
			// Login reply layout: ip length, ip, port, result, then either an error text or a
			// message count and records. Example: with ipLen 9 the port is at 13, the result at
			// 17, and the count at 21.
			int ipLen = readLength(bodyBuffer, 0);
			int len = 4;
			recv.ip = ByteUtils.readString(bodyBuffer, len, ipLen);
			len += ipLen;
			recv.port = ByteUtils.readInt(bodyBuffer, len);
			len += 4;
			recv.result = ByteUtils.readInt(bodyBuffer, len);
			len += 4;
			if (recv.result != 0) {
				// Takes every remaining body byte as the error text. Example: h.length 40 gives a
				// 32-byte body; with len 22 the text is 10 bytes.
				recv.errMsg = ByteUtils.readString(bodyBuffer, len,
						h.length - 8 - len).trim();

			} else {
				// Each record holds the sender, the group, the type and the data length (4 bytes
				// each), then the data, then a 14-byte time. A record therefore takes 30 + dataLen
				// bytes, and len must advance through every field in this order.
				recv.msgCount = readLength(bodyBuffer, len);
				len += 4;
				ChatMsg chatMsg = null;
				for (int i = 0; i < recv.msgCount; i++) {
					chatMsg = new ChatMsg();
					
					chatMsg.setMsgComeFrom(ChatMsg.MSG_RECV_TYPE_RECV);
					int fromId = ByteUtils.readInt(bodyBuffer, len);
					len += 4;
					chatMsg.setUserId(fromId);
					int grounpId = ByteUtils.readInt(bodyBuffer, len);
					len += 4;
					// A group id of 0 on the wire is stored as -1, and the same rule is used for
					// trade code 2005.
					chatMsg.setGrounpId(grounpId == 0 ? -1 : grounpId);
					int msgType = ByteUtils.readInt(bodyBuffer, len);
					len += 4;
					chatMsg.setMsgType(msgType);
					int dataLen = readLength(bodyBuffer, len);
					len += 4;
					// group messages are stored under the group id, private ones under the sender
					int userId = 0;
					int selfHandle = 0;
					if(grounpId > 0){
						userId = grounpId;
					}else{
						userId = fromId;
						selfHandle = 1;
					}
					// Text is kept inline. Any other type is passed to saveMediaBytes under a name
					// made from the current time in milliseconds and the message index, and the
					// string it returns becomes the data.
					String msgContent = msgType == ChatMsg.MSG_TYPE_TEXT ? 
							ByteUtils.readString(bodyBuffer, len, dataLen)
							: FileUtils.saveMediaBytes(ByteUtils.readBytes(bodyBuffer, len, dataLen), Long.toString(System.currentTimeMillis()) + "_" + i, userId, selfHandle,msgType);
					// Advancing by dataLen applies to both text and media, because the bytes are
					// consumed from the body either way.
					len += dataLen;
					chatMsg.setData(msgContent);
					// This time string is not trimmed, unlike the 2005 time and the other
					// fixed-width strings.
					String time = ByteUtils
							.readString(bodyBuffer, len, 14);
					len += 14;
					chatMsg.setTime(time);
					recv.msgs.add(chatMsg);
				}

			}
			pkg = recv;
			break;
		case 2004:
			SendMsgRecv sendMsgRecv = new SendMsgRecv();
			sendMsgRecv.mTradeCode = h.tradeCode;
			// Reads the result at 0 and the message id at 4.
			sendMsgRecv.result = ByteUtils.readInt(bodyBuffer, 0);
			sendMsgRecv.msgId = ByteUtils.readInt(bodyBuffer, 4);
			Logger.logInfo("发送消息返回", "result="+sendMsgRecv.result);
			pkg = sendMsgRecv;
			break;
		case 2005:
			// A pushed message has the layout sender at 0, an unused int at 4, group at 8, type at
			// 12, data length at 16, data from 20, and a 14-byte time at 20 + data length.
			SpeakComeFromMsg comeFromMsg = new SpeakComeFromMsg();
			comeFromMsg.mTradeCode = h.tradeCode;
			comeFromMsg.msg.setMsgComeFrom(ChatMsg.MSG_RECV_TYPE_RECV);
			int userId = ByteUtils.readInt(bodyBuffer, 0);
			// The value read here is discarded, and the group id is read at offset 8.
			ByteUtils.readInt(bodyBuffer, 4);
			int groupId = ByteUtils.readInt(bodyBuffer, 8);
			comeFromMsg.msg.setUserId(userId);
			// A group id of 0 marks a private message: it is stored as -1, and selfHandle is set
			// to 1 for saveMediaBytes.
			int selfHandle = 0;
			if(groupId==0){
				comeFromMsg.msg.setGrounpId(-1);
				selfHandle = 1;
			}else{
				comeFromMsg.msg.setGrounpId(groupId);
			}
			int msgType = ByteUtils.readInt(bodyBuffer, 12);
			comeFromMsg.msg.setMsgType(msgType);
			int dateLen = readLength(bodyBuffer, 16);
			
			// The media file name here is only the current time in milliseconds, with no index
			// suffix. The owner passed is the sender for a private message and the group
			// otherwise.
			String msgContent = msgType == ChatMsg.MSG_TYPE_TEXT ? 
					ByteUtils.readString(bodyBuffer, 20, dateLen)
					: FileUtils.saveMediaBytes(ByteUtils.readBytes(bodyBuffer, 20, dateLen), Long.toString(System.currentTimeMillis()), groupId == 0 ? userId : groupId, selfHandle,msgType);
			comeFromMsg.msg.setData( msgContent);
			
			// The time starts right after the data. Example: dateLen 5 puts it at offset 25.
			String time = ByteUtils.readString(bodyBuffer, 20 + dateLen, 14)
					.trim();
			comeFromMsg.msg.setTime(time);
			pkg = comeFromMsg;
			break;
		case 2008:
			SignOutRecv signOutRecv = new SignOutRecv();
			signOutRecv.mTradeCode = h.tradeCode;
			signOutRecv.result = ByteUtils.readInt(bodyBuffer, 0);
			pkg = signOutRecv;
			break;
		case 2010:
			// The friend and group list replies have variable length, so they are decoded by
			// helpers that carry a running offset.
			pkg = parseWatchFriends(bodyBuffer,h.tradeCode);
			break;
		case 2014:
			pkg = parseFriends(bodyBuffer,h.tradeCode);
			break;
		case 2047:
			AlterMarkRecv alterMarkRecv = new AlterMarkRecv();
			alterMarkRecv.mTradeCode = h.tradeCode;
			alterMarkRecv.result = ByteUtils.readInt(bodyBuffer, 0);
			pkg = alterMarkRecv;
			break;
		case 2020:
			DelWatchFriendRecv delWatchFriendRecv = new DelWatchFriendRecv();
			delWatchFriendRecv.mTradeCode = h.tradeCode;
			delWatchFriendRecv.result = ByteUtils.readInt(bodyBuffer, 0);
			// The watch id is present only when the result is 0, and it is not read for any other
			// result.
			if(delWatchFriendRecv.result ==0){
				delWatchFriendRecv.watchId =  ByteUtils.readInt(bodyBuffer, 4);
			}
			pkg = delWatchFriendRecv;
			break;
		case 2041:
			AddFriendRecv addFriendRecv = new AddFriendRecv();
			addFriendRecv.mTradeCode = h.tradeCode;
			addFriendRecv.result = ByteUtils.readInt(bodyBuffer, 0);
			pkg = addFriendRecv;
			break;
		case 2016:
			AddFriendForWatchRecv addFriendForWatchRecv = new AddFriendForWatchRecv();
			addFriendForWatchRecv.mTradeCode = h.tradeCode;
			addFriendForWatchRecv.result = ByteUtils.readInt(bodyBuffer, 0);
			pkg = addFriendForWatchRecv;
			break;
		case 2033:
			AddFriendSuccessRecv addFriendSuccessRecv = new AddFriendSuccessRecv();
			addFriendSuccessRecv.mTradeCode = h.tradeCode;
			addFriendSuccessRecv.userId = ByteUtils.readInt(bodyBuffer, 0);
			addFriendSuccessRecv.friendId = ByteUtils.readInt(bodyBuffer, 4);
			// Layout: user at 0, friend at 4, a 64-byte message at 8, and the result at 72.
			addFriendSuccessRecv.msg = ByteUtils.readString(bodyBuffer, 8, 64).trim();
			addFriendSuccessRecv.result = ByteUtils.readInt(bodyBuffer, 8+64);
			pkg = addFriendSuccessRecv;
			break;
		case 2044:
			DelFriendRecv delFriendSuccessRecv = new DelFriendRecv();
			delFriendSuccessRecv.mTradeCode = h.tradeCode;
			delFriendSuccessRecv.result = ByteUtils.readInt(bodyBuffer, 0);
			pkg = delFriendSuccessRecv;
			break;
		case 2035:
			AlterWatchMarkRecv alterWatchMarkRecv = new AlterWatchMarkRecv();
			alterWatchMarkRecv.mTradeCode = h.tradeCode;
			alterWatchMarkRecv.result =  ByteUtils.readInt(bodyBuffer, 0);
			pkg = alterWatchMarkRecv;
			break;
		case 2050:
			SearchFriendRecv searchFriendRecv = new SearchFriendRecv();
			searchFriendRecv.mTradeCode = h.tradeCode;
			searchFriendRecv.result =  ByteUtils.readInt(bodyBuffer, 0);
			if(searchFriendRecv.result ==0){
				// On success: user id at 4, a 32-byte nickname at 8, the image URL length at 40,
				// the URL from 44, and the friend type right after the URL.
				searchFriendRecv.userid =  ByteUtils.readInt(bodyBuffer, 4);
				searchFriendRecv.nicname = ByteUtils.readString(bodyBuffer, 8, 32).trim();
				int imgLen = readLength(bodyBuffer, 40);
				searchFriendRecv.url = ByteUtils.readString(bodyBuffer, 44, imgLen);
				searchFriendRecv.friend_type = ByteUtils.readInt(bodyBuffer, 44+imgLen);
				
			}
			pkg = searchFriendRecv;
			break;
		case 2051:
			// 添加手机好友确认
			AddFriendConfirmRecv addFriendConfirmRecv = new AddFriendConfirmRecv();
			addFriendConfirmRecv.mTradeCode = h.tradeCode;
			addFriendConfirmRecv.result = ByteUtils.readInt(bodyBuffer, 0);
			// The message id is read for result 0 and also for result 4005. For any other result
			// the id is left unset.
			if(addFriendConfirmRecv.result ==0 || addFriendConfirmRecv.result == 4005)
				addFriendConfirmRecv.msgId =  ByteUtils.readInt(bodyBuffer, 4);
			pkg = addFriendConfirmRecv;
			break;
		case 2048:
			pkg = parseAppFriendConfirms(bodyBuffer,h.tradeCode);
			break;
		case 2017:
			pkg = parseWatchFriendConfirms(bodyBuffer,h.tradeCode);
			break;
		case 2022:
			// 创建组返回
			CreateGroupRecv createGroupRecv = new CreateGroupRecv();
			createGroupRecv.mTradeCode = h.tradeCode;
			createGroupRecv.result =  ByteUtils.readInt(bodyBuffer, 0);
			// The group id and version follow only on success (result 0).
			if(createGroupRecv.result ==0){
				createGroupRecv.groupid = ByteUtils.readInt(bodyBuffer, 4);
				createGroupRecv.version = ByteUtils.readInt(bodyBuffer, 8);
			}
			pkg = createGroupRecv;
			break;
		case 2028:
			AlterGroupNameRecv alterGroupName = new AlterGroupNameRecv();
			alterGroupName.mTradeCode = h.tradeCode;
			alterGroupName.result =  ByteUtils.readInt(bodyBuffer, 0);
			pkg = alterGroupName;
			break;
		case 2024:
			AddMemberInGroupRecv addMemberInGroupRecv = new AddMemberInGroupRecv();
			addMemberInGroupRecv.mTradeCode = h.tradeCode;
			addMemberInGroupRecv.result =  ByteUtils.readInt(bodyBuffer, 0);
			// The friend id is read whatever the result is.
			addMemberInGroupRecv.friend_id =  ByteUtils.readInt(bodyBuffer, 4);
			pkg = addMemberInGroupRecv;
			break;
		case 2026:
			DelMemberFromGroupRecv delMemberFromGroupRecv = new DelMemberFromGroupRecv();
			delMemberFromGroupRecv.mTradeCode = h.tradeCode;
			delMemberFromGroupRecv.result =  ByteUtils.readInt(bodyBuffer, 0);
			pkg = delMemberFromGroupRecv;
			break;
		case 2030:
			QuitGroupRecv quitGroupRecv = new QuitGroupRecv();
			quitGroupRecv.mTradeCode = h.tradeCode;
			quitGroupRecv.result =  ByteUtils.readInt(bodyBuffer, 0);
			pkg = quitGroupRecv;
			break;
		case 2037:
			pkg = parseGroupMembersWatch(bodyBuffer,h.tradeCode);
			break;
		case 2039:
			pkg = parseGroupMembers(bodyBuffer,h.tradeCode);
			break;
		case 2032:
			// 添加手表好友返回
			WatchAddPhoneFriendRecv watchAddPhoneFriendRecv = new WatchAddPhoneFriendRecv();
			watchAddPhoneFriendRecv.mTradeCode = h.tradeCode;
			watchAddPhoneFriendRecv.result =  ByteUtils.readInt(bodyBuffer, 0);
			if(watchAddPhoneFriendRecv.result == 0){
				watchAddPhoneFriendRecv.watchId =  ByteUtils.readInt(bodyBuffer, 4);
			}
			pkg = watchAddPhoneFriendRecv;
			break;
		case 2045:
			GroupNotifyRecv groupNotifyRecv = new GroupNotifyRecv();
			groupNotifyRecv.mTradeCode = h.tradeCode;
			// Fixed 108-byte layout: user at 0, a 32-byte group name at 4, group id at 36, a
			// 64-byte message at 40, and type at 104.
			groupNotifyRecv.userid =  ByteUtils.readInt(bodyBuffer, 0);
			groupNotifyRecv.groupname = ByteUtils.readString(bodyBuffer, 4, 32).trim();
			groupNotifyRecv.groupid =  ByteUtils.readInt(bodyBuffer, 36);
			groupNotifyRecv.msg = ByteUtils.readString(bodyBuffer, 40,64).trim();
			groupNotifyRecv.type =  ByteUtils.readInt(bodyBuffer, 104);
			pkg = groupNotifyRecv;
			break;
		case 2052:
			GetFriendListNotify getFriendListNotify = new GetFriendListNotify();
			getFriendListNotify.mTradeCode = h.tradeCode;
			getFriendListNotify.nUserId = ByteUtils.readInt(bodyBuffer, 0);
			pkg = getFriendListNotify;
			break;
		case 2053:
			// Trade code 2053 has no body fields, so a bare package that carries only the code is
			// sent.
			pkg = new BasePackage();
			pkg.mTradeCode = h.tradeCode;
			break;
		case 2054:
			ChangeSeverRet changeSeverRet = new ChangeSeverRet();
			changeSeverRet.mTradeCode = h.tradeCode;
			changeSeverRet.result = ByteUtils.readInt(bodyBuffer, 0);
			if(changeSeverRet.result== 0){
				// The 14-byte time string is present only when the result is 0 and is not trimmed.
				changeSeverRet.severTime = ByteUtils.readString(bodyBuffer, 4, 14);
			}
			pkg = changeSeverRet;
			break;
		}
		// Trade codes not listed in the switch leave pkg null, so nothing is broadcast for them.
		if (pkg != null) {

			Context ctx = FWApplication.getAppContext();
			Intent intent = new Intent();
			// Limiting the intent to this app's package keeps the broadcast within the app.
			intent.setPackage(ctx.getPackageName());
			intent.setAction("MSG_RECEVICE");
			Bundle bundle = new Bundle();
			bundle.putSerializable("message", pkg);
			// The package is nested twice under the key "message": receivers must read the bundle
			// extra first and then the serializable inside it.
			intent.putExtra("message", bundle);
			ctx.sendBroadcast(intent);
		}
		return null;
	}

	/**
	 * Parses the list of watch-side friend requests. Each record holds msgId, confirm type, user,
	 * friend (4 bytes each), a 64-byte message, a 32-byte nickname, a URL length and the URL. A
	 * record therefore takes 116 + URL length bytes. The method matches parseAppFriendConfirms
	 * except for the device type it stores.
	 */
	private static BasePackage parseWatchFriendConfirms(ByteBuffer buffer,int tradeCode) {
		WatchAddFriendConfirmReq req = new WatchAddFriendConfirmReq();
		req.mTradeCode = tradeCode;
		// readLength rejects a negative or oversized count before the loop allocates any records.
		int count = readLength(buffer, 0);
		int len = 4;
		for (int i = 0; i < count; i++) {
			FriendVerification v = new FriendVerification();
			int msgId = ByteUtils.readInt(buffer, len);
			len += 4;
			v.setMsgId(msgId);
			// confirm type, not used
			ByteUtils.readInt(buffer, len);
			// The device type comes from which trade code arrived, not from the packet.
			v.setDevice_type(ChatFriend.DEVICE_WACTH);
			len += 4;
			int userId = ByteUtils.readInt(buffer, len);
			len += 4;
			v.setUserId(userId);
			int friendId = ByteUtils.readInt(buffer, len);
			len += 4;
			v.setFriendId(friendId);
			String msg = ByteUtils.readString(buffer, len, 64).trim();
			len += 64;
			v.setVerificationMsg(msg);
			String nicName = ByteUtils.readString(buffer, len, 32).trim();
			len += 32;
			v.setNicname(nicName);
			int th_url_Len = readLength(buffer, len);
			len += 4;
			String th_url = ByteUtils.readString(buffer, len, th_url_Len);
			len += th_url_Len;
			v.setIconUrl(th_url);
			req.vers.add(v);
		}
		return req;
	}

	/**
	 * Same record layout and walk as parseWatchFriendConfirms, but each verification is marked as
	 * coming from a phone.
	 */
	private static BasePackage parseAppFriendConfirms(ByteBuffer buffer,int tradeCode) {
		AppAddFriendConfirmReq req = new AppAddFriendConfirmReq();
		req.mTradeCode = tradeCode;
		int count = readLength(buffer, 0);
		int len = 4;
		for (int i = 0; i < count; i++) {
			FriendVerification v = new FriendVerification();
			int msgId = ByteUtils.readInt(buffer, len);
			len += 4;
			v.setMsgId(msgId);
			// confirm type, not used
			ByteUtils.readInt(buffer, len);
			// Sets the phone device type; the skipped wire field does not affect it.
			v.setDevice_type(ChatFriend.DEVICE_PHONE);
			len += 4;
			int userId = ByteUtils.readInt(buffer, len);
			len += 4;
			v.setUserId(userId);
			int friendId = ByteUtils.readInt(buffer, len);
			len += 4;
			v.setFriendId(friendId);
			String msg = ByteUtils.readString(buffer, len, 64).trim();
			len += 64;
			v.setVerificationMsg(msg);
			String nicName = ByteUtils.readString(buffer, len, 32).trim();
			len += 32;
			v.setNicname(nicName);
			int th_url_Len = readLength(buffer, len);
			len += 4;
			String th_url = ByteUtils.readString(buffer, len, th_url_Len);
			len += th_url_Len;
			v.setIconUrl(th_url);
			req.vers.add(v);
		}
		return req;
	}

	// reads a length or count field and checks it against the bytes that follow it
	private static int readLength(ByteBuffer buffer, int offset) {
		int length = ByteUtils.readInt(buffer, offset);
		// The bound is the number of bytes left after the 4-byte field. Example: capacity 100 and
		// offset 40 allow at most 56. For a count this is loose, but it stops negative or huge
		// values before a loop runs. The exception is not caught here or in parsePacket, so a bad
		// packet throws out of parsePacket with no broadcast.
		if (length < 0 || length > buffer.capacity() - offset - 4) {
			throw new IndexOutOfBoundsException("length " + length + " at offset " + offset);
		}
		return length;
	}

	// 16-byte header: magic, length, trade code, version
	public static PacketHeader parseHeader(ByteBuffer buffer) {
		// All four fields are read before the magic is checked, so a buffer shorter than 16 bytes
		// fails inside ByteUtils and not at the check.
		PacketHeader header = new PacketHeader();
		header.magic = ByteUtils
				.readString(buffer, 0, 4);
		header.length = ByteUtils.readInt(buffer, 4);
		header.tradeCode = ByteUtils.readInt(buffer, 8);
		header.version = ByteUtils.readString(buffer, 12, 4);

		// A packet whose first 4 bytes do not read as "ZPTT" gets a null header, and parsePacket
		// then drops it.
		if (!header.magic.equals("ZPTT"))
			return null;

		return header;
	}

	/**
	 * Result 4012 carries only the result. Any other result also carries a watch id at 4, and only
	 * result 1 goes on to the version at 8, the friend count at 12, the friends, and then the
	 * groups.
	 */
	private static BasePackage parseWatchFriends(ByteBuffer buffer,int tradeCode) {
		GetWatchFriendsRecv getFriendsRecv = new GetWatchFriendsRecv();
		getFriendsRecv.mTradeCode = tradeCode;
		getFriendsRecv.result = ByteUtils.readInt(buffer, 0);
		if(getFriendsRecv.result != 4012){
			getFriendsRecv.watchId = ByteUtils.readInt(buffer, 4);
			if (getFriendsRecv.result == 1) {
				getFriendsRecv.newVersion = ByteUtils.readInt(buffer, 8);
				int len = 12;
				// Each friend record is user and device type (4 bytes each), a 16-byte phone
				// number, a 32-byte nickname, a 32-byte mark name, a URL length and the URL,
				// giving 92 + URL length bytes.
				int friendCount = readLength(buffer, len);
				len += 4;
				for (int i = 0; i < friendCount; i++) {
					ChatFriend friend = new ChatFriend();
					int userId = ByteUtils.readInt(buffer, len);
					len += 4;
					friend.setUserId(userId);
					// A user id of 0 marks the friend as a phone friend.
					if (userId == 0) {
						friend.setPhoneFriend(true);
					}
					int deviceType = ByteUtils.readInt(buffer, len);
					len += 4;
					friend.setDeviceType(deviceType);
					String phoneNum = ByteUtils.readString(buffer, len, 16)
							.trim();
					len += 16;
					friend.setPhoneNumber(phoneNum);
					String nicName = ByteUtils.readString(buffer, len, 32)
							.trim();
					len += 32;
					friend.setNicName(nicName.trim());
					String markName = ByteUtils.readString(buffer, len, 32)
							.trim();
					len += 32;
					markName = markName.trim();
					// An all-blank mark name becomes null instead of an empty string.
					markName = markName.length() == 0 ? null : markName;
					friend.setMarkName(markName);
					int th_url_Len = readLength(buffer, len);
					len += 4;
					String th_url = ByteUtils.readString(buffer, len,
							th_url_Len);
					len += th_url_Len;
					friend.setIconUrl(th_url);
					getFriendsRecv.chatFriends.add(friend);
				}
				// The group count starts right where the last friend record ended, so len must
				// carry over from the friend loop. Each group then takes 36 bytes: a 4-byte id and
				// a 32-byte name.
				int groupCount = readLength(buffer, len);
				len += 4;
				for (int i = 0; i < groupCount; i++) {
					ChatGroup group = new ChatGroup();
					int gid = ByteUtils.readInt(buffer, len);
					len += 4;
					group.setGrounpId(gid);
					String gname = ByteUtils.readString(buffer, len, 32);
					len += 32;
					group.setMarkName(gname.trim());
					getFriendsRecv.chatGroups.add(group);
				}
			}
		}
		return getFriendsRecv;
	}

	/**
	 * Same friend and group layout as parseWatchFriends but with no watch id, so for result 1 the
	 * version is at 4 and the friend count at 8. Any other result leaves the lists empty.
	 */
	private static BasePackage parseFriends(ByteBuffer buffer, int tradeCode) {
		GetFriendsRecv getFriendsRecv = new GetFriendsRecv();
		getFriendsRecv.mTradeCode = tradeCode;
		getFriendsRecv.result = ByteUtils.readInt(buffer, 0);
		if (getFriendsRecv.result == 1) {
			getFriendsRecv.newVersion = ByteUtils.readInt(buffer, 4);
			int len = 8;
			int friendCount = readLength(buffer, len);
			len += 4;
			for (int i = 0; i < friendCount; i++) {
				ChatFriend friend = new ChatFriend();
				int userId = ByteUtils.readInt(buffer, len);
				len += 4;
				friend.setUserId(userId);
				int deviceType = ByteUtils.readInt(buffer, len);
				len += 4;
				friend.setDeviceType(deviceType);
				String phoneNum = ByteUtils.readString(buffer, len, 16).trim();
				len += 16;
				friend.setPhoneNumber(phoneNum);
				String nicName = ByteUtils.readString(buffer, len, 32);
				len += 32;
				friend.setNicName(nicName.trim());
				String markName = ByteUtils.readString(buffer, len, 32);
				len += 32;
				markName = markName.trim();
				markName = markName.length() == 0 ? null : markName;
				friend.setMarkName(markName);
				int th_url_Len = readLength(buffer, len);
				len += 4;
				String th_url = ByteUtils.readString(buffer, len, th_url_Len);
				len += th_url_Len;
				friend.setIconUrl(th_url);
				getFriendsRecv.chatFriends.add(friend);
			}
			int groupCount = readLength(buffer, len);
			len += 4;
			for (int i = 0; i < groupCount; i++) {
				ChatGroup group = new ChatGroup();
				int gid = ByteUtils.readInt(buffer, len);
				len += 4;
				group.setGrounpId(gid);
				String gname = ByteUtils.readString(buffer, len, 32);
				len += 32;
				group.setMarkName(gname.trim());
				getFriendsRecv.chatGroups.add(group);
			}
		}
		return getFriendsRecv;
	}
	
	/**
	 * For result 1 the fields are watch id at 4, group at 8, master at 12, version at 16, and the
	 * member count at 20. Each member is a 4-byte user id, a 32-byte nickname, a URL length and
	 * the URL, giving 40 + URL length bytes.
	 */
	private static BasePackage parseGroupMembersWatch(ByteBuffer buffer, int tradeCode) {
		GetWatchGroupMembersRecv groupMembersRecv = new GetWatchGroupMembersRecv();
		groupMembersRecv.mTradeCode = tradeCode;
		groupMembersRecv.result = ByteUtils.readInt(buffer, 0);

		if (groupMembersRecv.result == 1) {
			groupMembersRecv.watchId = ByteUtils.readInt(buffer, 4);
			groupMembersRecv.groupid = ByteUtils.readInt(buffer, 8);
			groupMembersRecv.masterid = ByteUtils.readInt(buffer, 12);
			groupMembersRecv.newVersion = ByteUtils.readInt(buffer, 16);

			int len = 20;
			int memberCount = readLength(buffer, len);
			len += 4;
			for (int i = 0; i < memberCount; i++) {
				ChatFriend member = new ChatFriend();
				int userId = ByteUtils.readInt(buffer, len);
				len += 4;
				member.setUserId(userId);
				String nicName = ByteUtils.readString(buffer, len, 32).trim();
				len += 32;
				member.setNicName(nicName);
				int th_url_Len = readLength(buffer, len);
				len += 4;
				String th_url = ByteUtils.readString(buffer, len, th_url_Len);
				len += th_url_Len;
				member.setIconUrl(th_url);
				groupMembersRecv.chatFriends.add(member);
			}
		}
		return groupMembersRecv;
	}

	
	/**
	 * Same member layout as parseGroupMembersWatch without the watch id, so the group id is at 4
	 * and the member count at 16.
	 */
	private static BasePackage parseGroupMembers(ByteBuffer buffer, int tradeCode) {
		GetGroupMembersRecv groupMembersRecv = new GetGroupMembersRecv();
		groupMembersRecv.mTradeCode = tradeCode;
		groupMembersRecv.result = ByteUtils.readInt(buffer, 0);

		if (groupMembersRecv.result == 1) {
			groupMembersRecv.groupid = ByteUtils.readInt(buffer, 4);
			groupMembersRecv.masterid = ByteUtils.readInt(buffer, 8);
			groupMembersRecv.newVersion = ByteUtils.readInt(buffer, 12);

			int len = 16;
			int memberCount = readLength(buffer, len);
			len += 4;
			for (int i = 0; i < memberCount; i++) {
				ChatFriend member = new ChatFriend();
				int userId = ByteUtils.readInt(buffer, len);
				len += 4;
				member.setUserId(userId);
				String nicName = ByteUtils.readString(buffer, len, 32).trim();
				len += 32;
				member.setNicName(nicName);
				int th_url_Len = readLength(buffer, len);
				len += 4;
				String th_url = ByteUtils.readString(buffer, len, th_url_Len);
				len += th_url_Len;
				member.setIconUrl(th_url);
				groupMembersRecv.chatFriends.add(member);
			}
		}
		return groupMembersRecv;
	}

}
