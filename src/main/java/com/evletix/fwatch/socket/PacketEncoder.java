/*
 * Builds raw byte arrays for outgoing packets: a 16-byte common header, and a chat-message packet
 * with command 2003 whose body is text, a picture file or a voice file.
 */
package com.evletix.fwatch.socket;

import android.annotation.SuppressLint;

import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.talk.ChatMsg;
import com.evletix.fwatch.util.ByteUtils;
import com.evletix.fwatch.util.ImageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.ByteBuffer;

public final class PacketEncoder
{

	/**
	 * 编码通用头
	 * @param cmd
	 * @param length
	 * @return
	 */
	static byte[] buildHeader( int cmd, int length)
	{
		// Layout is a 4-byte magic string, 4-byte length, 4-byte command and 4-byte version
		// string, 16 bytes in all. ByteUtils.intToBytes must return exactly 4 bytes to fit.
		ByteBuffer b = ByteBuffer.allocate(4 + 4 + 4 + 4);
		b.put("ZPTT".getBytes());
		b.put(ByteUtils.intToBytes(length));
		b.put(ByteUtils.intToBytes(cmd));
		b.put("1.00".getBytes());
		return b.array();
	}

	
	/**
	 * 编码发送消息
	 * @param pkt
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
    static byte[] buildSendMessagePacket(WatchChatNetBaseStruct.SendMsgReq pkt)
	{
		byte [] data = null;
		byte [] picData = null;
		int dataLength = 0;
		if (pkt.msg.getMsgType() == ChatMsg.MSG_TYPE_PIC)
		{
	    	try
	    	{	    		
	    		String path = "file://" + pkt.msg.getData();
	    		picData = ImageUtils.downloadBytes(path);
	    	}
	    	catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
	    	catch (IOException e)
			{
				e.printStackTrace();
			}
	    	data = picData;
	    	dataLength = picData.length;
		}
		else if (pkt.msg.getMsgType() == ChatMsg.MSG_TYPE_VOICE)
		{
			File file = new File(pkt.msg.getData());
			try
			{
				InputStream stream = new FileInputStream(file);
				data = new byte[(int)file.length()];
				stream.read(data);
				dataLength = data.length;
				stream.close();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			data = pkt.msg.getData().getBytes();
			dataLength = data.length;
		}
		int cmd = 2003;
		// 54 = 16 header bytes + six 4-byte fields (24) + 14 bytes for the send date. A 5-byte
		// text therefore gives 59 bytes, and a header length of 51, which leaves out the magic and
		// the length field. The date must encode to exactly 14 bytes to fill the buffer.
		int packageLength = 54 + dataLength;
		int pkgLength = packageLength - (4+4);
		ByteBuffer b = ByteBuffer.allocate(packageLength);
		byte[] headBytes = buildHeader(cmd, pkgLength);
		int fromUserId = UserManager.getInstance().userId;
		int toUserId = pkt.msg.getUserId();
		int isGroup = 0;
		// A negative user id marks a group message: the group id goes into the target field and
		// isGroup becomes 1.
		if (toUserId < 0)
		{
			toUserId = pkt.msg.getGrounpId();
			isGroup = 1;
		}
		int msgId = pkt.msg.getMsgId();
		int msgType = pkt.msg.getMsgType();
		String msgSendDate = pkt.msg.getMsgSendDate();
		// Field order after the header: sender, message id, target, group flag, type, data length,
		// data, send date.
		b.put(headBytes);  //16 字节
		b.put(ByteUtils.intToBytes(fromUserId));
		b.put(ByteUtils.intToBytes(msgId));
		b.put(ByteUtils.intToBytes(toUserId));
		b.put(ByteUtils.intToBytes(isGroup));
		b.put(ByteUtils.intToBytes(msgType)); 
		b.put(ByteUtils.intToBytes(dataLength));
		b.put(data);	
		b.put(msgSendDate.getBytes());
		return b.array();
	}
}
