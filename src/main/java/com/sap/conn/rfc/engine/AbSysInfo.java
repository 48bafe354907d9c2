package com.sap.conn.rfc.engine;

public final class AbSysInfo {

	public static String programName = "SAPJCO";

	/** the SAPSYSTEM of the hosting environment, if any */
	public static String systemNumber = System.getenv("SAPSYSTEM");

	private AbSysInfo() {
	}
}
