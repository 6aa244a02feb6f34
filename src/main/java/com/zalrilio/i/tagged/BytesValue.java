package com.zalrilio.i.tagged;

import com.zalrilio.packet.Packet;

/**
 * A byte array value wrapper and value source
 */
public class BytesValue extends Tag<byte[]> {

	public BytesValue(String name, byte[] value) {
		super(name, value);		
	}
	
	/**
	 * Encodes byte array value onto the Packet
	 * @param p
	 * @param useTag if true, writes the tag byte code, else, only writes the value code
	 */	
	@Override
	public Packet encode(Packet p, CharsetResolver resolver, boolean useTag)  {
		if (useTag) {
			writeName(p);
		}
		
		byte code;
		
		// Null is sent as code 50 with length 0, the same bytes as an empty array, so the two
		// cannot be told apart when read.
		if (this.value == null) {
			// byte array
			code = 50;
			
			p.writeByte(code);
			
			// byte length = 0
			code = 0x00;
			p.writeByte(code);
		} else {
			// 0x7F is the largest length a signed byte holds. For example, 127 bytes use code 50,
			// 128 use code 51 with a short length, and 32768 use code 52.
			if (this.value.length <= 0x7F) {
				// byte array, byte length
				code = 50;
				p.writeByte(code);
				p.writeByte((byte)this.value.length);
			} else if (this.value.length <= Short.MAX_VALUE) {
				// long byte array, short length
				code = 51;
				p.writeByte(code);
				p.writeShort((short)this.value.length);
			} else {
				// very long byte array, int length
				code = 52;
				p.writeByte(code);
				p.writeInt(this.value.length);
			}			
			
			p.writeBytes(this.value, 0, this.value.length);
		}
		
		return p;
	}
	
	/**
	 * Returns the byte array value for this instance
	 * @return
	 */
	public byte[] getBytes() {
		return this.value;
	}
}
