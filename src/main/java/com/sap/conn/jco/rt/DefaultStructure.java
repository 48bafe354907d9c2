/*
 * A record with one set of field values laid out by its record metadata; all behaviour comes from
 * AbstractRecord.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoStructure;

public class DefaultStructure extends AbstractRecord implements JCoStructure {

	public DefaultStructure(JCoRecordMetaData metaData) {
		super(metaData);
	}
}
