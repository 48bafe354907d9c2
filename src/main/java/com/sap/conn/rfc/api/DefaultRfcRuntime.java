/*
 * Implements RfcRuntime by forwarding each CPIC, keep-alive, DNS cache and UUID call to the static
 * methods of CpicDriver and returning their codes, and by passing the trace switch to Trc. Only
 * the RFC connect timeout is kept in this class, in a static volatile field.
 */
package com.sap.conn.rfc.api;

import com.sap.conn.rfc.driver.CpicDriver;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcException;

/** Hands the settings on to the native CPIC layer (CpicDriver) and the RFC trace (Trc). */
public class DefaultRfcRuntime extends RfcRuntime {

	/** client connect timeout in seconds (the message server connection of LG) */
	public static volatile int connectTimeout = 60;

	@Override
	public int setCpicLocalAddress(String ipAddress) {
		return CpicDriver.setCpicLocalAddress(ipAddress);
	}

	@Override
	public int setCpicTrace(int level, String fileName) {
		return CpicDriver.setCpicTrace(level, fileName);
	}

	@Override
	public int setCpicAcceptRemoteTrace(int acceptRemoteTrace) {
		return CpicDriver.setCpicAcceptRemoteTrace(acceptRemoteTrace);
	}

	@Override
	public void setCpicMaxConv(int maxConv) throws RfcException {
		CpicDriver.setCpicMaxConv(maxConv);
	}

	@Override
	public void setupRegKeepAlive(boolean pingActivate, boolean pingReply, int pingReplyTimeout, int pingPeriod,
			int pingWriteTimeout) throws RfcException {
		CpicDriver.setupRegKeepAlive(pingActivate, pingReply, pingReplyTimeout, pingPeriod, pingWriteTimeout);
	}

	@Override
	public void setRfcTrace(boolean on) {
		Trc.setTrace(on);
	}

	@Override
	public void setRfcConnectTimeout(int seconds) {
		// Only records the value in seconds, while setCpicConnectTimeout hands milliseconds to
		// CpicDriver.
		connectTimeout = seconds;
	}

	@Override
	public int setCpicConnectTimeout(int millis) {
		return CpicDriver.setCpicConnectTimeout(millis);
	}

	@Override
	public int setDNSCacheTTL(int ttl) {
		return CpicDriver.setDNSCacheTTL(ttl);
	}

	@Override
	public int setDNSNegativeCacheTTL(int ttl) {
		return CpicDriver.setDNSNegativeCacheTTL(ttl);
	}

	@Override
	public int getDNSCacheTTL() {
		return CpicDriver.getDNSCacheTTL();
	}

	@Override
	public int getDNSNegativeCacheTTL() {
		return CpicDriver.getDNSNegativeCacheTTL();
	}

	@Override
	public byte[] createUUID() {
		return CpicDriver.createUUID();
	}
}
