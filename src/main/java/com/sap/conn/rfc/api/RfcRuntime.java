/*
 * Abstract contract for runtime-wide settings of the RFC engine and the CPIC layer. Most setters
 * return an int code from the layer, while setCpicMaxConv and setupRegKeepAlive report failure by
 * throwing RfcException.
 */
package com.sap.conn.rfc.api;

import com.sap.conn.rfc.exceptions.RfcException;

/** The settings of the RFC engine and the CPIC layer below it. */
public abstract class RfcRuntime {

	public abstract int setCpicLocalAddress(String ipAddress);

	public abstract int setCpicTrace(int level, String fileName);

	public abstract int setCpicAcceptRemoteTrace(int acceptRemoteTrace);

	public abstract void setCpicMaxConv(int maxConv) throws RfcException;

	public abstract void setupRegKeepAlive(boolean pingActivate, boolean pingReply, int pingReplyTimeout,
			int pingPeriod, int pingWriteTimeout) throws RfcException;

	public abstract void setRfcTrace(boolean on);

	/**
	 * Takes seconds, whereas setCpicConnectTimeout takes milliseconds.
	 */
	public abstract void setRfcConnectTimeout(int seconds);

	public abstract int setCpicConnectTimeout(int millis);

	public abstract int setDNSCacheTTL(int ttl);

	public abstract int setDNSNegativeCacheTTL(int ttl);

	public abstract int getDNSCacheTTL();

	public abstract int getDNSNegativeCacheTTL();

	public abstract byte[] createUUID();
}
