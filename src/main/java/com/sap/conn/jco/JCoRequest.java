/*
 * A function call held as a record of its parameters; execute returns the response.
 */
package com.sap.conn.jco;

public interface JCoRequest extends JCoRecord {
	String getName();
	JCoListMetaData getListMetaData();
	JCoResponse execute(JCoDestination destination) throws JCoException;
}
