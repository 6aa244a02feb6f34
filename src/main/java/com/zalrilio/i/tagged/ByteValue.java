package com.zalrilio.i.tagged;

import com.zalrilio.packet.Packet;

/**
 * A byte value wrapper and value source
 */
public class ByteValue extends Tag<Byte>{

	public ByteValue(String name, Byte value) {
		super(name, value);	
	}
	
	/**
	 * Encodes byte value onto the Packet
	 * @param p
	 * @param useTag if true, writes the tag byte code, else, only writes the value code
	 */	
	@Override
	public Packet encode(Packet p, CharsetResolver resolver, boolean useTag)  {
		if (useTag) {
			writeName(p);
		}
		
		byte code;
		
		// The non-null branch writes code 3 itself, then reuses code for the value byte below.
		// Null writes only code 4.
		if (this.value == null) {
			// null byte
			code = 4;
		} else {
			// byte
			code = 3;
			p.writeByte(code);
			code = getByte();
		}
		
		p.writeByte(code);
		
		return p;
	}
	
	/**
	 * Returns the byte value for this instance
	 * @return
	 */
	public byte getByte() {
		return this.value.byteValue();
	}
}
