package com.zalrilio.i.tagged;

import com.zalrilio.packet.Packet;

/**
 * This version of a Float tag companion class, it inherits the base 
 * class Tag, which ease the encoding and decoding of fields directly
 * to Packets.
 */
public class FloatTag extends Tag<Float> {
	
	public FloatTag(String name, Float value) {
		super(name, value);
	}
	
	/**
	 * Type 17 is followed by the 4 raw bits of the float, and 18 marks null. These match
	 * Tag.readField.
	 */
	@Override
	public Packet encode(Packet output, CharsetResolver charsetResolver,boolean writeName) {
		if(writeName) {
			writeName(output);
		}
		if (value==null) {
			output.writeByte((byte)18);
		} else {
			output.writeByte((byte)17);
			// floatToIntBits folds every NaN into one canonical bit pattern.
			output.writeInt(Float.floatToIntBits(getFloatValue()));
		}
		return output;
	}

	/**
	 * Gets the Float value this object is containing
	 * @return the value to get 
	 */
	public float getFloatValue() {
		return value.floatValue();
	}
}
