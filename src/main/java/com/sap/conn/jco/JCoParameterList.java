/*
 * A record of parameters, each of which can be marked active or inactive by index.
 */
package com.sap.conn.jco;

public interface JCoParameterList extends JCoRecord {
	JCoListMetaData getListMetaData();
	boolean isActive(int index);
	void setActive(int index, boolean active);
}
