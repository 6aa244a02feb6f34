/*
 * Reads and writes one named, typed value in a compact byte layout: an optional name (a two-byte
 * length, then its bytes), one type byte, then the value bytes. read cuts the payload range out of
 * a Packet and passes it to readField, which advances a shared Cursor and returns the subclass
 * chosen by the type byte. Each subclass writes itself back through encode, calling writeName
 * first when the name is wanted. For fixed-width types an odd code means a value follows and the
 * next even code means null; strings (30-33), decimals (40-42) and byte arrays (50-52) pick the
 * code by the width of their length prefix.
 */
package com.zalrilio.i.tagged;

import com.zalrilio.packet.ByteArrayBuffer;
import com.zalrilio.packet.Packet;
import com.zalrilio.packet.PacketException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * The Tagged field declaration that could be accessed by its name
 */
public abstract class Tag<T> {
	protected T value;
	protected String name;
	
	/**
	 * A null name fails here at name.length(); this limit counts characters, while writeName later
	 * checks the encoded byte count.
	 */
	Tag(String name,T value) {
		if(name.length()>Short.MAX_VALUE){
			throw new IllegalArgumentException("Tag name too long: "+name.length()+", max size is "+Short.MAX_VALUE);
		}
		this.name = name;
		this.value= value;
	}
	
	/**
	 * The readable range is header size up to header size plus payload length, e.g. header 8 and
	 * payload 20 give bytes 8 to 27, with endsAt 28 exclusive.
	 */
	public static Tag read(Packet p,String tag,CharsetResolver charsetResolver) throws PacketException{
		byte[] buffer=p.toByteArray(true);
		int startsAt=p.getHeaderSize();
		int endsAt=p.getPayloadLength()+startsAt;
		return readField(
			buffer,
			new Cursor(startsAt),
			endsAt,
			tag,
			charsetResolver
		);
	}
	
	/**
	 * Reads a field from the given array at the position of the cursor
	 * @param data the array to be read
	 * @param c the current position to be read
	 * @param endsAt the end of this message
	 * @param tag if this field is known, else should be null and read be provided from the field directly
	 * @param charsetResolver to resolve the charset to a tag
	 * @return the Tag read from the given array and the position
	 * @throws PacketException on parsing error or unexpected reach of end of payload given by endsAt
	 */
	@SuppressWarnings("deprecation")
	public static Tag readField(byte[] data,Cursor c,int endsAt,String tag,CharsetResolver charsetResolver) throws PacketException {
		// The cursor is only moved on success, so a failed read leaves it where it was.
		int position=c.position;
		if(position>=endsAt) {
			throw new PacketException("Reading index ("+position+") passed payload ending index "+endsAt);
		}
		String tagName=tag;
		int i=position;
		// A name is read from the data only when the caller passes none, which lets known fields
		// skip the name prefix.
		if(tagName==null) {
			short l=ByteArrayBuffer.readShort(data,i);
			i+=2;
			if(i>=endsAt) {
				throw new PacketException("Reading index ("+i+") passed payload ending index "+endsAt);
			}
			// Ensures the l name bytes all lie before endsAt before they are decoded.
			checkLength(i,l,endsAt);
			tagName=ByteArrayBuffer.asciiString(data,i,l);
			i+=l;
		}
		if(i>=endsAt) {
			throw new PacketException("Reading index ("+i+") passed payload ending index "+endsAt);
		}
		byte fieldType=data[i];
		i++;
		try {
			switch (fieldType) {
				case 30: {
					if(i>=endsAt) {
						throw new PacketException("Reading index ("+i+") passed payload ending index "+endsAt);
					}
					// The length is a signed byte, so a prefix byte of 128 or more becomes
					// negative and checkLength rejects it; StringCell writes this form only for
					// lengths up to 127.
					int l=(int)data[i];
					i++;
					// A zero length yields an empty string rather than null, which code 33
					// represents.
					if(l==0) {
						c.position=i+l;
						return new StringField(tagName,"");
					}
					if(i>=endsAt) {
						throw new PacketException("Reading index ("+i+") passed payload ending index "+endsAt);
					}
					checkLength(i,l,endsAt);
					c.position=i+l;
					return new StringField(tagName,new String(data,i,l,charsetResolver.charsetNameFor(false,tagName)));
				}
				case 31: {
					// Written as i>endsAt-2 so two length bytes must fit, e.g. endsAt 10 allows i
					// up to 8.
					if(i>endsAt-2) {
						throw new PacketException("Reading index ("+i+") passed payload ending index "+endsAt);
					}
					int l=ByteArrayBuffer.readShort(data,i);
					i+=2;
					if(i>=endsAt) {
						throw new PacketException("Reading index ("+i+") passed payload ending index "+endsAt);
					}
					checkLength(i,l,endsAt);
					c.position=i+l;
					return new StringField(tagName,new String(data,i,l,charsetResolver.charsetNameFor(false,tagName)));
				}
				case 40: {
					if(i>=endsAt) {
						throw new PacketException("Reading index ("+i+") passed payload ending index "+endsAt);
					}
					int l=(int)data[i];
					i++;
					// Unlike strings, a zero-length decimal comes back with a null value.
					if(l==0) {
						c.position=i+l;
						return new DecimalValue(tagName,null);
					}
					if(i>=endsAt) {
						throw new PacketException("Reading index ("+i+") passed payload ending index "+endsAt);
					}
					checkLength(i,l,endsAt);
					c.position=i+l;
					// Decimal text is decoded with the charset asked for as ASCII, then parsed by
					// BigDecimal.
					return new DecimalValue(tagName,new BigDecimal(new String(data,i,l,charsetResolver.charsetNameFor(true,tagName))));
				}
				case 41: {
					if(i>endsAt-2) {
						throw new PacketException("Reading index ("+i+") passed payload ending index "+endsAt);
					}
					int l=ByteArrayBuffer.readShort(data,i);
					i+=2;
					if(i>=endsAt) {
						throw new PacketException("Reading index ("+i+") passed payload ending index "+endsAt);
					}
					checkLength(i,l,endsAt);
					c.position=i+l;
					return new DecimalValue(tagName,new BigDecimal(new String(data,i,l,charsetResolver.charsetNameFor(true,tagName))));
				}
				case 42: {
					if(i>endsAt-4) {
						throw new PacketException("Reading index ("+i+") passed payload ending index "+endsAt);
					}
					int l=ByteArrayBuffer.readInt(data,i);
					i+=4;
					if(i>=endsAt) {
						throw new PacketException("Reading index ("+i+") passed payload ending index "+endsAt);
					}
					checkLength(i,l,endsAt);
					c.position=i+l;
					return new DecimalValue(tagName,new BigDecimal(new String(data,i,l,charsetResolver.charsetNameFor(true,tagName))));
				}
				case 32: {
					if(i>endsAt-4) {
						throw new PacketException("Reading index ("+i+") passed payload ending index "+endsAt);
					}
					int l=ByteArrayBuffer.readInt(data,i);
					i+=4;
					if(i>=endsAt) {
						throw new PacketException("Reading index ("+i+") passed payload ending index "+endsAt);
					}
					checkLength(i,l,endsAt);
					c.position=i+l;
					return new StringField(tagName,new String(data,i,l,charsetResolver.charsetNameFor(false,tagName)));
				}
				// Null markers carry no payload, so only the type byte is consumed.
				case 33:
					c.position=i;
					return new StringField(tagName,null);
				case 3: {
					if(i>=endsAt) {
						throw new PacketException("Reading index ("+i+") passed payload ending index "+endsAt);
					}
					Byte val=(byte)data[i];
					i++;
					c.position=i;
					return new ByteValue(tagName,val);
				}
				case 4:
					c.position=i;
					return new ByteValue(tagName,null);
				case 5: {
					// The same subtraction form checks that the whole fixed-width value fits, e.g.
					// i 8 and endsAt 10 pass for a short but fail for an int.
					if(i>endsAt-2) {
						throw new PacketException("Reading index ("+i+") passed payload ending index "+endsAt);
					}
					Short s=ByteArrayBuffer.readShort(data,i);
					i+=2;
					c.position=i;
					return new ShortField(tagName,s);
				}
				case 6:
					c.position=i;
					return new ShortField(tagName,null);
				case 7: {
					if(i>endsAt-4) {
						throw new PacketException("Reading index ("+i+") passed payload ending index "+endsAt);
					}
					Integer l=ByteArrayBuffer.readInt(data,i);
					i+=4;
					c.position=i;
					return new IntTag(tagName,l);
				}
				case 8:
					c.position=i;
					return new IntTag(tagName,null);
				case 9: {
					if(i>endsAt-8) {
						throw new PacketException("Reading index ("+i+") passed payload ending index "+endsAt);
					}
					Long l=ByteArrayBuffer.readLong(data,i);
					i+=8;
					c.position=i;
					return new LongTag(tagName,l);
				}
				case 10:
					c.position=i;
					return new LongTag(tagName,null);
				case 1:
					if(i>=endsAt) {
						throw new PacketException("Reading index ("+i+") passed payload ending index "+endsAt);
					}
					c.position=i+1;
					// Any byte other than 1 reads as false.
					return new BooleanValue(tagName,data[i]==1);
				case 2:
					c.position=i;
					return new BooleanValue(tagName,null);
				case 11: {
					if(i>endsAt-8) {
						throw new PacketException("Reading index ("+i+") passed payload ending index "+endsAt);
					}
					long l=ByteArrayBuffer.readLong(data,i);
					i+=8;
					c.position=i;
					// The long is passed to the Timestamp constructor as milliseconds since the
					// epoch; codes 13 and 15 do the same for Date and Time.
					return new TimestampField(tagName,new Timestamp(l));
				}
				case 12:
					c.position=i;
					return new TimestampField(tagName,null);
				case 13: {
					if(i>endsAt-8) {
						throw new PacketException("Reading index ("+i+") passed payload ending index "+endsAt);
					}
					long l=ByteArrayBuffer.readLong(data,i);
					i+=8;
					c.position=i;
					return new DateValue(tagName,new Date(l));
				}
				case 14:
					c.position=i;
					return new DateValue(tagName,null);
				case 15: {
					if(i>endsAt-8) {
						throw new PacketException("Reading index ("+i+") passed payload ending index "+endsAt);
					}
					long l=ByteArrayBuffer.readLong(data,i);
					i+=8;
					c.position=i;
					return new TimeField(tagName,new Time(l));
				}
				case 16:
					c.position=i;
					return new TimeField(tagName,null);
				case 17: {
					if(i>endsAt-4) {
						throw new PacketException("Reading index ("+i+") passed payload ending index "+endsAt);
					}
					int l=ByteArrayBuffer.readInt(data,i);
					i+=4;
					c.position=i;
					// The int holds raw float bits, the inverse of FloatTag.encode using
					// Float.floatToIntBits.
					return new FloatTag(tagName,new Float(Float.intBitsToFloat(l)));
				}
				case 18:
					c.position=i;
					return new FloatTag(tagName,null);
				case 19: {
					if(i>endsAt-8) {
						throw new PacketException("Reading index ("+i+") passed payload ending index "+endsAt);
					}
					long l=ByteArrayBuffer.readLong(data,i);
					i+=8;
					c.position=i;
					return new DoubleTag(tagName,new Double(Double.longBitsToDouble(l)));
				}
				case 20:
					c.position=i;
					return new DoubleTag(tagName,null);
				case 50: {
					if(i>=endsAt) {
						throw new PacketException("Reading index ("+i+") passed payload ending index "+endsAt);
					}
					int l=(int)data[i];
					i++;
					// A zero-length byte array comes back as a null value, not an empty array.
					if(l==0) {
						c.position=i+l;
						return new BytesValue(tagName,null);
					}
					if(i>=endsAt) {
						throw new PacketException("Reading index ("+i+") passed payload ending index "+endsAt);
					}
					checkLength(i,l,endsAt);
					// Copying keeps the returned value independent of later changes to data.
					byte[] buf=new byte[l];
					System.arraycopy(data,i,buf,0,l);
					c.position=i+l;
					return new BytesValue(tagName,buf);
				}
				case 51: {
					if(i>endsAt-2) {
						throw new PacketException("Reading index ("+i+") passed payload ending index "+endsAt);
					}
					short l=ByteArrayBuffer.readShort(data,i);
					i+=2;
					if(i>=endsAt) {
						throw new PacketException("Reading index ("+i+") passed payload ending index "+endsAt);
					}
					checkLength(i,l,endsAt);
					byte[] buf=new byte[l];
					System.arraycopy(data,i,buf,0,l);
					c.position=i+l;
					return new BytesValue(tagName,buf);
				}
				case 52: {
					if(i>endsAt-4) {
						throw new PacketException("Reading index ("+i+") passed payload ending index "+endsAt);
					}
					int l=ByteArrayBuffer.readInt(data,i);
					i+=4;
					if(i>=endsAt) {
						throw new PacketException("Reading index ("+i+") passed payload ending index "+endsAt);
					}
					checkLength(i,l,endsAt);
					byte[] buf=new byte[l];
					System.arraycopy(data,i,buf,0,l);
					c.position=i+l;
					return new BytesValue(tagName,buf);
				}
				// Any code outside the cases above stops parsing, since its width is unknown and
				// the cursor could not be advanced.
				default:
					throw new PacketException("Unknown field type: "+fieldType);
			}
		} catch (UnsupportedEncodingException e){
			throw new PacketException(e.getMessage());
		}
	}

	/**
	 * Comparing l with endsAt-i instead of adding i+l avoids int overflow for huge lengths; e.g. i
	 * 10 and endsAt 15 accept l up to 5 and reject 6 or any negative length.
	 */
	private static void checkLength(int i,int l,int endsAt) throws PacketException {
		if(l<0 || l>endsAt-i) {
			throw new PacketException("Invalid length ("+l+") at reading index "+i+" for payload ending index "+endsAt);
		}
	}

	/**
	 * Passing an empty name means no name is read from the payload, and the default resolver
	 * supplies UTF-8 or US-ASCII.
	 */
	public static Tag readUnnamed(Packet p) throws PacketException{
		return read(p,"",new CharsetResolver());
	}

	public String getName() {
		return name;
	}

	public T getValue() {
		return value;
	}
	
	/**
	 * Equal when names match and both values are null or equal by their own equals; the concrete
	 * subclass is not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj==this) {
			return true;
		}
		if(obj instanceof Tag) {
			Tag<?> t=(Tag<?>)obj;
			if(!name.equals(t.name)) {
				return false;
			}
			Object val=t.value;
			if(value==null && val==null) {
				return true;
			}
			if(value!=null && val==null) {
				return false;
			}
			if(value==null && val!=null) {
				return false;
			}
			return value.equals(val);
		}
		return false;
	}
	
	/**
	 * Write the tag name
	 * @param p the packet to write
	 * @return the packet used to write again
	 * @throws IllegalArgumentException if the name is longer than Short.MAX_VALUE (32767)
	 */
	protected Packet writeName(Packet p) {
		// The name is encoded with the platform default charset, so its byte count can exceed the
		// character count checked in the constructor; this check limits what is actually written.
		byte[] nameBytes=name.getBytes();
		if(nameBytes.length>Short.MAX_VALUE) {
			throw new IllegalArgumentException("Name too long "+nameBytes.length+", it should <= "+Short.MAX_VALUE);
		}
		// The short prefix matches the readShort that readField uses when it has to read a name.
		p.writeShort((short)nameBytes.length);
		p.writeBytes(nameBytes,0,nameBytes.length);
		return p;
	}

	
	/**
	 * Encodes this Tag into a Packet
	 * @param p the packet to write to
	 * @param charsetResolver the charset resolver to use to define charsets of this particular field
	 * @param writeName if set to true, the name will be part of the message
	 * @return the Packet passed in
	 * @throws PacketException if the encoding fails
	 */
	public abstract Packet encode(Packet p,CharsetResolver charsetResolver,boolean writeName) throws PacketException;
	
	/**
	 * Agrees with equals: the name hash plus the value hash, with a null value adding nothing.
	 */
	@Override
	public int hashCode() {
		int hash=name.hashCode();
		if(value!=null) {
			hash+=value.hashCode();
		}
		return hash;
	}
}
