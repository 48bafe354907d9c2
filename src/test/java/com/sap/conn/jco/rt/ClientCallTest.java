/*
 * Runs client scenarios against an in-process test system set up by EngineTestSupport. Before all
 * tests, a set of destinations is registered, each with a user, a password and pool limits. Tests
 * read and change those properties and the system's password table, and share both the static
 * support and the global JCo runtime. For that reason, logon counts are compared as deltas and
 * pool counts are polled for. assertGroup(group, name) is used to expect a failure of that group
 * from the named destination.
 */
package com.sap.conn.jco.rt;

import static com.sap.conn.jco.rt.EngineTestSupport.assertGroup;
import static org.junit.Assert.*;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionUnit;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.monitor.JCoConnectionData;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;
import com.sap.conn.rfc.engine.RfcMessage;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Client calls and pools, request/response, monitors, password change and authorization tracing. */
public class ClientCallTest {
	static EngineTestSupport support;

	@BeforeClass
	public static void start() throws Exception {
		support = new EngineTestSupport("ENG", 0);
		for (String name : new String[] {"ENG_OK", "POOL_ONE", "POOL_MON", "POOL_EXP", "POOL_NONE"})
			support.add(name, "tester", "test123").setProperty("jco.destination.peak_limit", "1");
		support.add("ENG_RETRY", "changer", "change123").setProperty("jco.destination.peak_limit", "1");
		support.add("AUTH_TRACER", "tracer", "trace123");
		// A free port is taken and its socket closed at once, so ENG_DOWN points at a port this
		// socket no longer listens on.
		try (ServerSocket s = new ServerSocket(0)) {
			support.add("ENG_DOWN", "tester", "test123").setProperty("jco.client.gwserv", String.valueOf(s.getLocalPort()));
		}
		for (String name : new String[] {"POOL_ONE", "ENG_RETRY"})
			support.destinations.get(name).setProperty("jco.destination.max_get_client_time", "300");
		// Idle pooled clients expire after 100 ms, checked every 50 ms.
		support.destinations.get("POOL_EXP").setProperty("jco.destination.expiration_time", "100");
		support.destinations.get("POOL_EXP").setProperty("jco.destination.expiration_check_period", "50");
		// With both peak limit and capacity at 0, no connection is kept and every call logs on
		// anew.
		support.destinations.get("POOL_NONE").setProperty("jco.destination.peak_limit", "0");
		support.destinations.get("POOL_NONE").setProperty("jco.destination.pool_capacity", "0");
	}

	@AfterClass
	public static void stop() {
		support.close();
	}

	/**
	 * Fills REQUTEXT, runs the call and returns the function so its exports can be read.
	 */
	static JCoFunction stfc(JCoDestination d, String text) throws JCoException {
		JCoFunction f = d.getRepository().getFunction("STFC_CONNECTION");
		f.getImportParameterList().setValue("REQUTEXT", text);
		f.execute(d);
		return f;
	}

	static JCoDestinationMonitor monitor(String name) {
		return JCo.getDestinationMonitor(name);
	}

	@Test
	public void pingsCallsAndReportsAttributes() throws Exception {
		JCoDestination d = JCoDestinationManager.getDestination("ENG_OK");
		d.ping();
		JCoAttributes a = d.getAttributes();
		assertEquals("ENG", a.getSystemID());
		assertEquals("001", a.getClient());
		JCoFunction f = stfc(d, "hello");
		assertEquals("hello", f.getExportParameterList().getString("ECHOTEXT"));
		// RESPTEXT holds the logged-on user in upper case.
		assertTrue(f.getExportParameterList().getString("RESPTEXT").contains("TESTER"));
	}

	@Test
	public void requestGetsResponse() throws Exception {
		JCoDestination d = JCoDestinationManager.getDestination("ENG_OK");
		JCoRequest r = d.getRepository().getFunction("STFC_CONNECTION").getRequest();
		r.setValue("REQUTEXT", "request");
		// execute returns the response over the export list, so ECHOTEXT is read from it directly.
		assertEquals("request", r.execute(d).getString("ECHOTEXT"));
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
			// The exception named in the EXCEPTION import comes back as the AbapException's key.
			assertEquals("NOT_FOUND", e.getKey());
		}
		// The same destination must still work after the ABAP exception.
		assertEquals("again", stfc(d, "again").getExportParameterList().getString("ECHOTEXT"));
	}

	@Test
	public void logonAndCommunicationFailures() throws Exception {
		// The closed port gives group 102.
		assertGroup(102, "ENG_DOWN");
		// With the system's password changed, ENG_RETRY's logon fails with 103, and it still does
		// on a second try.
		support.sys.passwords.put("001/CHANGER", "other");
		assertGroup(103, "ENG_RETRY");
		assertGroup(103, "ENG_RETRY");
		support.sys.passwords.put("001/CHANGER", "change123");
		// Once the password is restored, the ping succeeds and its connection goes back to the
		// pool: 0 used, 1 pooled.
		JCoDestinationManager.getDestination("ENG_RETRY").ping();
		assertEquals(0, monitor("ENG_RETRY").getUsedConnectionCount());
		assertEquals(1, monitor("ENG_RETRY").getPooledConnectionCount());
	}

	@Test
	public void peakLimitServesTwoThreadsOneAfterTheOther() throws Exception {
		ConnectionManager cm = ConnectionManager.getConnectionManager();
		// Takes POOL_ONE's only connection straight from the ConnectionManager, so any further
		// request has to wait.
		ClientConnection held = cm.getClient((InternalDestination) JCoDestinationManager.getDestination("POOL_ONE"), false, false);
		try {
			// With max_get_client_time at 300, the wait ends in group 106.
			assertGroup(106, "POOL_ONE");
			// Raised to 30 s so the thread started next waits instead of failing.
			support.destinations.get("POOL_ONE").setProperty("jco.destination.max_get_client_time", "30000");
			final JCoDestination d = JCoDestinationManager.getDestination("POOL_ONE");
			final AtomicReference<Object> result = new AtomicReference<Object>();
			Thread t = new Thread() {
				public void run() {
					try {
						d.ping();
						result.set("done");
					} catch (Exception e) {
						result.set(e);
					}
				}
			};
			t.start();
			// Polls up to 500 × 20 ms = 10 s until the thread is seen waiting.
			for (int i = 0; i < 500 && monitor("POOL_ONE").getWaitingThreadCount() == 0; i++)
				Thread.sleep(20);
			assertEquals(1, monitor("POOL_ONE").getWaitingThreadCount());
			assertNull(result.get());
			// Releasing the held client lets the waiting thread take it. held is set to null so
			// finally does not release it a second time.
			cm.releaseClient(held);
			held = null;
			t.join(30000);
			assertEquals("done", result.get());
			// The maximum used count stays 1, since the two users took the connection one after
			// the other.
			assertEquals(1, monitor("POOL_ONE").getMaxUsedCount());
		} finally {
			if (held != null)
				cm.releaseClient(held);
		}
	}

	@Test
	public void peakLimitHoldsUnderLoad() throws Exception {
		Properties p = support.add("POOL_LOAD", "tester", "test123");
		p.setProperty("jco.destination.pool_capacity", "2");
		p.setProperty("jco.destination.peak_limit", "2");
		final JCoDestination d = JCoDestinationManager.getDestination("POOL_LOAD");
		// A first call looks up metadata and logs on one client before the logon count is taken.
		stfc(d, "metadata looked up, one client logged on");
		final AtomicInteger calls = new AtomicInteger();
		int logons = support.sys.logonCount();
		Thread[] threads = new Thread[8];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread(() -> {
				try {
					// calls goes up only after a successful stfc, so 80 means 8 threads × 10 calls
					// all succeeded.
					for (int k = 0; k < 10; k++, calls.incrementAndGet())
						stfc(d, "load");
				} catch (JCoException e) {
					throw new IllegalStateException(e);
				}
			});
			threads[i].start();
		}
		for (Thread t : threads)
			t.join(30000);
		assertEquals(80, calls.get());
		// a client being released is still counted as used: no more logons than the limit
		assertEquals(logons + 1, support.sys.logonCount());
		// At its peak the pool reached its limit of 2.
		assertEquals(2, monitor("POOL_LOAD").getMaxUsedCount());
	}

	@Test
	public void idleClientsExpireAndNoPoolLogsOnPerCall() throws Exception {
		JCoDestination d = JCoDestinationManager.getDestination("POOL_EXP");
		d.ping();
		// Waits up to 10 s for the expiration check to drop the idle client.
		for (int i = 0; i < 500 && monitor("POOL_EXP").getPooledConnectionCount() > 0; i++)
			Thread.sleep(20);
		assertEquals(0, monitor("POOL_EXP").getPooledConnectionCount());
		// After expiry the destination still works, by logging on again.
		d.ping();
		JCoDestination none = JCoDestinationManager.getDestination("POOL_NONE");
		int logons = support.sys.logonCount();
		none.ping();
		none.ping();
		// Two pings give two logons, and afterwards nothing stays pooled or used.
		assertEquals(logons + 2, support.sys.logonCount());
		assertEquals(0, monitor("POOL_NONE").getPooledConnectionCount() + monitor("POOL_NONE").getUsedConnectionCount());
	}

	@Test
	public void monitorsAndThroughputShowTheCalls() throws Exception {
		JCoDestination d = JCoDestinationManager.getDestination("POOL_MON");
		JCoThroughput tp = JCo.createThroughput();
		// The throughput object counts calls and bytes for this destination.
		d.setThroughput(tp);
		stfc(d, "one");
		long sent = tp.getSentBytes();
		d.getAttributes(); // no round trip: no bytes
		assertEquals(sent, tp.getSentBytes());
		// another language replaces the destination, which keeps the throughput
		support.destinations.get("POOL_MON").setProperty("jco.client.lang", "DE");
		d = JCoDestinationManager.getDestination("POOL_MON");
		stfc(d, "two");
		assertEquals(3, tp.getNumberOfCalls());
		// a unit of three functions counts all its messages, each one at least a plain call's
		long before = tp.getSentBytes();
		stfc(d, "two");
		// one is the number of bytes a single plain STFC_CONNECTION call sends.
		long one = tp.getSentBytes() - before;
		JCoFunctionUnit u = JCo.createFunctionUnit(JCo.createBackgroundUnitAttributes());
		for (int i = 0; i < 3; i++) {
			JCoFunction f = d.getRepository().getFunction("STFC_CONNECTION");
			f.getImportParameterList().setValue("REQUTEXT", "two");
			u.addFunction(f);
		}
		d.execute(u);
		// tp.getSentBytes() - before - one is what the unit alone sent, which must exceed three
		// single calls.
		assertTrue(tp.getSentBytes() - before - one > 3 * one);
		assertTrue(tp.getSentBytes() > 0 && tp.getReceivedBytes() > 0);
		assertTrue(JCo.getDestinationIDs().contains("POOL_MON"));
		JCoDestinationMonitor m = monitor("POOL_MON");
		assertEquals("POOL_MON", m.getDestinationID());
		// After all the calls, the single connection sits idle in the pool.
		assertEquals(1, m.getPooledConnectionCount());
		assertEquals(1, m.getMaxUsedCount());
		boolean found = false;
		// Looks for a monitored connection of this destination and system whose function module
		// name is STFC_CONNECTION.
		for (JCoConnectionData c : JCo.getConnectionMonitor().getConnectionsData())
			found |= "POOL_MON".equals(c.getGroupName()) && "ENG".equals(c.getSystemID()) && "STFC_CONNECTION".equals(c.getFunctionModuleName());
		assertTrue(found);
	}

	@Test
	public void changePasswordLogsOnWithTheNewOneOnly() throws Exception {
		// Destination for client 000 and user DDIC, registered under PW.
		Properties p = support.sys.clientProperties("000", "DDIC", "ddic123");
		support.destinations.put("PW", p);
		JCoDestination d = JCoDestinationManager.getDestination("PW");
		// a password of two equal blocks is kept encrypted with no equal blocks (byte 6 of the first one is flipped)
		Properties twice = (Properties) p.clone();
		twice.setProperty("jco.client.passwd", "0123456789ABCDEF0123456789ABCDEF");
		support.destinations.put("PW_TWICE", twice);
		byte[] kept = Base64.getDecoder().decode(
			((RfcDestination) JCoDestinationManager.getDestination("PW_TWICE")).getAllProperties().getProperty("jco.client.passwd"));
		// The two compared ranges, bytes 7 to 15 and 23 to 31 of the decoded value, lie 16 bytes
		// (one block) apart.
		assertFalse(Arrays.equals(Arrays.copyOfRange(kept, 7, 16), Arrays.copyOfRange(kept, 23, 32)));
		try {
			// A fresh ClientConnection on which connect was never called fails the change with
			// group 102.
			new ClientConnection(((RfcDestination) d).getAllProperties()).changeBackendPassword("DDIC", "ddic123", "next456");
			fail();
		} catch (JCoException e) {
			assertEquals(102, e.getGroup());
		}
		try {
			// A wrong old password comes back from the system as the AbapException WRONG_PASSWORD.
			d.changePassword("wrong", "next456");
			fail();
		} catch (AbapException e) {
			assertEquals("WRONG_PASSWORD", e.getKey());
		}
		d.changePassword("ddic123", "next456");
		// The system now holds the new password for 000/DDIC, so the destination's old property
		// fails to log on with 103 until it is updated.
		assertEquals("next456", support.sys.passwords.get("000/DDIC"));
		assertGroup(103, "PW");
		p.setProperty("jco.client.passwd", "next456");
		JCoDestinationManager.getDestination("PW").ping();
	}

	@Test
	public void malformedMessageIsRefused() {
		byte[] m = new RfcMessage(RfcMessage.REPLY).put("K", "v").toBytes();
		// The message ends with tag S, a 4-byte length of 1 and "v", so m.length - 5 is the
		// length's top byte.
		m[m.length - 5] = -1; // the string's length turns negative
		try {
			RfcMessage.fromBytes(m, 0, m.length);
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Malformed RFC message"));
		}
	}

	@Test
	public void authorizationTracingFollowsTheUsersSwitch() throws Exception {
		// Runs once for a user with tracing switched on in the test system and once for a user
		// without it.
		for (String name : new String[] {"AUTH_TRACER", "ENG_OK"}) {
			String user = "001/" + support.destinations.get(name).getProperty("jco.client.user").toUpperCase();
			ClientConnection c = new ClientConnection(((RfcDestination) JCoDestinationManager.getDestination(name)).getAllProperties());
			c.connect();
			try {
				boolean on = name.equals("AUTH_TRACER");
				// The enabled state follows the user's setting in the test system.
				assertEquals(on, c.isAuthorizationTracingEnabled());
				c.startAuthorizationTracing("TRACE-ID", "T");
				// The trace ID reaches the system only for the user with tracing on.
				assertEquals(on ? "TRACE-ID" : null, support.sys.authTraceIds.get(user));
				c.endAuthorizationTracing();
				assertNull(support.sys.authTraceIds.get(user));
				// switched off in the runtime: the system is not asked
				JCo.setProperty("jco.authorization_tracing", "0");
				assertFalse(c.isAuthorizationTracingEnabled());
			} finally {
				// Restores the runtime switch even after a failed assertion, before the next loop
				// run and the other tests.
				JCo.setProperty("jco.authorization_tracing", "1");
				c.disconnect();
			}
		}
	}

	@Test
	public void structureFilledInPlaceIsSentInactiveFieldIsNot() throws Exception {
		JCoDestination d = JCoDestinationManager.getDestination("ENG_OK");
		JCoFunction f = d.getRepository().getFunction("Z_ECHO_TYPES");
		f.getImportParameterList().getStructure("IN").setValue("CHAR10", "hello");
		f.getChangingParameterList().setValue("COUNTER", 5);
		f.getChangingParameterList().setActive(0, false); // neither sent nor taken back
		f.execute(d);
		// The structure taken from the import list and filled in place is sent, and OUT echoes its
		// CHAR10.
		assertEquals("hello", f.getExportParameterList().getStructure("OUT").getString("CHAR10"));
		// The 5 set locally survives the call unchanged.
		assertEquals(5, f.getChangingParameterList().getInt("COUNTER"));
	}
}
