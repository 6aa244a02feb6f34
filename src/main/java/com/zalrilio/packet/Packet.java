/*
 * Builds and parses framed messages in one byte array: a flags byte, a big-endian length of two or
 * four bytes, an optional type byte, a message-id length byte plus id bytes, a CRC byte, then the
 * payload. Writers construct with the flag booleans, append payload with the write methods, then
 * call finalizeMessage to fill in CRC, flags and length before taking toByteArray. Readers
 * construct with sizes only and call parse, which takes the layout from the first byte and reports
 * whether a whole message is present. Both paths share payloadOffset, size and declaredLength, and
 * reset rewinds size to the header end.
 */
package com.zalrilio.packet;

import java.nio.charset.Charset;
import java.util.UUID;

public class Packet {
	private int defaultSize;
	private int growSize;
	private int maxReuseSize;
	
	/**
	 * Bit 0x01 means extended length, 0x02 timestamped, 0x04 CRC, 0x08 type byte and 0x10 message
	 * id; parse rejects any of the upper three bits.
	 */
	private byte flags;
	private boolean crcEnabled, timestamped, headerEnabled, extendedLength, msgIdEnabled;
	// layout:
	// 1 byte flags
	// 2 bytes length (4 bytes if extended length)
	// 1 byte message type (optional)
	// 1 byte message id length followed by the message id bytes (optional)
	// 1 byte crc (optional)
		
	private int payloadOffset;
	/**
	 * Holds the whole frame including the header. size counts bytes from index 0, so it starts at
	 * payloadOffset, not at 0.
	 */
	private byte[] data;

	/**
	 * Stays -1 until finalizeMessage or parse sets it; while it is -1, getLength falls back to
	 * size.
	 */
	private int declaredLength = -1;
	private int size = 0;

	/**
	 * Leaves data null and every flag off; parse then supplies the array and derives the layout
	 * from its flags byte.
	 */
	public Packet(int defaultSize, int growSize, int maxReuseSize)
	{
		this.defaultSize = defaultSize;
		this.growSize = growSize;
		this.maxReuseSize = maxReuseSize;
	}

	// extended length uses 4 bytes for the length field instead of 2
	public Packet(boolean extendedLength, boolean timestamped, boolean crcEnabled, boolean headerEnabled, 
			int defaultSize, int growSize, int maxReuseSize) {
		this(extendedLength, timestamped, crcEnabled, headerEnabled, false, defaultSize, growSize, maxReuseSize);
	}
	
	public Packet(boolean extendedLength, boolean timestamped, boolean crcEnabled, boolean headerEnabled, boolean msgIdEnabled,
			int defaultSize, int growSize, int maxReuseSize) {
		this.extendedLength = extendedLength;
		this.timestamped = timestamped;
		this.crcEnabled = crcEnabled;
		this.headerEnabled = headerEnabled;
		this.msgIdEnabled = msgIdEnabled;

		this.flags = 0;
		if (extendedLength)
			flags |= 0x01;
		if (timestamped)
			flags |= 0x02;
		if (crcEnabled)
			flags |= 0x04;
		if (headerEnabled)
			flags |= 0x08;
		if (msgIdEnabled)
			flags |= 0x10;
		
		this.defaultSize = defaultSize;
		this.growSize = growSize;
		this.maxReuseSize = maxReuseSize;
		
		computePayloadOffset();
		
		reset();

		// A random UUID string is 36 ASCII bytes. With a type byte and no CRC the payload
		// therefore starts at 3+1+1+36 = 41, and the check below needs defaultSize above 41.
		if (msgIdEnabled) {
			String msgID = UUID.randomUUID().toString();
			try {
				this.setMessageId(msgID);
			} catch (PacketException e) {
				throw new IllegalStateException("Error in setMsgID:"+msgID);
			}
		}
		
		if (defaultSize <=  size)
			throw new IllegalStateException("Default size is too small! " + defaultSize);
	}
	
	private void computePayloadOffset() {
		// Counts the flags byte, two length bytes, then one byte per optional field. The
		// message-id length byte is counted here, but the id bytes are added by parse or
		// setMessageId; the timestamp flag adds nothing.
		payloadOffset = 1 + 1 + 1;	
		if (extendedLength)
			payloadOffset += 2;
		if (headerEnabled)
			payloadOffset += 1;
		if (msgIdEnabled) 
			payloadOffset += 1;
		if (crcEnabled)
			payloadOffset += 1;
	}
	public Packet writeBytes(byte[] buffer, int offset, int length) {
		if (length > getFreeSpace())
			ensureCapacity(size + length);
		System.arraycopy(buffer, offset, this.data, this.size, length);
		this.size += length;
		return this;
	}

	
	// CRC is the XOR of all payload bytes, stored in the byte before the payload
	public boolean verifyCrc() {
		if (!this.crcEnabled)
			return true;
		
		int length = getLength();
		// compute crc
		int crc = 0;
		// XORs the payload bytes from payloadOffset up to the declared length, the same loop as
		// finalizeMessage, and compares only the low eight bits.
		for (int i=payloadOffset; i<length; i++) {
			crc = crc ^ data[i];
		}
		
		byte crcb = data[this.payloadOffset - 1];
		return (crcb == (byte)crc);
	}

	/**
	 * Method to ensure buffer has enough space for the wanted read/write operation.
	 * If space is not enough a larger buffer will be allocated.
	 * @param capacity
	 */
	public void ensureCapacity(int capacity) {
		if (capacity <= data.length)
			return;
		byte[] newbuf = new byte[capacity];
		System.arraycopy(data, 0, newbuf, 0, data.length);
		data = newbuf;
	}

	/**
	 * Return payload value of the packet, as byte array
	 * @param out Selected buffer as return value
	 */
	public byte[] getPayload(byte[] out, int dstPos) {
		copyPayload(out, dstPos, getPayloadLength());
		return out;
	}
		
	/**
	 * Return payload value, length bytes as byte array
	 * @param length Number of bytes to be copied
	 */
	public byte[] copyPayload(byte[] out, int dstPos, int length) {
		System.arraycopy(data, payloadOffset, out, dstPos, length);
		return out;
	}

	/**
	 * Return message type of the packet
	 * 
	 * @return message type of the packet
	 */
	public byte getMsgId() throws PacketException {
		// Reads the byte right after the length field, at index 3 or 5.
		if (!headerEnabled)
			throw new PacketException("Message doesn't have header!");
		if (extendedLength)
			return this.data[5];
		else
			return this.data[3];
	}

	
	/**
	 * Return length of the message if it is already received, otherwise return current length
	 */
	public int getLength() {
		return declaredLength == -1 ? size : declaredLength;
	}
	

	/**
	 * Get free space in the buffer
	 */
	public int getFreeSpace() {
		return data.length - payloadOffset - size;
	}


	/**
	 * Return the payload length
	 * @return Payload length
	 */
	public int getPayloadLength() {
		return getLength() - payloadOffset;
	}
	
	public int getHeaderSize() { return payloadOffset; }
	public boolean isTimestamped() { return timestamped; }
	public boolean isExtendedLength() { return extendedLength; }
	public boolean isCrcEnabled() { return crcEnabled; }
	public boolean isHeaderEnabled() { return headerEnabled; }


	/**
	 * The finalized byte buffer can be directly transferred to IO. 
	 */
	public void finalizeMessage() {
		// Fixing declaredLength first makes getLength return the full frame size below. For
		// example, size 10 without extended length writes 0x00 into data[1] and 0x0A into data[2].
		this.declaredLength = size;
		
		// crc must be calculated before length is writen, 
		// because crc must compute over non-crc bytes!!
		if (crcEnabled) {
			// compute crc
			int crc = 0;
			for (int i=payloadOffset; i<size; i++) {
				crc = crc ^ this.data[i];
			}
			
			// insert crc
			data[payloadOffset - 1] = (byte) crc;
		}
		
		// write flag byte
		data[0] = flags;
		
		// write length bytes
		int msgSize = this.getLength();
		if (extendedLength) {
			data[1] = (byte) ((msgSize >>> 24) & 0xFF);
			data[2] = (byte) ((msgSize >>> 16) & 0xFF);
			data[3] = (byte) ((msgSize >>>  8) & 0xFF);
			data[4] = (byte) ((msgSize >>>  0) & 0xFF);
		} else {
			data[1] = (byte) ((msgSize >>>  8) & 0xFF);
			data[2] = (byte) ((msgSize >>>  0) & 0xFF);
		}
	}

	/**
	 * This method parse data bytes and return control to the caller
	 * after invoking method, it will be caller's responsibility to continue going to process the message.
	 * @param bufferLength Buffer length from position 0 that should be parsed
	 * @return Return true if a full message is parsed, false otherwise (without exception)
	 * @throws PacketException 
	 */
	public boolean parse(byte[] buf, int bufferLength) throws PacketException {
		if ( bufferLength > buf.length )
			throw new PacketException("Pass in bytes shorter ("+buf.length+") than length "+ bufferLength);
		if ( bufferLength < 1 )
			throw new PacketException("There must at least one byte for parsing! Caller must ensure length >= 1!");
	
		this.data = buf;
		
		// reader flag
		flags = data[0];
		extendedLength = (this.flags & 0x01) == 0x01;
		timestamped  = (this.flags & 0x02) == 0x02;
		crcEnabled  = (this.flags & 0x04) == 0x04;
		headerEnabled  = (this.flags & 0x08) == 0x08;
		msgIdEnabled = (this.flags & 0x10) == 0x10;
		if ((this.flags & 0xE0) != 0) {
			throw new PacketException("Unkown message type "+ flags + ", last three bits should be zero!");
		}
		
		// Too few bytes for the length field: report the message as incomplete rather than fail,
		// so the caller can read more and call again.
		if (!extendedLength && bufferLength < 3)
			return false;
		if (extendedLength && bufferLength < 5)
			return false;
		
		computePayloadOffset();
		
		if (msgIdEnabled) {
			// update payload region
			byte msgIDLength;
			// The id length byte follows the length field and the optional type byte, for example
			// index 6 with extended length and a type byte.
			int msgIDByteOffset =
					(!extendedLength ? 3 : 5) +
					(headerEnabled? 1: 0);
			if (bufferLength <= msgIDByteOffset)
				return false;
			msgIDLength = this.data[msgIDByteOffset];
			if (msgIDLength < 0)
				throw new PacketException("Invalid message id length: " + msgIDLength);
			// payloadOffset already counts the length byte. Adding the id length moves it past the
			// id bytes, which leaves the CRC byte, when present, just before the payload.
			payloadOffset += msgIDLength;
		}
		this.size = payloadOffset;
		
		// read length
		this.declaredLength = extendedLength ? 
				ByteArrayBuffer.readInt(this.data, 1) : (ByteArrayBuffer.readShort(this.data, 1) & 0xFFFF);

		// The two-byte length is masked to 0 to 65535. A length shorter than the header is an
		// error, while one longer than bufferLength only means more bytes are needed.
		if (declaredLength < this.payloadOffset)
			throw new PacketException("Message size error: "+ this.declaredLength+", message size should be larger than nonPayloadSize: "+this.payloadOffset);
		else if (bufferLength < declaredLength)
			return false;  
		
		// The CRC is checked only once the whole frame is present.
		if (!verifyCrc())
			throw new PacketException("CRC error");
		return true;
	}

	/**
	 * Reset data in memory, no bytes will be cleared. The space will be reused
	 * unless the buffer is larger than maxReuseSize
	 */
	public void reset() {
		// Keeps the array unless it grew past maxReuseSize. Bytes are not cleared; only size
		// rewinds to the end of the header.
		if ((data == null) || (data.length > maxReuseSize))
			data = new byte[defaultSize];
		size = this.payloadOffset;
		this.declaredLength = -1;
	}
		
	/**
	 * Set message type byte
	 * @param msgType new message type
	 * @throws PacketException when the message doesn't have a header
	 */
	public void setMsgId(byte msgType) throws PacketException {
		if (!this.headerEnabled)
			throw new PacketException("Message doesn't have header!");
		
		if (extendedLength)
			this.data[5] = msgType;
		else
			this.data[3] = msgType;
	}
	
	/**
	 * Set message id
	 * @param msgID new message id
	 * @throws PacketException when the encoded message id is longer than 127 bytes
	 */
	public void setMessageId(String msgID) throws PacketException {
		// Removes any current id bytes, or, if ids were off, inserts a zero length byte and sets
		// the 0x10 flag. It then writes the UTF-8 id after the length byte and moves payloadOffset
		// and size past it. size ends at payloadOffset, so call this before writing any payload.
		byte[] oldData; 
		byte oldLength; 
		int msgIDByteOffset =
				(!extendedLength ? 3 : 5) + // should be placed behind length fields
				(headerEnabled? 1: 0); // should be placed behind
		
		if (msgIdEnabled) {
			oldData = this.data;
			oldLength = oldData[msgIDByteOffset];
			if (oldLength > 0) {
				this.data = new byte[oldData.length - oldLength];
				System.arraycopy(oldData, 0, this.data, 0, msgIDByteOffset + 1); // +1 will include the length field
				System.arraycopy(oldData, msgIDByteOffset + 1 + oldLength, this.data, msgIDByteOffset + 1, oldData.length - oldLength - (msgIDByteOffset + 1)); 
				this.data[msgIDByteOffset] = (byte)0;
				payloadOffset -= oldLength;
			}
		} else {
			oldData = this.data;
			this.data = new byte[oldData.length + 1];
			System.arraycopy(oldData, 0, this.data, 0, msgIDByteOffset); // bytes before the new length field
			System.arraycopy(oldData, msgIDByteOffset, this.data, msgIDByteOffset + 1, oldData.length - msgIDByteOffset); 
			this.data[msgIDByteOffset] = (byte)0;
			msgIdEnabled = true;
			flags |= 0x10;
			payloadOffset ++;
			size ++;
		}
		if (msgID==null)
			return;
		
		byte[] idBytes = msgID.getBytes(Charset.forName("UTF-8"));
		int msgIDLength = idBytes.length;
		// The length must fit in one byte read back as signed, because parse rejects negative
		// lengths.
		if (msgIDLength > 127)
			throw new PacketException("Byte Length of msgID cannot larger than 127!");
		this.data[msgIDByteOffset] = (byte) msgIDLength;
		this.size = msgIDByteOffset + 1; // id bytes follow the length byte
		writeBytes(idBytes, 0, msgIDLength);
		this.size = payloadOffset += msgIDLength;
	}

	
	public byte[] toByteArray(boolean shallow) {
		// The shallow array is the live backing store and may be longer than getLength.
		if (shallow)
			return data;
		else {
			byte[] out = new byte[getLength()];
			System.arraycopy(data, 0, out, 0, getLength());
			return out;
		}
	}

	/**
	 * Method to write a single byte to the buffer
	 * @param b
	 */
	public Packet writeByte(byte b) {
		// automatically re-allocate small buffer if remaining space is not enough
		if (this.size == data.length)
			this.ensureCapacity(data.length + growSize);
		
		this.data[this.size] = b;
		this.size++;
		return this;
	}

	/**
	 * Method to write a signed int to buffer
	 * @param b
	 */
	public Packet writeInt(int b) {
		for (int i=4; i>0; i--)
			this.writeByte((byte)((b >>>  ((i - 1)*8)) & 0xFF));
		return this;
	}


	/**
	 * Method to write the last bytes of an int to buffer
	 * @param b
	 * @param size
	 */
	public Packet writeIntN(int b, int size) {
		// Writes the low size bytes, most significant first: writeIntN(0x010203, 2) writes 0x02,
		// then 0x03.
		for (int i=size; i>0; i--)
			this.writeByte((byte)((b >>>  ((i - 1)*8)) & 0xFF));
		return this;
	}
	
	/**
	 * Method to write a signed long to buffer
	 * @param b
	 */
	public Packet writeLong(long b) {
		// The byte cast keeps the low eight bits, so no mask is needed.
		for (int i=8; i>0; i--)
			this.writeByte((byte)((b >>>  ((i - 1)*8))));
		return this;
	}

	/**
	 * Method to write the last bytes of an long to buffer
	 * @param b
	 * @param size
	 */
	public Packet writeLongN(long b, int size) {
		for (int i=size; i>0; i--)
			this.writeByte((byte)((b >>>  ((i - 1)*8))));
		return this;
	}

	/**
	 * Method to write a signed short to buffer
	 * @param b
	 */
	public Packet writeShort(short b) {
		for (int i=2; i>0; i--)
			this.writeByte((byte)((b >>>  ((i - 1)*8)) & 0xFF));
		return this;
	}

}
