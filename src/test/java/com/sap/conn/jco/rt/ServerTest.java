/*
 * Starts a system named SRV with the destination SRV_REPO. One ServerTest instance serves as
 * server data provider, call handler factory, function handler, and TID and unit handler for every
 * server created here. Tests build servers with server() or started() and have the system call the
 * registered program through call(). They check the result string and the static events list,
 * which handler callbacks fill in the order they run. Tests clear events before the step they
 * check and stop their server in a finally block.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.*;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.ServerDataEventListener;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.monitor.JCoConnectionData;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerFunctionHandler;
import com.sap.conn.jco.server.JCoServerFunctionHandlerFactory;
import com.sap.conn.jco.server.JCoServerRequestHandlerFactory;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.jco.server.JCoServerTIDHandler;
import com.sap.conn.jco.server.JCoServerUnitIDHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A server registered at the stand-in's gateway, called by the stand-in and by type R/E clients. */
public class ServerTest implements ServerDataProvider, JCoServerFunctionHandlerFactory, JCoServerFunctionHandler,
		JCoServerTIDHandler, JCoServerUnitIDHandler {
	static EngineTestSupport support;
	/**
	 * Registered as server data provider and handed to each server as its handlers.
	 */
	static final ServerTest provider = new ServerTest();
	/**
	 * Entries must be present before getServer, which reads them through getServerProperties.
	 */
	static final Map<String, Properties> servers = new ConcurrentHashMap<String, Properties>();
	/**
	 * Handler threads append while the test thread reads, hence the synchronized list.
	 */
	static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * TIDs committed so far. checkTID refuses these, so a repeated TID is not run again.
	 */
	static final List<String> doneTids = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Call count per server session ID, updated by merge in handleRequest.
	 */
	static final Map<String, Integer> counts = new ConcurrentHashMap<String, Integer>();
	/**
	 * Captured from the runtime; providerEventsReachTheServer fires updated and deleted on it.
	 */
	static ServerDataEventListener listener;

	@BeforeClass
	public static void start() throws Exception {
		support = new EngineTestSupport("SRV", 0);
		support.add("SRV_REPO", "tester", "test123");
		Environment.registerServerDataProvider(provider);
	}

	@AfterClass
	public static void stop() {
		Environment.unregisterServerDataProvider(provider);
		support.close();
	}

	/**
	 * Returns null for any name not put into servers.
	 */
	public Properties getServerProperties(String name) {
		return servers.get(name);
	}

	public boolean supportsEvents() {
		return true;
	}

	public void setServerDataEventListener(ServerDataEventListener eventListener) {
		listener = eventListener;
	}

	/**
	 * The same handler serves every function name.
	 */
	public JCoServerFunctionHandler getCallHandler(JCoServerContext ctx, String functionName) {
		return this;
	}

	// STFC_CONNECTION echoes (REQUTEXT "back" calls back first, "count" counts the calls of its stateful session);
	// Z_RAISE_ERROR raises its EXCEPTION
	public void handleRequest(JCoServerContext ctx, JCoFunction f) throws AbapException {
		events.add("run:" + f.getName());
		if (f.getName().equals("Z_RAISE_ERROR")) {
			// NOT_FOUND comes back to the caller as "NOT_FOUND|nothing here". Any other key
			// throws, which arrives as "SYSTEM_FAILURE|boom" and reaches the exception listener.
			String key = f.getImportParameterList().getString("EXCEPTION");
			if (key.equals("NOT_FOUND"))
				throw new AbapException(key, "nothing here");
			throw new IllegalStateException("boom");
		}
		String text = f.getImportParameterList().getString("REQUTEXT");
		if ("count".equals(text)) {
			// A stateful context keeps the session between calls, so counts go 1, 2 on one ABAP
			// session.
			ctx.setStateful(true);
			// merge returns the updated count, 1 on a session's first call.
			text = String.valueOf(counts.merge(ctx.getSessionID(), 1, Integer::sum));
		}
		if ("back".equals(text)) {
			try {
				// Calls back over BACK and joins ECHOTEXT, RESPTEXT and the client with slashes;
				// the test expects "from server/" first and "/001" as the client. The ping is the
				// single RFC_PING that handlerCallsBack counts.
				JCoFunction b = ctx.getServer().getRepository().getFunction("STFC_CONNECTION");
				b.getImportParameterList().setValue("REQUTEXT", "from server");
				JCoDestination back = JCoDestinationManager.getDestination("BACK");
				back.ping();
				b.execute(back);
				text = b.getExportParameterList().getString("ECHOTEXT") + "/" + b.getExportParameterList().getString("RESPTEXT") + "/"
					+ back.getAttributes().getClient();
			} catch (JCoException e) {
				// handleRequest only declares AbapException, so the JCoException is wrapped in an
				// unchecked one.
				throw new IllegalStateException(e);
			}
		}
		f.getExportParameterList().setValue("ECHOTEXT", text);
		// With system ID SRV, the caller sees RESPTEXT "java SRV".
		f.getExportParameterList().setValue("RESPTEXT", "java " + ctx.getConnectionAttributes().getSystemID());
	}

	public boolean checkTID(JCoServerContext ctx, String tid) {
		events.add("check");
		// A TID already in doneTids returns false, so the second identical T call skips the run
		// and commit.
		return !doneTids.contains(tid);
	}

	public void commit(JCoServerContext ctx, String tid) {
		events.add("commit");
		doneTids.add(tid);
	}

	public void rollback(JCoServerContext ctx, String tid) {
		events.add("rollback");
	}

	public void confirmTID(JCoServerContext ctx, String tid) {
		events.add("confirm:" + tid);
	}

	public boolean checkUnitID(JCoServerContext ctx, JCoUnitIdentifier unit) {
		events.add("checkUnit");
		// Always true, so a unit that was rolled back is checked and run again on retry.
		return true;
	}

	public void confirmUnit(JCoServerContext ctx, JCoUnitIdentifier unit) {
		events.add("confirmUnit");
	}

	public void commit(JCoServerContext ctx, JCoUnitIdentifier unit) {
		events.add("commitUnit:" + unit.getID());
	}

	public void rollback(JCoServerContext ctx, JCoUnitIdentifier unit) {
		events.add("rollbackUnit");
	}

	/**
	 * Points at the system's gateway, asks for 2 registered connections, and takes metadata from
	 * SRV_REPO.
	 */
	static Properties props(String progid) {
		Properties p = new Properties();
		p.setProperty("jco.server.gwhost", "127.0.0.1");
		p.setProperty("jco.server.gwserv", String.valueOf(support.sys.gatewayPort()));
		p.setProperty("jco.server.progid", progid);
		p.setProperty("jco.server.connection_count", "2");
		p.setProperty("jco.server.repository_destination", "SRV_REPO");
		return p;
	}

	static JCoServer server(String progid) throws Exception {
		// The properties go in first because getServer reads them through this provider.
		servers.put(progid, props(progid));
		JCoServer server = JCoRuntime.getJCoServerManager().getServer(progid);
		server.setCallHandlerFactory(provider);
		server.setTIDHandler(provider);
		server.setUnitIDHandler(provider);
		return server;
	}

	/** a started server that has reached ALIVE; the caller stops it */
	static JCoServer started(String progid) throws Exception {
		JCoServer server = server(progid);
		server.start();
		// waitUntil returns quietly on timeout, so the state is checked again below.
		waitUntil(() -> server.getState() == JCoServerState.ALIVE);
		if (server.getState() != JCoServerState.ALIVE) {
			// Stopping before fail keeps the failed server from staying registered for later
			// tests.
			server.stop();
			fail(progid + " is " + server.getState());
		}
		return server;
	}

	/** polls done every 100 ms, up to 30 s */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Returns either way after the last try; callers check the condition again themselves.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
			Thread.sleep(100);
	}

	static void await(String event) throws InterruptedException {
		waitUntil(() -> events.contains(event));
	}

	static void awaitRegistered(String progid, int count) throws InterruptedException {
		waitUntil(() -> support.sys.registeredCount(progid) == count);
		// Asserting after the wait reports the actual count if the 30 s run out.
		assertEquals(count, support.sys.registeredCount(progid));
	}

	// the stand-in calls the registered program (RFC_CALL_REGISTERED); returns exception + message + output NAME=VALUE
	static String call(String progid, String function, String mode, String tid, String... input) throws JCoException {
		JCoDestination d = JCoDestinationManager.getDestination("SRV_REPO");
		JCoFunction f = d.getRepository().getFunction("RFC_CALL_REGISTERED");
		f.getImportParameterList().setValue("PROGID", progid);
		f.getImportParameterList().setValue("FUNCTION", function);
		f.getImportParameterList().setValue("MODE", mode);
		f.getImportParameterList().setValue("TID", tid);
		JCoTable in = f.getTableParameterList().getTable("INPUT");
		// input holds name, value pairs, so its length must be even.
		for (int i = 0; i < input.length; i += 2) {
			in.appendRow();
			in.setValue("NAME", input[i]);
			in.setValue("VALUE", input[i + 1]);
		}
		f.execute(d);
		// The result is EXCEPTION|MESSAGE followed by |NAME=VALUE per output row. With no
		// exception this gives, for example, "||ECHOTEXT=hello|RESPTEXT=java SRV".
		StringBuilder sb = new StringBuilder(f.getExportParameterList().getString("EXCEPTION"));
		sb.append('|').append(f.getExportParameterList().getString("MESSAGE"));
		JCoTable out = f.getTableParameterList().getTable("OUTPUT");
		for (int i = 0; i < out.getNumRows(); i++) {
			out.setRow(i);
			sb.append('|').append(out.getString("NAME")).append('=').append(out.getString("VALUE"));
		}
		return sb.toString();
	}

	@Test
	public void servesCallsAndStops() throws Exception {
		JCoServer server = server("JCOTEST1");
		List<Exception> errors = new ArrayList<Exception>();
		server.addServerExceptionListener((s, id, ctx, ex) -> errors.add(ex));
		// state listeners hear of a state after getState() shows it
		server.addServerStateChangedListener((s, from, to) -> events.add(to.toString()));
		// Cleared before start, so only this server's state changes are listed.
		events.clear();
		server.start();
		try {
			await("ALIVE");
			assertEquals("[STARTED, ALIVE]", events.toString());
			// connection_count 2 means two registrations at the gateway.
			awaitRegistered("JCOTEST1", 2);
			int listed = 0;
			// Counts monitor entries of type SERVER that belong to JCOTEST1.
			for (JCoConnectionData c : JCo.getConnectionMonitor().getConnectionsData())
				listed += "JCOTEST1".equals(c.getGroupName()) && "SERVER".equals(c.getConnectionType()) ? 1 : 0;
			assertTrue(listed > 0);
			assertEquals("||ECHOTEXT=hello|RESPTEXT=java SRV", call("JCOTEST1", "STFC_CONNECTION", "", "", "REQUTEXT", "hello"));
			assertEquals("NOT_FOUND|nothing here", call("JCOTEST1", "Z_RAISE_ERROR", "", "", "EXCEPTION", "NOT_FOUND"));
			assertEquals("SYSTEM_FAILURE|boom", call("JCOTEST1", "Z_RAISE_ERROR", "", "", "EXCEPTION", "OTHER"));
			// The IllegalStateException from handleRequest reached the exception listener.
			assertEquals("boom", errors.get(0).getMessage());
			// one ABAP session keeps its connection: the handler's state stays
			JCoDestination abap = JCoDestinationManager.getDestination("SRV_REPO");
			// The context keeps the ABAP side on one connection and so one server session: counts
			// 1 then 2. After end, a new session starts again at 1.
			JCoContext.begin(abap);
			try {
				assertTrue(call("JCOTEST1", "STFC_CONNECTION", "", "", "REQUTEXT", "count").startsWith("||ECHOTEXT=1|"));
				assertTrue(call("JCOTEST1", "STFC_CONNECTION", "", "", "REQUTEXT", "count").startsWith("||ECHOTEXT=2|"));
			} finally {
				JCoContext.end(abap);
			}
			assertTrue(call("JCOTEST1", "STFC_CONNECTION", "", "", "REQUTEXT", "count").startsWith("||ECHOTEXT=1|"));
		} finally {
			server.stop();
		}
		await("STOPPED");
		assertTrue(events.toString(), events.toString().endsWith("STOPPING, STOPPED]"));
		// After stop, the gateway should list no registrations for the program.
		awaitRegistered("JCOTEST1", 0);
	}

	@Test
	public void badConfigurationIsRefused() throws Exception {
		// An empty program ID is refused with group 101 already at getServer.
		servers.put("NOPROG", props(""));
		try {
			JCoRuntime.getJCoServerManager().getServer("NOPROG");
			fail();
		} catch (JCoException e) {
			assertEquals(101, e.getGroup());
		}
		Properties p = props("JCOBAD");
		// A connection count of 0 is refused the same way.
		p.setProperty("jco.server.connection_count", "0");
		servers.put("COUNT0", p);
		try {
			JCoRuntime.getJCoServerManager().getServer("COUNT0");
			fail();
		} catch (JCoException e) {
			assertEquals(101, e.getGroup());
		}
		servers.put("NOHANDLER", props("JCOBAD"));
		try {
			// No call handler factory is set, so start fails with group 101.
			JCoRuntime.getJCoServerManager().getServer("NOHANDLER").start();
			fail();
		} catch (JCoRuntimeException e) {
			assertEquals(101, e.getGroup());
		}
	}

	@Test
	public void transactionalCallsRunOnce() throws Exception {
		JCoServer server = started("JCOTEST2");
		try {
			events.clear();
			// Mode U with a 32-hex-digit unit ID goes through checkUnit, run, commitUnit and
			// confirmUnit.
			call("JCOTEST2", "STFC_CONNECTION", "U", "000102030405060708090A0B0C0D0E0F", "REQUTEXT", "u1");
			assertEquals("[checkUnit, run:STFC_CONNECTION, commitUnit:000102030405060708090A0B0C0D0E0F, confirmUnit]",
				events.toString());
			events.clear();
			// The same TID sent twice: the second round only checks and confirms.
			call("JCOTEST2", "STFC_CONNECTION", "T", "0A0B0C0D0E0F101112131415", "REQUTEXT", "t1");
			call("JCOTEST2", "STFC_CONNECTION", "T", "0A0B0C0D0E0F101112131415", "REQUTEXT", "t1");
			assertEquals("[check, run:STFC_CONNECTION, commit, confirm:0A0B0C0D0E0F101112131415, check, "
				+ "confirm:0A0B0C0D0E0F101112131415]", events.toString());
			// a unit rolled back is checked and run again when retried on the same conversation
			events.clear();
			JCoDestination abap = JCoDestinationManager.getDestination("SRV_REPO");
			// Both retries run on one ABAP connection. Each raises NOT_FOUND, which rolls the unit
			// back, so the next try checks and runs it again.
			JCoContext.begin(abap);
			try {
				for (int i = 0; i < 2; i++)
					assertEquals("NOT_FOUND|nothing here",
						call("JCOTEST2", "Z_RAISE_ERROR", "U", "101112131415161718191A1B1C1D1E1F", "EXCEPTION", "NOT_FOUND"));
			} finally {
				JCoContext.end(abap);
			}
			assertEquals("[checkUnit, run:Z_RAISE_ERROR, rollbackUnit, checkUnit, run:Z_RAISE_ERROR, rollbackUnit]", events.toString());
		} finally {
			server.stop();
		}
	}

	@Test
	public void handlerCallsBack() throws Exception {
		JCoServer server = started("JCOTEST3");
		try {
			// Baseline, so that exactly the one ping from the handler is counted.
			int pings = support.sys.callCount("RFC_PING");
			String r = call("JCOTEST3", "STFC_CONNECTION", "", "", "REQUTEXT", "back");
			assertTrue(r, r.startsWith("||ECHOTEXT=from server/") && r.contains("/001|"));
			assertEquals(pings + 1, support.sys.callCount("RFC_PING"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void requestHandlerAnswersWithItsResponse() throws Exception {
		JCoServer server = started("JCOTEST6");
		// the handler passes a request of its own on to the SAP system and answers with the system's response
		server.setCallHandlerFactory((JCoServerRequestHandlerFactory) (ctx, name) -> (c, request) -> {
			try {
				JCoRequest own = c.getServer().getRepository().getFunction(name).getRequest();
				own.setValue("REQUTEXT", request.getString("REQUTEXT"));
				return own.execute(JCoDestinationManager.getDestination("SRV_REPO"));
			} catch (JCoException e) {
				throw new IllegalStateException(e);
			}
		});
		try {
			String r = call("JCOTEST6", "STFC_CONNECTION", "", "", "REQUTEXT", "relayed");
			assertTrue(r, r.startsWith("||ECHOTEXT=relayed|RESPTEXT=SAP system stand-in SRV, client 001, user TESTER"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void repositoryMapServesEachListedSystem() throws Exception {
		Properties p = props("JCOTEST7");
		p.remove("jco.server.repository_destination");
		// Instead of one repository destination, the map lists system IDs SRV and XYZ for
		// SRV_REPO. The calling system SRV must find its metadata through it.
		p.setProperty("jco.server.repository_map", "SRV , XYZ = SRV_REPO");
		servers.put("JCOTEST7", p);
		JCoServer server = JCoRuntime.getJCoServerManager().getServer("JCOTEST7");
		// Only a call handler is set, since plain calls need no TID or unit handler.
		server.setCallHandlerFactory(provider);
		server.start();
		try {
			waitUntil(() -> server.getState() == JCoServerState.ALIVE);
			assertEquals("||ECHOTEXT=mapped|RESPTEXT=java SRV", call("JCOTEST7", "STFC_CONNECTION", "", "", "REQUTEXT", "mapped"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void typeRAndEClientsReachTheServer() throws Exception {
		JCoServer server = started("JCOTEST4");
		try {
			// Type R gives just the program name at the gateway; type E also sets tphost. getType
			// must match each.
			for (String type : new String[] {"R", "E"}) {
				Properties p = new Properties();
				p.setProperty("jco.client.gwhost", "127.0.0.1");
				p.setProperty("jco.client.gwserv", String.valueOf(support.sys.gatewayPort()));
				p.setProperty("jco.client.tpname", "JCOTEST4");
				if (type.equals("E"))
					p.setProperty("jco.client.tphost", "127.0.0.1");
				support.destinations.put("SRV_" + type, p);
				JCoDestination d = JCoDestinationManager.getDestination("SRV_" + type);
				assertEquals(type.charAt(0), d.getType());
				// Metadata comes from SRV_REPO, while the call itself goes to the server through
				// d.
				JCoFunction f = JCoDestinationManager.getDestination("SRV_REPO").getRepository().getFunction("STFC_CONNECTION");
				f.getImportParameterList().setValue("REQUTEXT", "direct " + type);
				f.execute(d);
				assertEquals("direct " + type, f.getExportParameterList().getString("ECHOTEXT"));
			}
		} finally {
			server.stop();
		}
	}

	@Test
	public void providerEventsReachTheServer() throws Exception {
		JCoServer server = started("JCOTEST5");
		try {
			// The updated event applies connection_count 3 to the running server at once, and the
			// gateway then shows 3 registrations.
			servers.get("JCOTEST5").setProperty("jco.server.connection_count", "3");
			listener.updated("JCOTEST5");
			assertEquals(3, server.getConnectionCount());
			awaitRegistered("JCOTEST5", 3);
		} finally {
			server.stop();
		}
		// Deletion is announced only after the server has fully stopped.
		waitUntil(() -> server.getState() == JCoServerState.STOPPED);
		servers.remove("JCOTEST5");
		// Once the provider has deleted its entry, start fails with group 181.
		listener.deleted("JCOTEST5");
		try {
			server.start();
			fail();
		} catch (JCoRuntimeException e) {
			assertEquals(181, e.getGroup());
		}
	}
}
