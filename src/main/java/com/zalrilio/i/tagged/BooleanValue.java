package com.zalrilio.i.tagged;

import com.zalrilio.packet.Packet;

/**
 * A boolean value wrapper and value source
 */
public class BooleanValue extends Tag<Boolean> {

	public BooleanValue(String name, Boolean value) {
		super(name, value);
	}
	
	/**
	 * Encodes boolean value onto the Packet
	 * @param p
	 * @param useTag if true, writes the tag byte code, else, only writes the value code
	 */	
	@Override
	public Packet encode(Packet p, CharsetResolver resolver, boolean useTag)  {
		if (useTag) {
			writeName(p);
		}
		
		byte code;
		
		// The non-null branch writes code 1 itself, then reuses code for the value byte (1 or 0)
		// written below. The null branch writes only code 2.
		if (this.value == null) {
			// null boolean
			code = 2;
		} else {
			// boolean
			code = 1;
			p.writeByte(code);
			code = (byte)(getBoolean() ? 1 : 0);
		}
		
		p.writeByte(code);
		
		return p;
	}
	
	/**
	 * Returns the boolean value for this instance
	 * @return
	 */
	public boolean getBoolean() {
		return this.value.booleanValue();
	}
}
