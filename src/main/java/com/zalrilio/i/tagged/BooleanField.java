/*
 * Writes a nullable Boolean field, after the int field id when encodeName is set. Null writes only
 * 0x02; any other value writes 0x01 and then 1 for true or 0 for false.
 */
package com.zalrilio.i.tagged;

import com.zalrilio.packet.Packet;

public class BooleanField extends FieldValue<Boolean>
{
	
	public BooleanField(int fieldId, Boolean v)
	{
		super(fieldId, v);
	}

	@Override
	public Packet write(Packet p, CharsetConfig charsetConfig, boolean encodeName)
	{
		if(encodeName)
		{
			p.writeInt(fieldId);
		}

		byte v;
		if(value == null)
		{
			v = 0x02;
		}
		else
		{
			p.writeByte((byte)0x01);
			v = (byte)(getBoolean() ? 1 : 0);
		}
		p.writeByte((byte)v);
		return p;
	}

	public boolean getBoolean()
	{
		return value.booleanValue();
	}
}
