/*
 * Walks a record's fields; call hasNextField before each nextField.
 */
package com.sap.conn.jco;

public interface JCoFieldIterator {
	boolean hasNextField();
	JCoField nextField();
}
