/*
 * Compares a range of two byte arrays, giving false instead of an exception when either array is
 * null or the range runs past its end.
 */
package com.sap.conn.rfc.engine;

public final class RfcUtilities {

	private RfcUtilities() {
	}

	public static boolean byteArraySequenceEquals(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
		if (a == null || b == null || aOffset + length > a.length || bOffset + length > b.length)
			return false;
		for (int i = 0; i < length; i++) {
			if (a[aOffset + i] != b[bOffset + i])
				return false;
		}
		return true;
	}
}
