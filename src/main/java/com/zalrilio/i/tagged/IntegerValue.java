/*
 * Holds a nullable Integer field, written as code 8 when null or as code 7 followed by the 4-byte
 * int.
 */
package com.zalrilio.i.tagged;

import com.zalrilio.packet.Packet;

public class IntegerValue extends FieldValue<Integer> {
	
	public IntegerValue(int fieldID, Integer value) {
		super(fieldID, value);
	}

	@Override
	public Packet write(Packet p, CharsetConfig config, boolean fullEncoding)  {
		// Writes the ID only in full encoding.
		if (fullEncoding) {
			p.writeInt(fieldId);
		}
		
		if (this.value == null) {
			// null int
			p.writeByte((byte) 8);
		} else {
			// int
			p.writeByte((byte) 7);
			p.writeInt(getInt());
		}
		
		return p;
	}
	
	public int getInt() {
		return this.value.intValue();
	}
}
