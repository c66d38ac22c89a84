/*
 * Reassembles length-prefixed frames from a TCP byte stream and passes each complete frame to
 * PacketDecoder.parsePacket instead of returning it, so decode yields null. Bytes are accumulated
 * across calls in buffer. Once the 16-byte header is read, the frame's total size (its length
 * field plus 8) is kept in expectedLength. A header that fails to parse, or that gives a size
 * under 16, discards all pending data. Because buffer and expectedLength persist between calls,
 * each instance must serve a single channel.
 */
package com.evletix.fwatch.socket;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.serialization.ClassResolver;
import io.netty.handler.codec.serialization.ObjectDecoder;

import java.nio.ByteBuffer;

public final class FrameDecoder extends ObjectDecoder {
	private final int HEADER_LENGTH = 16;
	/**
	 * Pending unparsed bytes, allocated to exact size so that capacity equals data length; null
	 * when nothing is pending.
	 */
	private ByteBuffer buffer = null;
	/**
	 * Total size of the frame being assembled; 0 means its header has not been read yet.
	 */
	private int expectedLength = 0;
	
	
	public FrameDecoder(ClassResolver classResolver) {
		super(classResolver);
	}

	/**
	 * Rejects frames shorter than the header: a length field of 4 gives 12 and fails, while 8
	 * gives exactly 16 and passes.
	 */
	private boolean isValidLength(PacketDecoder.PacketHeader header) {
		int total = header.length + 4 + 4;
		return total >= HEADER_LENGTH;
	}

	
	@Override
	protected final Object decode(ChannelHandlerContext ctx, ByteBuf in) {
		Object result = null;
		
		if (in.capacity() == 0) {
			return result;
		}		
		
		int bufferCapacity = 0;
		if (buffer != null) {
			bufferCapacity = buffer.capacity();
		}
		
		// Appends the unread bytes of in to the pending ones, e.g. 10 pending plus 20 new gives a
		// 30-byte buffer; in is then cleared or marked read.
		ByteBuffer byteBuffer = ByteBuffer.allocate(bufferCapacity + in.writerIndex() - in.readerIndex());
		if (buffer != null) {
			byteBuffer.put(buffer.array());
		}
		byteBuffer.put(in.nioBuffer(in.readerIndex(), in.writerIndex()-in.readerIndex()));
		buffer = byteBuffer;
		
		// 不够包头长度，则等待下次接收数据
		if (buffer.capacity() <= HEADER_LENGTH) {
			if (buffer.capacity() == HEADER_LENGTH && expectedLength == 0) {
				PacketDecoder.PacketHeader header = PacketDecoder.parseHeader(buffer);
				if (header == null || !isValidLength(header)) {
					// 丢弃数据包
					in.clear();
					buffer = null;
					expectedLength = 0;
					return result;
				} else {
					// A length field of 8 gives a header-only frame of 16 bytes, which is already
					// complete and is parsed at once.
					expectedLength = header.length + 4 + 4;
					if (expectedLength == HEADER_LENGTH) {
						PacketDecoder.parsePacket(buffer);
						buffer = null;
						expectedLength = 0;
						in.clear();
						return result;
					}
				}
			}
		} else if (expectedLength == 0) {
			PacketDecoder.PacketHeader header = PacketDecoder.parseHeader(buffer);
			if (header == null || !isValidLength(header)) {
				// 丢弃数据包
				in.clear();
				buffer = null;
				expectedLength = 0;
				return result;
			} else {
				expectedLength = header.length + 4 + 4;
			}
		}
		// Still 0 only when fewer than 16 bytes are pending; keep them and mark in as read.
		if (expectedLength <= 0) {
			in.readerIndex(in.writerIndex());
			return result;
		}
		
		// More than one frame is pending: parse the first, then walk the tail, e.g. expectedLength
		// 24 with 40 bytes leaves 16.
		if (buffer.capacity() > expectedLength) {
			PacketDecoder.parsePacket(buffer);
			int left = buffer.capacity() - expectedLength;
			ByteBuffer leftBuffer = ByteBuffer.allocate(left);
			if (left > 0) {
				in.readerIndex();
				leftBuffer.put(buffer.array(), expectedLength, buffer.capacity() - expectedLength);
				in.readerIndex(in.writerIndex());
				while (leftBuffer.capacity() >= HEADER_LENGTH) {
					PacketDecoder.PacketHeader header = PacketDecoder.parseHeader(leftBuffer);
					if (header != null && isValidLength(header)) {
						if (leftBuffer.capacity() == HEADER_LENGTH && header.tradeCode == 0x0805) {
							PacketDecoder.parsePacket(leftBuffer);
							expectedLength = 0;
							leftBuffer = null;
							break;
						}
						// The tail holds only part of a frame: stop and keep it with
						// expectedLength 0, so its header is read again on the next call.
						if (header.length + 4 + 4 > leftBuffer.capacity()) {
							expectedLength = 0;
							break;
						} else {
							PacketDecoder.parsePacket(leftBuffer);
							expectedLength = 0;
							// Example: a 40-byte tail holding a 24-byte frame leaves 16 bytes,
							// copied into a new buffer for the next pass.
							int nowLeftSize = leftBuffer.capacity() - (header.length + 4 + 4);
							if (nowLeftSize == 0) {
								leftBuffer = null;
								break;
							} else {
								ByteBuffer nowLeftBuffer = ByteBuffer.allocate(nowLeftSize);
								nowLeftBuffer.put(leftBuffer.array(), header.length + 4 + 4, leftBuffer.capacity() - (header.length + 4 + 4));
								leftBuffer = nowLeftBuffer;
							}
						}
					} else {
						// 丢弃数据包
						in.clear();
						buffer = null;
						expectedLength = 0;
						return result;
					}
				}
				buffer = leftBuffer;
			}
			expectedLength = 0;
		} else if (buffer.capacity() == expectedLength) {
			PacketDecoder.parsePacket(buffer);
			buffer = null;
			expectedLength = 0;
			in.clear();
		} else {
			// The frame is still incomplete: keep buffer and wait for more bytes.
			in.readerIndex(in.writerIndex());
		}
		
		return result;
	}
}
