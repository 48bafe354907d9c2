/*
 * Opens and runs an outgoing CPIC conversation with a backend through a gateway. open creates a
 * fresh conversation UUID, queues a header with ab_drvfill, lets cox_cpic_init derive the gateway,
 * service and host values from the options and call SAP_CMINIT3, and then allocates with CMALLC.
 * read polls coxread in short slices until data arrives, the call is canceled or the partner is no
 * longer reachable. The deallocated flag is shared by open, close, abort and wflush, so CMDEAL
 * runs at most once per allocation. accept always returns 1, so inbound connections are refused.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.JCoRuntimeFactory;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcApi;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.engine.GUID;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcException;

import java.io.UnsupportedEncodingException;

/**
 *	Driver for CPIC communication with a R/3 backend
 */
public final class RfcTypeDirectCpic extends CpicDriver {

    /**
	 * Constructor, passes arguments to parent class
	 */
    public RfcTypeDirectCpic(RfcIoOpenCntl iocntl) {
    	super(iocntl);
    }

	/**
	 * One coxread with the caller's timeout and no retry, unlike read.
	 */
	public synchronized int listen(byte[] buffer, int bufsize, int[] bytes_read, int timeout) {
		return coxread(buffer, bufsize, bytes_read, timeout);
	}

	public synchronized int read(byte[] buffer, int bufsize, int[] bytes_read) {
		
		int     counter;
		int     rc;
		
		// counter counts polls since the last reachability check and starts at 1, so the first
		// check comes after 100 polls.
		counter = 1;

		// A return of -1 is handled as a time slice with no data, so the loop polls again in
		// slices of 100.
		rc = coxread(buffer, bufsize, bytes_read, 100);
		while (rc == -1) {

			// Cancellation is checked on every poll; bytes_read is zeroed, and a successful cancel
			// (0) is turned into 34 so the caller never sees success.
			if (act_cntl.RfcIsCanceled()) {
				bytes_read[0] = 0;
				rc = cancel();
				if (rc == 0)
					rc = 34;
				break;
			}
	
			// Every 100 idle polls the partner is probed; if it is reachable, counter is reset to
			// 0 and becomes 1 below, so the next probe comes 100 polls later; otherwise read gives
			// up with 10.
			if (counter == 100) {
				if (act_cntl.isPartnerReachable())
					counter = 0;
				else {
					rc = 10;
					break;
				}
			}
			counter++;
			rc = coxread(buffer, bufsize, bytes_read, 100);
		}
		return rc;
	}
	
	/**
	 *  Header sent when tracing is switched on
	 */
	private static byte[] traceHead = { 84 };

	   
	public synchronized int open(RfcOptions options) throws RfcException {

		int rc = 0;

		act_cntl.rfc_uuid = GUID.Factory.createGUID();
		act_cntl.rfc_uuid_set = true;
		
		if (act_cntl.trace) {
			Trc.ab_rfctrc("UUID: ab_coxopen create uuid:");
			Trc.ab_rfctrc(GUID.toString(act_cntl.rfc_uuid));
			Trc.ab_rfctrc("\n");
		}

		// The flag stays true until CMALLC succeeds, so a close or abort after a failed open does
		// not call CMDEAL.
		deallocated = true;
		server_mode = false;
		act_cntl.signon = true;
		
		// Types 'E' and 'R' get only the one-byte trace header, and only when tracing; all other
		// types always get the full header from get_com_head.
		switch(options.getType()) {
		case 'E':
		case 'R':
			if (options.isTrace() > 0) {
				rc = ab_drvfill(traceHead);
			}
			break;
		default:
			rc = ab_drvfill(get_com_head(options.isTrace()));
		break;
		}
		if (rc != 0) {
		    return 1;
		}
		
		if (cox_cpic_init(options) != 0) {
		    return 1;
		}

		// Allocation needs cox_cpic_init to have succeeded first; its error text also carries the
		// connection parameters.
		rc = CMALLC();
		if (rc != 0) {
			setMessageTRC(getErrorInfo("Connect from SAP gateway to RFC server failed", options));
			return 1;
		}
		// The conversation ID is refreshed only after a successful allocation.
		act_cntl.updateConvID();

		deallocated = false;

		return 0;
	}

	/**
	 * Same as close: CMDEAL runs once, but tOfLastIO is updated even on repeated calls.
	 */
	public synchronized void abort() {
		if (!deallocated) {
			CMDEAL();
			deallocated = true;
		}
		tOfLastIO = System.currentTimeMillis();
	}

	public synchronized void close() {
		if (!deallocated) {
			CMDEAL();
			deallocated = true;
		}
		tOfLastIO = System.currentTimeMillis();
	}

	/**
	 * Writes nothing; only reports whether the conversation is usable, 0 if allocated and not
	 * broken, else 1.
	 */
	public int wflush() {
		if (!deallocated && !broken)
			return 0;
		if (act_cntl.trace)
			Trc.ab_rfctrc("wflush :: Error : (deallocated or broken)");
		return 1;
	}

	public synchronized int accept(RfcAcceptInfo acceptInfo) {
		return 1;
	}

	/**
	 * Per connection type fills proto, lu, tp, gwhost and gwserv, sets act_cntl.target and sysid,
	 * calls SAP_CMINIT3 and then CMSPLN when lu is not empty; returns 0 or 1.
	 */
	protected int cox_cpic_init(RfcOptions options) throws RfcException {
		String proto = null;
		String lu = null;
		String tp = null;
		String sysnr = null;
		String gwhost = null;
		String gwserv = null;
		String target = null;
		
		int  rc = 0;
		int  sncMode = options.getSnc_mode();
		String sncPartnerName = options.getSnc_partnername();
		String sapRouter = options.getSaprouter();
		
		switch (options.getType()) {

		case 'A':
			//$JL-SYNC_ACCESS$
			proto = "I";

			target = options.getAshost();
			if (target == null)
				target = "";

			sysnr = options.getSysnr();
			if (sysnr == null)
				sysnr = "";
			
			lu = target;
			
		    // The program name comes from the system number, e.g. sysnr "00" gives "sapdp00"; with
		    // no gwhost the application host is also the gateway.
		    tp = new StringBuilder(7).append("sapdp").append(sysnr).toString();

			gwhost = options.getGwhost();
			if (gwhost == null)
				gwhost = target;
			
			// A router string is put before the host, adding "/H/" unless it already ends with it,
			// e.g. router "/H/r1" and host "h" give "/H/r1/H/h".
			if (sapRouter != null && sapRouter.length() > 0) {
				StringBuilder gwhost_buf = new StringBuilder(sapRouter.length() + gwhost.length() + 3);
				gwhost_buf.append(sapRouter);
				if (!sapRouter.endsWith("/H/"))
					gwhost_buf.append("/H/");
				gwhost_buf.append(gwhost);
				gwhost = gwhost_buf.toString();
			}		    
			
			// With no gwserv set, one is derived from sysnr, e.g. "00" gives "sapgw00" or with SNC
			// "sapgw00s" when symbolic, else "3300" or with SNC "4800"; an empty sysnr gives an
			// empty service.
			gwserv = options.getGwserv();
			if (gwserv == null) {
				if(sysnr.length() == 0)
					gwserv = "";
				else { 
					if(options.useSymbolicService()) {
						if(sncMode == 0)
                            gwserv = new StringBuilder(7).append("sapgw").append(sysnr).toString();
                        else 
                            gwserv = new StringBuilder(8).append("sapgw").append(sysnr).append('s').toString();
					} else {
						if(sncMode == 0)
							gwserv = new StringBuilder(4).append("33").append(sysnr).toString();
						else
							gwserv = new StringBuilder(4).append("48").append(sysnr).toString();
  					}	
				}
			}
			
			// The target is kept as "host|sysnr" for monitoring and messages.
			act_cntl.target = new StringBuilder(
					target.length() + 3).append(target).append('|')
					.append(sysnr).toString();		
			act_cntl.sysid = "<noSID>";
			
			//$JL-SYNC_ACCESS$
			break;

		case 'B':
			//$JL-SYNC_ACCESS$
			proto = "I";

			String mshost = options.getMshost();
			if (mshost == null)
				mshost = "";

			if (sapRouter != null && sapRouter.length() > 0) {
				StringBuilder mshost_buf = new StringBuilder(sapRouter.length() + mshost.length() + 3);
				mshost_buf.append(sapRouter);
				if (!sapRouter.endsWith("/H/"))
					mshost_buf.append("/H/");
				mshost_buf.append(mshost);
				mshost = mshost_buf.toString();
			}		    

			// Message server service: no r3name gives "sapms", a four-digit r3name such as "3600"
			// is used as is, and any other name gives "sapms" plus the name, e.g. "ABC" gives
			// "sapmsABC".
			String msserv = options.getMsserv();
			if (msserv == null) {
				String r3name = options.getR3name();
				
				if (r3name == null)
					msserv = "sapms";
				
				else if (r3name.length() == 4) {
					
					int i = 0;
					for (; i < 4; i++) {
						char digit = r3name.charAt(i);
						if  ((digit < '0') || digit > '9')
							break;
					}
					if (i == 4)
						msserv = r3name;
					else {
					    msserv = new StringBuilder(9).append("sapms").append(r3name).toString();
					}
				} else {
				    msserv = new StringBuilder(8).append("sapms").append(r3name).toString();
				}
			}

			// LG.get_MS writes a NUL-terminated address into ipAdr and the port into port[0].
			byte[] ipAdr = new byte[100]; // notwendiger Speicher in LG.get_MS
			int[] port = new int[1];

			if(sncMode == 0) {
				rc = LG.get_MS(options.getGroup(), mshost, msserv,
						       ipAdr, port, act_cntl);

				if (rc != 0) {
					setMessageTRC(getErrorInfo(LG.createErrorMessage(rc, options), options));
					return 1;
				}

				// The system number is the last two digits of the port, e.g. port 3201 gives 1.
				sysnr = RfcOptions.sysNrToString(port[0] % 100);

				if(options.useSymbolicService())
                    gwserv = new StringBuilder(7).append("sapgw").append(sysnr).toString();
                else
                    gwserv = new StringBuilder(4).append("33").append(sysnr).toString();
			
			} else {
				
				// With SNC the lookup also returns the partner's SNC name, which is cut at the
				// first NUL and written back into options.
				byte[] sncNameApp = new byte[256];
				
				rc = LG.get_MS_SNC(options.getGroup(), mshost, msserv,
							       sncNameApp, ipAdr, port, act_cntl);

				if (rc != 0) {
					setMessageTRC(getErrorInfo(LG.createErrorMessage(rc, options), options));
					return 1;
				}

				sysnr = RfcOptions.sysNrToString(port[0] % 100);
				
				if(options.useSymbolicService())
                    gwserv = new StringBuilder(8).append("sapgw").append(sysnr).append('s').toString();
				else
					gwserv = new StringBuilder(4).append("48").append(sysnr).toString();

				try {
					sncPartnerName = new String(sncNameApp, "UTF-8");
					int endIdx = sncPartnerName.indexOf(0);
					if(endIdx >= 0)
						sncPartnerName = sncPartnerName.substring(0, endIdx);
				} catch (UnsupportedEncodingException uee) {
				}
				
				options.setSnc_partnername(sncPartnerName);
				
			}
			// The address is decoded up to the first NUL and then used as the application host, LU
			// and gateway host, and it is written back into options.
			try {
				target = new String(ipAdr, "UTF-8");
				int endIdx = target.indexOf(0);
				if(endIdx >= 0)
					target = target.substring(0, endIdx);
			} catch (UnsupportedEncodingException uee) {
			}
			
			options.setAshost(target);

			lu = target;
			
			tp = new StringBuilder(7).append("sapdp").append(sysnr).toString();

			gwhost = target;
			
			if (sapRouter != null && sapRouter.length() > 0) {
				StringBuilder gwhost_buf = new StringBuilder(sapRouter.length() + gwhost.length() + 3);
				gwhost_buf.append(sapRouter);
				if (!sapRouter.endsWith("/H/"))
					gwhost_buf.append("/H/");
				gwhost_buf.append(gwhost);
				gwhost = gwhost_buf.toString();
			}		    
			
			act_cntl.target = new StringBuilder(
	                 target.length() + 3).append(target).append('|')
	                 .append(sysnr).toString();				
			
 			// Unlike type 'A', sysid comes from r3name, which can be null.
 			act_cntl.sysid = options.getR3name();
			
			//$JL-SYNC_ACCESS$		
 			break;			
			
		// Target is taken before the router prefix, so act_cntl.target holds "gwhost|gwserv"
		// without the router.
		case 'E': // External server program
			//$JL-SYNC_ACCESS$
			proto = "E";

			lu = options.getReg_host();
			if (lu == null)
				lu = "";
			
			tp = options.getReg_name();
			if (tp == null)
				tp = "";
			
			gwhost = options.getGwhost();
			if (gwhost == null)
				gwhost = "";
			
			target = gwhost;
			
			if (sapRouter != null && sapRouter.length() > 0) {
				StringBuilder gwhost_buf = new StringBuilder(sapRouter.length() + gwhost.length() + 3);
				gwhost_buf.append(sapRouter);
				if (!sapRouter.endsWith("/H/"))
					gwhost_buf.append("/H/");
				gwhost_buf.append(gwhost);
				gwhost = gwhost_buf.toString();
			}		    
			
			gwserv = options.getGwserv();
			if (gwserv == null) {
				// Only a null sysnr gives an empty service here; type 'A' also maps an empty sysnr
				// to an empty service.
				sysnr = options.getSysnr();
				if (sysnr == null)
					gwserv = "";
				else { 
					if(options.useSymbolicService()) {
						if(sncMode == 0)
                            gwserv = new StringBuilder(7).append("sapgw").append(sysnr).toString();
                        else 
                            gwserv = new StringBuilder(8).append("sapgw").append(sysnr).append('s').toString();
					} else { 
						if(sncMode == 0)
							gwserv = new StringBuilder(4).append("33").append(sysnr).toString();
						else
							gwserv = new StringBuilder(4).append("48").append(sysnr).toString();
					}	
				}
			}
			act_cntl.target = new StringBuilder(
				target.length() + gwserv.length() + 1).append(target).append('|')
				.append(gwserv).toString();				

			act_cntl.sysid = "<extern>";
			
			//$JL-SYNC_ACCESS$
			break;
			
		case 'R':
			//$JL-SYNC_ACCESS$
			proto = "R";
			
			// An empty LU means CMSPLN is skipped below for registered servers.
			lu = "";

			tp = options.getReg_name();
			if (tp == null)
				tp = "";

			gwhost = options.getGwhost();
			if (gwhost == null)
				gwhost = "";
			
			target = gwhost;
			
			if (sapRouter != null && sapRouter.length() > 0) {
				StringBuilder gwhost_buf = new StringBuilder(sapRouter.length() + gwhost.length() + 3);
				gwhost_buf.append(sapRouter);
				if (!sapRouter.endsWith("/H/"))
					gwhost_buf.append("/H/");
				gwhost_buf.append(gwhost);
				gwhost = gwhost_buf.toString();
			}		    
			
			gwserv = options.getGwserv();
			if (gwserv == null) {
				sysnr = options.getSysnr();
				if (sysnr == null)
					gwserv = "";
				else { 
					if(options.useSymbolicService()) { 
						if(sncMode == 0)
                            gwserv = new StringBuilder(7).append("sapgw").append(sysnr).toString();
                        else 
                            gwserv = new StringBuilder(8).append("sapgw").append(sysnr).append('s').toString();
					} else { 
						if(sncMode == 0)
							gwserv = new StringBuilder(4).append("33").append(sysnr).toString();
						else
							gwserv = new StringBuilder(4).append("48").append(sysnr).toString();
					}
				}
			}
			act_cntl.target = new StringBuilder(
				target.length() + gwserv.length() + 1).append(target).append('|')
				.append(gwserv).toString();				

			act_cntl.sysid = "<extern>";
			
			//$JL-SYNC_ACCESS$
		break;
		
		default:
			assert false : "ConnectionType '"+ options.getType() + "' invalid";
		}
		
		// Delta management is used only when it is on both globally and in these options.
		act_cntl.useDeltaManagement = RfcApi.isDeltaManagementActive() && options.isDeltaManagementOn();
		
		JCoRuntime rt = JCoRuntimeFactory.getRuntime();
		boolean isTaskMonitorOn = rt.isTaskMonitorOn();
		
		// The task monitor bracket covers only the SAP_CMINIT3 call; endTask runs whether or not
		// it succeeds.
		if (isTaskMonitorOn) {
			StringBuilder msg = new StringBuilder(
					(act_cntl.target != null ? act_cntl.target.length() : 0) + 42)
					.append("JCo executing connect [")
					.append(act_cntl.sysid).append('|')
					.append(act_cntl.target).append('|')
					.append(act_cntl.getCPICConversationID()).append(']');
			rt.startTask(msg.toString());
		}
		
		rc = SAP_CMINIT3(
				options.getDestination(),  
				lu, tp, gwhost,
				gwserv, proto, 
				options.getCpicTrace(), 
				sncMode,
				options.getSnc_qop(),
				options.getSnc_myname(),
				sncPartnerName,
				options.getSnc_lib(),
				rc);
		if(isTaskMonitorOn) {
			rt.endTask();
		}	
		// error return ?
		if (rc != 0) {
			if (act_cntl.trace)
				Trc.ab_rfctrc("cox_cpic_init :: Error : "
						+ Integer.toString(rc));
			setMessage(getErrorInfo("Connect to SAP gateway failed", options));
			return 1;
		}
		
		// Only a non-empty LU (types 'A', 'B', and 'E' with a reg_host) is set as partner LU name
		// after the init.
		if (lu.length() > 0) {
			//$JL-SYNC_ACCESS$
			rc = CMSPLN(lu);
			// error return ?		
			if (rc != 0) {
				if (act_cntl.trace)
					Trc.ab_rfctrc("cox_cpic_init :: Error : "
							+ Integer.toString(rc));
				setMessage("Cannot set R/3 or external hostname");
				return 1;
			}
			//$JL-SYNC_ACCESS$
		}
		
		return 0;
	}
	
	/**
	 * Joins the caller's message, the connection parameters and the CPIC error text from
	 * SAP_CMPERR, or a fixed fallback when that text is null or empty.
	 */
	private String getErrorInfo(String message, RfcOptions options) {
		StringBuilder buffer = new StringBuilder(512);
		String cpicMessage = SAP_CMPERR();
		buffer.append(message);
		buffer.append("\nConnection parameters: ").append(options.toString(true)).append('\n');
		buffer.append((cpicMessage != null && cpicMessage.length() != 0) ? cpicMessage : "No specific error info available");		
		return buffer.toString();
	}
}
