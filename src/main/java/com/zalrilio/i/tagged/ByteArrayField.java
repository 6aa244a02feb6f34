/*
 * Writes a nullable byte array field: the int field id when requested, then a lead byte that sets
 * the length width, the length, and the raw bytes.
 */
package com.zalrilio.i.tagged;

import com.zalrilio.packet.Packet;

public class ByteArrayField extends FieldValue<byte[]>
{

	public ByteArrayField(int fieldId, byte[] v)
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

		// Null writes the same bytes as an empty array, 0x32 then length 0.
		if(value == null)
		{
			p.writeByte((byte)0x32);
			p.writeByte((byte)0);
			return p;
		}

		// Up to 127 bytes writes 0x32 and a one-byte length, and up to 32767 writes 0x33 and a
		// short. Anything longer writes 0x34 and an int, so 200 bytes gives 0x33 and short 200.
		if(value.length <= 127)
		{
			p.writeByte((byte)0x32);
			p.writeByte((byte)value.length);
		}
		else if(value.length <= 32767)
		{
			p.writeByte((byte)0x33);
			p.writeShort((short)value.length);
		}
		else
		{
			p.writeByte((byte)0x34);
			p.writeInt(value.length);
		}
		p.writeBytes(value, 0, value.length);

		return p;
	}
}
