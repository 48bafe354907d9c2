/*
 * Runs an RFC connection over a native CPIC conversation layer reached through JNI. Each instance
 * keeps an 8-byte conv_id and passes it to every per-connection native wrapper, while static
 * wrappers set process-wide options such as timeouts, tracing, DNS caching and registration. Reads
 * go through coxread, which unpacks the three values the native read writes into cmData and turns
 * a normal deallocation into a message via deallocated_normal_ext; write sends through CMSEND, and
 * rflush drains leftover data. Once deallocated or broken is set, read, flush and write fail at
 * once; restoreState clears both flags. The static initializer loads the native layer and the
 * byte-to-char converter.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.util.I18NConverters;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.i18n.cp.ConvertXToC;

public abstract class CpicDriver extends RfcDriver {

	/**
	 * Packet size reported by getPacketSize.
	 */
	static final int BUFFER_SIZE = 28000;
	/**
	 * Length of the login block that coxread strips from the first read after an accept; the trace
	 * marker is checked at offset 45 inside it.
	 */
	static final int sizeOfSAP_LOGON = 75;

	public static final int CM_INVALID_HDL = -1;
	public static final int CM_DONT_WAIT = -2;

	/**
	 * Conversation id handed as the connection handle to every per-connection native call; info
	 * copies it out and restoreState copies it back in.
	 */
	protected byte[] conv_id = new byte[8];
	/**
	 * Last native return code seen by coxread.
	 */
	protected int cm_retcode;
	/**
	 * Set from cmData[0] after each native read and then incremented, so between reads it holds
	 * the native value plus one.
	 */
	protected int cm_data_received;
	/**
	 * Set from cmData[1]; coxread tests it against CM_SEND_RECEIVED before incrementing it, and
	 * rflush increments it only when it leaves.
	 */
	protected int cm_status_received;
	/**
	 * Wall-clock millis of the last successful read, flush, write or cancel; restoreState resets
	 * it to 0.
	 */
	long tOfLastIO;
	/**
	 * True when the last read ended with CM_SEND_RECEIVED; rflush drains the conversation only
	 * while it is false.
	 */
	protected boolean all_received;

	protected boolean broken; /* connection to the partner is broken */
	protected boolean deallocated;
	protected boolean accepted; /* server mode only */
	protected boolean server_mode;

	/**
	 * Out-array shared by coxread and rflush: [0] data-received code, [1] status-received code,
	 * [2] number of bytes the native read stored.
	 */
	int[] cmData = new int[3];

	/**
	 * Five-byte marker compared at offset 45 of a login block; a match turns tracing on.
	 */
	protected final static byte[] ebcdic_trace = {
	(byte) 0xE3, (byte) 0xD9, (byte) 0xC1, (byte) 0xC3, (byte) 0xC5};

	/**
	 * Prefix that marks a login block on the first read after an accept; coxread compares only
	 * min(its length, input_size) bytes.
	 */
	protected final static byte[] ebcdic_conncpic = {
	(byte) 0xC3, (byte) 0xD6, (byte) 0xD5, (byte) 0xD5, (byte) 0xC3, (byte) 0xD7, (byte) 0xC9, (byte) 0xC3};

	/**
	 * Prefix of a deallocation message; when it is present and at least APCDUMMY_LN bytes arrived,
	 * that many header bytes are skipped before the text is decoded.
	 */
	private static final byte[] appcfree = new byte[] {(byte)0xc6, (byte)0xd9, (byte)0xc5, (byte)0xc5};

	/**
	 * Set once in the static initializer; stays null if native registration is off or
	 * initialization fails before it is assigned.
	 */
	private static ConvertXToC converterBytesToChar0100;

	static final int SAP_CONV_ID_LN = 8;

	protected final static String INT_SOCK_COMM = "I";
	protected final static String REG_SOCK_COMM = "R";
	protected final static String EXT_SOCK_COMM = "E";

	/**
	 * Header length skipped by deallocated_normal_ext after the appcfree prefix.
	 */
	protected static final int APCDUMMY_LN = 12;

	public static final int  RFCOPT_RFCHOST_LN = 100;

	/** return code OK */
	public static final int CM_OK = 0;
	/** retcode: timeout, call again */
	public static final int CM_SAP_TIMEOUT_RETRY = 10001;

	public static final int  CM_SAP_PING_RECEIVED = 10003;

	/** retcode CMRCV: data received */
	public static final int CM_SEND_RECEIVED = 1;

	public static final int CM_SECURITY_NOT_VALID = 6;

	/** retcode CMRCV: Connection deallocated by partner with a special message */
	public static final int CM_DEALLOCATED_NORMAL = 18;

	public static final int CM_PRODUCT_SPECIFIC_ERROR = 20;

	/** cm_data_received: no data received */
	public static final int CM_NO_DATA_RECEIVED = 0;

	/**
	 * Values a caller can pass as the wait argument of coxread.
	 */
	public static final int COXREAD_WAIT = 0;
	public static final int COXREAD_NOBLOCK = 1;

	public static final int g_rfc_max_reg_idle = 300;

	@Override
    public int getPacketSize() {
		return BUFFER_SIZE;
	}

	@Override
    public int wait(byte[] buffer, int bufsize, int[] bytes_read) {
		// No data is ever waited for here: the count is zeroed and 0 is returned.
		bytes_read[0] = 0;
		return 0;
	}

	protected CpicDriver(RfcIoOpenCntl iocntl) {
		super(iocntl);
	}

	/**
	 * Handles a normal deallocation. Returns 0 when the partner's data ends with two bytes of
	 * value -1 or is the single byte -1, 2 when message text was decoded, and 1 otherwise. For
	 * example, 20 bytes starting with appcfree give l = 8 and ptr = 12, so bytes 12 to 19 are
	 * decoded and 2 is returned; exactly 12 such bytes leave l = 0, the message is cleared and 1
	 * is returned. With only 10 bytes nothing is skipped and the prefix is decoded with the text.
	 */
	protected int deallocated_normal_ext(int data_received, byte[] buffer, int received_leng) {

		// Set on every path, so later reads, flushes and writes fail at once.
		deallocated = true;
		act_cntl.close_pending = true; /* connection hdl is now finalized */

		// Callers pass the raw native value here, before their own increment.
		if (data_received == CM_NO_DATA_RECEIVED) {
			setMessageTRC("connection closed without message (CM_NO_DATA_RECEIVED)");
			return 1;
		}
		if (received_leng > 0) {

			int l = received_leng;
			int ptr = 0;
			// ptr is still 0, so both tests look at the last two received bytes.
			if (received_leng >= 2 && buffer[received_leng - 2] == -1  && buffer[ptr + received_leng - 1] == -1) {
				setMessage("connection closed without message");
				return 0;
			} else if (received_leng == 1 && buffer[ptr] == -1) {
				setMessage("connection closed without message");
				return 0;
			}  else {

				int ret = 1;  // no error string received
				if (received_leng >= appcfree.length &&
						RfcUtilities.byteArraySequenceEquals(buffer, 0, appcfree, 0, appcfree.length)) {
					if (received_leng >= APCDUMMY_LN) {
						l -= APCDUMMY_LN;
						ptr += APCDUMMY_LN;
					}
				}

				if (l > 0) {
					// If the converter returns null the previous message stays, but 2 is still
					// returned.
					char[] text = converterBytesToChar0100.ConvertArr(buffer, ptr, l);
					if (text != null) {
						String msg = new String(text);
						setMessage(msg);
					}
					ret = 2;  // error string received
				}
				else {
					clearMessage();
				}

				return ret;
			}

		}

		// Reached when data was reported but no bytes arrived.
		setMessageTRC("connection closed without message");
		return 1;
	}

	/**
	 * Returns 10 if the conversation is already closed, -1 straight from the native read, 5 for a
	 * failed receive, 33 or 10 after a normal deallocation with or without text, 8 when nothing
	 * usable remains, and 0 with bytes_read set on success. Payload is always moved to the start
	 * of buffer.
	 */
	protected int coxread(byte[] buffer, int bufsize, int[] bytes_read, int wait) {

		int input_size;
		int input_ptr;

		if (deallocated || broken) {
			if (act_cntl.trace) {
				Trc.ab_rfctrc("coxread :: Error : " + Integer.toString(10) + JCoRuntime.CRLF);
			}
			return 10;
		}

		int rc = cpic_coxread(wait, buffer, cmData);

		// A -1 return leaves every status field untouched.
		if (rc == -1) {
			return rc;
		}

		cm_data_received = cmData[0];
		cm_status_received = cmData[1];
		int received_leng = cmData[2];
		// Clamps the reported length to the array so later copies stay in bounds.
		input_size = Math.min(buffer.length, received_leng);

		// Keeps the raw code for deallocated_normal_ext, because the field is incremented next.
		int cm_org_data_received = cm_data_received;

		cm_data_received++;
		if ((cm_status_received == CM_SEND_RECEIVED)) {
			all_received = true;
		} else {
			all_received = false;
		}
		cm_retcode = rc;
		cm_status_received++;

		/** if connection wrong then return error */
		if (rc != 0) {
			deallocated = true;
		}

		// A normal deallocation whose d_rc is 0 falls through to the data path below with the
		// received bytes.
		if (rc != 0) {
			if (rc != CM_DEALLOCATED_NORMAL) {
				get_cpic_error("CMRCV");
				return 5;
			} else {
				int d_rc = deallocated_normal_ext(cm_org_data_received, buffer, received_leng);

				if (d_rc != 0) {
					int ret = (d_rc == 2) ? 33 : 10;
					if (act_cntl.trace) {
						Trc.ab_rfctrc("coxread :: Error : " + ret + JCoRuntime.CRLF);
					}
					return ret;
				}
			}
		}
		input_ptr = 0;

		// Only the first read after an accept may carry a login block or trace flag; clearing
		// accepted makes this happen once.
		if (accepted) {
			accepted = false;

			if (RfcUtilities.byteArraySequenceEquals(buffer, 0, ebcdic_conncpic, 0, Math.min(
						ebcdic_conncpic.length, input_size)
			)) {
				/* login string */
				if (input_size < sizeOfSAP_LOGON) {
					broken = true;
					setMessageTRC("CPIC-CALL: 'CMRCV'; no login data received" + JCoRuntime.CRLF);
					if (act_cntl.trace) {
						Trc.ab_rfctrc("coxread :: Error : " + Integer.toString(8) + JCoRuntime.CRLF);
					}
					return 8;
				}

				if (RfcUtilities.byteArraySequenceEquals(buffer, 45, ebcdic_trace, 0, 5)) {
					act_cntl.trace = true;
				}
				// For example, 100 received bytes leave 25 payload bytes starting at offset 75.
				input_size -= sizeOfSAP_LOGON;
				input_ptr += sizeOfSAP_LOGON;
			} else if (buffer[input_ptr] == (byte) 'T' ||
			       buffer[input_ptr] == (byte) 0xe3) /* 'T' in EBCDIC */ {
				// A single leading trace-flag byte enables tracing and is dropped from the
				// payload.
				act_cntl.trace = true;
				input_size--;
				input_ptr++;
			}
		} /* if ACCEPTED */

		bytes_read[0] = input_size;

		// Empty payload, for instance a login block of exactly 75 bytes, marks the connection
		// broken and prefixes the current message.
		if (input_size <= 0) {

			broken = true;
			setMessage("CPIC-CALL: 'CMRCV'; " + getMessage() + JCoRuntime.CRLF);
			if (act_cntl.trace) {
				Trc.ab_rfctrc("coxread :: Error : " + Integer.toString(8) + JCoRuntime.CRLF);
			}
			return 8;
		}

		if (input_ptr > 0) {
			// Moves the payload to offset 0; System.arraycopy handles the overlapping range.
			System.arraycopy(buffer, input_ptr, buffer, 0, input_size);
		}

		tOfLastIO = System.currentTimeMillis();

		return 0;
	}

	@Override
	public int proto(int set_get, int proto) {

		// Only set_get 1 changes server_mode, taken from bit 0x200; proto is returned unchanged
		// either way.
		if (set_get == 1) {
			server_mode = false;
			if ((proto & 0x200) != 0)
				server_mode = true;
		}
		return proto;
	}

	/**
	 * Copy 'communication header' to interface buffer.
	 */
	public int ab_drvfill(byte[] aComHead) {

		// Copies to offset 0 whatever m_buffer_ptr is, then advances the pointer, so the buffer
		// must be empty when this is called.
		int bufsize = aComHead.length;

		if (act_cntl.m_bytes_free >= bufsize) {
			System.arraycopy(aComHead, 0, act_cntl.m_buffer, 0, bufsize);
			act_cntl.m_buffer_ptr += bufsize;
			act_cntl.m_bytes_free -= bufsize;
			return 0;
		}
		// The assert fires only with assertions enabled; otherwise 1 is returned.
		assert(false): "initial communication buffer to small: " +
	       bufsize + '>' + act_cntl.m_bytes_free;
		return 1;
	}

	@Override
    public synchronized int rflush() {

		if (deallocated || broken) {
			if (act_cntl.trace) {
				Trc.ab_rfctrc("rflush :: Error : (deallocated or broken)");
			}
			return 1;
		}

		// discard any data still pending
		if (!all_received) {
			byte[] buffer = new byte[1000];

			while (true) {

				int cm_org_data_received = CpicDriver.CM_NO_DATA_RECEIVED;
				int req_leng = buffer.length;

				// The native call refills cmData on each pass.
				int rc = rflushCMRCV(buffer, req_leng, cmData);

				cm_data_received = cmData[0];
				cm_status_received = cmData[1];
				int received_leng = cmData[2];
				int d_rc;

				cm_org_data_received = cm_data_received;

				cm_data_received++;

				if (rc != 0) {
					deallocated = true;
					get_cpic_error("CMRCV(flush)");
				}

				if (rc != 0) {
					if (rc != CpicDriver.CM_DEALLOCATED_NORMAL) {
						cm_status_received++;
						get_cpic_error("CMRCV");
						return 5;
					} else {
						d_rc = deallocated_normal_ext(cm_org_data_received,
								buffer, received_leng);

						// A d_rc of 0 keeps the loop running.
						if (d_rc != 0) {
							cm_status_received++;
							tOfLastIO = System.currentTimeMillis();
							if (act_cntl.trace) {
								Trc.ab_rfctrc("rflush :: Error : " +
										Integer.toString(d_rc));
							}

							return ( (d_rc == 2)? 33 : 10);
						}
					}
				}

				// Compared against the raw status, since this loop increments it only on exit.
				if (cm_status_received == CM_SEND_RECEIVED)
					break;
			}
			// Leaves the status in the same native-plus-one form that coxread uses.
			cm_status_received++;
			all_received = true;
		}

		tOfLastIO = System.currentTimeMillis();
		return 0;
	}

	@Override
	public synchronized int write(byte[] buffer, int buffersize, boolean last) {

		if (deallocated || broken) {
			// Partner has gone or deallocated
			setMessage("CPIC-CALL: 'CMSEND';" + JCoRuntime.CRLF +
					"connection closed" + JCoRuntime.CRLF);
			return 5;
		}
		// Checked before sending so a canceled connection is closed instead of written to.
		if (act_cntl.RfcIsCanceled()) {
			setMessage("CpicDriver write: Connection [" + act_cntl.hrfc +
					'/' + Trc.convIDToString(conv_id) + "] was canceled by environment");
			close();
			return 34;
		}

		int rc = CMSEND(buffer,buffersize);
		if (rc != 0) {
			deallocated = true;
			get_cpic_error("CMSEND");
			return 5;
		}

		tOfLastIO = System.currentTimeMillis();
		return 0;
	}

	@Override
	public boolean isPartnerReachable() {

		int rc;
		do {
			// Repeats the keepalive with timeout 200 for as long as it answers
			// CM_SAP_TIMEOUT_RETRY.
			rc = SAP_CMKEEPALIVE(200);
		} while (rc == CM_SAP_TIMEOUT_RETRY);

		/** if ping was unsuccessful then return false */
		if (rc != CM_OK) {
			get_cpic_error("SAP_CMKEEPALIVE");
			return false;
		}
		return true;
	}

	@Override
	public synchronized void info(byte[] info) {
		// info must have room for at least SAP_CONV_ID_LN bytes.
		System.arraycopy(conv_id, 0, info, 0, SAP_CONV_ID_LN);
	}

	/**
	 * Builds a message from the failed call name, the conversation id and the native error text,
	 * stores it with setMessage and returns it. A null native text is replaced by a fixed note.
	 */
	protected String get_cpic_error(String cpic_call) {
		String ptr = SAP_CMPERR();

		StringBuilder msgBuf = new StringBuilder(100);

		msgBuf.append("CPIC-CALL: ").append(cpic_call).append
		(" on convId: ")
		.append(Trc.convIDToString(conv_id)).append(JCoRuntime.CRLF);
		
		if (ptr != null) {
		  msgBuf.append(ptr);
	    } else {
		  msgBuf.append("No specific info available");
	    }

        String msg = msgBuf.toString();
		if (act_cntl != null && act_cntl.trace)
			Trc.ab_rfctrc("get_cpic_error :: Error : " + msg);

		setMessage(msg);
		return msg;
	}

	@Override
	public RfcDriverState getRfcDriverState() {
		// Snapshot used later by restoreState.
		return new CpicDriverState(this);
	}

	@Override
	public void restoreState(RfcDriverState driverState) {

		try {
			CpicDriverState cpicDriverState = (CpicDriverState) driverState;
			System.arraycopy(cpicDriverState.conv_id, 0, conv_id, 0, SAP_CONV_ID_LN);
			server_mode = cpicDriverState.server_mode;
			// State is now reinitialized, because restored RFC driver is brand new now
			cm_retcode = 0;
			cm_data_received = 0;
			cm_status_received = 0;
			tOfLastIO = 0;
			all_received = true;
			broken = false;
			deallocated = false;
			accepted = false;
		} catch (ClassCastException cce) {
			throw new IllegalArgumentException("A CpicDriver can only be restored with a CpicDriverState, " +
											   "not with a " + driverState.getClass().getName());
		}

	}
      
	public native static String getTraceFileName();

	/**
	 * Called once from the static initializer.
	 */
	private synchronized native static int INIT();

	/**
	 * A nonzero result is logged with the native error text and still returned to the caller.
	 */
	static public int setCpicConnectTimeout(int timeout) {
		int cpicRc = nativeSAP_CMCONNECTTIMEOUT(timeout);
		if (cpicRc != 0) {
			Trc.criticalTrace("JNI call SAP_CMCONNECTTIMEOUT returns " + cpicRc + " with message: " +
				   SAP_CMPERR(), null);
		}
		return cpicRc;
	}

	synchronized native private static int nativeSAP_CMCONNECTTIMEOUT(int timeout);

	/**
	 * Traces every argument except cpic_trace and return_code, then cuts sym_dest_name to 127
	 * characters, so a 200-character name is sent as its first 127.
	 */
	protected int SAP_CMINIT3(String sym_dest_name, String lu, String tp,
			                     String gw_host, String gw_serv, String prot,
			                     int cpic_trace, int snc_mode, int snc_qop,
			                     String snc_myname, String snc_partnername, String snc_lib, int return_code) {

		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("SAP_CMINIT3", act_cntl.hrfc, conv_id);
			Trc.ab_rfctrc(new StringBuilder(256).append("\tsym_dest_name: ").append(sym_dest_name).append(JCoRuntime.CRLF)
					.append("\tlu: ").append(lu).append(JCoRuntime.CRLF)
					.append("\ttp: ").append(tp).append(JCoRuntime.CRLF)
					.append("\tgw_host: ").append(gw_host).append(JCoRuntime.CRLF)
					.append("\tgw_serv: ").append(gw_serv).append(JCoRuntime.CRLF)
					.append("\tprot: ").append(prot).append(JCoRuntime.CRLF)
					.append("\tsnc_mode: ").append(snc_mode).append(JCoRuntime.CRLF)
					.append("\tsnc_qop: ").append(snc_qop).append(JCoRuntime.CRLF)
					.append("\tsnc_myname: ").append(snc_myname).append(JCoRuntime.CRLF)
					.append("\tsnc_partnername: ").append(snc_partnername).append(JCoRuntime.CRLF)
					.append("\tsnc_lib: ").append(snc_lib).append(JCoRuntime.CRLF).toString());
		}

		if(sym_dest_name != null && sym_dest_name.length() > 127){
			sym_dest_name = sym_dest_name.substring(0, 127);
		}

		int rc = nativeSAP_CMINIT3(conv_id, sym_dest_name, lu, tp, gw_host, gw_serv, prot, cpic_trace,
				snc_mode, snc_qop, snc_myname, snc_partnername, snc_lib, return_code);

		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("SAP_CMINIT3", act_cntl.hrfc, conv_id, rc);
		}

		return rc;
	}

	private native static int nativeSAP_CMINIT3(byte[] convId, String symDestName, String lu, String tp,
												String gwHost, String gwServ, String prot,
												int cpicTrace, int sncMode, int sncQop, String sncMyname,
												String sncPartnername,String sncLib, int returnCode);


	static public int setCpicLocalAddress(String ipAddress) {
		int[] niRc = new int[1];
		// niRc receives the lower-level code that is logged when the call fails.
		int cpicRc = nativeSAP_CMSETLOCALADDR(ipAddress, niRc);
		if (cpicRc != 0) {
			Trc.criticalTrace("JNI call SAP_CMSETLOCALADDR returns " + cpicRc +
					"  with NI return code " + niRc[0], null);
		}
		return cpicRc;
	}

	synchronized native private static int nativeSAP_CMSETLOCALADDR(String ipAddress, int[] niRc);

	/**
	 * Like the other instance wrappers, wraps the native call in begin and end trace records when
	 * tracing is on and returns the native code unchanged.
	 */
	protected int CMSPLN(String lu_buf) {
		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("CMSPLN", act_cntl.hrfc, conv_id);
		}

		int rc = nativeCMSPLN(conv_id, lu_buf);

		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("CMSPLN", act_cntl.hrfc, conv_id, rc);
		}

		return rc;
	}

	native private static int nativeCMSPLN(byte[] convId, String luBuf);


	protected int CMALLC() {
		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("CMALLC", act_cntl.hrfc, conv_id);
		}

		int rc = nativeCMALLC(conv_id);

		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("CMALLC", act_cntl.hrfc, conv_id, rc);
		}

		return rc;
	}

	native private static int nativeCMALLC(byte[] convId);


	protected int CMSEND(byte[] buffer, int buffersize){
		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("CMSEND", act_cntl.hrfc, conv_id);
		}

		int rc = nativeCMSEND(conv_id, buffer, buffersize);

		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("CMSEND", act_cntl.hrfc, conv_id, rc);
		}

		return rc;
	}

	native private static int nativeCMSEND(byte[] convId, byte[] buffer, int buffersize);


	protected int SAP_CMKEEPALIVE(int timeout) {
		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("SAP_CMKEEPALIVE", act_cntl.hrfc, conv_id);
		}

		int rc = nativeSAP_CMKEEPALIVE(conv_id, timeout);

		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("SAP_CMKEEPALIVE", act_cntl.hrfc, conv_id, rc);
		}

		return rc;
	}

	native private static int nativeSAP_CMKEEPALIVE(byte[] convId, int timeout);

	/**
	 * The native side fills cpic_buffer and the three cmData slots that coxread reads.
	 */
	protected int cpic_coxread(int wait, byte[] cpic_buffer, int[] cm_data) {

		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("cpic_coxread", act_cntl.hrfc, conv_id);
		}

		int rc = nativeCpic_coxread(conv_id, wait, cpic_buffer, cm_data);

		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("cpic_coxread", act_cntl.hrfc, conv_id, rc);
		}

		return rc;
	}

	native private static int nativeCpic_coxread(byte[] convId, int wait, byte[] cpicBuffer, int[] cmData);

	/**
	 * Native error text for the last failure; callers allow for null.
	 */
	protected static native String SAP_CMPERR();

	/**
	 * Shared by every thread that calls SAP_CMLISTEN; used only to shorten tracing while polling.
	 */
	private static int lastrc_CMLISTEN = 0;

	/**
	 * reg_handle is an in/out array; its first element is used as the trace handle before and
	 * after the call.
	 */
	protected int SAP_CMREGTP3(String tpname, String gwhost, 
			                         String gwserv, int[] reg_handle, String myname, String lib, byte qop,
			                         boolean snc_mode_on) {

		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("SAP_CMREGTP3", reg_handle[0], conv_id);
		}

		int rc = nativeSAP_CMREGTP3(tpname, gwhost, gwserv, reg_handle, myname, lib, qop, snc_mode_on);

		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("SAP_CMREGTP3", reg_handle[0], conv_id, rc);
		}

		return rc;
	}

	native private static int nativeSAP_CMREGTP3(String tpname, String gwhost, String gwserv,
												  int[] regHandle, String myname, String lib, byte qop,
												  boolean sncModeOn);

	protected int SAP_CMUNREGTP3(int reg_handle){
		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("SAP_CMUNREGTP3", reg_handle, conv_id);
		}

		int rc = nativeSAP_CMUNREGTP3(reg_handle);

		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("SAP_CMUNREGTP3", reg_handle, conv_id, rc);
		}

		return rc;
	}

	native private static int nativeSAP_CMUNREGTP3(int regHandle);

	/**
	 * cancel uses SAP_CM_CANCEL_HARD.
	 */
	public static final int SAP_CM_CANCEL_SOFT = 0x0001;
	public static final int SAP_CM_CANCEL_HARD = 0x0000;

	static {
		// When registration returns false, INIT is skipped and the converter stays null. An
		// UnsatisfiedLinkError is rethrown as a new error whose type depends on
		// Environment.inJStartup; any other exception or error is only traced, so the class still
		// loads.
		if (JCoRuntime.registerNatives(CpicDriver.class)) {
			try {
				CpicDriver.INIT(); // load the native layer
				converterBytesToChar0100 = I18NConverters.getConvertXToC("0100");
			} catch (UnsatisfiedLinkError ule) {
				if (Environment.inJStartup()) {
					UnsatisfiedLinkError newule = new UnsatisfiedLinkError("Could not load native layer: startup framework did not register native methods correctly");
					newule.printStackTrace();
					throw newule;
				} else {
					ExceptionInInitializerError eiie = new ExceptionInInitializerError("The embedded JCo version can only be used within the SAP NetWeaver AS Java runtime environment. If you would like to run JCo applications in other Java runtime environments, make sure to include the archive sapjco3.jar in your class path.");
					eiie.printStackTrace();
					throw eiie;
				}
			} catch (Exception e) {
				Trc.criticalTrace("Class initialization failed: ", e);
			} catch (Error e) {
				Trc.criticalTrace("Class initialization failed: ", e);
			}
		}
	}

	/**
	 * With general tracing on, the begin record is skipped after a timeout-retry and the end
	 * record is skipped on one, so polling results 10001, 10001, 0 write one begin on the first
	 * call and one end on the third.
	 */
	protected static int SAP_CMLISTEN(int timeout) {

		if (RfcIoOpenCntl.isGeneralTraceOn()) {
			if (lastrc_CMLISTEN != CpicDriver.CM_SAP_TIMEOUT_RETRY)
				Trc.TCpicNativeBegin(new StringBuilder(18).append("SAP_CMLISTEN(").
									 append(timeout).append(')').toString(), 0L, null);

			int rc = nativeSAP_CMLISTEN(timeout);
			lastrc_CMLISTEN = rc;

			if (rc != CpicDriver.CM_SAP_TIMEOUT_RETRY)
				Trc.TCpicNativeEnd(new StringBuilder(18).append("SAP_CMLISTEN(").
								   append(timeout).append(')').toString(), 0L, null, rc);

			return rc;
		}

		return nativeSAP_CMLISTEN(timeout);
	}

	native private static int nativeSAP_CMLISTEN(int timeout);


	/**
	 * Same tracing pattern as the other instance wrappers.
	 */
	protected int  SAP_CMLISTEN3() {

		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("SAP_CMLISTEN3", act_cntl.hrfc, conv_id);
		}

		int rc = nativeSAP_CMLISTEN3(conv_id);

		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("SAP_CMLISTEN3", act_cntl.hrfc, conv_id, rc);
		}

		return rc;
	}

	native private static int nativeSAP_CMLISTEN3(byte[] convId);


	/**
	 * The timeout is put into the trace label so separate accept waits can be told apart.
	 */
	protected int SAP_CMACCPTP3(int reg_handle, int timeout) {

		if (act_cntl.trace) {
			Trc.TCpicNativeBegin(new StringBuilder(19).append("SAP_CMACCPTP3(").append(timeout).append(')').toString(), reg_handle, conv_id);
		}

		int rc = nativeSAP_CMACCPTP3(conv_id, reg_handle, timeout);

		if (act_cntl.trace) {
			Trc.TCpicNativeEnd(new StringBuilder(19).append("SAP_CMACCPTP3(").append(timeout).append(')').toString(), reg_handle, conv_id, rc);
		}

		return rc;
	}

	native private static int nativeSAP_CMACCPTP3(byte[] convId, int regHandle, int timeout);


	/**
	 * Static, so it follows the general trace switch instead of a connection's flag.
	 */
	protected static int SAP_CMGETNEXTHDL(int[] reg_handle) {

		if (RfcIoOpenCntl.isGeneralTraceOn()) {
			Trc.TCpicNativeBegin("SAP_CMGETNEXTHDL", reg_handle[0], null);
		}

		int rc = nativeSAP_CMGETNEXTHDL(reg_handle);

		if (RfcIoOpenCntl.isGeneralTraceOn()) {
			Trc.TCpicNativeEnd("SAP_CMGETNEXTHDL", reg_handle[0], null, rc);
		}

		return rc;
	}

	native private static int nativeSAP_CMGETNEXTHDL(int[] regHandle);

	/**
	 * This static wrapper and the ones below pass their values straight to native code and return
	 * its code without tracing.
	 */
	static public int setCpicAcceptRemoteTrace(int acceptRemoteTrace) {

		return nativeSetAcceptRemoteTrace(acceptRemoteTrace);
	}

	synchronized native private static int nativeSetAcceptRemoteTrace(int acceptRemoteTrace);

	static public int setCpicTrace(int level, String fileName) {
		return nativeSetCpicTrace(level, fileName);
	}

	synchronized native private static int nativeSetCpicTrace(int level, String fileName);

	static public int getCpicTrace() {
		return nativeGetCpicTrace();
	}

	native private static int nativeGetCpicTrace();

	static public int getDNSCacheTTL() {
		return nativeGetDNSCacheTTL();
	}

	native private static int nativeGetDNSCacheTTL();

	static public int setDNSCacheTTL(int newDNSCacheTTL) {
		return nativeSetDNSCacheTTL(newDNSCacheTTL);
	}

	synchronized native private static int nativeSetDNSCacheTTL(int newDNSCacheTTL);


	static public int getDNSNegativeCacheTTL() {
		return nativeGetDNSNegativeCacheTTL();
	}

	native private static int nativeGetDNSNegativeCacheTTL();


	static public int setDNSNegativeCacheTTL(int newDNSNegativeCacheTTL) {
		return nativeSetDNSNegativeCacheTTL(newDNSNegativeCacheTTL);
	}

	synchronized native private static int nativeSetDNSNegativeCacheTTL(int newDNSNegativeCacheTTL);


	/**
	 * Fills rc_arr like cpic_coxread fills cmData; used only by rflush.
	 */
	protected int rflushCMRCV(byte[] buffer, int req_leng, int[] rc_arr){

		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("rflushCMRCV", act_cntl.hrfc, conv_id);
		}

		int rc = nativeRflushCMRCV(conv_id, buffer, req_leng, rc_arr);

		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("rflushCMRCV", act_cntl.hrfc, conv_id, rc);
		}

		return rc;

	}

	native private static int nativeRflushCMRCV(byte[] convId, byte[] buffer, int reqLeng, int[] rcArr);

	/**
	 * Same tracing pattern as the other instance wrappers.
	 */
	protected int CMDEAL() {

		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("CMDEAL", act_cntl.hrfc, conv_id);
		}

		int rc = nativeCMDEAL(conv_id);

		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("CMDEAL", act_cntl.hrfc, conv_id, rc);
		}

		return rc;
	}

	native private static int nativeCMDEAL(byte[] convId);

	/**
	 * @param convId connection handle
	 */
	native private static int nativeSncMode(byte[] convId);

	native private static String nativeSncPartnerName(byte[] convId);

	native private static int nativeSncPartnerAclKey(byte[] convId, byte[] buffer);

	native private static int nativeCpicGetVersion(int[] version);

	/**
	 * Joins the two ints the native call stores with a dot, for example {3, 1} gives "3.1"; the
	 * native return code is ignored, so untouched slots give "0.0".
	 */
	public static String CpicGetVersion() {
		int[] version = new int[2];
		nativeCpicGetVersion(version);
		return new StringBuilder(8).append(version[0]).append('.').append(version[1]).toString();
	}

	/*
	 * @see RfcDriver#isSncMode()
	 */
	@Override
    public boolean isSncMode() {
		// Returns true only when the native call answers exactly 1.
		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("sncMode", act_cntl.hrfc, conv_id);
		}
		boolean sncMode = nativeSncMode(conv_id) == 1;
		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("sncMode", act_cntl.hrfc, conv_id, "returns sncMode=" + sncMode);
		}
		return sncMode;
	}

	/*
	 * @see RfcDriver#getSncPartnerAclKey()
	 */
	@Override
    public byte[] getSncPartnerAclKey() {
		// Reads into a 2048-byte buffer and returns a copy trimmed to the reported length; a
		// length of 0 or less gives null.
		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("sncPartnerAclKey", act_cntl.hrfc, conv_id);
		}

		byte[] buffer = new byte[2048];
		int keyLength = nativeSncPartnerAclKey(conv_id, buffer);
		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("sncPartnerAclKey", act_cntl.hrfc, conv_id, keyLength);
		}

		byte[] aclKey = null;
		if (keyLength > 0) {
			aclKey = new byte[keyLength];
			System.arraycopy(buffer, 0, aclKey, 0, keyLength);
		}
		return aclKey;
	}

	/*
	 * @see RfcDriver#getSncPartnerName()
	 */
	@Override
    public String getSncPartnerName() {
		// Traces the returned name, which may be null.
		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("sncPartnerName", act_cntl.hrfc, conv_id);
		}
		String partnerName = nativeSncPartnerName(conv_id);
		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("sncPartnerName", act_cntl.hrfc, conv_id, "returns " + partnerName);
		}
		return partnerName;
	}

	/**
	 * Passes straight through without tracing; the result comes back in numberRegTPs.
	 */
	static int SAP_CMNOREGTP(String tpname, String gwhost,
			                                  String gwserv, int[] numberRegTPs) {

		return nativeSAP_CMNOREGTP(tpname, gwhost, gwserv, numberRegTPs);
	}

	native private static int nativeSAP_CMNOREGTP(String tpname, String gwhost, String gwserv,
													 int[] numberRegTPs);


	/**
	 * A nonzero code is logged and turned into an RfcException carrying the native error text.
	 */
	static public void setCpicMaxConv(int no_elem) throws RfcException {
		int cpicRc = nativeSAP_CMMAXCONV(no_elem);
		if (cpicRc != 0) {
			String message = SAP_CMPERR();
			Trc.criticalTrace("JNI call SAP_CMMAXCONV returns " + cpicRc + " with message: " + message, null);
			throw new RfcException(1, message, 108, 0L, false, null);
		}
	}

	synchronized native private static int nativeSAP_CMMAXCONV(int noElem);


	/**
	 * Booleans are sent as 1 or 0 through nativeSAP_CMSETPING2; failures are handled as in
	 * setCpicMaxConv.
	 */
	static public void setupRegKeepAlive(boolean pingActivate, boolean pingReply,
			      int ping_reply_timeout_in_sec, int ping_period_in_sec,
			      int ping_write_timeout_in_ms) throws RfcException {

		int cpicRc = nativeSAP_CMSETPING2(pingActivate ? 1 : 0, pingReply ? 1 : 0,
				ping_reply_timeout_in_sec, ping_period_in_sec, ping_write_timeout_in_ms);
		if (cpicRc != 0) {
			String message = SAP_CMPERR();
			Trc.criticalTrace("JNI call SAP_CMSETPING returns " + cpicRc + " with message: " + message, null);
			throw new RfcException(1, message, 108, 0L, false, null);
		}
	}

	synchronized native private static int nativeSAP_CMSETPING(int pingActivate, int pingReply,
									int ping_period_in_sec, int ping_write_timeout_in_ms);

	synchronized native private static int nativeSAP_CMSETPING2(int pingActivate, int pingReply,
									int ping_reply_timeout_in_sec, int ping_period_in_sec, int ping_write_timeout_in_ms);

	/**
	 * The trace treats a non-null element 0 of the result as success and element 1 as the failure
	 * text.
	 */
	public String[] launchSapGui(String startCommand, String sapGuiId, String systemID, int systemNr) {
		if (act_cntl.trace) {
			Trc.ab_rfctrc("Starting SAP GUI with '" + startCommand +
					"' GUI_ID='" + sapGuiId + "' for " + systemID + '['
					+ systemNr + ']' + JCoRuntime.CRLF);
			Trc.nativeBegin("nativeLaunchSapGui");
		}

		String[] launchResults = nativeLaunchSapGui(startCommand, sapGuiId, systemID, systemNr);

		if (act_cntl.trace) {
			Trc.nativeEnd("nativeLaunchSapGui");
			Trc.ab_rfctrc("Starting SAP GUI " +
			    (launchResults[0] != null ? "successfully finished" : ("failed: " + launchResults[1])) +
				JCoRuntime.CRLF);
		}

		return launchResults;
	}

	native private static String[] nativeLaunchSapGui(String startCommand, String sapGuiId,
		String systemID, int systemNr);

	/**
	 * Returns the 16 bytes the native call fills, or null when it returns a nonzero code.
	 */
	public static byte[] createUUID() {

		if (RfcIoOpenCntl.isGeneralTraceOn()) {
			Trc.nativeBegin("createUUID");
		}

		byte[] uuID = new byte[16];

		int rc = nativeCreateUUID(uuID);

		if (RfcIoOpenCntl.isGeneralTraceOn()) {
			Trc.nativeEnd("createUUID");
			Trc.ab_rfctrc("createUUID " + (rc == 0 ? "successfully finished" : ("failed with rc=" + rc)) +
					JCoRuntime.CRLF);
		}

		if (rc != 0) {
			return null;
		}

		return uuID;
	}

	native private static int nativeCreateUUID(byte[] uuID);

	native private static int nativeSAP_CMCANCEL(byte[] convId, int cancelType);


	/**
	 * The message is set before cancelling so it describes the close even when the cancel works.
	 * CM_DEALLOCATED_NORMAL counts as success; any other nonzero code gives a critical trace and
	 * 3. On success the I/O time is refreshed and 0 is returned.
	 */
	protected int cancel() {
		int rc = 0;

		setMessage("connection [" + act_cntl.hrfc +
					'/' + Trc.convIDToString(conv_id)+ "] closed after cancel" +
					JCoRuntime.CRLF +
					act_cntl.getCancelStackTrace());

		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("SAP_CMCANCEL", act_cntl.hrfc, conv_id);
		}

		rc = nativeSAP_CMCANCEL(conv_id, SAP_CM_CANCEL_HARD);

		if (rc != 0 && rc != CM_DEALLOCATED_NORMAL) {

			String message = SAP_CMPERR();
			String errorText = "Connection ["  + act_cntl.hrfc +
					'/' + Trc.convIDToString(conv_id) +
					"] is closed, but cancel was not possible. CPIC layer returns (" +
					rc + ") " + message;

			setMessage(errorText);
			Trc.criticalTrace(null, errorText);

			return 3;
		}

		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("SAP_CMCANCEL", act_cntl.hrfc, conv_id, rc);
		}

		tOfLastIO = System.currentTimeMillis();

		return 0;
	}

}
