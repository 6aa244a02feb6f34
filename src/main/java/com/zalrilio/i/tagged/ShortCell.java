package com.zalrilio.i.tagged;

import com.zalrilio.packet.Packet;

/**
 * This version of a Short cell companion class, it inherits the base 
 * class FieldValue, which ease the encoding and decoding of fields directly
 * to Packets.
 */
public class ShortCell extends FieldValue<Short> {
	
	public ShortCell(int fieldId,Short value) {
		super(fieldId,value);
	}
	
	/**
	 * Type 5 is followed by a 2-byte short, and 6 marks null. With useId, the 4-byte field id
	 * comes first.
	 */
	@Override
	public Packet write(Packet output,CharsetConfig config,boolean useId) {
		if(useId) {
			output.writeInt(fieldId);
		}
		if (value==null) {
			output.writeByte((byte)6);
		} else {
			output.writeByte((byte)5);
			output.writeShort(getShortValue());
		}
		return output;
	}

	/**
	 * Gets the Short value this object is containing
	 * @return the value to get 
	 */
	public short getShortValue() {
		// This unboxes, so call it only when the value is not null.
		return value.shortValue();
	}
}
