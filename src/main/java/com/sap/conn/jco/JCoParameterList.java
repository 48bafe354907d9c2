package com.sap.conn.jco;

public interface JCoParameterList extends JCoRecord {
	JCoListMetaData getListMetaData();
	boolean isActive(int index);
	boolean isActive(String name);
	void setActive(int index, boolean active);
	void setActive(String name, boolean active);
}
