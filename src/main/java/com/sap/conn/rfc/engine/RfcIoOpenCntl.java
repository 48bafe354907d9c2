/*
 * Per-connection state shared by the engine and its driver: a handle from a process-wide counter,
 * the trace flag, buffer fields, cancel state and the conversation ID the driver reports. The
 * driver's constructor registers itself through setDriver, and updateConvID needs that driver to
 * be set. Blocks traced only because general tracing was on are kept in a weak set, so that
 * Trc.setTrace(false) can switch exactly those off through generalTraceOff.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.rfc.driver.RfcDriver;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Control block of one RFC connection; owns its driver. */
public class RfcIoOpenCntl {
	private static final AtomicLong handles = new AtomicLong();
	/**
	 * Weak keys let dropped control blocks leave the set; the synchronized wrapper still needs a
	 * manual lock while iterating.
	 */
	private static final Set<RfcIoOpenCntl> generalTraced = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<RfcIoOpenCntl, Boolean>()));

	/**
	 * Handles start at 1 and are unique within the process.
	 */
	public long hrfc = handles.incrementAndGet();
	public boolean trace;
	public boolean close_pending;
	public boolean signon;
	public boolean useDeltaManagement;
	public byte[] m_buffer = new byte[1024];
	public int m_buffer_ptr;
	public int m_bytes_free = m_buffer.length;
	public byte[] rfc_uuid;
	public boolean rfc_uuid_set;
	public String target;
	public String sysid;

	private RfcDriver driver;
	private String convId = "";
	private boolean stateful;
	private boolean scramble;
	private volatile boolean canceled;
	private String cancelStackTrace;

	public RfcIoOpenCntl(boolean trace) {
		// Only blocks whose caller asked for no trace but got it from the general switch are
		// tracked; explicitly traced ones keep tracing.
		this.trace = trace || isGeneralTraceOn();
		if (!trace && this.trace)
			generalTraced.add(this);
	}

	/** jrfc.trace is off: the connections traced only because of it stop tracing */
	static void generalTraceOff() {
		synchronized (generalTraced) {
			for (RfcIoOpenCntl c : generalTraced)
				c.trace = false;
			generalTraced.clear();
		}
	}

	public static boolean isGeneralTraceOn() {
		return Trc.isOn();
	}

	public RfcDriver getDriver() {
		return driver;
	}

	public void setDriver(RfcDriver driver) {
		this.driver = driver;
	}

	/** Marks the connection canceled; the driver stops at its next read or write. */
	public void cancel() {
		// The cancelling thread's stack is stored before the volatile flag is set, so a thread
		// that sees canceled also sees the trace text.
		StringBuilder sb = new StringBuilder("canceled by thread ").append(Thread.currentThread().getName());
		for (StackTraceElement e : Thread.currentThread().getStackTrace())
			sb.append("\n\tat ").append(e);
		cancelStackTrace = sb.toString();
		canceled = true;
	}

	public boolean RfcIsCanceled() {
		return canceled;
	}

	public String getCancelStackTrace() {
		return cancelStackTrace;
	}

	public boolean isPartnerReachable() {
		return driver != null && !close_pending && driver.isPartnerReachable();
	}

	public void updateConvID() {
		byte[] info = new byte[8];
		driver.info(info);
		convId = Trc.convIDToString(info);
	}

	public String getCPICConversationID() {
		return convId;
	}

	public void setStateful(boolean stateful) {
		this.stateful = stateful;
	}

	public boolean isStateful() {
		return stateful;
	}

	public void setScrambleParameters(boolean scramble) {
		this.scramble = scramble;
	}

	public boolean isScrambleParameters() {
		return scramble;
	}
}
