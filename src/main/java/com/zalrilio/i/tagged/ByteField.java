/*
 * Writes a nullable Byte field, after the int field id when encodeName is set. Null writes only
 * 0x04; a value writes 0x03 and then the byte itself.
 */
package com.zalrilio.i.tagged;

import com.zalrilio.packet.Packet;

public class ByteField extends FieldValue<Byte>
{
	
	public ByteField(int fieldId, Byte b)
	{
		super(fieldId, b);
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
			v = (byte)0x04;
		}
		else
		{
			p.writeByte((byte)0x03);
			v = getByte();
		}
		p.writeByte(v);
		return p;
	}
	
	public byte getByte()
	{
		return value.byteValue();
	}
}
