package com.sap.conn.jco.rt;

import static org.junit.Assert.*;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.monitor.JCoConnectionData;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** J5 pool behaviour and J14 monitors/throughput against the SAP system stand-in. */
public class DestinationPoolTest {
	static EngineTestSupport support;

	@BeforeClass
	public static void start() throws Exception {
		support = new EngineTestSupport("POO");
		for (String name : new String[] {"POOL_RETRY", "POOL_ONE", "POOL_MON", "POOL_EXP", "POOL_NONE"}) {
			support.add(name, support.sys.gatewayPort(), "changer", "change123");
			support.destinations.get(name).setProperty("jco.destination.peak_limit", "1");
			support.destinations.get(name).setProperty("jco.destination.max_get_client_time", "300");
		}
		support.destinations.get("POOL_EXP").setProperty("jco.destination.expiration_time", "100");
		support.destinations.get("POOL_EXP").setProperty("jco.destination.expiration_check_period", "50");
		support.destinations.get("POOL_NONE").setProperty("jco.destination.peak_limit", "0");
		support.destinations.get("POOL_NONE").setProperty("jco.destination.pool_capacity", "0");
	}

	@AfterClass
	public static void stop() {
		support.close();
	}

	private static JCoDestinationMonitor monitor(JCoDestination d) {
		return JCo.getDestinationMonitor(((InternalDestination)d).getDestinationID());
	}

	@Test
	public void logonFailureLeavesThePoolUsable() throws Exception {
		JCoDestination d = JCoDestinationManager.getDestination("POOL_RETRY");
		support.sys.passwords.put("001/CHANGER", "other");
		for (int i = 0; i < 2; i++) {
			try {
				d.ping();
				fail();
			} catch (JCoException e) {
				assertEquals(103, e.getGroup());
			}
		}
		support.sys.passwords.put("001/CHANGER", "change123");
		d.ping();
		assertEquals(0, monitor(d).getUsedConnectionCount());
		assertEquals(1, monitor(d).getPooledConnectionCount());
	}

	@Test
	public void peakLimitServesTwoThreadsOneAfterTheOther() throws Exception {
		final JCoDestination d = JCoDestinationManager.getDestination("POOL_ONE");
		ConnectionManager cm = ConnectionManager.getConnectionManager();
		ClientConnection held = cm.getClient((InternalDestination)d, false, false);
		try {
			d.ping();
			fail();
		} catch (JCoException e) {
			assertEquals(106, e.getGroup());
		}
		support.destinations.get("POOL_ONE").setProperty("jco.destination.max_get_client_time", "10000");
		final JCoDestination d2 = JCoDestinationManager.getDestination("POOL_ONE");
		final AtomicReference<Object> result = new AtomicReference<Object>();
		Thread t = new Thread() {
			public void run() {
				try {
					d2.ping();
					result.set("done");
				} catch (Exception e) {
					result.set(e);
				}
			}
		};
		t.start();
		for (int i = 0; i < 100 && monitor(d2).getWaitingThreadCount() == 0; i++)
			Thread.sleep(20);
		assertEquals(1, monitor(d2).getWaitingThreadCount());
		assertNull(result.get());
		cm.releaseClient(held);
		t.join(5000);
		assertEquals("done", result.get());
		assertEquals(1, monitor(d2).getMaxUsedCount());
	}

	@Test
	public void monitorsAndThroughputShowTheCalls() throws Exception {
		JCoDestination d = JCoDestinationManager.getDestination("POOL_MON");
		JCoThroughput tp = JCo.createThroughput();
		d.setThroughput(tp);
		for (String text : new String[] {"one", "two"}) {
			JCoFunction f = d.getRepository().getFunction("STFC_CONNECTION");
			f.getImportParameterList().setValue("REQUTEXT", text);
			f.execute(d);
		}
		assertEquals(2, tp.getNumberOfCalls());
		assertTrue(tp.getSentBytes() > 0 && tp.getReceivedBytes() > 0);
		String id = ((InternalDestination)d).getDestinationID();
		assertTrue(JCo.getDestinationIDs().contains(id));
		JCoDestinationMonitor m = monitor(d);
		assertEquals(id, m.getDestinationID());
		assertEquals(1, m.getPooledConnectionCount());
		assertEquals(1, m.getMaxUsedCount());
		boolean found = false;
		for (JCoConnectionData c : JCo.getConnectionMonitor().getConnectionsData())
			found |= id.equals(c.getGroupName()) && "POO".equals(c.getSystemID()) && "STFC_CONNECTION".equals(c.getFunctionModuleName());
		assertTrue(found);
	}

	@Test
	public void idleClientsExpire() throws Exception {
		JCoDestination d = JCoDestinationManager.getDestination("POOL_EXP");
		d.ping();
		assertEquals(1, monitor(d).getPooledConnectionCount());
		for (int i = 0; i < 100 && monitor(d).getPooledConnectionCount() > 0; i++)
			Thread.sleep(20);
		assertEquals(0, monitor(d).getPooledConnectionCount());
		d.ping();
		// without a pool each call logs on anew
		JCoDestination none = JCoDestinationManager.getDestination("POOL_NONE");
		int logons = support.sys.logonCount();
		none.ping();
		none.ping();
		assertEquals(logons + 2, support.sys.logonCount());
		assertEquals(0, monitor(none).getPooledConnectionCount() + monitor(none).getUsedConnectionCount());
	}
}
