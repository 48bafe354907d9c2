/*
 * Base of the RFC transports: subclasses supply the I/O, state and SNC operations, while this
 * class keeps the connection's control block and last error text and builds the fixed head of a
 * client conversation.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;

/** Transport of an RFC connection. */
public abstract class RfcDriver {
	protected RfcIoOpenCntl act_cntl;
	private String message;

	private static final byte[] EBCDIC_CONNCPIC = {(byte) 0xC3, (byte) 0xD6, (byte) 0xD5, (byte) 0xD5, (byte) 0xC3, (byte) 0xD7, (byte) 0xC9, (byte) 0xC3};
	private static final byte[] EBCDIC_TRACE = {(byte) 0xE3, (byte) 0xD9, (byte) 0xC1, (byte) 0xC3, (byte) 0xC5};

	/**
	 * The control block is linked back at once, so its getDriver returns this driver from here on;
	 * iocntl must not be null.
	 */
	protected RfcDriver(RfcIoOpenCntl iocntl) {
		act_cntl = iocntl;
		iocntl.setDriver(this);
	}

	public abstract int getPacketSize();

	public abstract int wait(byte[] buffer, int bufsize, int[] bytes_read);

	public abstract int proto(int set_get, int proto);

	public abstract int rflush();

	public abstract int write(byte[] buffer, int buffersize, boolean last);

	public abstract int read(byte[] buffer, int bufsize, int[] bytes_read);

	public abstract boolean isPartnerReachable();

	public abstract void info(byte[] info);

	public abstract RfcDriverState getRfcDriverState();

	public abstract void restoreState(RfcDriverState driverState);

	public abstract boolean isSncMode();

	public abstract byte[] getSncPartnerAclKey();

	public abstract String getSncPartnerName();

	public abstract void abort();

	public abstract void close();

	protected void setMessage(String message) {
		this.message = message;
	}

	/**
	 * The text goes to the trace only when the control block asks for it; it is kept as the
	 * message either way.
	 */
	protected void setMessageTRC(String message) {
		this.message = message;
		if (act_cntl != null && act_cntl.trace)
			Trc.ab_rfctrc(message);
	}

	protected void clearMessage() {
		message = null;
	}

	/** the last error text */
	public String getMessage() {
		return message;
	}

	/** The 75-byte head of a client conversation: EBCDIC "CONNCPIC" at 0, EBCDIC "TRACE" at 45 if traced. */
	protected byte[] get_com_head(int trace) {
		// Every byte outside the two copied runs stays 0x40; the trace mark fills bytes 45 to 49
		// only when trace is positive.
		byte[] head = new byte[75];
		java.util.Arrays.fill(head, (byte) 0x40);
		System.arraycopy(EBCDIC_CONNCPIC, 0, head, 0, EBCDIC_CONNCPIC.length);
		if (trace > 0)
			System.arraycopy(EBCDIC_TRACE, 0, head, 45, EBCDIC_TRACE.length);
		return head;
	}
}
