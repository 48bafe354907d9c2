/*
 * Marker type: a structure is a record that declares no members of its own.
 */
package com.sap.conn.jco;

public interface JCoStructure extends JCoRecord {
}
