/*
 * Base class for the settings of a server-side connection; setProperties turns the RFC trace on
 * only when jco.server.trace is "1".
 */
package com.sap.conn.rfc.api;

import com.sap.conn.jco.rt.JCoRuntime;

import java.util.Properties;

/** Settings of a server side connection. */
public abstract class RfcAcceptInfo {
	protected boolean rfc_trace;

	protected RfcAcceptInfo() {
	}

	public void setProperties(Properties props) {
		rfc_trace = "1".equals(JCoRuntime.findProperty("jco.server.trace", props));
	}
}
