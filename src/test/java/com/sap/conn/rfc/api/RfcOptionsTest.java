/*
 * Feeds type A destination properties to RfcOptions and checks which sets are accepted and how
 * accepted values are normalised.
 */
package com.sap.conn.rfc.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import org.junit.Test;

import com.sap.conn.rfc.exceptions.RfcException;

// The rules of RfcOptions.checkParameters for a type A destination
public class RfcOptionsTest {

	/**
	 * Builds a complete type A set; a null ashost leaves that key out, and the password is stored
	 * Base64 encoded.
	 */
	private static Properties typeA(String ashost, String sysnr) {
		Properties p = new Properties();
		p.setProperty("jco.client.type", "A");
		if (ashost != null)
			p.setProperty("jco.client.ashost", ashost);
		p.setProperty("jco.client.sysnr", sysnr);
		p.setProperty("jco.client.client", "001");
		p.setProperty("jco.client.user", "tester");
		p.setProperty("jco.client.passwd", Base64.getEncoder().encodeToString("secret".getBytes(StandardCharsets.UTF_8)));
		p.setProperty("jco.client.lang", "EN");
		return p;
	}

	/** null if the options are accepted, else the message of the configuration error */
	private static String check(RfcOptions options, Properties p) {
		try {
			options.setProperties(p, "jco.client.");
			options.checkParameters();
			return null;
		} catch (RfcException e) {
			assertEquals(101, e.getGroup());
			assertEquals("JCO_ERROR_CONFIGURATION", e.getKey());
			return e.getMessage();
		}
	}

	@Test
	public void checkParameters() {
		RfcOptions options = new RfcOptions();
		assertNull(check(options, typeA("localhost", "7")));
		assertEquals('A', options.getType());
		// A one-digit sysnr is padded, so 7 becomes 07, and the user name is upper-cased.
		assertEquals("07", options.getSysnr());
		assertEquals("TESTER", options.getUser());
		// A missing ashost, a non-numeric sysnr and a three-digit sysnr are each refused, with the
		// offending key named in the message.
		assertTrue(check(new RfcOptions(), typeA(null, "00")).contains("'ashost'"));
		assertTrue(check(new RfcOptions(), typeA("localhost", "1x")).contains("'sysnr'"));
		assertTrue(check(new RfcOptions(), typeA("localhost", "100")).contains("'sysnr'"));
	}
}
