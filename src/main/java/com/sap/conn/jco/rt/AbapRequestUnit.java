/*
 * Wraps an AbapFunctionUnit and accepts requests instead of functions, adding the function behind
 * each DefaultRequest. The ID, queue names and identifier pass straight through, and
 * toAbapFunctionUnit hands out the wrapped unit itself.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoBackgroundUnitAttributes;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoRequestUnit;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoUnitIdentifier;

public class AbapRequestUnit implements JCoRequestUnit {
	private final AbapFunctionUnit unit;

	AbapRequestUnit(JCoBackgroundUnitAttributes attributes) {
		unit = new AbapFunctionUnit(attributes);
	}

	void setID(byte[] id) {
		unit.setID(id);
	}

	public void addRequest(JCoRequest request) {
		// Only a DefaultRequest carries a function to add, so any other request, null included,
		// fails with error 131.
		if (!(request instanceof DefaultRequest))
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Illegal request: " + request);
		unit.addFunction(((DefaultRequest) request).function);
	}

	public void setQueueNames(String... queueNames) {
		unit.setQueueNames(queueNames);
	}

	public JCoUnitIdentifier getUnitIdentifier() {
		return unit.getUnitIdentifier();
	}

	AbapFunctionUnit toAbapFunctionUnit() {
		return unit;
	}
}
