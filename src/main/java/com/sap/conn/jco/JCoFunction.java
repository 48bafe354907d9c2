/*
 * A callable function module instance, made of four parameter lists and the declared ABAP
 * exceptions. The execute overloads add first a transaction ID, then a queue name. Cloneable is
 * declared through the interface.
 */
package com.sap.conn.jco;

public interface JCoFunction extends Cloneable {
	String getName();
	JCoFunctionTemplate getFunctionTemplate();
	JCoParameterList getImportParameterList();
	JCoParameterList getExportParameterList();
	JCoParameterList getChangingParameterList();
	JCoParameterList getTableParameterList();
	AbapException[] getExceptionList();
	AbapException getException(String key);
	JCoRequest getRequest();
	void execute(JCoDestination destination) throws JCoException;
	void execute(JCoDestination destination, String tid) throws JCoException;
	void execute(JCoDestination destination, String tid, String queue) throws JCoException;
	String toXML();
}
