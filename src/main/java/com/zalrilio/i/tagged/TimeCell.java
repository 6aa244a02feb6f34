package com.zalrilio.i.tagged;

import com.zalrilio.packet.Packet;
import java.sql.Time;

/**
 * This version of a Time cell companion class, it inherits the base 
 * class FieldValue, which ease the encoding and decoding of fields directly
 * to Packets.
 */
public class TimeCell extends FieldValue<Time> {
	
	public TimeCell(int fieldId, Time value) {
		super(fieldId,value);
	}
	
	/**
	 * Type 15 is followed by the time as 8-byte epoch milliseconds, and 16 marks null. With useId,
	 * the field id is written first.
	 */
	@Override
	public Packet write(Packet output,CharsetConfig config,boolean useId) {
		if(useId) {
			output.writeInt(fieldId);
		}
		if (value==null) {
			output.writeByte((byte)16);
		} else {
			output.writeByte((byte)15);
			output.writeLong(getTimeValue().getTime());
		}
		return output;
	}

	/**
	 * Gets the Time value this object is containing
	 * @return the value to get 
	 */
	public Time getTimeValue() {
		return value;
	}
}
