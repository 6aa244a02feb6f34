package com.zalrilio.i.tagged;

import com.zalrilio.packet.Packet;
import com.zalrilio.packet.PacketException;
import java.io.UnsupportedEncodingException;

/**
 * This version of a String cell companion class, it inherits the base 
 * class FieldValue, which ease the encoding and decoding of fields directly
 * to Packets.
 */
public class StringCell extends FieldValue<String> {
	
	public StringCell(int fieldId, String value) {
		super(fieldId, value);
	}
	
	/**
	 * Null is type 33. Otherwise the narrowest length prefix that fits the encoded byte count is
	 * chosen.
	 */
	@Override
	public Packet write(Packet output,CharsetConfig charsetConfig,boolean useId) throws PacketException {
		if(useId) {
			output.writeInt(fieldId);
		}
		if (value==null) {
			output.writeByte((byte)33);
		} else {
			try {
				byte[] val=value.getBytes(charsetConfig.getCharsetName(false,fieldId));
				// Lengths are measured in encoded bytes, not chars. For example, 200 bytes goes as
				// type 31 with a 2-byte length. The 127 limit keeps the reader's signed length
				// byte positive.
				if(val.length<=Byte.MAX_VALUE) {
					output.writeByte((byte)30);
					output.writeByte((byte)val.length);
				} else if(val.length<=Short.MAX_VALUE) {
					output.writeByte((byte)31);
					output.writeShort((short)val.length);
				} else {
					output.writeByte((byte)32);
					output.writeInt(val.length);
				}
				output.writeBytes(val,0,val.length);
			} catch (UnsupportedEncodingException e) {
				// Unknown charset names surface as PacketException.
				throw new PacketException(e.getMessage());
			}
		}
		return output;
	}
}
