/*
 * Carries one connection's details for the monitors in package-private fields that runtime code
 * fills in. The getters return them as stored; only the handle is converted, to hex text.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.monitor.JCoConnectionData;

/**
 * A snapshot of one connection for the monitors.
 */
public class MonitoredConnectionData implements JCoConnectionData {
    /**
     * Raw handle value; only its hex form is exposed.
     */
    long handle;
    String convId;
    String application;
    String connType;
    String group;
    String sysid;
    String partnerHost;
    String user;
    String functionName;
    String state;
    String threadName;
    long lastActivity;

    public String getConnectionHandleAsString() {
        // Lowercase hex without prefix or leading zeros, e.g. 255 gives ff; a negative handle
        // prints as 16 hex digits.
        return Long.toHexString(handle);
    }

    public String getConvId() {
        return convId;
    }

    public String getApplicationName() {
        return application;
    }

    public String getConnectionType() {
        return connType;
    }

    public String getGroupName() {
        return group;
    }

    public String getSystemID() {
        return sysid;
    }

    public String getPartnerHost() {
        return partnerHost;
    }

    public String getUserName() {
        return user;
    }

    public String getFunctionModuleName() {
        return functionName;
    }

    public String getState() {
        return state;
    }

    public String getThreadName() {
        return threadName;
    }

    public long getLastActivityTimestamp() {
        return lastActivity;
    }

    @Override
    public String toString() {
        // Null fields print as null; the thread part appears only when a thread name is set, e.g.
        // CLIENT [ff/123] group G, SID|host, user U, idle in main, last function F.
        return connType + " [" + getConnectionHandleAsString() + '/' + convId + "] group " + group + ", " + sysid + '|' + partnerHost
            + ", user " + user + ", " + state + (threadName != null ? " in " + threadName : "") + ", last function " + functionName;
    }
}
