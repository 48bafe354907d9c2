/*
 * A repository whose cache the caller fills with templates, record metadata and class metadata.
 */
package com.sap.conn.jco;

public interface JCoCustomRepository extends JCoRepository {
	void addFunctionTemplateToCache(JCoFunctionTemplate template);
	void addRecordMetaDataToCache(JCoRecordMetaData metaData);
	void addClassMetaDataToCache(JCoClassMetaData metaData);
}
