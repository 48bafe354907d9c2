/*
 * Holds the partner's logon fields as strings, read from a map under fixed keys, and exposes them
 * through JCoAttributes.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoAttributes;

import java.util.Map;

/**
 * What the partner sent at logon (LOGON_OK on the client side, LOGON on the server side).
 */
public class ConnectionAttributes implements JCoAttributes {
    String sysid;
    String partnerHost;
    String client;
    String user;
    String language;
    String partnerRelease;

    ConnectionAttributes() {
    }

    public ConnectionAttributes(Map<String, Object> fields) {
        // A missing key leaves the field null. Any other value is stored through its toString.
        sysid = str(fields, "sysid");
        partnerHost = str(fields, "host");
        client = str(fields, "client");
        user = str(fields, "user");
        language = str(fields, "lang");
        partnerRelease = str(fields, "release");
    }

    private static String str(Map<String, Object> fields, String key) {
        Object v = fields.get(key);
        return v == null ? null : v.toString();
    }

    public String getSystemID() {
        return sysid;
    }

    public String getClient() {
        return client;
    }

    public String getUser() {
        return user;
    }

    public String getPartnerHost() {
        return partnerHost;
    }

    public int getPartnerReleaseNumber() {
        // Keeps only the digits: "7.40" gives 740, while null or "abc" gives 0. Integer.parseInt
        // throws NumberFormatException when the digit string is too long for an int.
        String digits = partnerRelease == null ? "" : partnerRelease.replaceAll("[^0-9]", "");
        return digits.length() == 0 ? 0 : Integer.parseInt(digits);
    }

    /**
     * True only when neither the system ID nor the partner host was set, as after the no-argument
     * constructor.
     */
    boolean isInitial() {
        return sysid == null && partnerHost == null;
    }

    @Override
    public String toString() {
        return "SID " + sysid + ", client " + client + ", user " + user + ", language " + language
            + ", partner host " + partnerHost + ", release " + partnerRelease;
    }
}
