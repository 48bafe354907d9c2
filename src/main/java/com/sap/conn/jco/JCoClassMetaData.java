/*
 * Class metadata; add appends an attribute with optional nested metadata.
 */
package com.sap.conn.jco;

public interface JCoClassMetaData extends JCoMetaData {
	void add(String name, int type, int byteLength, int unicodeByteLength, int decimals, String description, JCoMetaData recordMetaData);
}
