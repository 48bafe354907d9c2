/*
 * Starts a system named REP and six destinations with the same logon, then changes two of them.
 * REP_E has a wrong password and reads metadata through REP_D. REP_F has a wrong password but its
 * own repository user. The tests compare the system's metadataCalls counter before and after
 * lookups, which shows that a function is fetched once and then served from the cache. They also
 * show that a query gets several items in one round trip and that unknown names give null.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.*;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRepositoryQueryResult;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Metadata read from the SAP system stand-in over RFC_METADATA_GET, cached per repository. */
public class RepositoryTest {
	/**
	 * Created once in start() and closed in stop().
	 */
	static EngineTestSupport support;

	@BeforeClass
	public static void start() throws Exception {
		support = new EngineTestSupport("REP", 0);
		for (String name : new String[] {"REP_A", "REP_B", "REP_C", "REP_D", "REP_E", "REP_F"})
			support.add(name, "tester", "test123");
		// The repository of REP_E goes through REP_D, so REP_E's own wrong password does not
		// matter for metadata.
		support.destinations.get("REP_E").setProperty("jco.destination.repository_destination", "REP_D");
		support.destinations.get("REP_E").setProperty("jco.client.passwd", "wrong");
		support.destinations.get("REP_F").setProperty("jco.client.passwd", "wrong");
		// REP_F logs on for metadata with this user and password instead of its wrong client
		// password.
		support.destinations.get("REP_F").setProperty("jco.destination.repository.user", "tester");
		support.destinations.get("REP_F").setProperty("jco.destination.repository.passwd", "test123");
	}

	@AfterClass
	public static void stop() {
		support.close();
	}

	@Test
	public void functionComesFromTheSystemThenFromTheCache() throws Exception {
		JCoDestination d = JCoDestinationManager.getDestination("REP_A");
		// The counter is read before the first lookup, so exactly one more metadata call is
		// expected.
		int calls = support.sys.metadataCalls();
		JCoFunction f = d.getRepository().getFunction("STFC_CONNECTION");
		JCoListMetaData imports = f.getImportParameterList().getListMetaData();
		assertEquals(1, imports.getFieldCount());
		assertEquals("REQUTEXT", imports.getName(0));
		assertEquals(255, imports.getLength(0));
		assertEquals(2, f.getExportParameterList().getListMetaData().getFieldCount());
		f.getImportParameterList().setValue("REQUTEXT", "meta");
		f.execute(d);
		assertEquals("meta", f.getExportParameterList().getString("ECHOTEXT"));
		// The lowercase name is answered from the cache: the counter rises by only 1 in total.
		assertNotNull(d.getRepository().getFunction("stfc_connection"));
		assertEquals(calls + 1, support.sys.metadataCalls());
	}

	@Test
	public void tableOfNestedStructure() throws Exception {
		JCoRepository r = JCoDestinationManager.getDestination("REP_B").getRepository();
		JCoFunction f = r.getFunction("Z_ORDER_TOTAL");
		JCoListMetaData tables = f.getTableParameterList().getListMetaData();
		assertEquals(JCoMetaData.TYPE_TABLE, tables.getType("ITEMS"));
		JCoRecordMetaData item = tables.getRecordMetaData("ITEMS");
		assertEquals("ZORDER_ITEM", item.getName());
		assertEquals(JCoMetaData.TYPE_STRUCTURE, item.getType("PRODUCT"));
		assertEquals("ZPRODUCT", item.getRecordMetaData("PRODUCT").getName());
		assertEquals(2, item.getRecordMetaData("PRODUCT").getDecimals("PRICE"));
		// The default value is read through the implementation class DefaultListMetaData.
		assertEquals("EUR", ((DefaultListMetaData)f.getImportParameterList().getListMetaData()).getDefault("CURRENCY"));
		assertEquals("NO_ITEMS", f.getFunctionTemplate().getExceptionList()[0].getKey());
		assertNotNull(r.getStructureDefinition("ZPRODUCT"));
	}

	@Test
	public void unknownNameGivesNull() throws Exception {
		JCoRepository r = JCoDestinationManager.getDestination("REP_C").getRepository();
		// An unknown name gives null rather than an exception.
		assertNull(r.getFunction("Z_DOES_NOT_EXIST"));
		assertNull(r.getRecordMetaData("ZNOTHING"));
	}

	@Test
	public void queryMetaDataSetInOneRoundTrip() throws Exception {
		JCoRepository r = JCoDestinationManager.getDestination("REP_D").getRepository();
		int calls = support.sys.metadataCalls();
		// Z_UNKNOWN is left out of the result, so 2 templates and 1 record come back from a single
		// metadata call.
		JCoRepositoryQueryResult q = JCo.queryMetaDataSet(r, Arrays.asList("Z_ECHO_TYPES", "Z_RECORD_GET", "Z_UNKNOWN"),
			Arrays.asList("ZPRODUCT"), null);
		assertEquals(calls + 1, support.sys.metadataCalls());
		assertEquals(2, q.getFunctionTemplates().size());
		assertEquals(1, q.getRecordMetaData().size());
		// After the query the function comes from the cache, so the counter stays the same.
		assertNotNull(r.getFunction("Z_ECHO_TYPES"));
		assertEquals(calls + 1, support.sys.metadataCalls());
		// REP_E reads its metadata over REP_D (its own password is wrong)
		JCoDestination e = JCoDestinationManager.getDestination("REP_E");
		// REP_E reuses REP_D's repository object itself.
		assertSame(r, e.getRepository());
		assertEquals("REP_D", JCo.getRepositoryDestinationID("REP_E"));
		// REP_F reads it as its repository user
		assertNotNull(JCoDestinationManager.getDestination("REP_F").getRepository().getFunction("RFC_PING"));
	}
}
