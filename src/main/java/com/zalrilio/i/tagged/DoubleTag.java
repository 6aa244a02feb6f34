package com.zalrilio.i.tagged;

import com.zalrilio.packet.Packet;

/**
 * This version of a Double tag companion class, it inherits the base 
 * class Tag, which ease the encoding and decoding of fields directly
 * to Packets.
 */
public class DoubleTag extends Tag<Double> {
	
	public DoubleTag(String name, Double value) {
		super(name, value);
	}
	
	/**
	 * Type 19 is followed by the 8 raw bits of the double, and 20 marks null. These are the codes
	 * Tag.readField decodes.
	 */
	@Override
	public Packet encode(Packet output, CharsetResolver charsetResolver,boolean writeName) {
		if(writeName) {
			writeName(output);
		}
		if (value==null) {
			output.writeByte((byte)20);
		} else {
			output.writeByte((byte)19);
			// doubleToLongBits folds every NaN into one canonical bit pattern.
			output.writeLong(Double.doubleToLongBits(getDoubleValue()));
		}
		return output;
	}

	/**
	 * Gets the Double value this object is containing
	 * @return the value to get 
	 */
	public double getDoubleValue() {
		return value.doubleValue();
	}
}
