package com.sap.conn.jco.rt;

import java.util.Properties;

/**
 * The stored state of a client connection: its properties, attributes and the middleware's state.
 */
public class ClientConnectionState {
    Properties properties;
    ConnectionAttributes attributes;
    private String authorizationTraceID;
    private Object mwConnectionState;

    String getAuthorizationTraceID() {
        return authorizationTraceID;
    }

    void setAuthorizationTraceID(String id) {
        authorizationTraceID = id;
    }

    Object getMwConnectionState() {
        return mwConnectionState;
    }

    void setMwConnectionState(Object mwState) {
        mwConnectionState = mwState;
    }
}
