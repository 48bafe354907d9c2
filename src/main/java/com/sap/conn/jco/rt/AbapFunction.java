/*
 * Holds the parameter values for one call of a function template. The template is shared and only
 * read, for the name, the exceptions and the ASXML flag. The constructor gives each function its
 * own parameter lists, built from the template's list metadata. Running the function is handed to
 * the destination, and toXML renders the function with every list it has.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRequest;

public class AbapFunction implements JCoFunction {

	final AbapFunctionTemplate template;
	/**
	 * Each is null when the template has no such list or the list has no fields, so callers of the
	 * getters below must expect null.
	 */
	final DefaultParameterList importList, exportList, changingList, tableList;

	AbapFunction(AbapFunctionTemplate template) {
		this.template = template;
		importList = list(template.importList);
		exportList = list(template.exportList);
		changingList = list(template.changingList);
		tableList = list(template.tableList);
	}

	private static DefaultParameterList list(JCoListMetaData md) {
		return md == null || md.getFieldCount() == 0 ? null : new DefaultParameterList(md);
	}

	public String getName() { return template.name; }

	public JCoFunctionTemplate getFunctionTemplate() { return template; }

	public JCoParameterList getImportParameterList() { return importList; }

	public JCoParameterList getExportParameterList() { return exportList; }

	public JCoParameterList getChangingParameterList() { return changingList; }

	public JCoParameterList getTableParameterList() { return tableList; }

	public AbapException[] getExceptionList() { return template.getExceptionList(); }

	/**
	 * Keys are matched ignoring case, and a new AbapException is built on each call; a null key,
	 * or one the template does not declare, gives null.
	 */
	public AbapException getException(String key) {
		if (template.exceptions != null)
			for (AbapExceptionModel m : template.exceptions)
				if (m.key.equalsIgnoreCase(key))
					return m.toException();
		return null;
	}

	public boolean supportsASXML() { return template.supportsASXML; }

	public AbapClassException.Mode getAbapClassExceptionMode() { return AbapClassException.Mode.OFF; }

	public JCoRequest getRequest() { return new DefaultRequest(this); }

	public void execute(JCoDestination destination) throws JCoException {
		execute(destination, null, null);
	}

	public void execute(JCoDestination destination, String tid) throws JCoException {
		execute(destination, tid, null);
	}

	/**
	 * Both shorter overloads arrive here with null for the missing tid and queue; the destination
	 * must be an InternalDestination, because the cast fails for any other implementation.
	 */
	public void execute(JCoDestination destination, String tid, String queue) throws JCoException {
		((InternalDestination) destination).execute(this, tid, queue);
	}

	public String toXML() {
		StringBuilder b = XMLWriter.tag(new StringBuilder(512).append(XMLWriter.HEADER), getName(), false);
		// Tags and lists are index-aligned, so import goes under INPUT and export under OUTPUT,
		// and lists that are null are skipped.
		String[] tags = {"INPUT", "OUTPUT", "CHANGING", "TABLES"};
		DefaultParameterList[] lists = {importList, exportList, changingList, tableList};
		for (int i = 0; i < 4; i++)
			if (lists[i] != null)
				XMLWriter.appendRecord(b, lists[i], tags[i]);
		return XMLWriter.tag(b, getName(), true).toString();
	}

	public String toString() {
		return toXML();
	}
}
