/*
 * Result of JCo.queryMetaDataSet: the function templates and record metadata found.
 */
package com.sap.conn.jco;

import java.util.List;

public interface JCoRepositoryQueryResult {
	List<JCoFunctionTemplate> getFunctionTemplates();
	List<JCoRecordMetaData> getRecordMetaData();
}
