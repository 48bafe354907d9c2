/*
 * Record layout with separate byte offsets for the non-Unicode and the Unicode representation. add
 * takes both length and offset pairs, and setRecordLength sets the total length of each.
 */
package com.sap.conn.jco;

public interface JCoRecordMetaData extends JCoMetaData {
	void add(String name, int type, int byteLength, int byteOffset, int unicodeByteLength, int unicodeByteOffset);
	void add(String name, int type, int byteLength, int byteOffset, int unicodeByteLength, int unicodeByteOffset, int decimals, String description, JCoRecordMetaData recordMetaData, JCoExtendedFieldMetaData extended);
	void setRecordLength(int byteLength, int unicodeByteLength);
	int getByteOffset(int index);
	int getUnicodeByteOffset(int index);
}
