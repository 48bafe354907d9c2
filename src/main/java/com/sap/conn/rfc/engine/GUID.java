/*
 * Draws 16 random bytes once when the class loads and exposes them as this process's key;
 * Factory.createGUID draws a fresh 16 bytes on each call, unrelated to that key, and toString
 * renders such an ID in hex.
 */
package com.sap.conn.rfc.engine;

import java.security.SecureRandom;

import javax.crypto.spec.SecretKeySpec;

import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.util.Codecs;

public final class GUID {

	private static final SecureRandom random = new SecureRandom();
	private static final byte[] processID = createBytes();
	private static final SecretKeySpec processKey = new SecretKeySpec(processID, "AES");

	private GUID() {
	}

	private static byte[] createBytes() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		return b;
	}

	/** a key for this process: a SecretKey, or its bytes inside the J2EE engine */
	public static Object getProcessID() {
		// The clone keeps callers from altering processID itself.
		return Environment.inJTS() ? processID.clone() : processKey;
	}

	public static String toString(byte[] guid) {
		return Codecs.Hex.encode(guid);
	}

	public static final class Factory {

		private Factory() {
		}

		public static byte[] createGUID() {
			return createBytes();
		}
	}
}
