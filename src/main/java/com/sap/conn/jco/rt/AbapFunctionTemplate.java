/*
 * Holds the shared metadata of one function: its name, four parameter list metadata objects, the
 * declared exceptions and the ASXML flag. Each getFunction call creates a new AbapFunction that
 * reads this template.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;

public class AbapFunctionTemplate implements JCoFunctionTemplate {

	final String name;
	final JCoListMetaData importList, exportList, changingList, tableList;
	final AbapExceptionModel[] exceptions;
	final boolean supportsASXML;

	public AbapFunctionTemplate(String name, JCoListMetaData importList, JCoListMetaData exportList, JCoListMetaData changingList,
			JCoListMetaData tableList, AbapExceptionModel[] exceptions, boolean supportsASXML) {
		this.name = name;
		this.importList = importList;
		this.exportList = exportList;
		this.changingList = changingList;
		this.tableList = tableList;
		this.exceptions = exceptions;
		this.supportsASXML = supportsASXML;
	}

	public String getName() { return name; }

	public JCoFunction getFunction() { return new AbapFunction(this); }

	/**
	 * A null exception array gives null and an empty one gives an empty array; each call makes new
	 * AbapException objects, using the key as the message where a model has none.
	 */
	public AbapException[] getExceptionList() {
		if (exceptions == null)
			return null;
		AbapException[] list = new AbapException[exceptions.length];
		for (int i = 0; i < list.length; i++)
			list[i] = exceptions[i].toException();
		return list;
	}

	public boolean supportsASXML() { return supportsASXML; }
}
