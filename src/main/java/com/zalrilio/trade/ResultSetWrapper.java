package com.zalrilio.trade;

import com.zalrilio.packet.PacketException;
import com.zalrilio.i.tagged.FieldNotFoundException;
import com.zalrilio.i.tagged.ProtocolException;
import com.zalrilio.i.tagged.Record;
import com.zalrilio.i.tagged.Table;

/**
 * The wrapper for result set <code>com.zalrilio.i.tagged.Table</code>
 */
public class ResultSetWrapper {
	/** Result set as table */
	private Table resultSet;

	/**
	 * Constructor.
	 * 
	 * @param resultSet
	 *            result set
	 */
	public ResultSetWrapper(Table resultSet) {
		this.resultSet = resultSet;

		// Builds the tag only when absent. A ProtocolException is ignored and leaves the tag
		// unset.
		if (this.resultSet != null) {
			if (this.resultSet.getTag() == null) {
				try {
					this.resultSet.buildTag();
				} catch (ProtocolException e) {
				}
			}
		}
	}

	/**
	 * Get the value of a Field.
	 * 
	 * @param fieldName
	 *            field name
	 * @return value
	 * @throws FieldNotFoundException
	 */
	public Object getValue(String fieldName) throws FieldNotFoundException {
		// Reads from the current row; a null table throws NullPointerException.
		return this.resultSet.getCurrent().getValueByName(fieldName);
	}

	/**
	 * Get the number of columns.
	 * 
	 * @return number of columns
	 */
	public int getColumnCount() {
		// Reports 0 columns when the table raises PacketException.
		try {
			return resultSet.getColumnCount();
		} catch (PacketException e) {
			return 0;
		}
	}

	/**
	 * Moves to the next row.
	 * 
	 * @return whether there is one
	 */
	public boolean next() {
		return this.resultSet.next();
	}

	/**
	 * Get the row record.
	 * 
	 * @return row record
	 */
	public Record getRow() {
		return this.resultSet.getCurrent();
	}

	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append("Row Count: ").append(this.resultSet.getRecordCount()).append(", ").append("Column Count: ").append(this.getColumnCount());

		return b.toString();
	}
}
