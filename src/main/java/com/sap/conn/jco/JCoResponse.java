/*
 * A named record of a request's results, with its list metadata.
 */
package com.sap.conn.jco;

public interface JCoResponse extends JCoRecord {
	String getName();
	JCoListMetaData getListMetaData();
}
