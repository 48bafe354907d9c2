/*
 * An ABAP object instance, read and written through the record interface.
 */
package com.sap.conn.jco;

public interface JCoAbapObject extends JCoRecord {
}
