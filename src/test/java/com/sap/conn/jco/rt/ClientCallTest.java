package com.sap.conn.jco.rt;

import static org.junit.Assert.*;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoResponse;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** J5 through the middleware: the RFC engine, the native CPIC stand-in and the SAP system stand-in. */
public class ClientCallTest {
	static EngineTestSupport support;

	@BeforeClass
	public static void start() throws Exception {
		support = new EngineTestSupport("ENG");
		int port = support.sys.gatewayPort();
		support.add("ENG_OK", port, "tester", "test123");
		support.add("ENG_BAD", port, "tester", "wrong");
		ServerSocket s = new ServerSocket(0);
		support.add("ENG_DOWN", s.getLocalPort(), "tester", "test123");
		s.close();
	}

	@AfterClass
	public static void stop() {
		support.close();
	}

	private static JCoFunction stfc(JCoDestination d, String text) throws JCoException {
		JCoFunction f = d.getRepository().getFunction("STFC_CONNECTION");
		f.getImportParameterList().setValue("REQUTEXT", text);
		f.execute(d);
		return f;
	}

	@Test
	public void pingsCallsAndReportsAttributes() throws Exception {
		JCoDestination d = JCoDestinationManager.getDestination("ENG_OK");
		d.ping();
		JCoAttributes a = d.getAttributes();
		assertEquals("ENG", a.getSystemID());
		assertEquals("001", a.getClient());
		assertEquals("hello", stfc(d, "hello").getExportParameterList().getString("ECHOTEXT"));
		JCoFunction f = stfc(d, "second text");
		assertEquals("second text", f.getExportParameterList().getString("ECHOTEXT"));
		assertTrue(f.getExportParameterList().getString("RESPTEXT").contains("TESTER"));
	}

	@Test
	public void wrongPasswordIsLogonFailure() throws Exception {
		try {
			JCoDestinationManager.getDestination("ENG_BAD").ping();
			fail();
		} catch (JCoException e) {
			assertEquals(103, e.getGroup());
		}
	}

	@Test
	public void abapExceptionKeepsTheConnectionUsable() throws Exception {
		JCoDestination d = JCoDestinationManager.getDestination("ENG_OK");
		JCoFunction f = d.getRepository().getFunction("Z_RAISE_ERROR");
		f.getImportParameterList().setValue("EXCEPTION", "NOT_FOUND");
		try {
			f.execute(d);
			fail();
		} catch (AbapException e) {
			assertEquals("NOT_FOUND", e.getKey());
		}
		assertEquals("again", stfc(d, "again").getExportParameterList().getString("ECHOTEXT"));
	}

	@Test
	public void unreachableSystemIsCommunicationFailure() throws Exception {
		try {
			JCoDestinationManager.getDestination("ENG_DOWN").ping();
			fail();
		} catch (JCoException e) {
			assertEquals(102, e.getGroup());
		}
	}

	@Test
	public void requestGetsResponse() throws Exception {
		JCoDestination d = JCoDestinationManager.getDestination("ENG_OK");
		DefaultRequest r = (DefaultRequest) d.getRepository().getFunction("STFC_CONNECTION").getRequest();
		r.setValue("REQUTEXT", "request");
		JCoResponse resp = ((InternalDestination) d).execute(r, null, null);
		assertEquals("request", resp.getString("ECHOTEXT"));
	}

	@Test
	public void scrambledParametersArrivePlain() throws Exception {
		ClientConnection c = new ClientConnection(((RfcDestination) JCoDestinationManager.getDestination("ENG_OK")).getAllProperties());
		c.connect();
		try {
			c.changeBackendPassword("TESTER", "test123", "newpw1");
			assertEquals("newpw1", support.sys.passwords.get("001/TESTER"));
			c.changeBackendPassword("TESTER", "newpw1", "test123");
		} finally {
			c.disconnect();
		}
	}

	@Test
	public void statefulSessionLastsUntilReset() throws Exception {
		JCoDestination d = JCoDestinationManager.getDestination("ENG_OK");
		ClientConnection c = new ClientConnection(((RfcDestination) d).getAllProperties());
		c.connect();
		try {
			assertTrue(c.isPartnerReachable());
			c.setStateful(true);
			JCoFunction f = d.getRepository().getFunction("Z_SESSION_COUNTER");
			c.execute(f, null);
			c.execute(f, null);
			assertEquals(2, f.getExportParameterList().getInt("COUNTER"));
			c.reset();
			c.execute(f, null);
			assertEquals(1, f.getExportParameterList().getInt("COUNTER"));
		} finally {
			c.disconnect();
		}
		assertFalse(c.isAlive());
	}
}
