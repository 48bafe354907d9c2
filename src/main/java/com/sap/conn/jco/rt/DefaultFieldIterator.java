/*
 * Walks a record's fields by index and hands out Field views that pass every call back to the
 * record at their fixed index. The iterator keeps only a cursor. hasNext reads the field count
 * from the record on every call, so it follows the record's current metadata. The
 * java.util.Iterator methods and the hasNextField/nextField pair share that cursor.
 */
package com.sap.conn.jco.rt;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;

import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFieldIterator;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

public class DefaultFieldIterator implements Iterator<JCoField>, JCoFieldIterator {

	private final JCoRecord record;
	private int next;

	public DefaultFieldIterator(JCoRecord record) {
		this.record = record;
	}

	public boolean hasNext() {
		// A record with zero fields gives false at once.
		return next < record.getFieldCount();
	}

	public JCoField next() {
		if (!hasNext())
			throw new NoSuchElementException();
		// The index is taken before the increment: the first call yields the field at index 0 and
		// leaves next at 1.
		return new Field(next++);
	}

	public boolean hasNextField() {
		return hasNext();
	}

	public JCoField nextField() {
		return next();
	}

	// a view of one field of the record
	final class Field implements JCoField {
		/**
		 * A view holds no value; each getter reads the record at call time, so later changes to
		 * the record show through.
		 */
		private final int index;

		Field(int index) {
			this.index = index;
		}

		public String getName() { return record.getMetaData().getName(index); }
		public int getType() { return record.getMetaData().getType(index); }
		public String getTypeAsString() { return record.getMetaData().getTypeAsString(index); }
		public String getDescription() { return record.getMetaData().getDescription(index); }
		public JCoRecord getRecord() { return record; }
		public boolean isInitialized() { return record.isInitialized(index); }
		public Object getValue() { return record.getValue(index); }
		public String getString() { return record.getString(index); }
		public int getInt() { return record.getInt(index); }
		public long getLong() { return record.getLong(index); }
		public double getDouble() { return record.getDouble(index); }
		public BigDecimal getBigDecimal() { return record.getBigDecimal(index); }
		public Date getDate() { return record.getDate(index); }
		public byte[] getByteArray() { return record.getByteArray(index); }
		public JCoStructure getStructure() { return record.getStructure(index); }
		public JCoTable getTable() { return record.getTable(index); }
		public void setValue(Object value) { record.setValue(index, value); }
		public String toXML() { return record.toXML(index); }
		/**
		 * The field name, "=", then the field's string value, for example "CITY=Berlin".
		 */
		public String toString() { return getName() + '=' + getString(); }
	}
}
