/*
 * Checks that JCoContext.begin and end bind calls to one backend session, using a test function
 * whose COUNTER export is 1 on a new session and rises on a reused one. A static
 * EngineTestSupport, created before all tests and closed after them, registers three destinations,
 * one per test, so sessions and pool counts of one test do not mix with another's. The tests also
 * reach the runtime's per-thread Context objects to hold a connection busy and to age a context
 * past the session timeout.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.*;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.JCoSessionReference;
import com.sap.conn.jco.ext.SessionReferenceProvider;
import com.sap.conn.jco.ext.Environment;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Stateful sequences with JCoContext against the stand-in's session counter, runtime contexts and their release. */
public class StatefulContextTest {
	static EngineTestSupport support;
	/**
	 * Cast to the runtime class to reach getRuntimeContext, which the tests use to inspect and
	 * change contexts.
	 */
	static final DefaultJCoRuntime rt = (DefaultJCoRuntime) JCoRuntimeFactory.getRuntime();

	@BeforeClass
	public static void start() throws Exception {
		support = new EngineTestSupport("CTX", 0);
		for (String name : new String[] {"CTX_A", "CTX_B", "CTX_C"})
			support.add(name, "tester", "test123");
	}

	@AfterClass
	public static void stop() {
		support.close();
	}

	/**
	 * Returns COUNTER after one execution: outside a context every call reads 1, and inside one
	 * the calls read 1, 2, 3 as the session is reused.
	 */
	static int counter(JCoDestination d) throws Exception {
		JCoFunction f = d.getRepository().getFunction("Z_SESSION_COUNTER");
		f.execute(d);
		return f.getExportParameterList().getInt("COUNTER");
	}

	@Test
	public void contextKeepsTheSession() throws Exception {
		JCoDestination d = JCoDestinationManager.getDestination("CTX_A");
		assertEquals(1, counter(d));
		// Two stateless calls both read 1, so no session survives between calls without a context.
		assertEquals(1, counter(d));
		JCoContext.begin(d);
		try {
			assertTrue(JCoContext.isStateful(d));
			// Inside the context the count starts at 1 again, so begin does not take over the
			// session of the earlier calls.
			assertEquals(1, counter(d));
			assertEquals(2, counter(d));
			assertEquals(3, counter(d));
		} finally {
			// Ended in finally so that a failing assertion still ends the context and leaves this
			// thread stateless.
			JCoContext.end(d);
		}
		assertFalse(JCoContext.isStateful(d));
		assertEquals(1, counter(d));
		// One connection is back in the pool after the context ended.
		assertEquals(1, JCo.getDestinationMonitor("CTX_A").getPooledConnectionCount());
	}

	@Test
	public void busyContextInAnotherThreadIs132() throws Exception {
		final JCoDestination d = JCoDestinationManager.getDestination("CTX_B");
		// Every thread gets this one session ID, so the second thread lands in the context that
		// this thread holds.
		final JCoSessionReference session = new JCoSessionReference() {
			public String getID() { return "shared"; }
			public void contextStarted() {}
			public void contextFinished() {}
		};
		SessionReferenceProvider shared = new SessionReferenceProvider() {
			public JCoSessionReference getCurrentSessionReference(String scopeType) { return session; }
			public boolean isSessionAlive(String id) { return true; }
		};
		Environment.registerSessionReferenceProvider(shared);
		try {
			JCoContext.begin(d);
			assertEquals(1, counter(d));
			Context ctx = rt.getRuntimeContext(null);
			// Takes the context's connection and keeps it, so it looks busy, as if a call were
			// running.
			ClientConnection busy = ctx.getConnection((InternalDestination) d, false);
			final AtomicReference<Object> result = new AtomicReference<Object>();
			Thread t = new Thread() {
				public void run() {
					try {
						result.set(counter(d));
					} catch (Throwable e) {
						result.set(e);
					}
				}
			};
			t.start();
			t.join(30000);
			// The thread stores either the counter or its Throwable; the cast expects the call to
			// have been refused with group 132.
			assertEquals(132, ((JCoRuntimeException) result.get()).getGroup());
			ctx.releaseConnection((InternalDestination) d, busy);
			// After release, the same session answers 2, so the refused call left it untouched.
			assertEquals(2, counter(d));
		} finally {
			JCoContext.end(d);
			Environment.unregisterSessionReferenceProvider(shared);
		}
	}

	@Test
	public void abandonedContextsAreReleased() throws Exception {
		// the session timeout checker releases the context of an ended thread (the default provider's session)
		final Context[] other = new Context[1];
		Thread t = new Thread() {
			public void run() { other[0] = rt.getRuntimeContext(null); }
		};
		t.start();
		t.join();
		assertNotSame(rt.getRuntimeContext(null), other[0]);
		// and ends a context idle too long, and with it its ABAP session
		JCoDestination d = JCoDestinationManager.getDestination("CTX_C");
		JCoContext.begin(d);
		assertEquals(1, counter(d));
		Context ctx = rt.getRuntimeContext(null);
		// Backdated by 120 s, past the 60 s timeout set next, so the checker sees the context as
		// idle without the test waiting.
		ctx.lastAccess -= 120000;
		JCo.setProperty("jco.session_timeout", "60s");
		JCo.setProperty("jco.session_timeout.check_interval", "50ms");
		try {
			// Polls every 50 ms, at most 300 times, until both contexts have lost their session.
			for (int i = 0; i < 300 && (ctx.getSessionReference() != null || other[0].getSessionReference() != null); i++)
				Thread.sleep(50);
			assertNull(other[0].getSessionReference());
			assertNull(ctx.getSessionReference());
			assertFalse(JCoContext.isStateful(d));
			assertEquals(1, counter(d));
		} finally {
			if (JCoContext.isStateful(d))
				JCoContext.end(d);
			JCo.setProperty("jco.session_timeout", "10");
			JCo.setProperty("jco.session_timeout.check_interval", "1");
		}
	}
}
