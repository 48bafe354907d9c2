/*
 * Snapshot of a CpicDriver: a clone of its conversation ID and its server-mode flag.
 */
package com.sap.conn.rfc.driver;

public class CpicDriverState extends RfcDriverState {
	byte[] conv_id;
	boolean server_mode;

	CpicDriverState(CpicDriver driver) {
		conv_id = driver.conv_id.clone();
		server_mode = driver.server_mode;
	}
}
