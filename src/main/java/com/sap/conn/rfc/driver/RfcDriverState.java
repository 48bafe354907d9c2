package com.sap.conn.rfc.driver;

/** State of a driver kept to restore a connection. */
public class RfcDriverState {
}
