/*
 * Function metadata; getFunction yields a function for this template.
 */
package com.sap.conn.jco;

public interface JCoFunctionTemplate {
	String getName();
	JCoFunction getFunction();
	AbapException[] getExceptionList();
	boolean supportsASXML();
}
