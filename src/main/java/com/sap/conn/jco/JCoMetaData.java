/*
 * Shared metadata contract for record, list and class layouts: a named, ordered set of fields.
 * Each field has a type code, lengths, decimals and a description, plus nested metadata for
 * structure, table or object fields. Almost every query has an index form and a name form, and
 * indexOf maps a name to the position the index forms use. lock and isLocked mark metadata as
 * fixed. clone returns Object, so callers cast the copy.
 */
package com.sap.conn.jco;

public interface JCoMetaData extends Cloneable {
	/**
	 * Type codes returned by getType. The numbers have gaps, for example 10 then 17 and 40 then
	 * 99, so compare against the constants rather than ranges.
	 */
	int TYPE_CHAR = 0, TYPE_DATE = 1, TYPE_BCD = 2, TYPE_TIME = 3, TYPE_BYTE = 4, TYPE_ABAPOBJECT = 5, TYPE_NUM = 6,
		TYPE_FLOAT = 7, TYPE_INT = 8, TYPE_INT2 = 9, TYPE_INT1 = 10, TYPE_STRUCTURE = 17, TYPE_DECF16 = 23,
		TYPE_DECF34 = 24, TYPE_STRING = 29, TYPE_XSTRING = 30, TYPE_INT8 = 40, TYPE_TABLE = 99;

	String getName();
	void setName(String name);
	int getFieldCount();
	boolean hasField(String name);
	int indexOf(String name);
	String getName(int index);
	int getType(int index);
	int getType(String name);
	String getTypeAsString(int index);
	String getTypeAsString(String name);
	int getLength(int index);
	int getLength(String name);
	int getByteLength(int index);
	int getByteLength(String name);
	int getUnicodeByteLength(int index);
	int getUnicodeByteLength(String name);
	int getDecimals(int index);
	int getDecimals(String name);
	String getDescription(int index);
	String getDescription(String name);
	String getClassNameOfField(int index);
	String getClassNameOfField(String name);
	JCoRecordMetaData getRecordMetaData(int index);
	JCoRecordMetaData getRecordMetaData(String name);
	String getRecordTypeName(int index);
	String getRecordTypeName(String name);
	JCoExtendedFieldMetaData getExtendedFieldMetaData(int index);
	JCoExtendedFieldMetaData getExtendedFieldMetaData(String name);
	boolean isStructure(int index);
	boolean isStructure(String name);
	boolean isTable(int index);
	boolean isTable(String name);
	boolean isAbapObject(int index);
	boolean isAbapObject(String name);
	boolean isNestedType1Structure(int index);
	boolean isNestedType1Structure(String name);
	void lock();
	boolean isLocked();
	Object clone();
}
