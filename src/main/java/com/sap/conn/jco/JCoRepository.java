/*
 * Source of function and type metadata by name; every lookup declares JCoException. getFunction
 * returns a callable function, and getFunctionTemplate returns its template.
 */
package com.sap.conn.jco;

public interface JCoRepository {
	String getName();
	JCoFunction getFunction(String name) throws JCoException;
	JCoFunctionTemplate getFunctionTemplate(String name) throws JCoException;
	JCoRecordMetaData getRecordMetaData(String name) throws JCoException;
	JCoRecordMetaData getStructureDefinition(String name) throws JCoException;
	JCoClassMetaData getClassMetaData(String name) throws JCoException;
}
