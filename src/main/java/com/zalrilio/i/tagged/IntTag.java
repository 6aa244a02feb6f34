package com.zalrilio.i.tagged;

import com.zalrilio.packet.Packet;

/**
 * This version of a Int tag companion class, it inherits the base 
 * class Tag, which ease the encoding and decoding of fields directly
 * to Packets.
 */
public class IntTag extends Tag<Integer> {
	
	public IntTag(String name, Integer value) {
		super(name, value);
	}
	
	/**
	 * Type 7 is followed by a 4-byte int, and 8 marks null. These are the codes Tag.readField
	 * decodes.
	 */
	@Override
	public Packet encode(Packet output, CharsetResolver charsetResolver,boolean writeName) {
		if(writeName) {
			writeName(output);
		}
		if (value==null) {
			output.writeByte((byte)8);
		} else {
			output.writeByte((byte)7);
			output.writeInt(getIntValue());
		}
		return output;
	}

	/**
	 * Will return the int value of this specific field
	 * @return the value to be taken
	 */
	public int getIntValue() {
		// This unboxes, so call it only when the value is not null.
		return value.intValue();
	}
}
