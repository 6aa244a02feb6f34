/*
 * Holds a nullable Long field, written as code 10 when null or as code 9 followed by the 8-byte
 * long.
 */
package com.zalrilio.i.tagged;

import com.zalrilio.packet.Packet;

public class LongValue extends FieldValue<Long> {
	
	public LongValue(int fieldID, Long value) {
		super(fieldID, value);
	}
	
	@Override
	public Packet write(Packet p, CharsetConfig config, boolean fullEncoding)  {
		// Writes the ID only in full encoding.
		if (fullEncoding) {
			p.writeInt(fieldId);
		}
		
		if (this.value == null) {
			// null long
			p.writeByte((byte) 10);
		} else {
			// long
			p.writeByte((byte) 9);
			p.writeLong(getLong());
		}
		
		return p;
	}
	
	public long getLong() {
		return this.value.longValue();
	}
}
