/*
 * Answers a request with a response; the server copies the returned response into its own
 * request's response before replying.
 */
package com.sap.conn.jco.server;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoResponse;

public interface JCoServerRequestHandler
{
  JCoResponse handleRequest(JCoServerContext serverCtx, JCoRequest request) throws AbapException, AbapClassException;
}
