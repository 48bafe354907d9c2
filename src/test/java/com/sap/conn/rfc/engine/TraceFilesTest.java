/*
 * Turns on the JCo trace, the RFC engine trace and the CPIC trace, writing into a temporary
 * folder, pings a test system and checks the markers that each file and a trace listener hold. The
 * trace settings are set through static calls, so each test restores them in finally before it
 * reads any file. A second test pings with jco.client.use_sapgui, a registered
 * ClientPassportManager and jco.jdsr turned on, and checks the listener, the byte counts reported
 * back and the engine trace.
 */
package com.sap.conn.rfc.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoTraceListener;
import com.sap.conn.jco.ext.ClientPassportManager;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.rt.EngineTestSupport;
import com.sap.conn.rfc.driver.CpicDriver;
import com.sap.jdsr.writer.DsrIPassport;

// The JCo trace (file and listener), the RFC engine trace (jrfc.trace) and the CPIC trace (cpic.trace);
// SAP GUI started for the destination, DSR passports from the caller's manager and DSR records (jco.jdsr)
public class TraceFilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String read(File dir, String prefix) throws Exception {
		// Requires exactly one .trc file with this prefix, naming the prefix in the failure if
		// not, and reads it as UTF-8.
		File[] f = dir.listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(".trc"));
		assertEquals(prefix, 1, f.length);
		return new String(Files.readAllBytes(f[0].toPath()), StandardCharsets.UTF_8);
	}

	private static String readAll(File dir) throws Exception {
		return read(dir, "JCo_") + read(dir, "JRFC") + read(dir, "CPIC");
	}

	@Test
	public void pingIsTraced() throws Exception {
		File dir = tmp.newFolder();
		StringBuffer heard = new StringBuffer();
		JCoTraceListener listener = (level, message) -> heard.append(message).append('\n');
		EngineTestSupport support = new EngineTestSupport("TRC", 0);
		JCo.addTraceListener(listener);
		try {
			support.add("TRACED", "tester", "test123");
			JCo.setTrace(4, dir.getPath());
			JCo.setProperty("jrfc.trace_path", dir.getPath());
			JCo.setProperty("jrfc.trace", "1");
			JCo.setProperty("cpic.trace", "2");
			// The CPIC trace level and trace file name follow the property at once, before any
			// call is made.
			assertEquals(2, CpicDriver.getCpicTrace());
			assertTrue(CpicDriver.getTraceFileName().startsWith(dir.getPath()));
			JCoDestinationManager.getDestination("TRACED").ping();
			JCo.setTrace(0, dir.getPath());
			JCo.setProperty("jrfc.trace", "0");
			JCo.setProperty("cpic.trace", "0");
			// With the CPIC trace off, the driver has no trace file name.
			assertNull(CpicDriver.getTraceFileName());
			String before = readAll(dir);
			JCoDestinationManager.getDestination("TRACED").ping();
			// A second ping with every trace off must leave all three files unchanged.
			assertEquals(before, readAll(dir));
		} finally {
			JCo.setTrace(0, null);
			JCo.removeTraceListener(listener);
			JCo.setProperty("jrfc.trace", "0");
			JCo.setProperty("cpic.trace", "0");
			support.close();
		}
		String jco = read(dir, "JCo_");
		assertTrue(jco, jco.contains("ping()"));
		assertTrue(heard.toString(), heard.toString().contains("ping()"));
		String rfc = read(dir, "JRFC");
		assertTrue(rfc, rfc.contains("SAP_CMINIT3") && rfc.contains("CMSEND") && rfc.contains("cpic_coxread"));
		String cpic = read(dir, "CPIC");
		assertTrue(cpic, cpic.contains("CMALLC conv") && cpic.contains("send D"));
		String all = jco + rfc + cpic, b64 = Base64.getEncoder().encodeToString("test123".getBytes(StandardCharsets.UTF_8));
		// The password must appear in no file, neither in plain text nor Base64 encoded.
		assertFalse(all, all.contains("test123") || all.contains(b64));
	}

	@Test
	public void sapGuiAndDsrPassportsServeTheCall() throws Exception {
		File dir = tmp.newFolder();
		StringBuffer heard = new StringBuffer();
		JCoTraceListener listener = (level, message) -> heard.append(message).append('\n');
		// The byte counts that callFinished reports for the ping.
		long[] told = new long[2];
		// A proxy that answers isValid with true, getNetPassport with three bytes, and every other
		// method with null.
		DsrIPassport passport = (DsrIPassport) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DsrIPassport.class},
				(p, m, a) -> m.getName().equals("isValid") ? true : m.getName().equals("getNetPassport") ? new byte[] {1, 2, 3} : null);
		ClientPassportManager manager = new ClientPassportManager() {
			// Hands out the same passport for every call.
			public DsrIPassport callStarted(int connectionId, String systemId, String functionName) {
				return passport;
			}

			public void callFinished(int connectionId, long sentBytes, long receivedBytes) {
				told[0] = sentBytes;
				told[1] = receivedBytes;
			}
		};
		EngineTestSupport support = new EngineTestSupport("GUI", 0);
		JCo.addTraceListener(listener);
		Environment.registerClientPassportManager(manager);
		try {
			support.add("GUI", "tester", "test123").setProperty("jco.client.use_sapgui", "1");
			JCo.setTrace(4, dir.getPath());
			JCo.setProperty("jrfc.trace_path", dir.getPath());
			JCo.setProperty("jrfc.trace", "1");
			JCo.setProperty("jco.jdsr", "1");
			JCoDestinationManager.getDestination("GUI").ping();
		} finally {
			JCo.setTrace(0, null);
			JCo.removeTraceListener(listener);
			Environment.unregisterClientPassportManager(manager);
			JCo.setProperty("jco.jdsr", "0");
			JCo.setProperty("jrfc.trace", "0");
			support.close();
		}
		assertTrue(heard.toString(), heard.toString().contains("DSR JCo"));
		// Both directions carried bytes, so callFinished ran with real counts.
		assertTrue(told[0] > 0 && told[1] > 0);
		String rfc = read(dir, "JRFC");
		assertTrue(rfc, rfc.contains("Starting SAP GUI successfully finished"));
	}
}
