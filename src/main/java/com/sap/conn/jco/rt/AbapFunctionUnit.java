/*
 * Collects the functions of one background unit in the order they are added, together with its
 * 16-byte ID and optional queue names. The queue names decide the unit type held in the nested
 * identifier. getUnitIdentifier hands out that identifier as the live object, so later changes
 * show through it.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoBackgroundUnitAttributes;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionUnit;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.util.Codecs;

import java.util.ArrayList;
import java.util.List;

public class AbapFunctionUnit implements JCoFunctionUnit {
	final List<JCoFunction> functionList = new ArrayList<JCoFunction>();
	final UnitIdentifier unitIdentifier = new UnitIdentifier();
	String[] queueNames;

	AbapFunctionUnit(JCoBackgroundUnitAttributes attributes) {
	}

	/**
	 * Keeps whatever type setQueueNames last set, so the two calls may come in either order; the
	 * identifier stores its own copy of the bytes.
	 */
	void setID(byte[] id) {
		if (id == null || id.length != 16)
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Only unit IDs with 16 bytes are supported");
		unitIdentifier.update(id, unitIdentifier.type);
	}

	public void addFunction(JCoFunction function) {
		if (function == null)
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Function is null");
		functionList.add(function);
	}

	public void setQueueNames(String... queueNames) {
		// Null or zero names clear the queue and make the unit TRANSACTIONAL. Otherwise the array
		// is cloned, so later edits by the caller do not reach the unit, and the type becomes
		// QUEUED.
		this.queueNames = queueNames == null || queueNames.length == 0 ? null : queueNames.clone();
		unitIdentifier.type = this.queueNames == null ? JCoUnitIdentifier.Type.TRANSACTIONAL : JCoUnitIdentifier.Type.QUEUED;
	}

	public JCoUnitIdentifier getUnitIdentifier() {
		return unitIdentifier;
	}

	public static class UnitIdentifier implements JCoUnitIdentifier {
		byte[] id;
		Type type = Type.TRANSACTIONAL;

		UnitIdentifier() {
		}

		void update(byte[] id, JCoUnitIdentifier.Type type) {
			this.id = id.clone();
			this.type = type;
		}

		public String getID() {
			return Codecs.Hex.encode(id);
		}

		public Type getType() {
			return type;
		}

		@Override
		public String toString() {
			return getID() + '/' + type;
		}
	}
}
