/*
 * Turns outgoing chat request objects into the binary frames written to the Netty channel. encode
 * reads the trade code of each BasePackage and switches on it. Each case sizes a ByteBuffer,
 * writes the header from PacketEncoder.buildHeader, writes the body fields in a fixed wire order,
 * then copies the backing array into the outbound ByteBuf. The sizes budget 16 bytes for the
 * header, and the length handed to buildHeader is always the total less 8. Codes 2007, 2000, 2001
 * and 2042 take the user id (and token) from the UserManager singleton; every other case casts the
 * package to the request type for its code and reads that type's fields.
 */
package com.evletix.fwatch.socket;

import android.util.Log;

import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.AddAppPhoneFriendReq;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.AddFriendConfirm;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.AddFriendToGroupReq;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.ApplicantMessage;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.BasePackage;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.ControlWatchAddAppFriendReq;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.ControlWatchAddPhoneFriendReq;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.CreateGroupReq;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.DelGroupMemberReq;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.DelPhoneFriendReq;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.DelWatchFriendReq;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.GetPhoneFriendListReq;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.GetPhoneGroupMembersReq;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.GetWatchFriendListReq;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.GetWatchGroupMembersReq;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.QuitGroupReq;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.SearchFriendReq;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.SendMsgReq;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.UpdateGroupNameReq;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.UpdateWatchFriendMarkNameReq;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.updatePhoneFriendMarknameReq;
import com.evletix.fwatch.util.ByteUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.nio.ByteBuffer;

/**
 * Netty outbound encoder declared for Object so that it sees every message written to the
 * pipeline. Anything that is not a BasePackage is only logged, and no bytes are produced for it.
 */
public final class MessageEncoder extends MessageToByteEncoder<Object>
{
    @Override
    protected final void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out)
    {
        if(msg instanceof BasePackage)
        {
            BasePackage bp = (BasePackage) msg;
            // The trade code alone chooses the layout and the cast below it. A package whose
            // runtime class does not match its code fails at that cast with a ClassCastException.
            int msgtype = bp.mTradeCode;
            // Stays null for any trade code without a case, so an unknown code writes nothing to
            // out.
            byte[] buf = null;
            switch(msgtype)
            {
                case 2007:
                {
                    // 20 bytes is the 16-byte header plus a 4-byte user id, and the header length
                    // 12 is that total minus 8. Only mTradeCode is read from the package itself.
                    ByteBuffer bb = ByteBuffer.allocate(20);

                    byte[] header = PacketEncoder.buildHeader(2007, 12);
                    int userid = UserManager.getInstance().userId;

                    bb.put(header);
                    bb.put(ByteUtils.intToBytes(userid));

                    buf = bb.array();
                    break;
                }

                case 2000:
                {
                    // Same 20-byte layout as 2007, differing only in the trade code written into
                    // the header.
                    ByteBuffer bb = ByteBuffer.allocate(20);

                    byte[] header = PacketEncoder.buildHeader(2000, 12);
                    int userid = UserManager.getInstance().userId;

                    bb.put(header);
                    bb.put(ByteUtils.intToBytes(userid));

                    buf = bb.array();

                    break;
                }

                case 2001:
                {
                    // Adds the session token in a fixed 32-byte slot after the user id: 16 + 4 +
                    // 32 = 52 bytes, so the header length is 44.
                    ByteBuffer bb = ByteBuffer.allocate(20 + 32);

                    byte[] header = PacketEncoder.buildHeader(2001, 12 + 32);
                    int userid = UserManager.getInstance().userId;

                    bb.put(header);
                    bb.put(ByteUtils.intToBytes(userid));
                    ByteUtils.writeFixedString(bb, UserManager.getInstance().token, 32);
                    buf = bb.array();

                    break;
                }

                case 2042:
                {
                    // Same layout as 2001 (header, user id, 32-byte token) under its own trade
                    // code.
                    ByteBuffer bb = ByteBuffer.allocate(20 + 32);

                    byte[] header = PacketEncoder.buildHeader(2042, 12 + 32);
                    int userid = UserManager.getInstance().userId;

                    bb.put(header);
                    bb.put(ByteUtils.intToBytes(userid));
                    ByteUtils.writeFixedString(bb, UserManager.getInstance().token, 32);
                    buf = bb.array();

                    break;
                }

                case 2013:
                {
                    GetPhoneFriendListReq req = (GetPhoneFriendListReq) bp;

                    // 16-byte header plus app user id and version gives 24 bytes, and a header
                    // length of 16.
                    ByteBuffer bb = ByteBuffer.allocate(16 + 8);

                    bb.put(PacketEncoder.buildHeader(req.mTradeCode, 16));
                    bb.put(ByteUtils.intToBytes(req.appUserId));
                    bb.put(ByteUtils.intToBytes(req.version));

                    buf = bb.array();

                    break;
                }
                case 2009:
                {
                    GetWatchFriendListReq req = (GetWatchFriendListReq) bp;

                    // Three ints follow the header (app user id, watch id, version), giving 28
                    // bytes and a header length of 20.
                    ByteBuffer bb = ByteBuffer.allocate(20 + 8);

                    bb.put(PacketEncoder.buildHeader(req.mTradeCode, 20));
                    bb.put(ByteUtils.intToBytes(req.appUserId));
                    bb.put(ByteUtils.intToBytes(req.wacthUserId));
                    bb.put(ByteUtils.intToBytes(req.version));

                    buf = bb.array();

                    break;
                }
                case 2034:
                {
                    UpdateWatchFriendMarkNameReq req = (UpdateWatchFriendMarkNameReq) bp;
                    // The fixed part is 64 bytes: 16 header, four ints and a 32-byte mark name;
                    // the pinyin bytes are added on top. For example, pinyin "abc" gives 67 bytes
                    // and a header length of 59.
                    int bytes = 64 + req.pinyin.length();

                    ByteBuffer bb = ByteBuffer.allocate(bytes);
                    byte[] header = PacketEncoder.buildHeader(req.mTradeCode, bytes - 8);
                    int userid = req.appUserId;
                    int watchid = req.wacthUserId;
                    int friendid = req.friendUserId;

                    // The wire order differs from the order the fields are read above: user id,
                    // friend id, mark name, watch id, then the length-prefixed pinyin.
                    bb.put(header);
                    bb.put(ByteUtils.intToBytes(userid));
                    bb.put(ByteUtils.intToBytes(friendid));
                    ByteUtils.writeFixedString(bb, req.markname, 32);
                    bb.put(ByteUtils.intToBytes(watchid));
                    // The pinyin goes out as a 4-byte length followed by its bytes, so the
                    // receiver can read a variable-length tail after the fixed fields.
                    bb.put(ByteUtils.intToBytes(req.pinyin.length()));
                    bb.put(req.pinyin.getBytes());

                    buf = bb.array();
                    break;
                }

                case 2015:
                {
                    ControlWatchAddAppFriendReq req = (ControlWatchAddAppFriendReq) bp;

                    // 148 is the 16-byte header, three ids, 16-byte phone, 32-byte mark name,
                    // 64-byte verify message and two 4-byte length prefixes. Both pinyin lengths
                    // are added on top for the two variable tails written last.
                    int bytes = 148 + req.watchPinYin.length() + req.friendPinYin.length();

                    ByteBuffer bb = ByteBuffer.allocate(bytes);
                    byte[] header = PacketEncoder.buildHeader(req.mTradeCode, bytes - 8);
                    int userid = req.appUserId;
                    int watchid = req.wacthUserId;
                    int friendid = req.friendUserId;

                    // Fields are written in declaration order of the budget above; the watch
                    // pinyin tail precedes the friend pinyin tail, each with its own length
                    // prefix.
                    bb.put(header);
                    bb.put(ByteUtils.intToBytes(userid));
                    bb.put(ByteUtils.intToBytes(watchid));
                    bb.put(ByteUtils.intToBytes(friendid));
                    ByteUtils.writeFixedString(bb, req.phoneNum, 16);
                    ByteUtils.writeFixedString(bb, req.markname, 32);
                    ByteUtils.writeFixedString(bb, req.verifyMsg, 64);
                    bb.put(ByteUtils.intToBytes(req.watchPinYin.length()));
                    bb.put(req.watchPinYin.getBytes());
                    bb.put(ByteUtils.intToBytes(req.friendPinYin.length()));
                    bb.put(req.friendPinYin.getBytes());
                    buf = bb.array();

                    break;
                }
                case 2046:
                {
                    updatePhoneFriendMarknameReq req = (updatePhoneFriendMarknameReq) bp;
                    // 56 bytes is the 16-byte header, friend id, 32-byte mark name and user id, so
                    // the header length is 48.
                    ByteBuffer bb = ByteBuffer.allocate(8 + 8 + 32 + 8);

                    byte[] header = PacketEncoder.buildHeader(req.mTradeCode, 8 + 32 + 8);
                    int userid = req.appUserId;
                    int friendid = req.friendId;

                    bb.put(header);
                    // The friend id is written before the user id here, unlike most other
                    // requests, which lead with the user id.
                    bb.put(ByteUtils.intToBytes(friendid));
                    ByteUtils.writeFixedString(bb, req.markName, 32);
                    bb.put(ByteUtils.intToBytes(userid));

                    buf = bb.array();

                    break;
                }
                case 2043:
                {
                    DelPhoneFriendReq req = (DelPhoneFriendReq) bp;
                    // The 16-byte header plus two ids gives 24 bytes and a header length of 16.
                    ByteBuffer bb = ByteBuffer.allocate(24);

                    bb.put(PacketEncoder.buildHeader(req.mTradeCode, 16));
                    bb.put(ByteUtils.intToBytes(req.appUserId));
                    bb.put(ByteUtils.intToBytes(req.friendUserId));
                    buf = bb.array();

                    break;
                }
                case 2040:
                {
                    AddAppPhoneFriendReq req = (AddAppPhoneFriendReq) bp;
                    // 128 is the 16-byte header, two ids, 32-byte mark name, 64-byte verify
                    // message and two 4-byte length prefixes, plus the lengths of both pinyin
                    // strings.
                    int bytes = 128 + req.appPinYin.length() + req.friendPinYin.length();
                    ByteBuffer bb = ByteBuffer.allocate(bytes);

                    bb.put(PacketEncoder.buildHeader(req.mTradeCode, bytes - 8));
                    bb.put(ByteUtils.intToBytes(req.appUserId));
                    bb.put(ByteUtils.intToBytes(req.friendId));
                    ByteUtils.writeFixedString(bb, req.markname, 32);
                    ByteUtils.writeFixedString(bb, req.verifyMsg, 64);
                    bb.put(ByteUtils.intToBytes(req.appPinYin.length()));
                    bb.put(req.appPinYin.getBytes());
                    bb.put(ByteUtils.intToBytes(req.friendPinYin.length()));
                    bb.put(req.friendPinYin.getBytes());
                    buf = bb.array();
                    break;
                }
                case 2031:
                {
                    ControlWatchAddPhoneFriendReq req = (ControlWatchAddPhoneFriendReq) bp;
                    // 28 covers the header, user id, watch id and applicant count. Each applicant
                    // adds 52 bytes (16 phone, 32 name, 4 length prefix) plus its pinyin length.
                    // Two applicants with pinyin "zs" and "lisi" give 28 + 104 + 6 = 138 bytes and
                    // a header length of 130; an empty list yields a 28-byte packet.
                    int totalbytes = 28;
                    totalbytes += req.applicants.size() * 52;
                    for(final ApplicantMessage am : req.applicants)
                    {
                        totalbytes += am.pinyin.length();
                    }

                    ByteBuffer bb = ByteBuffer.allocate(totalbytes);
                    byte[] header = PacketEncoder.buildHeader(req.mTradeCode, totalbytes - 8);
                    int userid = req.appUserId;
                    int watchid = req.wacthUserId;
                    bb.put(header);
                    bb.put(ByteUtils.intToBytes(userid));
                    bb.put(ByteUtils.intToBytes(watchid));
                    // The applicant count precedes the records so the receiver knows how many to
                    // read. Records must be written in the same order the sizing loop summed them.
                    bb.put(ByteUtils.intToBytes(req.applicants.size()));
                    for(final ApplicantMessage am : req.applicants)
                    {
                        ByteUtils.writeFixedString(bb, am.phoneNum, 16);
                        ByteUtils.writeFixedString(bb, am.phonename, 32);
                        bb.put(ByteUtils.intToBytes(am.pinyin.length()));
                        bb.put(am.pinyin.getBytes());

                    }
                    buf = bb.array();

                    break;
                }
                case 2003:
                {
                    // Message packets are framed by their own builder in PacketEncoder, and the
                    // array it returns is written unchanged.
                    buf = PacketEncoder.buildSendMessagePacket((SendMsgReq) bp);
                    break;
                }
                case 2038:
                {
                    GetPhoneGroupMembersReq req = (GetPhoneGroupMembersReq) bp;
                    // The 16-byte header plus app user id, group id and version gives 28 bytes.
                    ByteBuffer bb = ByteBuffer.allocate(28);

                    bb.put(PacketEncoder.buildHeader(req.mTradeCode, 20));
                    bb.put(ByteUtils.intToBytes(req.appUserId));
                    bb.put(ByteUtils.intToBytes(req.groupId));
                    bb.put(ByteUtils.intToBytes(req.version));

                    buf = bb.array();

                    break;
                }
                case 2036:
                {
                    GetWatchGroupMembersReq req = (GetWatchGroupMembersReq) bp;
                    // The 16-byte header plus four ints gives 32 bytes and a header length of 24.
                    ByteBuffer bb = ByteBuffer.allocate(32);

                    bb.put(PacketEncoder.buildHeader(req.mTradeCode, 24));
                    bb.put(ByteUtils.intToBytes(req.appuserid));
                    bb.put(ByteUtils.intToBytes(req.friendUserId));
                    bb.put(ByteUtils.intToBytes(req.groupid));
                    bb.put(ByteUtils.intToBytes(req.groupVersion));

                    buf = bb.array();

                    break;
                }
                case 2019:
                {
                    DelWatchFriendReq req = (DelWatchFriendReq) bp;
                    // 44 is the 16-byte header, user id, 16-byte phone slot, watch id and friend
                    // id.
                    int totalbytes = 44;
                    ByteBuffer bb = ByteBuffer.allocate(totalbytes);

                    bb.put(PacketEncoder.buildHeader(req.mTradeCode, totalbytes - 8));
                    bb.put(ByteUtils.intToBytes(req.appUserId));
                    ByteUtils.writeFixedString(bb, req.phonenum, 16);
                    bb.put(ByteUtils.intToBytes(req.wacthUserId));
                    bb.put(ByteUtils.intToBytes(req.friendUserId));

                    buf = bb.array();

                    break;
                }
                case 2049:
                {
                    SearchFriendReq req = (SearchFriendReq) bp;
                    // 40 is the 16-byte header, two ids and a 16-byte phone slot.
                    int totalbytes = 40;
                    ByteBuffer bb = ByteBuffer.allocate(totalbytes);

                    bb.put(PacketEncoder.buildHeader(req.mTradeCode, totalbytes - 8));
                    bb.put(ByteUtils.intToBytes(req.userid));
                    bb.put(ByteUtils.intToBytes(req.friendid));
                    ByteUtils.writeFixedString(bb, req.phone, 16);
                    buf = bb.array();

                    break;
                }

                case 2018:
                {
                    AddFriendConfirm req = (AddFriendConfirm) bp;
                    // The 16-byte header plus user id, message id and result gives 28 bytes.
                    ByteBuffer bb = ByteBuffer.allocate(28);

                    bb.put(PacketEncoder.buildHeader(req.mTradeCode, 20));
                    bb.put(ByteUtils.intToBytes(req.userid));
                    bb.put(ByteUtils.intToBytes(req.msgid));
                    bb.put(ByteUtils.intToBytes(req.result));
                    buf = bb.array();
                    break;
                }

                case 2027:
                {
                    UpdateGroupNameReq req = (UpdateGroupNameReq) bp;
                    // 56 is the 16-byte header, user id, 32-byte group name and group id, so the
                    // header length is 48.
                    ByteBuffer bb = ByteBuffer.allocate(56);

                    bb.put(PacketEncoder.buildHeader(req.mTradeCode, 48));
                    bb.put(ByteUtils.intToBytes(req.appUserId));
                    ByteUtils.writeFixedString(bb, req.groupName, 32);
                    bb.put(ByteUtils.intToBytes(req.groupid));
                    buf = bb.array();
                    break;
                }

                case 2029:
                {
                    QuitGroupReq req = (QuitGroupReq) bp;
                    // 28 is the 16-byte header plus app user id, group id and the id of the user
                    // quitting.
                    int totalbytes = 28;
                    ByteBuffer bb = ByteBuffer.allocate(totalbytes);

                    bb.put(PacketEncoder.buildHeader(req.mTradeCode, totalbytes - 8));
                    bb.put(ByteUtils.intToBytes(req.appUserId));
                    bb.put(ByteUtils.intToBytes(req.groupId));
                    bb.put(ByteUtils.intToBytes(req.quitUserId));
                    buf = bb.array();
                    break;
                }

                case 2021:
                {
                    CreateGroupReq req = (CreateGroupReq) bp;
                    // 52 is the 16-byte header, user id and 32-byte group name, so the header
                    // length is 44.
                    ByteBuffer bb = ByteBuffer.allocate(52);

                    bb.put(PacketEncoder.buildHeader(req.mTradeCode, 44));
                    bb.put(ByteUtils.intToBytes(req.appUserId));
                    ByteUtils.writeFixedString(bb, req.groupName, 32);
                    buf = bb.array();
                    break;
                }
                case 2025:
                {
                    DelGroupMemberReq req = (DelGroupMemberReq) bp;
                    int totalbytes = 28;
                    // Same 28-byte layout as 2023 (user id, friend id, group id), differing only
                    // in trade code.
                    ByteBuffer bb = ByteBuffer.allocate(totalbytes);

                    bb.put(PacketEncoder.buildHeader(req.mTradeCode, totalbytes - 8));
                    bb.put(ByteUtils.intToBytes(req.appUserId));
                    bb.put(ByteUtils.intToBytes(req.friendUserId));
                    bb.put(ByteUtils.intToBytes(req.groupId));
                    buf = bb.array();
                    break;
                }
                case 2023:
                {
                    AddFriendToGroupReq req = (AddFriendToGroupReq) bp;
                    int totalbytes = 28;
                    // 28 is the 16-byte header plus user id, friend id and group id.
                    ByteBuffer bb = ByteBuffer.allocate(totalbytes);

                    bb.put(PacketEncoder.buildHeader(req.mTradeCode, totalbytes - 8));
                    bb.put(ByteUtils.intToBytes(req.appUserId));
                    bb.put(ByteUtils.intToBytes(req.friendUserId));
                    bb.put(ByteUtils.intToBytes(req.groupId));
                    buf = bb.array();
                    break;
                }
            }
            // Only a case that built a frame reaches this write; a null buf means the code had no
            // case, and nothing is emitted.
            if(buf != null)
                out.writeBytes(buf);
        }
        else
        {
            Log.i("MessageEncoder", "类型不对");
        }
    }
}
