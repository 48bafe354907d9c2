/*
 * Field metadata of a class, plus the names of its parent classes and implemented interfaces.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoMetaData;

public class DefaultClassMetaData extends AbstractMetaData implements JCoClassMetaData {

	String[] parentClasses, implementedInterfaces;

	public DefaultClassMetaData(String name, String[] parentClasses, String[] implementedInterfaces, int initialCapacity) {
		super(name, initialCapacity);
		this.parentClasses = parentClasses;
		this.implementedInterfaces = implementedInterfaces;
	}

	public DefaultClassMetaData(JCoClassMetaData classMetaData) {
		super(classMetaData);
		// The cast makes this accept only DefaultClassMetaData; any other implementation throws
		// ClassCastException. The two arrays are shared, not copied.
		parentClasses = ((DefaultClassMetaData) classMetaData).parentClasses;
		implementedInterfaces = ((DefaultClassMetaData) classMetaData).implementedInterfaces;
	}

	public void add(String name, int type, int byteLength, int unicodeByteLength, int decimals, String description, JCoMetaData recordMetaData) {
		// Passes zeros and nulls for the remaining addField arguments, so only the name, type,
		// lengths, decimals, description and record metadata are set.
		addField(name, type, byteLength, 0, unicodeByteLength, 0, decimals, null, description, 0, recordMetaData, null, null);
	}
}
