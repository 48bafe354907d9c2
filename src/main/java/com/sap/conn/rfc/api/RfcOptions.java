package com.sap.conn.rfc.api;

import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.Language;
import com.sap.conn.rfc.engine.AbSysInfo;
import com.sap.conn.rfc.exceptions.RfcException;

import java.util.Locale;
import java.util.Properties;

/**
 *         This class serves as a helper class for evaluation and internal
 *         transport of RFC client parameter values.<br/>
 */
public final class RfcOptions {
    private Properties properties;
    private String propertyPrefix;
    private String destination = null;
    private char type = '?';
    private String sysnr = null;
    private int trace;
    private int cpicTrace;
    private boolean logonCheck = true;
    private byte allocationType;
    private String ashost = null;
    private String gwhost = null;
    private String gwserv = null;
    private String saprouter = null;
    private boolean useSymbolicService = false;
    private String user = null;
    private String alias_user = null;
    private String client = null;
    private String language = null;
    private byte[] password = null;
    private int pcs = 1;
    private int useSAPGui = 0;
    private boolean abapDebug = false;
    private String communication_cp = null;
    private boolean getsso2 = false;
    private boolean containsMysapSSO2 = false;
    private boolean containsX509cert = false;
    private String extid_data = null;
    private String extid_type = null;
    // SNC = Secure Network Communication
    private static final int RFC_SNC_MODE_OFF = 0;
    private static final int RFC_SNC_MODE_ON = 1;
    private int snc_mode = RFC_SNC_MODE_OFF;
    private int snc_qop = 8;
    private String snc_myname = null;
    private String snc_partnername = null;
    private String snc_lib = null;
    private boolean sncUseSSO = true;
    // for msserv
    private String r3name = null;
    private String group = null;
    private String mshost = null;
    private String msserv = null;
    // for tpName and tpHost (external registered or started server)
    private String reg_name = null;
    private String reg_host = null;
    private boolean useDeltaManagement = true;

    /**
     * Instantiation - create a new RfcOptions instance
     */
    public RfcOptions() {
        allocationType = 3;
    }

    /**
     * Validate gateway service value. If the value is syntactically correct,
     * expand short syntax to long format if applicable. If the value is not
     * correct, throw RfcException
     * 
     * @throws RfcException
     *             on incorrect parameter
     */
    private void checkGatewayService() throws RfcException {
        if (gwserv == null) {
            return;
        }
        boolean throwException = false;
        int len = gwserv.length();
        if (len == 4) {
            char c = 0;
            for (int i = 0; i < len; i++) {
                c = gwserv.charAt(i);
                if (c < '0' || c > '9') {
                    throwException = true;
                    break;
                }
            }
        } else if (gwserv.startsWith("sapgw")) {
            if (len > 6 && gwserv.charAt(5) == '$' && gwserv.charAt(6) == '$'
                    && (len == 7 || (len == 8 && gwserv.charAt(7) == 's'))) {
                if (AbSysInfo.systemNumber == null || AbSysInfo.systemNumber.length() == 0) {
                    throw new RfcException(19, "'" + gwserv
                            + "' as value for 'gwserv' requires SAPSYSTEM to be set in the environment", 101, 0L, true);
                }
                if (Environment.inJStartup()) {
                    String instanceName = JCoRuntime.getProfileParameter("INSTANCE_NAME");
                    boolean isDualStack = instanceName != null && instanceName.length() > 0 && instanceName.charAt(0) == 'D';
                    if (!isDualStack) {
                        throw new RfcException(19, "'" + gwserv
                                + "' as value for 'gwserv' is only valid in a dual stack environment", 101, 0L, true);
                    }
                }
                if (len == 7) {
                    gwserv = new StringBuilder(7).append("sapgw").append(AbSysInfo.systemNumber).toString();
                } else {
                    gwserv = new StringBuilder(8).append("sapgw").append(AbSysInfo.systemNumber).append('s').toString();
                }
            } else if (len >= 7 && len <= 8) {
                char c = 0;
                for (int i = 5; i < 7; i++) {
                    c = gwserv.charAt(i);
                    if (c < '0' || c > '9') {
                        throwException = true;
                        break;
                    }
                }
                if (len == 8 && gwserv.charAt(7) != 's') {
                    throwException = true;
                }
            } else {
                throwException = true;
            }
        }
        if (throwException) {
            throw new RfcException(19,
                    "Parameter gateway service ('gwserv') needs to be of format ####, sapgw## or sapgw##s (where # is a digit) instead of '" + gwserv + "'",
                    101, 0L, true);
        }
    }

    /**
     * Validate logon data. If the values are not correct, throw RfcException.
     * 
     * @throws RfcException
     *             on incorrect parameters
     */
    private void checkLogonData() throws RfcException {
        if (type == 'V') {
            password = null;
        }
        // no credentials required for type 'E' and 'R'
        else if (type == 'E' || type == 'R') {
            password = null;
            if (!Environment.inJTS()) {

                if (user == null) {
                    user = "EXTERN";
                }

                if (language == null) {
                    language = "E";
                }
            }

            return;
        } else {
            // common to all other logon types below
            if (client == null) {
                throw new RfcException(19, "Parameter SAP client ('client') is missing", 101, 0L, true);
            }

            if (client.length() == 3) {
                // special client reserved for external credentials
                // (JAAS, X509 cert, etc.)
                if (client.equals("XXX")) {
                    // accept
                } else {
                    char c = 0;
                    int i;
                    for (i = 0; i < 3; i++) {
                        c = client.charAt(i);
                        if (c < '0' || c > '9') {
                            throw new RfcException(19,
                                    "Parameter SAP client ('client') needs to be a three digit number string instead of '" + client + "'", 101, 0L, true);
                        }
                    }
                }
            }
            // shorter client parameter is accepted and padded with leading zeros
            else if (client.length() < 3) {
                char d1 = '0';
                char d2 = '0';
                if (client.length() == 2) {
                    d1 = client.charAt(0);
                    d2 = client.charAt(1);
                } else if (client.length() == 1) {
                    d2 = client.charAt(0);
                }
                if (d1 < '0' || d1 > '9' || d2 < '0' || d2 > '9') {
                    throw new RfcException(19,
                            "Parameter SAP client ('client') needs to be a three digit number string instead of '" + client + "'", 101, 0L, true);
                }
                client = new StringBuilder(3).append('0').append(d1).append(d2).toString();
            } else {
                throw new RfcException(19,
                        "Parameter SAP client ('client') needs to be a three digit number string instead of '" + client + "'", 101, 0L, true);
            }

            if (user == null && alias_user == null) {
                if (!containsMysapSSO2 && !containsX509cert && (extid_type == null || extid_data == null)
                        && (snc_mode == RFC_SNC_MODE_OFF || (snc_mode == RFC_SNC_MODE_ON && !sncUseSSO))) {
                    throw new RfcException(19, "Parameter containing a user ID is missing: " + "neither user"
                            + " nor user alias" + " nor external ID" + " nor SSO ticket" + " nor X.509 certificate is specified", 101, 0L, true);
                }
                password = null;
            } else if (password == null && (snc_mode == RFC_SNC_MODE_OFF || (snc_mode == RFC_SNC_MODE_ON && !sncUseSSO))) {
                throw new RfcException(19, "Parameter password ('passwd') is missing", 101, 0L, true);
            }
        }
    }

    /**
     * Validate configuration parameters
     * 
     * @throws RfcException
     *             on incorrect parameters
     */
    public void checkParameters() throws RfcException {
        switch (type) {
        case 'F':
            ashost = "localhost";
            sysnr = (AbSysInfo.systemNumber != null && AbSysInfo.systemNumber.length() > 0) ? AbSysInfo.systemNumber : null;
            type = 'A';
            // no break here, fall through
        case 'A':
            // application server
            if (ashost == null) {
                throw new RfcException(19, "Parameter ABAP application server host ('ashost') is missing", 101, 0L, true);
            }
            checkSystemNumber();
            checkGatewayService();
            break;
        case 'B':
            // message server
            if (mshost == null) {
                throw new RfcException(19, "Parameter message server host ('mshost') is missing", 101, 0L, true);
            }
            if (r3name == null && msserv == null) {
                throw new RfcException(19, "Either parameter ABAP system ID ('r3name') or message server service ('msserv') is missing", 101, 0L, true);
            }
            if (group == null) {
                group = "PUBLIC";
            }
            break;
        case 'E':
        case 'R':
            // external started server || external registered server
            useDeltaManagement = false;
            if (type == 'E' && reg_host == null) {
                throw new RfcException(19, "Parameter external server program host ('tphost') is missing", 101, 0L, true);
            }
            if (type == 'R' && gwhost == null && !Environment.inDW()) {
                throw new RfcException(19, "Parameter gateway host ('gwhost') is missing", 101, 0L, true);
            }
            // external server program needs tpname
            if (reg_name == null) {
                if (type == 'R') {
                    throw new RfcException(19, "Parameter registered server program ID ('tpname') is missing", 101, 0L, true);
                }
                throw new RfcException(19, "Parameter external server program path and name ('tpname') is missing", 101, 0L, true);
            }
            // either gateway service is missing, then try to get it from sysnr
            if (gwserv == null) {
                if (sysnr == null) {
                    if (gwhost != null) {
                        // gateway service is only optional in DW environment
                        if (!Environment.inDW()) {
                            throw new RfcException(19, "Parameter gateway service ('gwserv') is missing", 101, 0L, true);
                        }
                    }
                } else {
                    checkSystemNumber();
                }
            } else {
                // or gateway service is specified, then validate it
                checkGatewayService();
            }
            break;
        case 'V':
            // type 'V' is only supported in DW environment
            if (!Environment.inDW()) {
                throw new RfcException(19, "Parameter connection type ('type') value 'V' is not supported", 101, 0L, true);
            }
            break;
        case '2':
            throw new RfcException(19, "Parameter connection type ('type') value '2' is not supported", 101, 0L, true);
        case '?':
            throw new RfcException(19, "Parameter connection type ('type') is missing", 101, 0L, true);
        default:
            throw new RfcException(19, "Parameter connection type ('type') value '" + type + "' is invalid", 101, 0L, true);
        }
        checkLogonData();
        switch (snc_mode) {
        case RFC_SNC_MODE_OFF:
            break;
        case RFC_SNC_MODE_ON:
            if (snc_qop < 1 || snc_qop > 9) {
                throw new RfcException(19,
                        "Parameter SNC quality of protection ('snc_qop') value '" + snc_qop + "' is invalid", 101, 0L, true);
            }
            if (snc_partnername == null && type != 'B') {
                throw new RfcException(19, "Parameter SNC partner name ('snc_partnername') is missing", 101, 0L, true);
            }
            if (snc_myname == null) {
                snc_myname = "";
            }
            if (snc_lib == null) {
                snc_lib = "";
            }
            break;
        default:
            snc_mode = RFC_SNC_MODE_OFF;
        }

        if (pcs < 1 || pcs > 2) {
            throw new RfcException(19, "Parameter partner's character size ('pcs') value '" + pcs + "' is invalid", 101, 0L, true);
        }

        if (communication_cp != null) {
            if (communication_cp.length() != 4) {
                throw new RfcException(19,
                        "Parameter logon codepage ('codepage') needs to be a 4 digit number string instead of '" + communication_cp + "'", 101, 0L, true);
            }
            for (int i = 0; i < 4; i++) {
                char digit = communication_cp.charAt(i);
                if (digit < '0' || digit > '9') {
                    throw new RfcException(19, "Parameter logon codepage ('codepage') needs to be a 4 digit number string instead of '" + communication_cp
                            + "'", 101, 0L, true);
                }
            }
        }
    }

    /**
     * Validate system number value. If the value is syntactically correct,
     * expand short syntax to long format if applicable. If the value is not
     * correct, throw RfcException
     * 
     * @throws RfcException
     *             on incorrect parameter
     */
    private void checkSystemNumber() throws RfcException {
        if (sysnr == null) {
            throw new RfcException(19, "Parameter ABAP system number ('sysnr') is missing", 101, 0L, true);
        }

        if (sysnr.equals("$$")) {
            sysnr = (AbSysInfo.systemNumber != null && AbSysInfo.systemNumber.length() > 0) ? AbSysInfo.systemNumber : null;
            if (sysnr == null) {
                throw new RfcException(19, "'$$' as value for 'sysnr' requires SAPSYSTEM to be set in the environment",
                        101, 0L, true);
            }
            if (Environment.inJStartup()) {
                String instanceName = JCoRuntime.getProfileParameter("INSTANCE_NAME");
                boolean isDualStack = instanceName != null && instanceName.length() > 0 && instanceName.charAt(0) == 'D';
                if (!isDualStack) {
                    throw new RfcException(19, "'$$' as value for 'sysnr' is only valid in a dual stack environment", 101, 0L, true);
                }
            }

            return;
        }
        
        // now check the sysnr value
        boolean throwException = false;
        int len = sysnr.length();
        if (len == 2) {
            char c = 0;
            for (int i = 0; i < len; i++) {
                c = sysnr.charAt(i);
                if (c < '0' || c > '9') {
                    throwException = true;
                    break;
                }
            }
        } else if (len < 2) {
            if (len == 1) {
                char c = sysnr.charAt(0);
                if (c >= '0' && c <= '9')
                    sysnr = new StringBuilder(2).append('0').append(c).toString();
                else
                    throwException = true;
            } else
                sysnr = "00";
        } else
            throwException = true;

        if (throwException)
            throw new RfcException(19,
                    "Parameter ABAP system number ('sysnr') needs to be a two digit number string instead of '" + sysnr + "'", 101, 0L, true);
    }

    /**
     * Parse and fill the internal values from the properties object. If values
     * are not correct, throw RfcException
     * 
     * @throws RfcException
     *             on incorrect parameters
     */
    public void setProperties(Properties prop, String prefix) throws RfcException {
        properties = prop;
        propertyPrefix = prefix;
        String _value = getTrimmedProperty(prop, prefix, "type");
        if (_value != null) {
            type = _value.charAt(0);
        } else {
            type = '?';
        }
        sysnr = getTrimmedProperty(prop, prefix, "sysnr");
        _value = getTrimmedProperty(prop, prefix, "trace");
        if ("1".equals(_value)) {
            trace = 1;
        } else {
            trace = 0;
        }
        cpicTrace = -1;
        _value = getTrimmedProperty(prop, prefix, "cpic_trace");
        if (_value != null) {
            try {
                cpicTrace = Integer.parseInt(_value);
            }
            // an invalid number leaves the trace level unset
            catch (NumberFormatException ignore) {
            }
        }
        _value = getTrimmedProperty(prop, prefix, "lcheck");
        logonCheck = _value == null ? true : toBoolean(_value);
        ashost = getTrimmedProperty(prop, prefix, "ashost");
        gwhost = getTrimmedProperty(prop, prefix, "gwhost");
        gwserv = getTrimmedProperty(prop, prefix, "gwserv");
        useSymbolicService = toBoolean(getTrimmedProperty(prop, prefix, "use_symbolic_service"));
        saprouter = getTrimmedProperty(prop, prefix, "saprouter");

        // true if at least one such SSO2 ticket was specified
        containsMysapSSO2 = containsProperty(prop, prefix, "mysapsso2");

        containsX509cert = containsProperty(prop, prefix, "x509cert");
        // user name is converted to upper case
        user = getRightTrimmedProperty(prop, prefix, "user");
        if (user != null) {
            int strlen = user.length();
            StringBuilder strBuf = new StringBuilder(strlen);
            for (int i = 0; i < strlen; i++)
                strBuf.append(Character.toUpperCase(user.charAt(i)));
            user = strBuf.toString();
        }
        alias_user = getTrimmedProperty(prop, prefix, "alias_user");
        if (containsProperty(prop, prefix, "passwd")) {
            _value = getRightTrimmedProperty(prop, prefix, "passwd");
            if (_value != null) {
                password = Codecs.Base64.decode(_value);
            }
        }
        client = getTrimmedProperty(prop, prefix, "client");
        // special client reserved for external credentials (JAAS, X509 cert, etc.)
        if (client == null && containsProperty(prop, prefix, "client")) {
            client = "XXX";
        }

        _value = getTrimmedProperty(prop, prefix, "lang");
        if (_value != null) {
            language = Language.getSAPLanguage(_value);
            if (language == null) {
                throw new RfcException(19, "Parameter logon language ('lang') code '" + _value + "' is invalid", 101, 0L, true);
            }
            if (language.charAt(0) > 0xAC00) {
                pcs = 2;
            } else {
                pcs = 1;
            }
        } else { // we do not default any language.
            language = null;
            pcs = 1;
        }
        communication_cp = getTrimmedProperty(prop, prefix, "codepage");
        if (communication_cp != null) {
            if (communication_cp.length() == 4 && communication_cp.charAt(0) == '4' && communication_cp.charAt(1) == '1' && communication_cp.charAt(2) == '0') {
                // if UNICODE codepage is set then PCS needs to be 2
                pcs = 2;
            } else {
                pcs = 1;
            }
        }
        // overwrites default settings from above
        _value = getTrimmedProperty(prop, prefix, "pcs");
        if (_value != null) {
            try {
                pcs = Integer.parseInt(_value);
            } catch (NumberFormatException e) {
                throw new RfcException(19, "Parameter partner's character size ('pcs') value '" + _value + "' is invalid", 101, 0L, true);
            }
        }

        if (Environment.inStandalone()) {
            // SAP GUI only for ABAP connections
            if (type == 'A' || type == 'B') {
                _value = getTrimmedProperty(prop, prefix, "use_sapgui");
                if (_value != null) {
                    try {
                        useSAPGui = Integer.parseInt(_value);
                        if (useSAPGui < 0) {
                            useSAPGui = 0;
                        } else if (useSAPGui > 2) {
                            useSAPGui = 2;
                        }
                    } catch (NumberFormatException ignore) {
                        useSAPGui = 0;
                    }
                } else {
                    useSAPGui = 0;
                }
                _value = getTrimmedProperty(prop, prefix, "abap_debug");
                if ("1".equals(_value)) {
                    abapDebug = true;
                    useSAPGui = 1;
                } else {
                    abapDebug = false;
                }
            } else {
                useSAPGui = 0;
                abapDebug = false;
            }
        }

        _value = getTrimmedProperty(prop, prefix, "getsso2");
        getsso2 = toBoolean(_value);

        extid_data = getTrimmedProperty(prop, prefix, "extid_data");
        extid_type = getTrimmedProperty(prop, prefix, "extid_type");

        _value = getTrimmedProperty(prop, prefix, "snc_mode");
        snc_mode = toBoolean(_value) ? RFC_SNC_MODE_ON : RFC_SNC_MODE_OFF;
        _value = getTrimmedProperty(prop, prefix, "snc_qop");
        if (_value != null) {
            try {
                snc_qop = Integer.parseInt(_value);
            } catch (NumberFormatException e) {
                throw new RfcException(19, "Parameter SNC quality of protection ('snc_qop') value '" + _value + "' is invalid", 101,
                        0L, true);
            }
        } else {
            // default qop 8
            snc_qop = 8;
        }
        snc_myname = getTrimmedProperty(prop, prefix, "snc_myname");
        snc_partnername = getTrimmedProperty(prop, prefix, "snc_partnername");
        snc_lib = getTrimmedProperty(prop, prefix, "snc_lib");

        _value = getTrimmedProperty(prop, prefix, "snc_sso");
        // by default use snc single sign on if snc_mode is on
        sncUseSSO = (_value == null ? true : toBoolean(_value));

        r3name = getTrimmedProperty(prop, prefix, "r3name");
        group = getTrimmedProperty(prop, prefix, "group");
        mshost = getTrimmedProperty(prop, prefix, "mshost");
        msserv = getTrimmedProperty(prop, prefix, "msserv");
        reg_name = getTrimmedProperty(prop, prefix, "tpname");
        reg_host = getTrimmedProperty(prop, prefix, "tphost");

        _value = getTrimmedProperty(prop, prefix, "delta");
        if ("0".equals(_value)) {
            useDeltaManagement = false;
        } else {
            useDeltaManagement = true;
        }

        destination = getTrimmedProperty(prop, prefix, "destination");
        if (destination == null) {
            destination = "<Java Rfc client>";
            properties.setProperty(prefix + "destination", destination);
        }
    }

    @Override
    public String toString() {
        return toString(false);
    }

    /**
     * @param onlyConnectionInfo
     *            do not include CLIENT, USER, ALIAS_USER, PASSWD, LANG, TRACE
     *            and logon ticket parameters in the output
     * @return String with all set options for a logon that can be used as
     *         connection info in an exception message.
     */
    public String toString(boolean onlyConnectionInfo) {
        StringBuilder buf = new StringBuilder(256);
        buf.append("TYPE=").append(type);
        if (destination != null) {
            // if there is a whitespace in the destination string
            if (destination.indexOf(' ') < 0) {
                buf.append(" DEST=").append(destination);
            } else {
                buf.append(" DEST=\"").append(destination).append('"');
            }
        }
        if (!onlyConnectionInfo) {
            if (client != null) {
                buf.append(" CLIENT=").append(client);
            }
            if (user != null) {
                // if there is a whitespace in the username string
                if (user.indexOf(' ') < 0) {
                    buf.append(" USER=").append(user);
                } else {
                    buf.append(" USER=\"").append(user).append('"');
                }
            }
            if (alias_user != null) {
                // if there is a whitespace in the alias_user string
                if (alias_user.indexOf(' ') < 0) {
                    buf.append(" ALIAS_USER=").append(alias_user);
                } else {
                    buf.append(" ALIAS_USER=\"").append(alias_user).append('"');
                }
            }
            if (password != null) {
                buf.append(" PASSWD=<secret>");
            }
            if (language != null) {
                buf.append(" LANG=").append(Language.getISOLanguage(language));
            }
        }
        switch (type) {
        case 'A':
            buf.append(" ASHOST=").append(ashost);
            buf.append(" SYSNR=").append(sysnr);
            if (gwhost != null) {
                buf.append(" GWHOST=").append(gwhost);
            }
            if (gwserv != null) {
                buf.append(" GWSERV=").append(gwserv);
            }
            break;
        case 'B':
            buf.append(" MSHOST=").append(mshost);
            if (msserv != null) {
                buf.append(" MSSERV=").append(msserv);
            }
            if (r3name != null) {
                buf.append(" R3NAME=").append(r3name);
            }
            if (group != null) {
                buf.append(" GROUP=").append(group);
            }
            break;
        case 'E':
            buf.append(" TPHOST=").append(reg_host);
            // no break deliberately
        case 'R':
            if (reg_name != null && reg_name.indexOf(' ') >= 0) {
                buf.append(" TPNAME=\"").append(reg_name).append('"');
            } else {
                buf.append(" TPNAME=").append(reg_name);
            }
            if (gwhost != null) {
                buf.append(" GWHOST=").append(gwhost);
            }
            if (gwserv != null) {
                buf.append(" GWSERV=").append(gwserv);
            }
            break;
        default:
            break;
        }
        if (saprouter != null) {
            buf.append(" SAPROUTER=").append(saprouter);
        }
        if (snc_mode == RFC_SNC_MODE_ON) {
            buf.append(" SNC_MODE=1 SNC_QOP=").append(Integer.toString(snc_qop));
            if (snc_partnername != null && type != 'B') {
                if (snc_partnername.indexOf(' ') < 0) {
                    buf.append(" SNC_PARTNERNAME=").append(snc_partnername);
                } else {
                    buf.append(" SNC_PARTNERNAME=\"").append(snc_partnername).append('"');
                }
            }
            if (snc_myname != null && snc_myname.length() > 0) {
                if (snc_myname.indexOf(' ') < 0) {
                    buf.append(" SNC_MYNAME=").append(snc_myname);
                } else {
                    buf.append(" SNC_MYNAME=\"").append(snc_myname).append('"');
                }
            }
            if (!sncUseSSO) {
                buf.append(" SNC_SSO=0");
            }
        }
        if (!onlyConnectionInfo) {
            if (trace != 0) {
                buf.append(" TRACE=").append(trace);
            }
            if (cpicTrace != -1) {
                buf.append(" CPIC_TRACE=").append(cpicTrace);
            }
            if (getsso2) {
                buf.append(" GETSSO2=1");
            }
            if (containsMysapSSO2) {
                buf.append(" MYSAPSSO2=<used>");
            }
            if (containsX509cert) {
                buf.append(" X509CERT=<used>");
            }
            if (extid_type != null) {
                buf.append(" EXTIDTYPE=").append(extid_type);
            }
            if (extid_data != null) {
                if (extid_data.length() <= 40) {
                    // if there is a whitespace in the extid_data string
                    if (extid_data.indexOf(' ') < 0) {
                        buf.append(" EXTIDDATA=").append(extid_data);
                    } else {
                        buf.append(" EXTIDDATA=\"").append(extid_data).append('"');
                    }
                } else { // longer values are not printed
                    buf.append(" EXTIDDATA=<used>");
                }
            }
        }
        if (communication_cp != null) {
            buf.append(" CODEPAGE=").append(communication_cp);
        }
        buf.append(" PCS=").append(pcs);

        if (!useDeltaManagement) {
            buf.append(" DELTA=0");
        }
        if (abapDebug) {
            buf.append(" ABAP_DEBUG=1");
        }
        if (useSAPGui > 0) {
            buf.append(" USE_SAPGUI=").append(useSAPGui);
        }
        return buf.toString();
    }

    public String getDestination() {
        return destination;
    }

    /**
     * convert int to 2 digit system number
     * 
     * @param sysnrInt
     *            system number as int
     * @return system number as string
     * @throws RfcException
     *             if the number is not within 0 and 99
     */
    public static String sysNrToString(int sysnrInt) throws RfcException {
        if (sysnrInt < 0 || sysnrInt > 99) {
            throw new RfcException(19,
                    new StringBuilder(100)
                            .append("Parameter ABAP system number ('sysnr') needs to be a two digit number string instead of '")
                            .append(sysnrInt).append('\'').toString(), 101, 0L, true);
        }
        return new StringBuilder(2).append((char) ('0' + sysnrInt / 10)).append((char) ('0' + sysnrInt % 10)).toString();
    }

    /*
     * internal use only
     */
    public String getSysnr() {
        return sysnr;
    }

    /*
     * internal use only
     */
    public String getAshost() {
        return ashost;
    }

    /*
     * internal use only
     */
    public void setAshost(String host) {
        ashost = host;
    }

    /*
     * internal use only
     */
    public int isTrace() {
        return trace;
    }

    public int getCpicTrace() {
        return cpicTrace;
    }

    /*
     * internal use only
     */
    public String getGwhost() {
        return gwhost;
    }

    /*
     * internal use only
     */
    public String getGwserv() {
        return gwserv;
    }

    /*
     * internal use only
     */
    public boolean useSymbolicService() {
        return useSymbolicService;
    }

    /*
     * internal use only
     */
    public String getSaprouter() {
        return saprouter;
    }

    /*
     * internal use only
     */
    public String getUser() {
        return user;
    }

    public boolean isGetsso2() {
        return getsso2;
    }

    public String getExtid_data() {
        return extid_data;
    }

    public String getExtid_type() {
        return extid_type;
    }

    /*
     * internal use only
     * 
     * Used to check if X509 should be used
     */
    public String getX509cert() throws RfcException {
        return getTrimmedProperty(properties, propertyPrefix, "x509cert");
    }

    /*
     * internal use only
     */
    public int getSnc_mode() {
        return snc_mode;
    }

    /*
     * internal use only
     */
    public String getSnc_myname() {
        return snc_myname;
    }

    /*
     * internal use only
     */
    public int getSnc_qop() {
        return snc_qop;
    }

    /*
     * internal use only
     */
    public String getSnc_partnername() {
        return snc_partnername;
    }

    /**
     * Override snc partner name parameter in destination data
     * 
     * @param name
     */
    public void setSnc_partnername(String name) {
        snc_partnername = name;
    }

    /*
     * internal use only
     */
    public String getSnc_lib() {
        return snc_lib;
    }

    /*
     * internal use only
     */
    public String getR3name() {
        return r3name;
    }

    /*
     * internal use only
     */
    public String getGroup() {
        return group;
    }

    /*
     * internal use only
     */
    public String getMshost() {
        return mshost;
    }

    /*
     * internal use only
     */
    public String getMsserv() {
        return msserv;
    }

    /*
     * internal use only
     */
    public String getReg_name() {
        return reg_name;
    }

    /*
     * internal use only
     */
    public String getReg_host() {
        return reg_host;
    }

    /*
     * internal use only
     */
    public char getType() {
        return type;
    }

    public String getMysapsso2() throws RfcException {
        return getTrimmedProperty(properties, propertyPrefix, "mysapsso2");
    }

    /*
     * internal use only
     */
    public String getClient() {
        return client;
    }

    /*
     * internal use only
     */
    public String getLanguage() {
        return language;
    }

    /*
     * internal use only
     */
    public byte[] getPassword() {
        return password;
    }

    public int getPcs() {
        return pcs;
    }

    /*
     * internal use only
     */
    public int getUseSAPGui() {
        return useSAPGui;
    }

    /*
     * internal use only
     */
    public boolean usesAbapDebug() {
        return abapDebug;
    }

    /*
     * internal use only
     */
    public boolean executeLogonCheck() {
        return logonCheck;
    }

    /**
     * internal use only
     * 
     * @return allocation type
     */
    public byte getAllocationType() {
        return allocationType;
    }

    /*
     * internal use only
     */
    public void setAllocationType(byte allocType) {
        allocationType = allocType;
    }

    /*
     * internal use only
     */
    public String getAlias() {
        return alias_user;
    }

    /*
     * internal use only
     * 
     * @return value from the properties object casted to a String
     * @throws RfcException
     */
    private String findProperty(Properties props, String prefix, String key) throws RfcException {
        try {
            String value = props.getProperty(prefix + key);
            if (value == null) {
                value = props.getProperty(key);
                if (value == null) {
                    key = key.toUpperCase(Locale.US);
                    value = props.getProperty(key);
                }
            }
            return value;
        } catch (Throwable ex) {
            throw new RfcException(19,
                    ex.getClass().getName() + " occurred while obtaining the value for parameter '" + key + "' from Properties instance of class "
                            + props.getClass().getName(), 101, 0L, true, ex);
        }
    }

    /*
     * internal use only
     * 
     * @return true if the properties object contains the specified key.
     * @throws RfcException
     */
    private boolean containsProperty(Properties props, String prefix, String key) throws RfcException {
        try {
            return props.containsKey(prefix + key) || props.containsKey(key) || props.containsKey(key.toUpperCase(Locale.US));
        } catch (Throwable ex) {
            throw new RfcException(19,
                    ex.getClass().getName() + " occurred while checking the key existence for parameter '" + key + "' in Properties instance of class "
                            + props.getClass().getName(), 101, 0L, true, ex);
        }
    }

    /*
     * internal use only
     * 
     * @return true only for "1","true","yes" (case-insensitive); false otherwise
     */
    protected boolean toBoolean(String arg) {
        if (arg == null)
            return false;
        arg = arg.trim().toLowerCase(Locale.US);
        return arg.equals("1") || arg.equals("true") || arg.equals("yes");
    }

    /**
     * @param props
     *            Properties used to get the value from
     * @param prefix
     *            part to be prepended to key for searching the value
     * @param key
     *            parameter value to be searched for in the props object
     * @return value right trimmed - trailing whitespaces removed, or null if
     *         the props value is null or empty string
     */
    protected String getRightTrimmedProperty(Properties props, String prefix, String key) throws RfcException {
        String value = findProperty(props, prefix, key);
        if (value != null) {
            value = rightTrim(value);
            if (value.length() == 0) {
                value = null;
            }
        }
        return value;
    }

    /**
     * @param props
     *            Properties used to get the value from
     * @param prefix
     *            part to be prepended to key for searching the value
     * @param key
     *            parameter value to be searched for in the props object
     * @return value trimmed - leading and trailing whitespaces removed, or null
     *         if the props value is null or empty string
     */
    protected String getTrimmedProperty(Properties props, String prefix, String key) throws RfcException {
        String value = findProperty(props, prefix, key);
        if (value != null) {
            value = value.trim();
            if (value.length() == 0) {
                value = null;
            }
        }
        return value;
    }

    /**
     * @param str
     * String to be trimmed from end
     * @return right trimmed string (trailing whitespaces removed) or unchanged
     * input if it is <code>null</code>
     */
    protected String rightTrim(String str) {
        if (str != null) {
            int last = str.length() - 1;
            int i = last;

            while (i >= 0 && str.charAt(i) <= 0x20) {
                i--;
            }
            if (i < last) {
                str = str.substring(0, i + 1);
            }
        }
        return str;
    }

    /**
     * internal use only
     */
    public String getCommunication_cp() {
        return communication_cp;
    }

    /**
     * internal use only
     */
    public boolean isDeltaManagementOn() {
        return useDeltaManagement;
    }

    /**
     * @return true if snc is used in non-SSO mode
     */
    public boolean useSncWithoutSSO() {
        return snc_mode == RFC_SNC_MODE_ON && !sncUseSSO;
    }
}
