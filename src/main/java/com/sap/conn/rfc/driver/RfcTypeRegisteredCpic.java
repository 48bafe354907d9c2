package com.sap.conn.rfc.driver;

import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcRegisterInfo;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcException;

/**
 *	Driver of a server connection registered at a gateway: one registration, one conversation at a time
 */
public final class RfcTypeRegisteredCpic extends CpicDriver {

	private int regHandle;
	private byte[] pending; // a piece that poll() received
	private int pendingLength;

	public RfcTypeRegisteredCpic(RfcIoOpenCntl iocntl) {
		super(iocntl);
		server_mode = true;
		deallocated = true;
	}

	public int getRegHandle() {
		return regHandle;
	}

	/** Registers the program ID at the gateway; 0 ok, else the message tells why. */
	public synchronized int accept(RfcAcceptInfo acceptInfo) {
		RfcRegisterInfo info = (RfcRegisterInfo) acceptInfo;
		int[] handle = new int[1];
		String router = info.getSAPRouter(), gwhost = info.getGatewayHost();
		if (router != null) // the gateway behind the SAP router, as RfcTypeDirectCpic does it
			gwhost = router + (router.endsWith("/H/") ? "" : "/H/") + gwhost;
		int rc = SAP_CMREGTP3(info.getProgramID(), gwhost, info.getGatewayService(), handle,
				info.getSNCMyName(), info.getSNCLibrary(), info.getSNCQuality(), info.usesSNC());
		if (rc != 0) {
			get_cpic_error("SAP_CMREGTP3");
			return rc;
		}
		regHandle = handle[0];
		return 0;
	}

	/** Takes the conversation routed to the registration: 0 ok, CM_SAP_TIMEOUT_RETRY, else error. */
	public synchronized int acceptConversation(int timeout) {
		int rc = SAP_CMACCPTP3(regHandle, timeout);
		if (rc == 0) {
			deallocated = false;
			pending = null;
			broken = false;
			accepted = true;
			all_received = true;
			act_cntl.close_pending = false;
			act_cntl.updateConvID();
		} else if (rc != CM_SAP_TIMEOUT_RETRY) {
			get_cpic_error("SAP_CMACCPTP3");
		}
		return rc;
	}

	public boolean inConversation() {
		return !deallocated && !broken;
	}

	/** Hands the turn to the partner and waits up to timeout ms for its data: 0 data came, -1 none yet, else ended. */
	public synchronized int poll(int timeout) {
		if (pending != null)
			return 0;
		byte[] buffer = new byte[BUFFER_SIZE];
		int[] n = new int[1];
		int rc = coxread(buffer, buffer.length, n, timeout);
		if (rc == 0) {
			pending = buffer;
			pendingLength = n[0];
		}
		return rc;
	}

	/** The handle of a registration with an incoming conversation (or a lost gateway), 0 after the timeout, -1 if none is registered. */
	public static int listenAll(int timeout) {
		int rc = SAP_CMLISTEN(timeout);
		if (rc == CM_SAP_TIMEOUT_RETRY)
			return 0;
		if (rc != 0)
			return -1;
		int[] handle = new int[1];
		return SAP_CMGETNEXTHDL(handle) == 0 ? handle[0] : 0;
	}

	/** The number of connections registered at the gateway under the program ID. */
	public static int getRegisteredCount(String progid, String gwhost, String gwserv) throws RfcException {
		int[] count = new int[1];
		int rc = SAP_CMNOREGTP(progid, gwhost, gwserv, count);
		if (rc != 0)
			throw new RfcException(rc, SAP_CMPERR(), 129, 0L, false);
		return count[0];
	}

	@Override
	public synchronized int read(byte[] buffer, int bufsize, int[] bytes_read) {
		if (pending != null) {
			System.arraycopy(pending, 0, buffer, 0, pendingLength);
			bytes_read[0] = pendingLength;
			pending = null;
			return 0;
		}
		int rc = coxread(buffer, bufsize, bytes_read, 100);
		while (rc == -1) {
			if (act_cntl.RfcIsCanceled()) {
				bytes_read[0] = 0;
				return 34;
			}
			rc = coxread(buffer, bufsize, bytes_read, 100);
		}
		return rc;
	}

	/** Ends the conversation; the registration stays. */
	@Override
	public synchronized void close() {
		if (!deallocated) {
			CMDEAL();
			deallocated = true;
		}
		tOfLastIO = System.currentTimeMillis();
	}

	@Override
	public void abort() {
		close();
	}

	/** Ends the conversation and the registration. */
	public synchronized void unregister() {
		close();
		if (regHandle != 0)
			SAP_CMUNREGTP3(regHandle);
		regHandle = 0;
	}
}
