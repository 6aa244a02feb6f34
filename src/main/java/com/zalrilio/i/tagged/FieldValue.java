/*
 * Base type for one field in a tagged payload, pairing an int field ID with a nullable value, plus
 * the decoder that rebuilds the matching subclass from encoded bytes. The static read method takes
 * one field at a time from a shared Cursor: an optional 4-byte ID, then a one-byte type code that
 * picks both the subclass and how many value bytes follow, with a separate code per type marking
 * null. Subclasses supply write, which emits the same layout. FieldRow.parseFields calls read once
 * per counted field with a single Cursor, so each call must leave the cursor at the start of the
 * next field.
 */
package com.zalrilio.i.tagged;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import com.zalrilio.packet.ByteArrayBuffer;
import com.zalrilio.packet.Packet;
import com.zalrilio.packet.PacketException;

/**
 * Represents a field ID-value combination in a tagged field payload
 *
 * @param <T> the type of the field value
 */
public abstract class FieldValue<T> {	
	/**
	 * Identifies the field; FieldRow.indexOf matches on it, and it takes part in equals and
	 * hashCode.
	 */
	protected int fieldId;
	/**
	 * May be null; Double, Float, Integer and Long fields write a null value as a separate null
	 * type code with no value bytes.
	 */
	protected T value;

	/**
	 * Package-private, so only subclasses in this package can call it; both arguments are stored
	 * as given, with no checks.
	 */
	FieldValue(int fieldId, T value) {		
		this.fieldId = fieldId;		
		this.value = value;
	}
	
	/**
	 * Reads the next field ID-Value combination.  In fullEncoding, index should start at the beginning of a field,
	 * where the first 4 bytes specify the field ID.  In non-fullEncoding, the ID is given by the fieldId argument
	 * 
	 * @param payload
	 * @param cursor position of index in payload. on the first call, initially this should be the beginning of the encoded field ID-Value pairs
	 * @param endingIndex the ending index (exclusive) of the encoded ID-Value pairs within payload
	 * @param fieldId 
	 * @param charsetConfig specifies custom character set for string values
	 * @return
	 * @throws PacketException
	 */
	@SuppressWarnings("rawtypes")
	public static FieldValue read(byte[] payload, Cursor cursor, int endingIndex, Integer fieldId, CharsetConfig charsetConfig) throws PacketException {
		// Set by exactly one switch branch; the default branch throws instead.
		FieldValue value = null;
		// Works on a local copy so the shared cursor moves only after a field's bounds checks
		// pass; a bounds failure leaves cursor.position where it was.
		int cursorPos = cursor.position;
				
		// Guards the first read; e.g. cursorPos 20 with endingIndex 20 means no bytes are left.
		if (cursorPos >= endingIndex) {
			throw new PacketException("Reading index (" + cursorPos + ") passed payload ending index " + endingIndex);
		}		
		
		// A null fieldId means full encoding: the ID is the next 4 bytes and cursorPos moves past
		// them. FieldRow.parseFields always passes null here.
		if (fieldId == null) {
			fieldId = ByteArrayBuffer.readInt(payload, cursorPos);
			cursorPos += 4;
		}
		
		// Checked again because the 4 ID bytes may reach endingIndex and leave no room for the
		// type byte.
		if (cursorPos >= endingIndex) {
			throw new PacketException("Reading index (" + cursorPos + ") passed payload ending index " + endingIndex);
		}
		
		// The type byte picks the branch; below 30 each type has an odd value code and the next
		// even null code, e.g. 19 is a double and 20 a null double.
		byte type = payload[cursorPos++];
		
		try {
			switch (type) {
			case 1: // boolean
				if (cursorPos >= endingIndex) {
					throw new PacketException("Reading index (" + cursorPos + ") passed payload ending index " + endingIndex);
				}
				// Any byte other than 0x01 decodes as FALSE, so 0x00 and 0x05 both read as false.
				byte boolVal = payload[cursorPos++];
				cursor.position = cursorPos;
				value = new BooleanField(fieldId, (boolVal == 0x01) ? Boolean.TRUE : Boolean.FALSE);
				break;
			case 2: // null boolean
				// Null codes carry no value bytes, so the cursor only moves past the type byte.
				cursor.position = cursorPos;
				value = new BooleanField(fieldId, null);
				break;	
			case 3: // byte
				if (cursorPos >= endingIndex) {
					throw new PacketException("Reading index (" + cursorPos + ") passed payload ending index " + endingIndex);
				}
				Byte byteValue = payload[cursorPos++];
				cursor.position = cursorPos;
				value = new ByteField(fieldId, byteValue);
				break;
			case 4: // null byte
				cursor.position = cursorPos;
				value = new ByteField(fieldId, null);
				break;		
			case 5: // short
				// Needs 2 bytes: with cursorPos 10 and endingIndex 11, 10 > 9 throws; with
				// endingIndex 12 the short at 10..11 is read and the cursor ends at 12.
				if (cursorPos > endingIndex - 2) {
					throw new PacketException("Reading index (" + cursorPos + ") passed payload ending index " + endingIndex);
				}
				Short shortValue = ByteArrayBuffer.readShort(payload, cursorPos);
				cursorPos += 2;
				cursor.position = cursorPos;				
				value = new ShortCell(fieldId, shortValue);
				break;
			case 6: // null short
				cursor.position = cursorPos;
				value = new ShortCell(fieldId, null);
				break;
			case 7: // int
				// Same pattern for 4 bytes: cursorPos 10 with endingIndex 14 passes, since 10 > 10
				// is false, and leaves the cursor at 14.
				if (cursorPos > endingIndex - 4) {
					throw new PacketException("Reading index (" + cursorPos + ") passed payload ending index " + endingIndex);
				}
				Integer intValue = ByteArrayBuffer.readInt(payload, cursorPos);
				cursorPos += 4;
				cursor.position = cursorPos;				
				value = new IntegerValue(fieldId, intValue);
				break;
			case 8: // null int
				cursor.position = cursorPos;
				value = new IntegerValue(fieldId, null);
				break;
			case 9: // long
				// Every 8-byte fixed-width value (long, timestamp, date, time, double) requires
				// cursorPos <= endingIndex - 8.
				if (cursorPos > endingIndex - 8) {
					throw new PacketException("Reading index (" + cursorPos + ") passed payload ending index " + endingIndex);
				}
				Long longValue = ByteArrayBuffer.readLong(payload, cursorPos);
				cursorPos += 8;
				cursor.position = cursorPos;				
				value = new LongValue(fieldId, longValue);
				break;
			case 10: // null long
				cursor.position = cursorPos;	
				value = new LongValue(fieldId, null);
				break;
			case 11: // timestamp
				if (cursorPos > endingIndex - 8) {
					throw new PacketException("Reading index (" + cursorPos + ") passed payload ending index " + endingIndex);
				}
				long tsValue = ByteArrayBuffer.readLong(payload, cursorPos);
				cursorPos += 8;
				cursor.position = cursorPos;
				// The 8 bytes are a millisecond count passed to the Timestamp constructor; Date
				// and Time below decode the same way.
				value = new TimestampCell(fieldId, new Timestamp(tsValue));
				break;					
			case 12: // null timestamp
				cursor.position = cursorPos;
				value = new TimestampCell(fieldId, null);
				break;	
			case 13: // date
				if (cursorPos > endingIndex - 8) {
					throw new PacketException("Reading index (" + cursorPos + ") passed payload ending index " + endingIndex);
				}
				long dateValue = ByteArrayBuffer.readLong(payload, cursorPos);
				cursorPos += 8;
				cursor.position = cursorPos;
				value = new DateField(fieldId, new Date(dateValue));
				break;					
			case 14: // null date
				cursor.position = cursorPos;
				value = new DateField(fieldId, null);
				break;
			case 15: // time
				if (cursorPos > endingIndex - 8) {
					throw new PacketException("Reading index (" + cursorPos + ") passed payload ending index " + endingIndex);
				}
				long timeValue = ByteArrayBuffer.readLong(payload, cursorPos);
				cursorPos += 8;
				cursor.position = cursorPos;
				value = new TimeCell(fieldId, new Time(timeValue));
				break;					
			case 16: // null time
				cursor.position = cursorPos;
				value = new TimeCell(fieldId, null);
				break;
			case 17: // float
				if (cursorPos > endingIndex - 4) {
					throw new PacketException("Reading index (" + cursorPos + ") passed payload ending index " + endingIndex);
				}
				int floatValue = ByteArrayBuffer.readInt(payload, cursorPos);
				cursorPos += 4;
				cursor.position = cursorPos;				
				// The 4 bytes are the float's raw IEEE 754 bit pattern, as FloatValue writes them
				// with Float.floatToIntBits.
				value = new FloatValue(fieldId, new Float(Float.intBitsToFloat(floatValue)));
				break;
			case 18: // null float
				cursor.position = cursorPos;	
				value = new FloatValue(fieldId, null);
				break;
			case 19: // double
				if (cursorPos > endingIndex - 8) {
					throw new PacketException("Reading index (" + cursorPos + ") passed payload ending index " + endingIndex);
				}
				long doubleValue = ByteArrayBuffer.readLong(payload, cursorPos);
				cursorPos += 8;
				cursor.position = cursorPos;				
				// Likewise the 8 bytes are the double's raw bits, as DoubleValue writes them with
				// Double.doubleToLongBits.
				value = new DoubleValue(fieldId, new Double(Double.longBitsToDouble(doubleValue)));
				break;
			case 20: // null double
				cursor.position = cursorPos;
				value = new DoubleValue(fieldId, null);
				break;
			case 30: // string
				// byte length
				if (cursorPos >= endingIndex) {
					throw new PacketException("Reading index (" + cursorPos + ") passed payload ending index " + endingIndex);
				}
				// Read as a signed byte, so a length byte above 127 comes out negative and
				// checkLength rejects it.
				int strLen = payload[cursorPos++];
				// A zero length decodes as an empty string; a null string has its own code 33.
				if (strLen == 0) {
					cursor.position = cursorPos + strLen;
					value = new StringCell(fieldId, "");
				} else {
					if (cursorPos >= endingIndex) {
						throw new PacketException("Reading index (" + cursorPos + ") passed payload ending index " + endingIndex);
					}
					checkLength(cursorPos, strLen, endingIndex);
					cursor.position = cursorPos + strLen;
					// Decodes with the field's configured charset, or the non-ASCII default from
					// CharsetConfig; an unknown charset name raises UnsupportedEncodingException,
					// which is rewrapped below.
					value = new StringCell(fieldId, new String(payload, cursorPos, strLen, charsetConfig.getCharsetName(false, fieldId)));
				}
				break;
			case 31: // long string
				// short length
				if (cursorPos >= endingIndex) {
					throw new PacketException("Reading index (" + cursorPos + ") passed payload ending index " + endingIndex);
				}
				// The 2-byte length is a signed short, so lengths of 32768 and up read negative
				// and fail checkLength.
				short shortStrLen = ByteArrayBuffer.readShort(payload, cursorPos);
				cursorPos += 2;
				// Checked after the length field so that a body starts before endingIndex.
				if (cursorPos >= endingIndex) {
					throw new PacketException("Reading index (" + cursorPos + ") passed payload ending index " + endingIndex);
				}
				checkLength(cursorPos, shortStrLen, endingIndex);
				cursor.position = cursorPos + shortStrLen;
				value = new StringCell(fieldId, new String(payload, cursorPos, shortStrLen, charsetConfig.getCharsetName(false, fieldId)));
				break;
			case 32: // very long string
				// integer length
				if (cursorPos >= endingIndex) {
					throw new PacketException("Reading index (" + cursorPos + ") passed payload ending index " + endingIndex);
				}
				// The 4-byte length is a signed int; checkLength bounds it against the bytes
				// actually left.
				int intStrLen = ByteArrayBuffer.readInt(payload, cursorPos);
				cursorPos += 4;
				if (cursorPos >= endingIndex) {
					throw new PacketException("Reading index (" + cursorPos + ") passed payload ending index " + endingIndex);
				}
				checkLength(cursorPos, intStrLen, endingIndex);
				cursor.position = cursorPos + intStrLen;
				value = new StringCell(fieldId, new String(payload, cursorPos, intStrLen, charsetConfig.getCharsetName(false, fieldId)));
				break;
			case 33: // null string
				cursor.position = cursorPos;
				value = new StringCell(fieldId, null);
				break;
			case 40: // decimal
				if (cursorPos >= endingIndex) {
					throw new PacketException("Reading index (" + cursorPos + ") passed payload ending index " + endingIndex);
				}
				// decimal byte length
				int decLen = payload[cursorPos++];
				// A zero decimal length decodes as a null BigDecimal, not as zero.
				if (decLen == 0) {
					cursor.position = cursorPos + decLen;
					value = new DecimalField(fieldId, null);
				} else {
					if (cursorPos >= endingIndex) {
						throw new PacketException("Reading index (" + cursorPos + ") passed payload ending index " + endingIndex);
					}
					checkLength(cursorPos, decLen, endingIndex);
					cursor.position = cursorPos + decLen;
					// Decimals use asciiOnly true, so without a per-field charset they decode as
					// US-ASCII text; the BigDecimal string constructor throws
					// NumberFormatException on malformed text.
					BigDecimal val = new BigDecimal(new String(payload, cursorPos, decLen, charsetConfig.getCharsetName(true, fieldId)));
					value = new DecimalField(fieldId, val);
				}
				break;
			case 41: // long decimal
				// The 2-byte length itself must fit before endingIndex.
				if (cursorPos > endingIndex - 2) {
					throw new PacketException("Reading index (" + cursorPos + ") passed payload ending index " + endingIndex);
				}
				// decimal short length
				int shortDecLen = ByteArrayBuffer.readShort(payload, cursorPos);
				cursorPos += 2;
				if (cursorPos >= endingIndex) {
					throw new PacketException("Reading index (" + cursorPos + ") passed payload ending index " + endingIndex);
				}
				checkLength(cursorPos, shortDecLen, endingIndex);
				cursor.position = cursorPos + shortDecLen;
				value = new DecimalField(fieldId, new BigDecimal(new String(payload, cursorPos, shortDecLen, charsetConfig.getCharsetName(true, fieldId))));
				break;	
			case 42: // very long decimal
				// The 4-byte length itself must fit before endingIndex.
				if (cursorPos > endingIndex - 4) {
					throw new PacketException("Reading index (" + cursorPos + ") passed payload ending index " + endingIndex);
				}
				// decimal int length
				int intDecLen = ByteArrayBuffer.readInt(payload, cursorPos);
				cursorPos += 4;
				if (cursorPos >= endingIndex) {
					throw new PacketException("Reading index (" + cursorPos + ") passed payload ending index " + endingIndex);
				}
				checkLength(cursorPos, intDecLen, endingIndex);
				cursor.position = cursorPos + intDecLen;
				value = new DecimalField(fieldId, new BigDecimal(new String(payload, cursorPos, intDecLen, charsetConfig.getCharsetName(true, fieldId))));
				break;	
			case 50: // byte array
				// byte length
				if (cursorPos >= endingIndex) {
					throw new PacketException("Reading index (" + cursorPos + ") passed payload ending index " + endingIndex);
				}
				int byteLen = payload[cursorPos++];
				// A zero byte length decodes as a null array rather than an empty one.
				if (byteLen == 0) {
					cursor.position = cursorPos + byteLen;
					value = new ByteArrayField(fieldId, null);
				} else {
					if (cursorPos >= endingIndex) {
						throw new PacketException("Reading index (" + cursorPos + ") passed payload ending index " + endingIndex);
					}
					checkLength(cursorPos, byteLen, endingIndex);
					byte[] byteBuf = new byte[byteLen];
					// Copies the bytes out, so the field does not share the payload buffer.
					System.arraycopy(payload, cursorPos, byteBuf, 0, byteLen);
					cursor.position = cursorPos + byteLen;
					value = new ByteArrayField(fieldId, byteBuf);
				}
				break;
			case 51: // long byte array
				// short length
				if (cursorPos > endingIndex - 2) {
					throw new PacketException("Reading index (" + cursorPos + ") passed payload ending index " + endingIndex);
				}
				int shortByteLen = ByteArrayBuffer.readShort(payload, cursorPos);
				cursorPos += 2;
				if (cursorPos >= endingIndex) {
					throw new PacketException("Reading index (" + cursorPos + ") passed payload ending index " + endingIndex);
				}
				checkLength(cursorPos, shortByteLen, endingIndex);
				byte[] bigByteBuf = new byte[shortByteLen];
				System.arraycopy(payload, cursorPos, bigByteBuf, 0, shortByteLen);
				cursor.position = cursorPos + shortByteLen;
				value = new ByteArrayField(fieldId, bigByteBuf);
				break;	
			case 52: // very long byte array
				// int length
				if (cursorPos > endingIndex - 4) {
					throw new PacketException("Reading index (" + cursorPos + ") passed payload ending index " + endingIndex);
				}
				int intByteLen = ByteArrayBuffer.readInt(payload, cursorPos);
				cursorPos += 4;
				if (cursorPos >= endingIndex) {
					throw new PacketException("Reading index (" + cursorPos + ") passed payload ending index " + endingIndex);
				}
				checkLength(cursorPos, intByteLen, endingIndex);
				byte[] veryBigByteBuf = new byte[intByteLen];
				System.arraycopy(payload, cursorPos, veryBigByteBuf, 0, intByteLen);
				cursor.position = cursorPos + intByteLen;
				value = new ByteArrayField(fieldId, veryBigByteBuf);
				break;
			// Unlisted codes, such as 0 or 21 to 29, end decoding with an exception.
			default:
				throw new PacketException("Unknown field type: " + type);			
			}
		} catch (UnsupportedEncodingException e) {
			// Only the charset lookup in String decoding throws this; it is re-raised as a
			// PacketException carrying just the message.
			throw new PacketException(e.getMessage());
		}		
		
		return value;
	}
	
	/**
	 * Rejects a declared body length that is negative or runs past endingIndex; e.g. length 5 at
	 * cursorPos 10 with endingIndex 14 fails because only 4 bytes remain.
	 */
	private static void checkLength(int cursorPos, int length, int endingIndex) throws PacketException {
		if (length < 0 || length > endingIndex - cursorPos) {
			throw new PacketException("Field length (" + length + ") at index " + cursorPos + " passed payload ending index " + endingIndex);
		}
	}
	
	/**
	 * Returns the field ID for this instance
	 * @return
	 */
	public int getFieldId() {
		return this.fieldId;
	}
	
	/**
	 * Returns the value for this instance
	 * @return
	 */
	public T getValue() {
		// Returns the stored reference, which may be null.
		return this.value;
	}
	
	/**
	 * Writes this field ID-value pair to a Packet
	 * @param p
	 * @param fullyEncoded if true, both the field ID and value will be encoded.  Else, the field ID will not be encoded.
	 * @return
	 * @throws PacketException
	 */	
	public abstract Packet write(Packet p, CharsetConfig config, boolean fullyEncoded) throws PacketException;
	
	/**
	 * Equal when field IDs match and the values are equal or both null; the runtime class is not
	 * compared, so a null IntegerValue and a null LongValue with the same ID are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		
		if (obj instanceof FieldValue) {
			FieldValue other = (FieldValue)obj;
			
			// Cheapest test first: a differing ID settles the result without touching the values.
			if (this.fieldId != other.fieldId) {
				return false;
			}
			
			Object otherValue = other.value;
			// The null cases are settled here so that the final equals call never runs on a null
			// value.
			if (this.value == null && otherValue == null) {
				return true;
			}
			
			if (this.value != null && otherValue == null) {
				return false;
			}
			
			if (this.value == null && otherValue != null) {
				return false;
			}
			
			// Reached only with both values non-null, so this call cannot throw
			// NullPointerException.
			return this.value.equals(otherValue);						
		}
		
		return false;
	}
	
	/**
	 * Sums the ID and the value's hash, so equal instances hash alike; e.g. ID 3 with Integer 5
	 * gives 8, and a null value adds 0.
	 */
	@Override
	public int hashCode() {
		return this.fieldId + ((this.value == null) ? 0 : this.value.hashCode());
	}
}
