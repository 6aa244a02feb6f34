package com.zalrilio.i.tagged;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import com.zalrilio.packet.Packet;
import com.zalrilio.packet.PacketException;

/**
 * A decimal value wrapper and value source
 */
public class DecimalValue extends Tag<BigDecimal> {

	public DecimalValue(String name, BigDecimal value) {		
		super(name, value);
	}

	/**
	 * Encodes BigDecimal value onto the Packet
	 * @param p
	 * @param useTag if true, writes the tag byte code, else, only writes the value code
	 */
	@Override
	public Packet encode(Packet p, CharsetResolver resolver, boolean useTag) throws PacketException {
		if (useTag) {
			writeName(p);
		}
		byte code;
		
		// Null goes out as code 40 with length 0, which FieldValue.read decodes back to null.
		if (this.value == null) {
			// decimal
			code = 40;
			p.writeByte(code);
			
			// byte length = 0
			code = 0x00;
			p.writeByte(code);
		} else {
			try {
				// toPlainString avoids exponent notation. The length written is the encoded byte
				// count in the tag's ASCII-side charset, not the character count.
				byte[] decBuf = this.value.toPlainString().getBytes(resolver.charsetNameFor(true, name));
				if (decBuf.length <= 0x7F) {
					// decimal, byte length
					code = 40;
					p.writeByte(code);					
					p.writeByte((byte)decBuf.length);
				} else if (decBuf.length <= Short.MAX_VALUE) {
					// long decimal, short length
					code = 41;
					p.writeByte(code);
					p.writeShort((short)decBuf.length);
				} else {
					// very long decimal, int length
					code = 42;
					p.writeByte(code);
					p.writeInt(decBuf.length);
				}
				
				p.writeBytes(decBuf, 0, decBuf.length);
			} catch (UnsupportedEncodingException e) {
				throw new PacketException(e.getMessage());
			}
		}
		
		return p;
	}
}
