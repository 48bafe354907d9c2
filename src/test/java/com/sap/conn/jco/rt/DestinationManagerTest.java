/*
 * Runs one event-capable provider for the whole class, built on EngineTestSupport, whose
 * constructor registers it. Tests change the Properties it serves and then fire updated or deleted
 * through the listener the runtime handed to it. They check whether an existing destination is
 * updated in place, replaced by a new object, or gone. Other tests check the exception groups for
 * bad or missing properties and the destination types for current-user and scoped lookups.
 */
package com.sap.conn.jco.rt;

import static com.sap.conn.jco.rt.EngineTestSupport.assertGroup;
import static org.junit.Assert.*;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.DataProviderException;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.Environment;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A provider with events, property checks, custom and scoped destinations. */
public class DestinationManagerTest {
	/**
	 * Created in start() and shared by all tests; close() unregisters it and stops the system.
	 */
	static Provider provider;

	/** The stand-in's destinations with update/delete events; THROWS fails in the provider. */
	static class Provider extends EngineTestSupport {
		/**
		 * Tests call updated and deleted on it to announce changes.
		 */
		DestinationDataEventListener listener; // set while the super constructor registers the provider: no initializer here

		/**
		 * "EVT" is the system ID. Registering in the super constructor is what makes the runtime
		 * call setDestinationDataEventListener.
		 */
		Provider() throws Exception {
			super("EVT", 0);
		}

		@Override
		public Properties getDestinationProperties(String name) {
			// The THROWS name makes the provider itself fail, which shows up as group 101 in
			// propertiesAreChecked.
			if (name.equals("THROWS"))
				throw new DataProviderException(DataProviderException.Reason.INVALID_CONFIGURATION, "bad file", null);
			return super.getDestinationProperties(name);
		}

		@Override
		public boolean supportsEvents() {
			// Returning true makes the runtime pass in a listener.
			return true;
		}

		@Override
		public void setDestinationDataEventListener(DestinationDataEventListener listener) {
			this.listener = listener;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		provider = new Provider();
	}

	@AfterClass
	public static void stop() {
		provider.close();
	}

	@Test
	public void eventsUpdateRecreateAndDelete() throws Exception {
		// add returns the Properties object stored in the map, so later setProperty calls change
		// what the provider serves.
		Properties p = provider.add("EV", "changer", "change123");
		JCoDestination d = JCoDestinationManager.getDestination("EV");
		d.ping();
		// a pool setting is updated in place
		p.setProperty("jco.destination.peak_limit", "3");
		provider.listener.updated("EV");
		assertSame(d, JCoDestinationManager.getDestination("EV"));
		assertEquals(3, JCo.getDestinationMonitor("EV").getPeakLimit());
		// a new password and ashost: a new destination, the old object hands on to it
		provider.sys.passwords.put("001/CHANGER", "pw2");
		p.setProperty("jco.client.passwd", "pw2");
		p.setProperty("jco.client.ashost", "localhost");
		provider.listener.updated("EV");
		// The old object reports invalid, yet its ping still works by going to the new
		// destination.
		assertFalse(d.isValid());
		d.ping();
		JCoDestination d2 = JCoDestinationManager.getDestination("EV");
		assertNotSame(d, d2);
		assertEquals("localhost", d2.getProperties().getProperty("jco.client.ashost"));
		d2.ping();
		// Removing the entry before the event means a lookup now finds nothing, so both new
		// lookups and the existing d2 fail with group 106.
		provider.destinations.remove("EV");
		provider.listener.deleted("EV");
		assertGroup(106, "EV");
		try {
			d2.ping();
			fail();
		} catch (JCoException e) {
			assertEquals(106, e.getGroup());
		}
	}

	@Test
	public void providerChangeLogsOnWithTheNewProperties() throws Exception {
		provider.add("PC", "tester", "test123");
		JCoDestinationManager.getDestination("PC").ping();
		// Unregistering and registering again makes the runtime read PC afresh, so the next call
		// logs on as CHANGER.
		Environment.unregisterDestinationDataProvider(provider);
		provider.add("PC", "changer", "change123");
		Environment.registerDestinationDataProvider(provider);
		JCoDestination d = JCoDestinationManager.getDestination("PC");
		assertTrue(ClientCallTest.stfc(d, "").getExportParameterList().getString("RESPTEXT").contains("user CHANGER"));
	}

	@Test
	public void propertiesAreChecked() throws Exception {
		// "test123" hidden by Obfuscator
		provider.add("OBF", "tester", "VFvItfbmFMYwEUT/uMNmbtergOSOugM8SZh2eKx8dnEHFWbgo5cq7NcYcA==");
		JCoDestinationManager.getDestination("OBF").ping();
		// A negative idle timeout is refused with group 101.
		provider.add("IDLE", "tester", "test123").setProperty("jco.client.idle_timeout", "-5");
		assertGroup(101, "IDLE");
		// An empty property set is refused with group 120.
		provider.destinations.put("EMPTY", new Properties());
		assertGroup(120, "EMPTY");
		assertGroup(101, "THROWS");
		// The provider returns null for an unknown name, which gives group 106.
		assertGroup(106, "MISSING");
	}

	@Test
	public void currentUserAndScopedDestinations() throws Exception {
		// CURRENT_USER turns the lookup into a customized destination whose ID is listed under CU.
		provider.add("CU", "tester", "test123").setProperty("jco.destination.auth_type", "CURRENT_USER");
		JCoDestination d = JCoDestinationManager.getDestination("CU");
		assertTrue(d instanceof RfcCustomizedDestination);
		d.ping();
		String id = ((InternalDestination)d).getDestinationID();
		assertTrue(JCo.getCustomDestinationIDs("CU").contains(id));
		provider.add("SC", "tester", "test123");
		// A lookup with a scope returns an instance that carries that scope type.
		InternalDestination s = (InternalDestination)JCoRuntimeFactory.getRuntime().getDestinationManager().getDestinationInstance("SC", "myscope");
		assertEquals("myscope", s.getScopeType());
		assertEquals('A', s.getType());
		s.ping();
	}
}
