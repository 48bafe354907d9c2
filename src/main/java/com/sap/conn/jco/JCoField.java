package com.sap.conn.jco;

/** One field of a record, as the field iterator returns it; getters read the record's current value. */
public interface JCoField {
	String getName();
	int getType();
	String getTypeAsString();
	String getDescription();
	JCoRecord getRecord();
	boolean isInitialized();
	Object getValue();
	String getString();
	int getInt();
	long getLong();
	double getDouble();
	java.math.BigDecimal getBigDecimal();
	java.util.Date getDate();
	byte[] getByteArray();
	JCoStructure getStructure();
	JCoTable getTable();
	void setValue(Object value);
	String toXML();
}
