package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import sapsystem.SapSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Starts the SAP system stand-in and serves destinations for it (one test class at a time). */
public class EngineTestSupport implements DestinationDataProvider {
	public final SapSystem sys;
	public final Map<String, Properties> destinations = new ConcurrentHashMap<String, Properties>();

	/** gateway port 0: any free port, -1: a free 33NN port */
	public EngineTestSupport(String sysid, int gatewayPort) throws Exception {
		// Port 0 takes any free gateway port and -1 a free 33NN port. The chosen port is read back
		// with gatewayPort().
		sys = SapSystem.start(sysid, gatewayPort, 0, null);
		// Every destination name now resolves through the destinations map. close() must
		// unregister, or the next test class cannot register its own provider.
		Environment.registerDestinationDataProvider(this);
	}

	public Properties add(String name, String user, String passwd) {
		Properties p = sys.clientProperties("001", user, passwd);
		// The map keeps this same Properties object, so a test may still change it before the
		// first getDestination for that name.
		destinations.put(name, p);
		return p;
	}

	/** Pinging destination {@code name} fails with a JCoException of {@code group}. */
	public static void assertGroup(int group, String name) {
		try {
			JCoDestinationManager.getDestination(name).ping();
			// fail() throws an AssertionError, not a JCoException, so a ping that succeeds is not
			// swallowed by the catch below.
			fail();
		} catch (JCoException e) {
			assertEquals(group, e.getGroup());
		}
	}

	public void close() {
		Environment.unregisterDestinationDataProvider(this);
		sys.stop();
	}

	public Properties getDestinationProperties(String name) {
		return destinations.get(name);
	}

	public boolean supportsEvents() {
		// JCo is never told of changes, so properties must be set before a destination is first
		// looked up.
		return false;
	}

	public void setDestinationDataEventListener(DestinationDataEventListener listener) {
	}
}
