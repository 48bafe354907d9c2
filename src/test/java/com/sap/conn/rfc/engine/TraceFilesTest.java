package com.sap.conn.rfc.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.rfc.driver.CpicDriver;

import sapsystem.SapSystem;

// J2 (issue 10): the RFC engine trace (jrfc.trace) and the CPIC trace (cpic.trace) files
public class TraceFilesTest implements DestinationDataProvider {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Properties props;

	public Properties getDestinationProperties(String name) {
		return props;
	}

	public boolean supportsEvents() {
		return false;
	}

	public void setDestinationDataEventListener(DestinationDataEventListener listener) {
	}

	private static String read(File dir, String prefix) throws Exception {
		File[] f = dir.listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(".trc"));
		assertEquals(prefix, 1, f.length);
		return new String(Files.readAllBytes(f[0].toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void pingIsTraced() throws Exception {
		SapSystem sap = SapSystem.start("TRC", 0, 0, null);
		props = sap.clientProperties("001", "TESTER", "test123");
		props.setProperty("jco.client.gwhost", "127.0.0.1");
		File dir = tmp.newFolder();
		Environment.registerDestinationDataProvider(this);
		try {
			JCo.setProperty("jrfc.trace_path", dir.getPath());
			JCo.setProperty("jrfc.trace", "1");
			JCo.setProperty("cpic.trace", "2");
			assertEquals(2, CpicDriver.getCpicTrace());
			assertTrue(CpicDriver.getTraceFileName().startsWith(dir.getPath()));
			JCoDestinationManager.getDestination("TRACED").ping();
			JCo.setProperty("jrfc.trace", "0");
			JCo.setProperty("cpic.trace", "0");
			assertNull(CpicDriver.getTraceFileName());
			String before = read(dir, "JRFC") + read(dir, "CPIC");
			JCoDestinationManager.getDestination("TRACED").ping();
			assertEquals(before, read(dir, "JRFC") + read(dir, "CPIC"));
		} finally {
			JCo.setProperty("jrfc.trace", "0");
			JCo.setProperty("cpic.trace", "0");
			Environment.unregisterDestinationDataProvider(this);
			sap.stop();
		}
		String rfc = read(dir, "JRFC");
		assertTrue(rfc, rfc.contains("SAP_CMINIT3") && rfc.contains("CMSEND") && rfc.contains("cpic_coxread"));
		String cpic = read(dir, "CPIC");
		assertTrue(cpic, cpic.contains("CMALLC conv") && cpic.contains("send D"));
		String b64 = Base64.getEncoder().encodeToString("test123".getBytes(StandardCharsets.UTF_8));
		assertFalse(rfc, rfc.contains("test123") || rfc.contains(b64));
		assertFalse(cpic, cpic.contains("test123"));
	}
}
