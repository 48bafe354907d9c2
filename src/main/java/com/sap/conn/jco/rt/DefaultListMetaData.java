/*
 * Describes a parameter list: fields are added through AbstractMetaData's addField, and each
 * field's direction and optionality come from its flag bits. The name-based methods resolve the
 * name through indexOf, then use the index methods or read the arrays directly. The shorter add
 * overloads pass zeros and nulls for what they do not take.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoExtendedFieldMetaData;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoRecordMetaData;

public class DefaultListMetaData extends AbstractMetaData implements JCoListMetaData {

	public DefaultListMetaData(String name) {
		// Starts with room for 10 fields.
		this(name, 10);
	}

	public DefaultListMetaData(String name, int initialCapacity) {
		super(name, initialCapacity);
	}

	public DefaultListMetaData(JCoListMetaData listMetaData) {
		super(listMetaData);
	}

	public void add(String name, int type, int byteLength, int unicodeByteLength, int flags) {
		// No decimals, default, description or record field name; only the flags mark the
		// parameter's direction.
		addField(name, type, byteLength, 0, unicodeByteLength, 0, 0, null, null, flags, null, null, null);
	}

	public void add(String name, int type, JCoRecordMetaData recordMetaData, int flags) {
		// The lengths are zero; the record metadata is passed instead.
		addField(name, type, 0, 0, 0, 0, 0, null, null, flags, recordMetaData, null, null);
	}

	public void add(String name, int type, int byteLength, int unicodeByteLength, int decimals, String defaultValue,
			String description, int flags, Object recordMetaData, JCoExtendedFieldMetaData extended) {
		// Delegates with a null record field name.
		add(name, type, byteLength, unicodeByteLength, decimals, defaultValue, description, flags, recordMetaData, null, extended);
	}

	public void add(String name, int type, int byteLength, int unicodeByteLength, int decimals, String defaultValue,
			String description, int flags, Object recordMetaData, String recordFieldName, JCoExtendedFieldMetaData extended) {
		addField(name, type, byteLength, 0, unicodeByteLength, 0, decimals, defaultValue, description, flags, recordMetaData,
			recordFieldName, extended);
	}

	public String getDefault(int index) { checkIndex(index); return defaults[index]; }

	/**
	 * Unlike the index version, this reads the array without calling checkIndex.
	 */
	public String getDefault(String name) { return defaults[indexOf(name)]; }

	/**
	 * Tests one bit of the field's flags. A field added with IMPORT_PARAMETER | OPTIONAL_PARAMETER
	 * answers true to isImport and isOptional but false to isExport and isChanging.
	 */
	private boolean flag(int index, int bit) { checkIndex(index); return (flags[index] & bit) != 0; }

	public boolean isImport(int index) { return flag(index, IMPORT_PARAMETER); }

	public boolean isImport(String name) { return isImport(indexOf(name)); }

	public boolean isExport(int index) { return flag(index, EXPORT_PARAMETER); }

	public boolean isExport(String name) { return isExport(indexOf(name)); }

	public boolean isChanging(int index) { return flag(index, CHANGING_PARAMETER); }

	public boolean isChanging(String name) { return isChanging(indexOf(name)); }

	public boolean isOptional(int index) { return flag(index, OPTIONAL_PARAMETER); }

	public boolean isOptional(String name) { return isOptional(indexOf(name)); }

	// exceptions are not fields of a list here
	public boolean isException(int index) { checkIndex(index); return false; }

	public boolean isException(String name) { return isException(indexOf(name)); }

	/**
	 * Returns the value given as recordFieldName to addField for that field.
	 */
	public String getRecordFieldName(int index) { checkIndex(index); return recordFieldName[index]; }

	public String getRecordFieldName(String name) { return recordFieldName[indexOf(name)]; }
}
