/*
 * Holds a nullable Double field and writes it as type code 20 when null, or code 19 followed by
 * the 8 raw bits of the double.
 */
package com.zalrilio.i.tagged;

import com.zalrilio.packet.Packet;

public class DoubleValue extends FieldValue<Double> {

	public DoubleValue(int fieldID, Double value) {
		super(fieldID, value);
	}
	
	@Override
	public Packet write(Packet p, CharsetConfig config, boolean fullEncoding)  {
		// Only full encoding prefixes the 4-byte field ID.
		if (fullEncoding) {
			p.writeInt(fieldId);
		}
		
		if (this.value == null) {
			// null double
			p.writeByte((byte) 20);
		} else {
			// double
			p.writeByte((byte) 19);
			p.writeLong(Double.doubleToLongBits(getDouble()));
		}
		
		return p;
	}
	
	public double getDouble() {
		return this.value.doubleValue();
	}
}
