/*
 * Writes a nullable BigDecimal as text: the int field id when requested, then a lead byte that
 * sets the length width, the length, and the encoded characters.
 */
package com.zalrilio.i.tagged;

import com.zalrilio.packet.Packet;
import com.zalrilio.packet.PacketException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

public class DecimalField extends FieldValue<BigDecimal>
{
	
	public DecimalField(int fieldId, BigDecimal v)
	{
		super(fieldId, v);
	}

	@Override
	public Packet write(Packet p, CharsetConfig charsetConfig, boolean encodeName) throws PacketException
	{
		if(encodeName)
		{
			p.writeInt(fieldId);
		}

		// Null writes 0x28 and length 0, the same bytes as empty text.
		if(value == null)
		{
			p.writeByte((byte)0x28);
			p.writeByte((byte)0);
			return p;
		}

		try
		{
			byte[] val = value.toString().getBytes(charsetConfig.getCharsetName(true, fieldId));
			// The lengths count encoded bytes, not characters. Up to 127 writes 0x28 and one byte,
			// up to 32767 writes 0x29 and a short, and anything longer writes 0x2A and an int.
			if(val.length <= 127)
			{
				p.writeByte((byte)0x28);
				p.writeByte((byte)val.length);
			}
			else if(val.length <= 32767)
			{
				p.writeByte((byte)0x29);
				p.writeShort((short)val.length);
			}
			else
			{
				p.writeByte((byte)0x2A);
				p.writeInt(val.length);
			}
			p.writeBytes(val, 0, val.length);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new PacketException(e);
		}

		return p;
	}
}
