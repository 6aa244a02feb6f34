package com.zalrilio.i.tagged;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import com.zalrilio.packet.ByteArrayBuffer;
import com.zalrilio.packet.Packet;
import com.zalrilio.packet.PacketException;

/**
 * Represents a row of field ID-value pairs.  When a {@link RowSet} with a field index is associated with this instance,
 * field IDs are resolved through it and are not encoded on write
 */
public class FieldRow {	
	/**
	 * Kept in insertion order. The add methods never check for an existing ID, so duplicates are
	 * possible.
	 */
	private ArrayList<FieldValue> fields = null;
	/**
	 * When this has a tag, IDs are resolved through it and written without the 4-byte ID prefix.
	 */
	private RowSet metadata = null;
	
	public FieldRow() {
		this(new ArrayList<FieldValue>(), null);
	}
	
	public FieldRow(ArrayList<FieldValue> fields) {
		this(fields, null);
	}
	
	public FieldRow(ArrayList<FieldValue> fields, RowSet metadata) {
		this.fields = fields;
		this.metadata = metadata;
	}
	
	/**
	 * Read a fully-encoded FieldRow from a Packet
	 * @param p
	 * @return
	 * @throws PacketException
	 */	
	public static FieldRow read(Packet p) throws PacketException {
		return readWith(p, new CharsetConfig());
	}
	
	/**
	 * @param	charsetConfig specifies custom character set for string values
	 * @see 	#read(Packet)
	 */	
	public static FieldRow readWith(Packet p, CharsetConfig charsetConfig) throws PacketException {
		// The whole buffer, header included, is taken. Parsing starts after the header; for
		// example, header 8 and payload 20 give an exclusive end of 28.
		byte[] buf = p.toByteArray(true);
		int index = p.getHeaderSize();
		int endingIndex = p.getPayloadLength() + index;
		
		return parseFields(buf, index, endingIndex, charsetConfig);
	}	
	
	/**
	 * Parse the ID-value fields of this FieldRow from the buffer
	 * @param buf from which to parse fields
	 * @param index offset of the buffer to start parsing
	 * @param endingIndex index at which to stop parsing
	 * @param charsetConfig specifies custom character set for string values
	 * @return
	 * @throws PacketException
	 */
	public static FieldRow parseFields(byte[] buf, int index, int endingIndex, CharsetConfig charsetConfig) throws PacketException {
		FieldValue value = null;
		
		// An empty range cannot hold the 4-byte field count.
		if (index >= endingIndex) {
			throw new PacketException("Reading index (" + index + ") passed payload ending index " + endingIndex);
		}
		
		// The count prefix decides how many fields are read; zero or a negative count yields an
		// empty row.
		int fieldSetSize = ByteArrayBuffer.readInt(buf, index);
		index +=4;
		
		Cursor fieldIndexCursor = new Cursor(index);
		ArrayList<FieldValue> fields = new ArrayList<FieldValue>();
				
		for (int i = 0; i < fieldSetSize; i++) {
			// A null fieldId means every field must carry its own ID, so only fully encoded rows
			// parse here. Bytes after the counted fields are ignored.
			value = FieldValue.read(buf, fieldIndexCursor, endingIndex, null, charsetConfig);
			fields.add(value);
		}
		
		// The returned row has no RowSet, so later writes include field IDs.
		return new FieldRow(fields);
	}
	
	/**
	 * Adds a byte valued field
	 * @param fieldId
	 * @param value
	 * @return
	 */
	public FieldRow addByteField(int fieldId, byte value) {
		return addByteValue(fieldId, value);
	}
	
	/**
	 * Adds an integer valued field
	 * @param fieldId
	 * @param value
	 * @return
	 */
	public FieldRow addIntField(int fieldId, int value) {
		return addIntegerField(fieldId, value);
	}

	/**
	 * Adds long valued field
	 * @param fieldId
	 * @param value
	 * @return
	 */
	public FieldRow addLongField(int fieldId, long value) {
		return addLongValue(fieldId, value);
	}
	
	/**
	 * Adds boolean valued field, where value can be set to null
	 * @param fieldId
	 * @param value
	 * @return
	 */
	public FieldRow addBooleanField(int fieldId, Boolean value) {
		fields.add(new BooleanField(fieldId, value));
		
		return this;
	}
	
	/**
	 * Adds byte valued field, where value can be set to null
	 * @param fieldId
	 * @param value
	 * @return
	 */
	public FieldRow addByteValue(int fieldId, Byte value) {
		fields.add(new ByteField(fieldId, value));
		
		return this;
	}
	
	/**
	 * Adds integer valued field, where value can be set to null
	 * @param fieldId
	 * @param value
	 * @return
	 */
	public FieldRow addIntegerField(int fieldId, Integer value) {
		fields.add(new IntegerValue(fieldId, value));
		
		return this;
	}
	
	/**
	 * Adds long valued field, where value can be set to null
	 * @param fieldId
	 * @param value
	 * @return
	 */
	public FieldRow addLongValue(int fieldId, Long value) {
		fields.add(new LongValue(fieldId, value));
		
		return this;
	}
	
	/**
	 * Adds String valued field, where value can be set to null
	 * @param fieldId
	 * @param value
	 * @return
	 */
	public FieldRow addString(int fieldId, String value) {
		fields.add(new StringCell(fieldId, value));
		
		return this;
	}
	
	/**
	 * Adds BigDecimal valued field, where value can be set to null
	 * @param fieldId
	 * @param value
	 * @return
	 */
	public FieldRow addDecimal(int fieldId, BigDecimal value) {
		fields.add(new DecimalField(fieldId, value));
		
		return this;
	}
	
	/**
	 * Adds Timestamp valued field, where value can be set to null
	 * @param fieldId
	 * @param value
	 * @return
	 */
	public FieldRow addTimestamp(int fieldId, Timestamp value) {
		fields.add(new TimestampCell(fieldId, value));
		
		return this;
	}
	
	/**
	 * Adds boolean valued field
	 * @param fieldId
	 * @param value
	 * @return
	 */
	public FieldRow addBool(int fieldId, boolean value) {
		addBooleanField(fieldId, value ? Boolean.TRUE : Boolean.FALSE);
		
		return this;
	}
	
	/**
	 * Adds byte array valued field, where value can be set to null
	 * @param fieldId
	 * @param value
	 * @return
	 */
	public FieldRow addBytes(int fieldId, byte[] value) {
		fields.add(new ByteArrayField(fieldId, value));
		
		return this;
	}
	
	/**
	 * Get a particular field
	 * @param fieldId
	 * @return
	 * @throws FieldNotFoundException
	 */	
	public FieldValue getField(int fieldId) throws FieldNotFoundException {
		return this.fields.get(this.indexOf(fieldId));
	}
	
	/**
	 * Get the value for a particular field
	 * @param fieldId
	 * @return
	 * @throws FieldNotFoundException
	 */	
	@SuppressWarnings("unchecked")
	public <T> T getValue(int fieldId) throws FieldNotFoundException {
		return (T)getField(fieldId).getValue();
	}	
	
	/**
	 * Returns the index position within this {@link FieldRow} of the specified field
	 * @param fieldId
	 * @return
	 * @throws FieldNotFoundException
	 */
	public int indexOf(int fieldId) throws FieldNotFoundException {
		// With a tagged RowSet, the position comes from its index rather than from a scan, so that
		// index must match the order of fields.
		if (this.metadata != null && this.metadata.getTag() != null) {
			return metadata.getTag().indexOf(fieldId);
		} else {
			// Linear scan; the first match wins when IDs repeat.
			for (int i = 0; i < this.fields.size(); i++) {
				if (fields.get(i).getFieldId() == fieldId) {
					return i;
				}
			}	
		}
		
		throw new FieldNotFoundException("Field was not found: " + fieldId);		
	}
	
	/**
	 * Associates a {@link RowSet} with this instance
	 * @param metadata
	 */
	public void setFieldMap(RowSet metadata) {
		this.metadata = metadata;
	}
	
	/**
	 * Writes this FieldRow to a Packet
	 * @param p
	 * @return
	 * @throws PacketException
	 */	
	public Packet write(Packet p) throws PacketException {			
		return writeWith(p, new CharsetConfig());
	}
	
	/**
	 * @param	charsetConfig specifies custom character set for string values
	 * @see		#write(Packet)
	 */	
	public Packet writeWith(Packet p, CharsetConfig charsetConfig) throws PacketException {
		FieldValue field = null;
		
		// Field count prefix, read back by parseFields.
		p.writeInt(fields.size());
		
		for (int i = 0; i < this.fields.size(); i++) {
			// The same flag applies to every field, so either all IDs are written or none; a
			// reader must use one mode for the whole row.
			boolean fullEncoding = this.metadata == null || this.metadata.getTag() == null;
			
			field = this.fields.get(i);			
			field.write(p, charsetConfig, fullEncoding);
		}	
		
		return p;
	}
}
