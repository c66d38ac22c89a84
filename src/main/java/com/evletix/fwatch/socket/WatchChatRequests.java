/*
 * Builds typed request packages for the chat server and hands them to the shared ChatSocketClient,
 * whose pipeline encodes them with MessageEncoder. Every method follows the same gate. It does
 * nothing and returns false when ChatSocketClient.instance is null, or, in every method except
 * addFriendConfirm, when the app is not in the foreground. String arguments are length-checked: a
 * null or empty one passes and leaves its field unassigned, while an over-long one makes the
 * method return false without sending. A true result only means the package was passed to
 * sendPackage.
 */
package com.evletix.fwatch.socket;

import android.text.TextUtils;

import com.evletix.fwatch.socket.WatchChatNetBaseStruct.AddAppPhoneFriendReq;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.AddFriendConfirm;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.ApplicantMessage;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.BasePackage;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.ControlWatchAddAppFriendReq;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.ControlWatchAddPhoneFriendReq;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.DelWatchFriendReq;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.GetPhoneFriendListReq;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.GetPhoneGroupMembersReq;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.GetWatchFriendListReq;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.SearchFriendReq;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.SendMsgReq;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.UpdateGroupNameReq;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.UpdateWatchFriendMarkNameReq;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.updatePhoneFriendMarknameReq;
import com.evletix.fwatch.talk.ChatMsg;
import com.evletix.fwatch.util.AppState;
import com.evletix.fwatch.util.PinyinUtils;

import java.util.ArrayList;

/**
 * Static methods only; each one fills a single request type from WatchChatNetBaseStruct and passes
 * it to ChatSocketClient.instance.sendPackage.
 */
public final class WatchChatRequests
{
    /**
     * 联系人心跳请求
     */
    public static boolean sendPing()
    {
        // A plain BasePackage is enough here, because the encoder's 2007 case reads the user id
        // from UserManager rather than from the package.
        boolean ret = false;
        if(ChatSocketClient.instance != null)
        {
            if(AppState.isInForeground())
            {
                BasePackage bp = new BasePackage();
                bp.mTradeCode = 2007;
                ChatSocketClient.instance.sendPackage(bp);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * 获取手机好友
     */
    public static boolean getPhoneFriendList(int appUserId, int version)
    {
        boolean ret = false;
        if(ChatSocketClient.instance != null)
        {
            if(AppState.isInForeground())
            {
                // Only the two ints are needed; the encoder frames them after the header as a
                // 24-byte packet.
                GetPhoneFriendListReq req = new GetPhoneFriendListReq();
                req.appUserId = appUserId;
                req.version = version;
                ChatSocketClient.instance.sendPackage(req);

                ret = true;
            }
        }
        return ret;
    }

    /**
     * 获取Watch好友
     */
    public static boolean getWatchFriendList(int appUserId, int wacthUserId, int version)
    {
        boolean ret = false;
        if(ChatSocketClient.instance != null)
        {
            if(AppState.isInForeground())
            {
                // The encoder writes these three ints in this order: app user id, watch id,
                // version.
                GetWatchFriendListReq req = new GetWatchFriendListReq();
                req.appUserId = appUserId;
                req.wacthUserId = wacthUserId;
                req.version = version;
                ChatSocketClient.instance.sendPackage(req);
                ret = true;
            }
        }
        return ret;
    }

    /**修改Watch好友名称
    */
    public static boolean updateWatchFriendMarkName(int appUserId, int wacthUserId, int friendUserId, String markname)
    {
        boolean ret = false;
        if(ChatSocketClient.instance != null)
        {
            if(AppState.isInForeground())
            {
                UpdateWatchFriendMarkNameReq req = new UpdateWatchFriendMarkNameReq();
                req.appUserId = appUserId;
                req.wacthUserId = wacthUserId;
                req.friendUserId = friendUserId;
                // A null or empty name is accepted and leaves markname unassigned. A name longer
                // than 32 chars returns false; the encoder reserves a 32-byte slot for it.
                if(TextUtils.isEmpty(markname) || markname.length() <= 32)
                {
                    if(!TextUtils.isEmpty(markname))
                    {
                        req.markname = markname;
                    }
                    // The pinyin initials are derived here from the mark name, even when it is
                    // empty. The encoder sends them as a length-prefixed tail, and sizes the
                    // packet from their length.
                    req.pinyin = PinyinUtils.getPinyinInitial(markname);

                    ChatSocketClient.instance.sendPackage(req);

                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * controlWatchAddAppFriend
     */
    public static boolean controlWatchAddAppFriend(int appUserId, int wacthUserId, int friendUserId, String phoneNum, String markname, String verifyMsg, String watchPinYin, String friendPinYin)
    {
        boolean ret = false;
        if(ChatSocketClient.instance != null)
        {
            if(AppState.isInForeground())
            {
                ControlWatchAddAppFriendReq req = new ControlWatchAddAppFriendReq();
                req.appUserId = appUserId;
                req.wacthUserId = wacthUserId;
                req.friendUserId = friendUserId;

                // The checks nest in the order phone (16), mark name (32), verify message (64).
                // The first one that is too long ends the call with false, even if earlier fields
                // were already set on this discarded request.
                if(TextUtils.isEmpty(phoneNum) || phoneNum.length() <= 16)
                {
                    if(!TextUtils.isEmpty(phoneNum))
                    {
                        req.phoneNum = phoneNum;
                    }
                    if(TextUtils.isEmpty(markname) || markname.length() <= 32)
                    {
                        if(!TextUtils.isEmpty(markname))
                        {
                            req.markname = markname;
                        }
                        if(TextUtils.isEmpty(verifyMsg) || verifyMsg.length() <= 64)
                        {
                            if(!TextUtils.isEmpty(verifyMsg))
                            {
                                req.verifyMsg = verifyMsg;
                            }
                            // The pinyin strings are passed through unchecked; the encoder adds
                            // their lengths to the packet size and writes each one behind a length
                            // prefix.
                            req.watchPinYin = watchPinYin;
                            req.friendPinYin = friendPinYin;
                            ChatSocketClient.instance.sendPackage(req);
                            ret = true;
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * updatePhoneFriendMarkname
     */
    public static boolean updatePhoneFriendMarkname(int appUserId, int friendId, String markName)
    {
        boolean ret = false;
        if(ChatSocketClient.instance != null)
        {
            if(AppState.isInForeground())
            {
                updatePhoneFriendMarknameReq req = new updatePhoneFriendMarknameReq();
                req.appUserId = appUserId;
                req.friendId = friendId;

                // Same 32-char limit as the other mark-name setters; a null or empty name sends
                // with markName unassigned.
                if(TextUtils.isEmpty(markName) || markName.length() <= 32)
                {
                    if(!TextUtils.isEmpty(markName))
                    {
                        req.markName = markName;
                    }
                    ChatSocketClient.instance.sendPackage(req);
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * 把一个手机用户添加为APP好友
     * @param appUserId  发起请求人id
     * @param friendId APP ID
     * @param verifyMsg 验证消息
     */
    public static boolean addAppPhoneFriend(int appUserId, int friendId, String verifyMsg, String appPinYin, String friendPinYin)
    {
        boolean ret = false;
        if(ChatSocketClient.instance != null)
        {
            if(AppState.isInForeground())
            {
                AddAppPhoneFriendReq req = new AddAppPhoneFriendReq();
                req.appUserId = appUserId;
                req.friendId = friendId;
                // markName is a local empty string, so its check always passes and req.markname is
                // never assigned here. Only a verifyMsg longer than 64 chars can reject the call.
                String markName = "";
                if(TextUtils.isEmpty(markName) || markName.length() <= 32)
                {
                    if(TextUtils.isEmpty(verifyMsg) || verifyMsg.length() <= 64)
                    {
                        if(!TextUtils.isEmpty(markName))
                        {
                            req.markname = markName;
                        }
                        if(!TextUtils.isEmpty(verifyMsg))
                        {
                            req.verifyMsg = verifyMsg;
                        }
                        req.appPinYin = appPinYin;
                        req.friendPinYin = friendPinYin;
                        ChatSocketClient.instance.sendPackage(req);
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * 把手机用户添加为手表好友
     */
    public static boolean controlWatchAddPhoneFriend(int appUserId, int wacthUserId, ArrayList<ApplicantMessage> applicants)
    {
        boolean ret = false;
        if(ChatSocketClient.instance != null)
        {
            if(AppState.isInForeground())
            {
                ControlWatchAddPhoneFriendReq req = new ControlWatchAddPhoneFriendReq();
                req.appUserId = appUserId;
                req.wacthUserId = wacthUserId;
                // The applicants are copied into the request's own list. An empty list still
                // sends, and the encoder writes a count of 0 with no records.
                req.applicants.addAll(applicants);
                ChatSocketClient.instance.sendPackage(req);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Wraps a ChatMsg in a SendMsgReq; the encoder delegates its framing to
     * PacketEncoder.buildSendMessagePacket.
     */
    public static boolean sendMsg(ChatMsg msg)
    {
        boolean ret = false;
        if(ChatSocketClient.instance != null)
        {
            if(AppState.isInForeground())
            {
                // A null message returns false without touching the socket.
                if(null != msg)
                {
                    SendMsgReq req = new SendMsgReq();
                    req.msg = msg;
                    ChatSocketClient.instance.sendPackage(req);
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * 获取APP用户群组成员信息
     */
    public static boolean getPhoneGroupMembers(int appUserId, int groupId, int version)
    {
        boolean ret = false;
        if(ChatSocketClient.instance != null)
        {
            if(AppState.isInForeground())
            {
                GetPhoneGroupMembersReq req = new GetPhoneGroupMembersReq();
                req.appUserId = appUserId;
                req.groupId = groupId;
                req.version = version;
                ChatSocketClient.instance.sendPackage(req);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Sends a DelWatchFriendReq, which the encoder lays out as app user id, 16-byte phone slot,
     * watch id and friend id.
     */
    public static boolean delWatchFriend(int appUserId, int wacthUserId, int friendUserId, String phonenum)
    {
        boolean ret = false;
        if(ChatSocketClient.instance != null)
        {
            if(AppState.isInForeground())
            {
                DelWatchFriendReq req = new DelWatchFriendReq();
                req.appUserId = appUserId;
                req.wacthUserId = wacthUserId;
                req.friendUserId = friendUserId;
                // Phone numbers longer than 16 chars are rejected; a null or empty one sends with
                // phonenum unassigned.
                if(TextUtils.isEmpty(phonenum) || phonenum.length() <= 16)
                {
                    if(!TextUtils.isEmpty(phonenum))
                    {
                        req.phonenum = phonenum;
                    }

                    ChatSocketClient.instance.sendPackage(req);

                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Sends a SearchFriendReq; the encoder writes the two ids followed by a 16-byte phone slot.
     */
    public static boolean searchFriend(int userid, int friendid, String phone)
    {
        boolean ret = false;
        if(ChatSocketClient.instance != null)
        {
            if(AppState.isInForeground())
            {
                SearchFriendReq req = new SearchFriendReq();
                req.userid = userid;
                req.friendid = friendid;
                // A phone longer than 32 chars returns false; a null or empty one sends with phone
                // unassigned.
                if(TextUtils.isEmpty(phone) || phone.length() <= 32)
                {
                    if(!TextUtils.isEmpty(phone))
                    {
                        req.phone = phone;
                    }

                    ChatSocketClient.instance.sendPackage(req);

                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * 好友通过确认接口
     * @param result 为添加是否成功
     */
    public static boolean addFriendConfirm(final int userid, final int msgid, final int result)
    {
        boolean ret = false;
        // This method has no foreground check, so a confirmation is sent whenever a client
        // instance exists, even in the background.
        if(ChatSocketClient.instance != null)
        {
            AddFriendConfirm req = new AddFriendConfirm();
            req.userid = userid;
            req.msgid = msgid;
            req.result = result;
            ChatSocketClient.instance.sendPackage(req);
            ret = true;
        }
        return ret;
    }

    /**
     * 修改群组名称
     */
    public static boolean updateGroupName(int appUserId, int groupid, String groupName)
    {
        boolean ret = false;
        if(ChatSocketClient.instance != null)
        {
            if(AppState.isInForeground())
            {
                UpdateGroupNameReq req = new UpdateGroupNameReq();
                req.appUserId = appUserId;
                req.groupid = groupid;
                // Group names longer than 32 chars are rejected. The encoder places the name in a
                // 32-byte slot between the user id and the group id.
                if(TextUtils.isEmpty(groupName) || groupName.length() <= 32)
                {
                    if(!TextUtils.isEmpty(groupName))
                    {
                        req.groupName = groupName;
                    }
                    ChatSocketClient.instance.sendPackage(req);

                    ret = true;
                }
            }
        }
        return ret;
    }
}
