/*
 * Metadata of a parameter list. On top of the field shape from JCoMetaData, each entry carries
 * direction flags, a default value and, optionally, a record field name. Every query comes in a
 * pair, one by position and one by name.
 */
package com.sap.conn.jco;

public interface JCoListMetaData extends JCoMetaData {
	/**
	 * Bit flags combined with OR. For example, an optional import parameter has flags 2 | 1 = 3,
	 * and an optional changing parameter has 8 | 1 = 9.
	 */
	int OPTIONAL_PARAMETER = 1, IMPORT_PARAMETER = 2, EXPORT_PARAMETER = 4, CHANGING_PARAMETER = 8;

	void add(String name, int type, int byteLength, int unicodeByteLength, int flags);
	void add(String name, int type, JCoRecordMetaData recordMetaData, int flags);
	void add(String name, int type, int byteLength, int unicodeByteLength, int decimals, String defaultValue, String description, int flags, Object recordMetaData, JCoExtendedFieldMetaData extended);
	void add(String name, int type, int byteLength, int unicodeByteLength, int decimals, String defaultValue, String description, int flags, Object recordMetaData, String recordFieldName, JCoExtendedFieldMetaData extended);
	String getDefault(int index);
	String getDefault(String name);
	boolean isImport(int index);
	boolean isImport(String name);
	boolean isExport(int index);
	boolean isExport(String name);
	boolean isChanging(int index);
	boolean isChanging(String name);
	boolean isOptional(int index);
	boolean isOptional(String name);
	boolean isException(int index);
	boolean isException(String name);
	String getRecordFieldName(int index);
	String getRecordFieldName(String name);
}
