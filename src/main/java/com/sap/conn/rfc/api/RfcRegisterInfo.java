package com.sap.conn.rfc.api;

import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.engine.AbSysInfo;
import com.sap.conn.rfc.exceptions.RfcException;

import java.util.Properties;

public final class RfcRegisterInfo extends RfcAcceptInfo {

	protected String progid;
	protected String gwhost;
	protected String gwserv;
	protected String saprouter;

	protected boolean snc_mode = false;
	protected byte snc_qop;
	protected String snc_myname;
	protected String snc_lib;
	
	protected String groupKey;
	
	/**
	 * Snc qop, invalid qop.
	 */
	public static final byte RFC_SNC_QOP_INVALID = 0;

	/**
	 * Snc qop, handshake only.
	 */
	public static final byte RFC_SNC_QOP_OPEN = 1;

	/**
	 * Snc qop, plus authentication.
	 */
	public static final byte RFC_SNC_QOP_INTEGRITY = 2;

	/**
	 * Snc qop, plus encryption.
	 */
	public static final byte RFC_SNC_QOP_PRIVACY = 3;

	public static final byte RFC_SNC_QOP_DEFAULT = 8;
	public static final byte RFC_SNC_QOP_MAX = 9;
	
	/**
	 * Returns the registered server program ID.
	 */
	public String getDestination() {
		return progid;
	}


	public void checkParameters() throws RfcException {

		if (progid == null)
			throw new RfcException(
					19,
					"Parameter registered server program ID ('progid') is missing",
					101, 0L, true);
		
		if (gwhost == null)
			throw new RfcException(
					19,
					"Parameter gateway host ('gwhost') is missing",
					101, 0L, true);
		
		if (gwserv == null)
			throw new RfcException(
					19,
					"Parameter gateway service ('gwserv') is missing",
					101, 0L, true);
		
		boolean throwException = false;
		int len = gwserv.length();
		if (len == 4) {
			char c = '\u0000';
			for (int i = 0; i < len; i++) {
				c = gwserv.charAt(i);
				if ((c < '0') || (c > '9')) {
					throwException = true;
					break;
				}
			}
		} else if (gwserv.startsWith("sapgw")) {
			if ( (len > 6)
			  && (gwserv.charAt(5) == '$') 
			  && (gwserv.charAt(6) == '$') 
			  && ((len == 7) || (len == 8) && gwserv.charAt(7) == 's') ) {
				
				if (AbSysInfo.systemNumber == null || AbSysInfo.systemNumber.length() == 0) {
					throw new RfcException(
							19,
							"'" + gwserv + "' as value for 'gwserv' requires SAPSYSTEM to be set in the environment",
							101, 0L, true);
				}
				
				if (Environment.inJStartup()) {
					String instanceName = JCoRuntime.getProfileParameter("INSTANCE_NAME");
					boolean isDualStack = instanceName != null && instanceName.length() > 0 && instanceName.charAt(0) == 'D';
					if(!isDualStack)
						throw new RfcException(
								19,
								"'" + gwserv + "' as value for 'gwserv' is only valid in a dual stack environment",
								101, 0L, true);
				}
				
				if (len == 7)
					gwserv = new StringBuilder(7).append("sapgw").append(AbSysInfo.systemNumber).toString();		
				else
					gwserv = new StringBuilder(8).append("sapgw").append(AbSysInfo.systemNumber).append('s').toString();		
			} else {
				if ((len >= 7) && (len <= 8)) {
					char c = '\u0000';
					for (int i = 5; i < 7; i++) {
						c = gwserv.charAt(i);
						if ((c < '0') || (c > '9')) {
							throwException = true;
							break;
						}
					}	
				} else
					throwException = true;

				if (len == 8 && gwserv.charAt(7) != 's')
					throwException = true;
			}
		}
			
		if (throwException) 
			throw new RfcException(
					19,
					"Parameter gateway service ('gwserv') needs to be of format ####, sapgw## or sapgw##s (where # is a digit) instead of '" + gwserv + "'",
					101, 0L, true);
	}


	public String toString() {
		final StringBuilder buf = new StringBuilder(128);

		if (progid != null && progid.indexOf(' ') >= 0)
			buf.append("PROGID=\"").append(progid).append('"');
		else
			buf.append("PROGID=").append(progid);
		
		if(gwhost != null)
			buf.append(" GWHOST=").append(gwhost);
		
		if(gwserv != null)
			buf.append(" GWSERV=").append(gwserv);
		
		if(saprouter != null)
			buf.append(" SAPROUTER=").append(saprouter);
		
		if (snc_mode) {
			
			buf.append(" SNC_MODE=1 SNC_QOP=").append(snc_qop);
			
			if(snc_myname != null && snc_myname.length() > 0)
				if (snc_myname.indexOf(' ') < 0) 
					buf.append(" SNC_MYNAME=").append(snc_myname);
				else
					buf.append(" SNC_MYNAME=\"").append(snc_myname).append('"');
			
			if(snc_lib != null && snc_lib.length() > 0)
				if (snc_lib.indexOf(' ') < 0) 
					buf.append(" SNC_LIB=").append(snc_lib);
				else
					buf.append(" SNC_LIB=\"").append(snc_lib).append('"');
		} 
		
		
		if(rfc_trace)
			buf.append(" TRACE=1");	
		
		return buf.toString();

	}


	public void setProperties(Properties props) {
		
		super.setProperties(props);

		groupKey = JCoRuntime.findProperty("jco.server.group_key", props);
		progid = JCoRuntime.findProperty("jco.server.progid", props);
		gwhost = JCoRuntime.findProperty("jco.server.gwhost", props);
		gwserv = JCoRuntime.findProperty("jco.server.gwserv", props);
		saprouter = JCoRuntime.findProperty("jco.server.saprouter", props);		
		snc_mode = JCoRuntime.toBoolean(JCoRuntime.findProperty("jco.server.snc_mode", props));
		if (snc_mode) {
			snc_myname = JCoRuntime.findProperty("jco.server.snc_myname", props);
			String qop = JCoRuntime.findProperty("jco.server.snc_qop", props);
			if(qop != null) {
				try {
					snc_qop = Byte.parseByte(qop);
				} catch (Exception ex) {
					snc_qop = RfcRegisterInfo.RFC_SNC_QOP_DEFAULT;
				}
			} else 
				snc_qop = RfcRegisterInfo.RFC_SNC_QOP_DEFAULT;
				
			snc_lib = JCoRuntime.findProperty("jco.server.snc_lib", props);					
		}
	}


	public String getSAPRouter() {
		return saprouter;
	}

	public String getGatewayHost() {
		return gwhost;
	}

	public String getGatewayService() {
		return gwserv;
	}

	public String getProgramID() {
		return progid;
	}
	
	public boolean usesSNC() {
	    return snc_mode;
    }

	public String getSNCLibrary() {
	    return snc_lib;
    }

	public String getSNCMyName() {
	    return snc_myname;
    }
	
	public byte getSNCQuality() {
	    return snc_qop;
    }

	public int getConnectionType() {
		return 12;
	}

	public char getOwnType() {
		return 'R';
	}

	public String getGroupKey() {
		return groupKey;
	}
	
}
