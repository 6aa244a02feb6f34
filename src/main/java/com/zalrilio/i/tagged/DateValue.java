package com.zalrilio.i.tagged;

import java.sql.Date;
import com.zalrilio.packet.Packet;

/**
 * A date value wrapper and value source
 */

public class DateValue extends Tag<Date> {

	public DateValue(String name, Date value) {
		super(name, value);
	}
	
	/**
	 * Encodes date value onto the Packet
	 * @param p
	 * @param useTag if true, writes the tag byte code, else, only writes the value code
	 */	
	@Override
	public Packet encode(Packet p, CharsetResolver resolver, boolean useTag)  {
		if (useTag) {
			writeName(p);
		}
		
		if (this.value == null) {
			// null date
			p.writeByte((byte) 14);
		} else {
			// date
			p.writeByte((byte) 13);
			// Sent as epoch milliseconds from getTime; FieldValue.read rebuilds the value with new
			// Date(long) under code 13.
			p.writeLong(getDate().getTime());
		}
		
		return p;
	}
	
	/**
	 * Returns the date value for this instance
	 * @return
	 */
	public Date getDate() {
		return this.value;
	}
}
