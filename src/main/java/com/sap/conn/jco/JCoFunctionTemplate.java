package com.sap.conn.jco;

public interface JCoFunctionTemplate {
	String getName();
	JCoFunction getFunction();
	JCoRequest getRequest();
	JCoListMetaData getImportParameterList();
	JCoListMetaData getExportParameterList();
	JCoListMetaData getChangingParameterList();
	JCoListMetaData getTableParameterList();
	AbapException[] getExceptionList();
	boolean supportsASXML();
}
