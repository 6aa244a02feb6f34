package com.zalrilio.i.tagged;

import com.zalrilio.packet.Packet;
import java.sql.Timestamp;

/**
 * This version of a Timestamp cell companion class, it inherits the base 
 * class FieldValue, which ease the encoding and decoding of fields directly
 * to Packets.
 */
public class TimestampCell extends FieldValue<Timestamp> {
	
	public TimestampCell(int fieldId, Timestamp value) {
		super(fieldId,value);
	}
	
	/**
	 * Type 11 is followed by 8-byte epoch milliseconds, and 12 marks null. Precision below a
	 * millisecond is not written.
	 */
	@Override
	public Packet write(Packet output,CharsetConfig config,boolean useId) {
		if(useId) {
			output.writeInt(fieldId);
		}
		if (value==null) {
			output.writeByte((byte)12);
		} else {
			output.writeByte((byte)11);
			output.writeLong(getTimestampValue().getTime());
		}
		return output;
	}

	/**
	 * Gets the Timestamp value this object is containing
	 * @return the value to get 
	 */
	public Timestamp getTimestampValue() {
		return value;
	}
}
