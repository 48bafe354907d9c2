package com.sap.conn.rfc.api;

public final class RfcApi {
	private RfcApi() {
	}

	/** Table delta management is not part of this engine's message format. */
	public static boolean isDeltaManagementActive() {
		return false;
	}
}
