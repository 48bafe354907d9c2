/*
 * Describes a record's fields with their lengths and offsets in both the non-Unicode and the
 * Unicode layout. It also keeps an optional total length for each layout. When no length was set,
 * the getters derive the total from the last field added.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoExtendedFieldMetaData;
import com.sap.conn.jco.JCoRecordMetaData;

public class DefaultRecordMetaData extends AbstractMetaData implements JCoRecordMetaData {

	/**
	 * -1 means not set; the getters then compute the length from the field arrays.
	 */
	int recordLength = -1, unicodeRecordLength = -1;

	public DefaultRecordMetaData(String name) {
		this(name, 10);
	}

	public DefaultRecordMetaData(String name, int initialCapacity) {
		super(name, initialCapacity);
	}

	public DefaultRecordMetaData(JCoRecordMetaData recordMetaData) {
		super(recordMetaData);
		// The cast requires the argument to be a DefaultRecordMetaData; both set lengths are taken
		// over, -1 included.
		recordLength = ((DefaultRecordMetaData) recordMetaData).recordLength;
		unicodeRecordLength = ((DefaultRecordMetaData) recordMetaData).unicodeRecordLength;
	}

	public void add(String name, int type, int byteLength, int byteOffset, int unicodeByteLength, int unicodeByteOffset) {
		// Adds a plain field with 0 decimals, no description and no nested record metadata.
		addField(name, type, byteLength, byteOffset, unicodeByteLength, unicodeByteOffset, 0, null, null, 0, null, null, null);
	}

	public void add(String name, int type, int byteLength, int byteOffset, int unicodeByteLength, int unicodeByteOffset,
			int decimals, String description, JCoRecordMetaData recordMetaData, JCoExtendedFieldMetaData extended) {
		addField(name, type, byteLength, byteOffset, unicodeByteLength, unicodeByteOffset, decimals, null, description, 0,
			recordMetaData, null, extended);
	}

	public void setRecordLength(int byteLength, int unicodeByteLength) {
		// Like the add methods, this is refused once the metadata is locked, as far as
		// checkUnlocked enforces.
		checkUnlocked();
		recordLength = byteLength;
		unicodeRecordLength = unicodeByteLength;
	}

	// the set length, else the end of the last field
	public int getRecordLength() {
		// Uses the last added field, not the one ending furthest: with a last field at offset 20
		// and length 8 the result is 28, and with no fields it is 0.
		return recordLength >= 0 ? recordLength : numFields == 0 ? 0 : offset[numFields - 1] + length[numFields - 1];
	}

	public int getUnicodeRecordLength() {
		// Same rule on the Unicode arrays, e.g. last field at Unicode offset 40 with length 16
		// gives 56.
		return unicodeRecordLength >= 0 ? unicodeRecordLength : numFields == 0 ? 0 : uoffset[numFields - 1] + ulength[numFields - 1];
	}

	public int getByteOffset(int index) { checkIndex(index); return offset[index]; }

	public int getUnicodeByteOffset(int index) { checkIndex(index); return uoffset[index]; }
}
