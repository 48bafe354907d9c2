/*
 * Checks logon through a message server and logon group (type B). Each destination drops the
 * direct host settings and names a message server and a group, and ping either reaches the test
 * system or fails with a message that gives the cause.
 */
package com.sap.conn.rfc.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.rt.EngineTestSupport;

// Type B destinations through the stand-in's message server and its logon groups
public class LGTest {

	private static EngineTestSupport support;

	@BeforeClass
	public static void start() throws Exception {
		support = new EngineTestSupport("LGT", -1);
		// NOGROUP names a group the message server does not know; BYNAME gives the system name
		// instead of a port; DOWN gets the port of a socket that is closed again at once, so
		// nothing listens there.
		int ms = support.sys.messageServerPort();
		group("SPACE", ms);
		group("NOGROUP", ms);
		Properties byName = group("BYNAME", ms);
		byName.remove("jco.client.msserv");
		byName.setProperty("jco.client.r3name", "LGT");
		try (ServerSocket s = new ServerSocket(0)) {
			group("DOWN", s.getLocalPort());
		}
	}

	/**
	 * Starts from a direct destination and removes host, system number and gateway, so only the
	 * message server route remains; the group has the same name as the destination.
	 */
	private static Properties group(String name, int msPort) {
		Properties p = support.add(name, "tester", "test123");
		p.remove("jco.client.ashost");
		p.remove("jco.client.sysnr");
		p.remove("jco.client.gwserv");
		p.setProperty("jco.client.mshost", "127.0.0.1");
		p.setProperty("jco.client.msserv", String.valueOf(msPort));
		p.setProperty("jco.client.group", name);
		return p;
	}

	@AfterClass
	public static void stop() {
		support.close();
	}

	/**
	 * Returns the ping's error message and fails the test if the ping succeeds; each call pings
	 * again.
	 */
	private static String failure(String name) {
		try {
			JCoDestinationManager.getDestination(name).ping();
			fail(name);
			return null;
		} catch (JCoException e) {
			return e.getMessage();
		}
	}

	@Test
	public void groupLeadsToTheApplicationServer() throws Exception {
		JCoDestination d = JCoDestinationManager.getDestination("SPACE");
		assertEquals('B', d.getType());
		d.ping();
		assertEquals("LGT", d.getAttributes().getSystemID());
	}

	@Test
	public void messageServerErrors() {
		assertTrue(failure("NOGROUP"), failure("NOGROUP").contains("NOGROUP unknown"));
		assertTrue(failure("DOWN"), failure("DOWN").contains("not reached"));
		// sapmsLGT is resolved through the services database, which doesn't have it
		assertTrue(failure("BYNAME"), failure("BYNAME").contains("service 'sapmsLGT' unknown"));
	}
}
