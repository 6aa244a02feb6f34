package com.zalrilio.i.tagged;

import com.zalrilio.packet.ByteArrayBuffer;
import com.zalrilio.packet.PacketException;
import java.util.ArrayList;

/**
 * Rows decoded from a byte payload. When a tag is present, every row shares the same column ids in
 * order; otherwise each row carries its own field count.
 */
public class RowSet {
	private ArrayList<FieldRow> rows=null;
	private TagIndex tag=null;

	/**
	 * Parses the payload to read the row set encoded as bytes
	 * @param buffer the output of a list of field rows
	 * @return the row set parsed
	 * @throws PacketException if a parse exception happens
	 */
	public static RowSet parse(ByteArrayBuffer buffer) throws PacketException {
		return parseWith(buffer,new CharsetConfig());
	}

	/**
	 * Parses the payload to read the row set encoded as bytes
	 * @param buffer the output of a list of field rows
	 * @return the row set parsed
	 * @throws PacketException if a parse exception happens
	 */
	public static RowSet parseWith(ByteArrayBuffer buffer,CharsetConfig config) throws PacketException {
		return parseRange(buffer.getBuffer(),0,buffer.size(),config);
	}
	
	/**
	 * Parses the payload to read the row set encoded as bytes
	 * @param data the data containing the output of a list of field rows
	 * @param startsAt the starting index to start reading
	 * @param endsAt the size limit of this payload, reading endIndex in this byte array might cause inconsistent state
	 * @return the row set parsed
	 * @throws PacketException if a parse exception happens or the reading index passes the end of the payload
	 */
	public static RowSet parseRange(byte[] data,int startsAt,int endsAt,CharsetConfig config) throws PacketException {
		// An empty or inverted range is rejected before the first read.
		if(startsAt>=endsAt) {
			throw new PacketException("Reading index (" + startsAt + ") passed payload ending index " + endsAt);
		}
		// Layout: a 4-byte row count, then one flag byte (1 means a tag list follows), then the
		// optional tag list, then the rows.
		int rowCount=ByteArrayBuffer.readInt(data,startsAt);
		boolean hasTag=data[startsAt+4]==1;
		int pos=startsAt+5;
		RowSet rs=new RowSet();
		ArrayList<Integer> tag=null;
		if(hasTag) {
			int tagSize=ByteArrayBuffer.readInt(data,pos);
			pos+=4;
			// Remaining bytes are divided by 4 rather than multiplying tagSize, so a huge size
			// cannot overflow. For example, 10 bytes left allow at most 2 ids.
			if(tagSize<0 || tagSize>(endsAt-pos)/4) {
				throw new PacketException("Invalid tag size (" + tagSize + ") at reading index " + pos + " for payload ending index " + endsAt);
			}
			tag=new ArrayList<Integer>(tagSize);
			for(int i=0;i<tagSize;i++) {
				tag.add(ByteArrayBuffer.readInt(data,pos));
				pos+=4;
			}
			rs.setTag(new TagIndex(tag));
		}
		for(int i=0;i<rowCount;i++) {
			if(pos>=endsAt) {
				throw new PacketException("Reading index (" + pos + ") passed payload ending index " + endsAt);
			}
			int fieldCount=ByteArrayBuffer.readInt(data,pos);
			pos+=4;
			// Every field needs at least one byte, so a count above the bytes left is rejected
			// before the list is preallocated.
			if(fieldCount<0 || fieldCount>endsAt-pos || (hasTag && fieldCount>tag.size())) {
				throw new PacketException("Invalid field count (" + fieldCount + ") at reading index " + pos + " for payload ending index " + endsAt);
			}
			ArrayList<FieldValue> row=new ArrayList<FieldValue>(fieldCount);
			// One cursor runs across all fields of the row. Each read leaves it past its field,
			// and pos takes it up for the next row.
			Cursor c=new Cursor(pos);
			for(int j=0;j<fieldCount;j++){
				// With a tag, field j gets the j-th tag id; without one it gets null.
				FieldValue<?> fv=FieldValue.read(data,c,endsAt,(hasTag?tag.get(j):null),config);
				row.add(fv);
			}
			pos=c.position;
			rs.addRow(new FieldRow(row,rs));
		}
		return rs;
	}
	
	public RowSet() {
		rows=new ArrayList<FieldRow>();
	}
	
	public RowSet addRow(FieldRow row){
		// The row is bound to this set before it is stored.
		row.setFieldMap(this);
		rows.add(row);
		return this;
	}
	
	public int getColumnCount() throws PacketException{
		// Without a tag, rows may differ in width, so no single column count exists.
		if(tag==null){
			throw new PacketException("There is no tag set, column count might be different for each record!");
		}
		return tag.size();
	}

	public FieldRow getRow(int row) {
		return rows.get(row);
	}
	
	public int getRowCount() {
		return rows.size();
	}
	
	@Override
	public String toString() {
		// If there is no tag, the column count is simply left out.
		try {
			return "Row Count: "+getRowCount()+", Column Count: "+getColumnCount();
		} catch (PacketException e) {
			return "Row Count: "+getRowCount();
		}
	}

	/**
	 * @return the tag
	 */
	public TagIndex getTag() {
		return tag;
	}
	
	/**
	 * Sets the tag index of this row set
	 * @param tag the tag to set
	 */
	public void setTag(TagIndex tag) {
		this.tag = tag;
	}
}
