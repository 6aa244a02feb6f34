/*
 * Holds a nullable Float field and writes it as type code 18 when null, or code 17 followed by the
 * 4 raw bits of the float.
 */
package com.zalrilio.i.tagged;

import com.zalrilio.packet.Packet;

public class FloatValue extends FieldValue<Float> {
	
	public FloatValue(int fieldID, Float value) {
		super(fieldID, value);
	}
	
	@Override
	public Packet write(Packet p, CharsetConfig config, boolean fullEncoding)  {
		// The field ID is written only in full encoding.
		if (fullEncoding) {
			p.writeInt(fieldId);
		}
		
		if (this.value == null) {
			// null float
			p.writeByte((byte) 18);
		} else {
			// float
			p.writeByte((byte) 17);
			p.writeInt(Float.floatToIntBits(getFloat()));
		}
		
		return p;
	}
	
	public float getFloat() {
		return this.value.floatValue();
	}
}
