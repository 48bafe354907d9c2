package com.sap.conn.rfc.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.rfc.api.RfcOptions;

import sapsystem.SapSystem;

// J15 (issue 11): logon groups through the message server
public class LGTest implements DestinationDataProvider {

	private static SapSystem sap;

	public Properties getDestinationProperties(String name) {
		Properties p = sap.clientProperties("001", "TESTER", "test123");
		p.remove("jco.client.ashost");
		p.remove("jco.client.sysnr");
		p.remove("jco.client.gwserv");
		p.setProperty("jco.client.mshost", "127.0.0.1");
		p.setProperty("jco.client.msserv", ms());
		p.setProperty("jco.client.group", name);
		return p;
	}

	public boolean supportsEvents() {
		return false;
	}

	public void setDestinationDataEventListener(DestinationDataEventListener listener) {
	}

	@BeforeClass
	public static void start() throws Exception {
		sap = SapSystem.start("LGT", -1, 0, null);
	}

	@AfterClass
	public static void stop() {
		sap.stop();
	}

	private static String ms() {
		return String.valueOf(sap.messageServerPort());
	}

	private static String message(int rc, String group) throws Exception {
		Properties p = new Properties();
		p.setProperty("jco.client.mshost", "127.0.0.1");
		p.setProperty("jco.client.msserv", ms());
		p.setProperty("jco.client.group", group);
		RfcOptions options = new RfcOptions();
		options.setProperties(p, "jco.client.");
		return LG.createErrorMessage(rc, options);
	}

	@Test
	public void groupAnswersApplicationServer() {
		byte[] ip = new byte[100], snc = new byte[256];
		int[] port = new int[1];
		assertEquals(0, LG.get_MS("PUBLIC", "127.0.0.1", ms(), ip, port, null));
		assertEquals("127.0.0.1", new String(ip, 0, 9, StandardCharsets.UTF_8));
		assertEquals(0, ip[9]);
		assertEquals(sap.gatewayPort(), port[0]);
		assertEquals(3300, port[0] / 100 * 100);
		assertEquals(0, LG.get_MS_SNC("SPACE", "127.0.0.1", ms(), snc, ip, port, null));
		assertEquals('p', snc[0]);
	}

	@Test
	public void unknownGroup() throws Exception {
		int rc = LG.get_MS("NOGROUP", "127.0.0.1", ms(), new byte[100], new int[1], null);
		assertEquals(LG.MS_ERROR, rc);
		String m = message(rc, "NOGROUP");
		assertTrue(m, m.contains("NOGROUP") && m.contains("unknown"));
	}

	@Test
	public void messageServerNotReached() throws Exception {
		int free;
		try (ServerSocket s = new ServerSocket(0)) {
			free = s.getLocalPort();
		}
		int rc = LG.get_MS("PUBLIC", "127.0.0.1", String.valueOf(free), new byte[100], new int[1], null);
		assertEquals(LG.MS_NOT_REACHED, rc);
		assertTrue(message(rc, "PUBLIC").contains("not reached"));
	}

	@Test
	public void typeBDestination() throws Exception {
		Environment.registerDestinationDataProvider(this);
		try {
			JCoDestination d = JCoDestinationManager.getDestination("SPACE");
			d.ping();
			assertEquals("LGT", d.getAttributes().getSystemID());
			try {
				JCoDestinationManager.getDestination("NOGROUP").ping();
				fail("pinged an unknown group");
			} catch (JCoException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("NOGROUP unknown"));
			}
		} finally {
			Environment.unregisterDestinationDataProvider(this);
		}
	}
}
