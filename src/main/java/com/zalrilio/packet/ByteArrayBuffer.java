/*
 * Growable byte buffer built on ByteArrayOutputStream that exposes its backing array and count, so
 * callers can read straight into it, shift consumed bytes off the front and run gzip over its
 * contents. Static helpers decode big-endian integers and ISO-8859-1 text from any byte array. The
 * compress and decompress pairs either allocate a new target or reuse a given one, and always
 * reset the target first; compressed and decompressed delegate to them.
 */
package com.zalrilio.packet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Extends the byte array output stream to provide helper methods to decode binary values
 */
public class ByteArrayBuffer extends ByteArrayOutputStream {

	public ByteArrayBuffer(int size) {
		super(size);
	}
	
	/**
	 * Wraps existing bytes as already-written content. With refReuse the caller's array becomes
	 * the backing store, so later writes or shifts show through it; otherwise the first length
	 * bytes are copied. bytes may be longer than length.
	 */
	public ByteArrayBuffer(byte[] bytes, int length, boolean refReuse) {
		this.count = length;
		if (refReuse)
			this.buf = bytes;
		else {
			this.buf = new byte[length];
			if (length > 0)
				System.arraycopy(bytes, 0, this.buf, 0, length);			
		}
	}
	
	/**
	 * Decode the bytes as ISO-8859-1 and trim the result
	 * 
	 * @param b
	 * @return decoded string, or null if the charset is not supported
	 */
	public static String asciiString(byte[] b, int offset, int len) {
		try {
			String s = new String(b, offset, len, "ISO-8859-1").trim();
			return s;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * Big-endian: bytes 00 00 01 02 give 258. Each byte is masked so that a negative byte does not
	 * spread its sign into the higher bits.
	 */
	public static int readInt(byte[] buffer, int offset) {
		int i = ((buffer[offset] & 0xFF) << 24) | ((buffer[offset + 1] & 0xFF) << 16) | ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
		return i;
	}

	/**
	 * Same big-endian order over eight bytes. Only the first byte is left unmasked, and the 56-bit
	 * shift pushes its sign extension out of the long.
	 */
	public static long readLong(byte[] buffer, int offset) {
		long i = ((long)(buffer[offset]) << 56) | 
				((long)(buffer[offset + 1] & 0xFF) << 48) | 
				((long)(buffer[offset + 2] & 0xFF) << 40) |
				((long)(buffer[offset + 3] & 0xFF) << 32) | 
				((long)(buffer[offset + 4] & 0xFF) << 24) |
				((buffer[offset + 5] & 0xFF) << 16) |
				((buffer[offset + 6] & 0xFF) << 8) |
				(buffer[offset + 7] & 0xFF);
		return i;
	}
	
	/**
	 * The result is signed, so 0xFF 0xFF gives -1; callers that want 0 to 65535 mask it with
	 * 0xFFFF.
	 */
	public static short readShort(byte[] buffer, int offset) {
		short i = (short) (((buffer[offset] & 0xFF) << 8) | (buffer[offset + 1] & 0xFF));
		return i;
	}

	public static ByteArrayBuffer compress(ByteArrayBuffer outObj) throws IOException {
		ByteArrayBuffer out = new ByteArrayBuffer(outObj.size());
		compressInto(outObj, out);
		return out;
	}

	public static ByteArrayBuffer compressInto(ByteArrayBuffer inObj, ByteArrayBuffer outObj) throws IOException {
		outObj.reset();
		// Closing the gzip stream writes its trailer; without the close, outObj would hold an
		// incomplete stream.
		GZIPOutputStream zipStream = new GZIPOutputStream(outObj);
		zipStream.write(inObj.getBuffer(), 0, inObj.size());
		zipStream.close();
		return outObj;
	}
	
	public static ByteArrayBuffer decompress(ByteArrayBuffer inObj) throws IOException {
		ByteArrayBuffer out = new ByteArrayBuffer(inObj.size() * 2 + 1);
		decompressInto(inObj, out);
		return out;
	}
	
	public static ByteArrayBuffer decompressInto(ByteArrayBuffer inObj, ByteArrayBuffer outObj) throws IOException {
		GZIPInputStream zipStream = new GZIPInputStream(new ByteArrayInputStream(inObj.getBuffer(), 0, inObj.size()));
		outObj.reset();
		outObj.ensureCapacity(inObj.size() * 2 + 1);
		int nBytesRead = 0;
		while (true) {
			// When the target is full it grows by the compressed size. read then fills from count
			// up to capacity, and -1 marks the end of the gzip data.
			if (outObj.size() == outObj.getCapacity())
				outObj.ensureCapacity(outObj.size() + inObj.size());
			nBytesRead = zipStream.read(outObj.getBuffer(), outObj.size(), outObj.getCapacity()-outObj.size());
			if (nBytesRead == -1)
				break;
			outObj.setCount(outObj.size()+nBytesRead);
		}
		zipStream.close();
		return outObj;
	}

	public int getCapacity() {
		return this.buf.length;
	}

	public byte[] copyBytes(int offset, int length) {
		byte[] bytes = new byte[length];
		if (length > 0)
			System.arraycopy(buf, offset, bytes, 0, length);
		return bytes;
	}
	
	public ByteArrayBuffer compressed() throws IOException {
		return ByteArrayBuffer.compress(this);
	}
	
	public ByteArrayBuffer decompressed() throws IOException {
		return ByteArrayBuffer.decompress(this);
	}

	public void ensureCapacity(int newCapacity) {
		if (this.buf.length < newCapacity) {
			byte[] newStorage = new byte[newCapacity];

			if (this.count > 0) {
				System.arraycopy(this.buf, 0, newStorage, 0, this.count);
			}

			this.buf = newStorage;
		}
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * Shift left the buffer data
	 * e.g. 1 2 3 4 5 -> 4 5
	 * 
	 * @param offset
	 */
	public void discardFirst(int offset) {
		// Copying forward in place works because each source index lies ahead of its destination.
		// An offset equal to count empties the buffer; a larger one throws.
		if (offset > this.count)
			throw new ArrayIndexOutOfBoundsException("Invalid shift left, offset ("+offset+") exceed size ("+count+")");
		
		for (int i=0; i<this.count-offset; i++) {
			buf[i] = buf[i + offset];
		}
		
		this.count -= offset;
	}

	/**
	 * Return a reference (not copy) of the buffer
	 * @return
	 */
	public byte[] getBuffer() {
		return this.buf;
	}
}
