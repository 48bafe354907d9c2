/*
 * Runs transactional, queued and background units against a test system that stores each Z_RECORD
 * call with its TEXT and QUEUE, and counts the stored records to see whether a unit ran again. All
 * tests share one destination, so each test uses its own text prefix to keep its records apart.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.*;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionUnit;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoUnitIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** tRFC/qRFC and bgRFC units against the stand-in, which records each Z_RECORD call. */
public class TransactionalCallTest {
	static EngineTestSupport support;
	static JCoDestination d;

	@BeforeClass
	public static void start() throws Exception {
		support = new EngineTestSupport("TRX", 0);
		support.add("ENG_TRX", "tester", "test123");
		d = JCoDestinationManager.getDestination("ENG_TRX");
	}

	@AfterClass
	public static void stop() {
		support.close();
	}

	/**
	 * Builds a Z_RECORD call with TEXT set but does not execute it, so each test chooses the TID,
	 * queue or unit.
	 */
	private static JCoFunction record(String text) throws Exception {
		JCoFunction f = d.getRepository().getFunction("Z_RECORD");
		f.getImportParameterList().setValue("TEXT", text);
		return f;
	}

	/** the stand-in's records with this text, as "TEXT/QUEUE" */
	private static List<String> records(String prefix) {
		List<String> l = new ArrayList<String>();
		// Keeps the stored order, so the list shows execution order; a call without a queue gives,
		// for example, tid1/null.
		for (Map<String, Object> r : support.sys.records)
			if (String.valueOf(r.get("TEXT")).startsWith(prefix))
				l.add(r.get("TEXT") + "/" + r.get("QUEUE"));
		return l;
	}

	@Test
	public void tidRunsOnceUntilConfirmed() throws Exception {
		String tid = d.createTID();
		assertEquals(24, tid.length());
		record("tid1").execute(d, tid);
		// A repeated TID is ignored until confirmTID, after which the same TID runs again.
		record("tid1").execute(d, tid);
		assertEquals(1, records("tid1").size());
		d.confirmTID(tid);
		record("tid1").execute(d, tid);
		assertEquals(2, records("tid1").size());
	}

	@Test
	public void queueKeepsOrder() throws Exception {
		record("q-a").execute(d, d.createTID(), "QUEUE1");
		record("q-b").execute(d, d.createTID(), "QUEUE1");
		assertEquals("[q-a/QUEUE1, q-b/QUEUE1]", records("q-").toString());
	}

	@Test
	public void functionUnitRunsOnceUntilConfirmed() throws Exception {
		JCoFunctionUnit u = JCo.createFunctionUnit(JCo.createBackgroundUnitAttributes());
		u.setQueueNames("BGQ");
		u.addFunction(record("fu-1"));
		u.addFunction(record("fu-2"));
		d.execute(u);
		// The second execute of the same unit is skipped; because queue names are set, the unit
		// gets a QUEUED identifier.
		d.execute(u);
		assertEquals("[fu-1/BGQ, fu-2/BGQ]", records("fu-").toString());
		assertEquals(JCoUnitIdentifier.Type.QUEUED, u.getUnitIdentifier().getType());
		d.confirmFunctionUnit(u.getUnitIdentifier());
		d.execute(u);
		// Once the unit is confirmed, its identifier is free again, so the third execute adds two
		// more records.
		assertEquals(4, records("fu-").size());
	}

	@Test
	public void unitIdOfWrongLengthIsRefused() {
		try {
			// A four-character identifier is refused with group 131, both for a plain identifier
			// and for a function unit.
			JCo.createUnitIdentifier("0102", JCoUnitIdentifier.Type.TRANSACTIONAL);
			fail();
		} catch (JCoRuntimeException e) {
			assertEquals(131, e.getGroup());
		}
		try {
			JCo.createFunctionUnit("0102", JCo.createBackgroundUnitAttributes());
			fail();
		} catch (JCoRuntimeException e) {
			assertEquals(131, e.getGroup());
		}
	}
}
