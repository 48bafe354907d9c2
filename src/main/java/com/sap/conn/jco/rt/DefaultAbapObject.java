/*
 * A record over class metadata whose initialized state is a single flag for the whole object.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoAbapObject;
import com.sap.conn.jco.JCoClassMetaData;

public class DefaultAbapObject extends AbstractRecord implements JCoAbapObject {

	boolean initialized;

	public DefaultAbapObject(JCoClassMetaData classMetaData) {
		super(classMetaData);
	}

	void setInitialized() {
		initialized = true;
	}

	/**
	 * After the index check, every field gives the same object-wide answer.
	 */
	public boolean isInitialized(int index) {
		checkIndex(index);
		return initialized;
	}
}
