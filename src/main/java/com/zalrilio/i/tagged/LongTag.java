package com.zalrilio.i.tagged;

import com.zalrilio.packet.Packet;

/**
 * This version of a Long tag companion class, it inherits the base 
 * class Tag, which ease the encoding and decoding of fields directly
 * to Packets.
 */
public class LongTag extends Tag<Long> {
	
	public LongTag(String name, Long value) {
		super(name, value);
	}
	
	/**
	 * Type 9 is followed by an 8-byte long, and 10 marks null. These match the cases in
	 * Tag.readField.
	 */
	@Override
	public Packet encode(Packet output, CharsetResolver charsetResolver,boolean writeName) {
		if(writeName) {
			writeName(output);
		}
		if (value==null) {
			output.writeByte((byte)10);
		} else {
			output.writeByte((byte)9);
			output.writeLong(getLongValue());
		}
		return output;
	}

	/**
	 * Gets the Long value this object is containing
	 * @return the value to get 
	 */
	public long getLongValue() {
		// This unboxes, so call it only when the value is not null.
		return value.longValue();
	}
}
