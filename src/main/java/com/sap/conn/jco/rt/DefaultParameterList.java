/*
 * Holds the values of a function's parameter list as a record and keeps one flags byte per field
 * beside them. Bit UNSET marks a field not written since construction or clear, and bit INACTIVE
 * marks a parameter switched off through setActive. touched clears UNSET for one field.
 * checkIfInitialized fills empty structure and table slots before marshalling. clone copies both
 * byte arrays so that copies do not share flags.
 */
package com.sap.conn.jco.rt;

import java.util.Arrays;

import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoParameterList;

public class DefaultParameterList extends AbstractRecord implements JCoParameterList {

	/**
	 * Distinct bits, so both can be set at once: a new parameter has 1, and an unset inactive one
	 * has 3.
	 */
	static final byte UNSET = 1, INACTIVE = 2;

	byte[] opcode;
	byte[] flags; // per field: UNSET, INACTIVE, 8 = not sent (set by ClientConnection while marshalling)

	public DefaultParameterList(JCoListMetaData metaData) {
		super(metaData);
		opcode = new byte[this.metaData.numFields];
		flags = new byte[this.metaData.numFields];
		Arrays.fill(flags, UNSET);
	}

	/**
	 * Clears only the UNSET bit, so an inactive parameter stays inactive after being written.
	 */
	void touched(int index) {
		flags[index] &= ~UNSET;
	}

	// gives every structure and table parameter an object to marshal
	void checkIfInitialized() {
		for (int i = 0; i < metaData.numFields; i++) {
			int o = metaData.oindex[i];
			// Fields without an object slot have a negative oindex; only slots still null get a
			// fresh record, so values already set are kept.
			if (o >= 0 && odata[o] == null)
				odata[o] = newRecord(metaData.type[i], metaData.sub[i]);
		}
	}

	public JCoListMetaData getListMetaData() {
		return (JCoListMetaData) metaData;
	}

	public boolean isInitialized(int index) {
		checkIndex(index);
		return (flags[index] & UNSET) == 0;
	}

	public boolean isActive(int index) {
		checkIndex(index);
		return (flags[index] & INACTIVE) == 0;
	}

	public void setActive(int index, boolean active) {
		checkIndex(index);
		// Changes only the INACTIVE bit and keeps UNSET: with flags 1, setActive(false) gives 3
		// and setActive(true) gives 1 again.
		flags[index] = (byte) (active ? flags[index] & ~INACTIVE : flags[index] | INACTIVE);
	}

	public void clear() {
		super.clear();
		// Marks every field unset again but keeps the INACTIVE bit the caller chose.
		for (int i = 0; i < flags.length; i++)
			flags[i] |= UNSET;
	}

	public Object clone() {
		DefaultParameterList c = (DefaultParameterList) super.clone();
		c.opcode = opcode.clone();
		c.flags = flags.clone();
		return c;
	}
}
