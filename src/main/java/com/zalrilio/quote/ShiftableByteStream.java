/*
 * A ByteArrayOutputStream whose internal buffer and byte count are exposed, so callers can fill
 * the buffer directly, grow it while keeping its valid bytes, set how many bytes are valid, and
 * drop consumed bytes from the front.
 */
package com.zalrilio.quote;

import java.io.ByteArrayOutputStream;

public class ShiftableByteStream extends ByteArrayOutputStream {

	public ShiftableByteStream(int capacity) {
		super(capacity);
	}
	
	public int getCapacity() {
		return buf.length;
	}	
	
	public void ensureCapacity(int capacity) {
		if (buf.length < capacity) {
			byte[] newBuffer = new byte[capacity];
			if (this.count > 0) {
				System.arraycopy(buf, 0, newBuffer, 0, count);
			}
			buf = newBuffer;
		}
	}
	
	public void setCount(int value) {
		count = value;
	}
	
	/**
	 * Chop the front portion by the given offset
	 */
	public void discardPrefix(int offset) {
		// Example: count 10 and offset 4 move bytes 4..9 to 0..5 and leave count 6; an offset
		// equal to count empties the stream.
		if (offset > count) {
			throw new ArrayIndexOutOfBoundsException("Invalid shift left, offset (" + offset + ") exceed size (" + count + ")");
		}
		for (int i=0; i < count-offset; i++) {
			buf[i] = buf[i+offset];
		}
		count -= offset;
	}
	
	public byte[] getBuffer() {
		return this.buf;
	}
}
