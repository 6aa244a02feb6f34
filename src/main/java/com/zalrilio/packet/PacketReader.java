/*
 * Collects bytes from an InputStream in one growing buffer and hands each complete frame to a
 * listener. read appends whatever the stream returns, then processBuffer parses frames from the
 * front. For each frame it calls onPacket and discards the frame's bytes, repeating until the
 * buffer is empty or holds only a partial frame, which waits for the next read.
 */
package com.zalrilio.packet;

import java.io.IOException;
import java.io.InputStream;

public class PacketReader {
	private ByteArrayBuffer buffer;
	private int defaultSize;
	private int growSize;
	private int maxSize;
	private PacketListener listener;
	/**
	 * When false, each frame is parsed again from its own copy. When true, the listener gets a
	 * Packet that points into the shared buffer, whose bytes are shifted away once onPacket
	 * returns.
	 */
	private boolean skipDecode;
	
	public PacketReader(int defaultSize, int growSize, int maxReuseSize,
			PacketListener listener, boolean skipDecode) {
		this.buffer = new ByteArrayBuffer(this.defaultSize);
		this.defaultSize = defaultSize;
		this.growSize = growSize;
		this.maxSize = maxReuseSize;
		this.listener = listener;
		this.skipDecode = skipDecode;
	}
	
	private void processBuffer() {
		PacketException error = null;
		boolean initDone = false;
		Packet pkt = new Packet(defaultSize, growSize, maxSize);
		try {
			// This first parse works on the shared buffer without copying, only to learn whether a
			// whole frame is present and how long it is.
			if (pkt.parse(buffer.getBuffer(), buffer.size())) {
				initDone = true;
			} else
				return;
		} catch (PacketException e) {
			error = e;
		}
		
		while (true) {
			if (error != null) {
				// can happen for any cases
				// activate handle error method
				listener.onError(error);
				error = null;
				initDone = true;
			}

			if (initDone) {
				// enough data has been read
				{
					// check if we have enough data
					if (buffer.size() < pkt.getLength()) {
						return; // go to read more
					}
					if (!skipDecode) {
						// decode again from a private copy of the bytes
						byte[] bytes = buffer.copyBytes(0, pkt.getLength());
						pkt = new Packet(defaultSize, growSize, maxSize);
						try {
							if (!pkt.parse(bytes, bytes.length)) {
								return;
							}
						} catch (PacketException e) {
							listener.onError(e);
						}
					}
					
					// Returning false drops every buffered byte, including any frames that follow.
					if (!listener.onPacket(pkt)) {
						// the callback returns false
						// abort process using the connection 
						// reset packet reader
						buffer.reset();
						return;
					}
				
					// discard parsed data
					buffer.discardFirst(pkt.getLength());
					
					if (buffer.size() == 0) {
						return; // go to read more - there is no more bytes in read buffer
					}
					
					// if there are still bytes in buffer, parse packet and 
					// process it in following code
					pkt = new Packet(defaultSize, growSize, maxSize);
					try {
						if (pkt.parse(buffer.getBuffer(), buffer.size())) {
							initDone = true;
						} else {
							return;
						}
					} catch (PacketException e) {
						// can happen for any cases
						error = e;
						initDone = false;
					}
				}				
			}
		}
	}
	/**
	 * Number of bytes read
	 * @param in
	 * @return
	 * @throws IOException
	 */
	public int read(InputStream in) throws IOException {
		// expand buffer if there's not enough space
		if (buffer.getCapacity() - buffer.size() <= growSize)
			buffer.ensureCapacity(buffer.getCapacity() + growSize);
		
		// don't decrement 1;buffer.getCapacity() - buffer.size() already points to actual length of byte array!
		int nbyteRead = in.read(buffer.getBuffer(), buffer.size(), buffer.getCapacity() - buffer.size());
		// A -1 at end of stream is passed back without parsing.
		if (nbyteRead < 0) {
			return nbyteRead;
		} else {
			buffer.setCount(buffer.size() + nbyteRead);
		}
		processBuffer();
		return nbyteRead;
	}
}
