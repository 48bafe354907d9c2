/*
 * An exception of the RFC engine carrying a message, an optional cause and a numeric JCo group,
 * which getKey turns into that group's key name.
 */
package com.sap.conn.rfc.exceptions;

public class RfcException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int group;

	public RfcException(int rfcRc, String message, int jcoGroup, long hrfc, boolean config) {
		this(rfcRc, message, jcoGroup, hrfc, config, null);
	}

	public RfcException(int rfcRc, String message, int jcoGroup, long hrfc, boolean config, Throwable cause) {
		super(message, cause);
		group = jcoGroup;
	}

	/** the JCoException group */
	public int getGroup() {
		return group;
	}

	/** the JCoException key of the group */
	public String getKey() {
		// Each listed code maps to one key; any other code, 108 or 130 for example, gives
		// JCO_ERROR_INTERNAL, so a new group needs its own case here.
		switch (group) {
		case 101: return "JCO_ERROR_CONFIGURATION";
		case 102: return "JCO_ERROR_COMMUNICATION";
		case 103: return "JCO_ERROR_LOGON_FAILURE";
		case 104: return "JCO_ERROR_SYSTEM_FAILURE";
		case 105: return "JCO_ERROR_APPLICATION_EXCEPTION";
		case 106: return "JCO_ERROR_RESOURCE";
		case 107: return "JCO_ERROR_PROTOCOL";
		case 109: return "JCO_ERROR_CANCELLED";
		case 110: return "JCO_ERROR_STATE_BUSY";
		case 111: return "JCO_ERROR_NOT_SUPPORTED";
		case 129: return "JCO_ERROR_SERVER_STARTUP";
		case 131: return "JCO_ERROR_ILLEGAL_ARGUMENT";
		default: return "JCO_ERROR_INTERNAL";
		}
	}
}
